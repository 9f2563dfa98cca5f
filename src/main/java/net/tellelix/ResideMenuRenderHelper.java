/*
 * Builds and updates the left side of a sliding ResideMenu for one activity. initMenu must run
 * first: it creates the menu and sets the activity, inflater, provider, theme color and the shared
 * static font that every other method reads. renderCategories adds one block of category buttons.
 * renderFavoriteRadios and renderRadioList each add a title row followed by one row per radio,
 * built by getResideMenuItem; each row and its favorite toggle carry a TagObject so the caller's
 * listeners can tell which radio was touched. addFavoriteRuntime and removeFavoriteRuntime edit
 * the favorites block in place after the menu is built, without rendering it again.
 */
package net.tellelix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.net.MalformedURLException;
import java.util.List;

import net.tellelix.residemenu.ResideMenu;
import net.tellelix.residemenu.ResideMenuItem;
import net.tellelix.residemenu.custom.CategoryItem;

public class ResideMenuRenderHelper {
    public ResideMenu resideMenu;
    public Activity activity;
    public int themeColor;
    /**
     * Static, so it is shared by every instance; each call to initMenu replaces it for all helpers
     * and for any code that reads it.
     */
    public static Typeface font;
    LayoutInflater inflater;
    RadioProvider provider;
    ImageThreadLoader imageLoader = new ImageThreadLoader();
    /**
     * Tag on the favorites title row; addFavoriteRuntime finds the title with findViewWithTag on
     * this exact value, so both paths must set the same string.
     */
    String FAV_TAG = "favori_title_tag";
    public void initMenu(Activity activity, int themeColor, Typeface font){
        this.activity = activity;
        provider = RadioProvider.getInstace(activity);
        resideMenu = new ResideMenu(activity);
        resideMenu.setBackground(R.drawable.background_shape);
        resideMenu.attachToActivity(activity);
        resideMenu.setScaleValue(0.6f);
        resideMenu.setSwipeDirectionDisable(1);
        inflater = LayoutInflater.from(activity);
        this.themeColor = themeColor;
        ResideMenuRenderHelper.font = font;
    }
    /**
     * All categories go into one inflated layout inside a single menu item, not one menu item per
     * category. Each button's tag is its Category, so the one shared listener can tell which
     * button was clicked.
     */
    public void renderCategories(View.OnClickListener listener){
        RadioCustomMenuItem itemHome = new RadioCustomMenuItem(activity);
        View view = inflater.inflate(R.layout.custom_button_test, itemHome, false);
        LinearLayout l = view.findViewById(R.id.animativeView);
        List<Category> categories = Session.getCategories(activity);
        for (Category category : categories) {
            CategoryItem categoryItem = new CategoryItem(activity);
            categoryItem.setText(category.getName());
            categoryItem.setTag(category);
            categoryItem.textView().setBackgroundColor(themeColor);
            categoryItem.textView().setTextColor(Color.WHITE);
            l.addView(categoryItem);
            categoryItem.setOnClickListener(listener);
        }
        // Runs after every button is added so the recursive font walk reaches them; reflect is
        // false, so only TextViews and their subclasses change.
        Session.setAppFont((ViewGroup) view, font, false);
        itemHome.setCustomMenuItem(view);
        resideMenu.addMenuItem(itemHome, ResideMenu.DIRECTION_LEFT);
    }
    public void renderFavoriteRadios(View.OnClickListener resideMenuItemListener, CompoundButton.OnCheckedChangeListener favListener){
        List<Radio> radios = provider.getFavRadioList();
        // With a null or empty favorites list nothing is added, not even the title;
        // addFavoriteRuntime creates the title later if it is still missing.
        if (radios != null && radios.size() > 0){
            RadioCustomMenuItem itemHome;
            itemHome = new RadioCustomMenuItem(activity, R.layout.custom_residemenu_title);
            itemHome.setText(activity.getString(R.string.favorites));
            itemHome.setTag(FAV_TAG);
            resideMenu.addMenuItem(itemHome, ResideMenu.DIRECTION_LEFT);
            for (int i = 0; i < radios.size(); i++) {
                Radio radio = radios.get(i);
                ResideMenuItem radioItem = getResideMenuItem(radio, resideMenuItemListener);
                // The index is the position within this list, not within the menu layout.
                RadioProvider.TagObject tagObject = new RadioProvider.TagObject(radio, i, RadioProvider.TagObject.FAVORITES);
                radioItem.setTag(tagObject);
                if (radioItem instanceof RadioCustomMenuItem){
                    ToggleButton favButton = ((RadioCustomMenuItem) radioItem).toggleButton;
                    // The toggle is checked before the listener is attached, so this initial state
                    // does not fire favListener during rendering.
                    favButton.setChecked(true);
                    favButton.setTag(tagObject);
                    favButton.setOnCheckedChangeListener(favListener);
                }
                resideMenu.addMenuItem(radioItem, ResideMenu.DIRECTION_LEFT);
            }
        }
    }

    /**
     * Returns the row at once. The logo downloads in the background and is set on the captured
     * ImageView when the callback runs. A null or empty logo skips the download and keeps the
     * layout's own image. A MalformedURLException is only logged, and the row is still returned.
     */
    protected ResideMenuItem getResideMenuItem(Radio radioItem, View.OnClickListener clickListener) {
        RadioCustomMenuItem item = new RadioCustomMenuItem(activity, R.layout.custom_menu);
        item.setText(radioItem.getName());
        item.setFont(font);
        item.setColor(themeColor);
        item.setOnClickListener(clickListener);
        final ImageView imageView = item.mImageView;
        try {
            if (!TextUtils.isEmpty(radioItem.getLogo())) {
                // The logo path becomes a full address through Session.getBitmapUrl; for example
                // "abc" becomes Constants.LOGO_URL followed by "abc.jpg".
                imageLoader.loadImage(Session.getBitmapUrl(radioItem.getLogo()), new ImageThreadLoader.ImageLoadedListener() {
                    public void imageLoaded(Bitmap imageBitmap) {
                        imageView.setImageBitmap(imageBitmap);
                    }
                });
            }
        }
        catch (MalformedURLException e) {
            Log.d("Tag", "mallformedurl");
        }
        return item;
    }
    /**
     * Same row building as the favorites list, but the title is the selected category's name. So
     * provider.selectedCategory must be set whenever the playlist is non-empty. Toggles start from
     * each radio's isFavorite flag, and tags are marked PLAYLIST.
     */
    public void renderRadioList(View.OnClickListener resideMenuItemListener, CompoundButton.OnCheckedChangeListener favListener){
        List<Radio> radios = provider.getPlayList();
        provider.getLatestRadio();
        if (radios != null && radios.size()> 0){
            RadioCustomMenuItem itemHome;
            itemHome = new RadioCustomMenuItem(activity, R.layout.custom_residemenu_title);
            itemHome.setText(provider.selectedCategory.getName());
            resideMenu.addMenuItem(itemHome, ResideMenu.DIRECTION_LEFT);
            for (int i = 0; i < radios.size(); i++) {
                Radio radio = radios.get(i);
                ResideMenuItem radioItem = getResideMenuItem(radio, resideMenuItemListener);
                RadioProvider.TagObject tagObject = new RadioProvider.TagObject(radio, i, RadioProvider.TagObject.PLAYLIST);
                radioItem.setTag(tagObject);
                if (radioItem instanceof RadioCustomMenuItem){
                    ToggleButton favButton = ((RadioCustomMenuItem) radioItem).toggleButton;
                    favButton.setChecked(radio.isFavorite);
                    favButton.setTag(tagObject);
                    favButton.setOnCheckedChangeListener(favListener);
                }
                resideMenu.addMenuItem(radioItem, ResideMenu.DIRECTION_LEFT);
            }
        }
    }
    /**
     * Does nothing until initMenu has created the menu. It writes straight into the left menu
     * layout. If no title row is found, one is inserted at the top (child 0). The new radio then
     * goes just below the title, so the newest favorite is listed first. For example, a title at
     * child 3 puts the radio at child 4. Here the TagObject index is that child position, unlike
     * the list position the render methods use.
     */
    public void addFavoriteRuntime(Radio r, View.OnClickListener resideMenuItemListener, CompoundButton.OnCheckedChangeListener favListener){
        if (resideMenu != null){
            LinearLayout leftMenu = resideMenu.layoutLeftMenu;
            ResideMenuItem favTitle = leftMenu.findViewWithTag(FAV_TAG);
            int index = 0;
            if (favTitle == null){
                RadioCustomMenuItem itemHome = new RadioCustomMenuItem(activity, R.layout.custom_residemenu_title);
                itemHome.setText(activity.getString(R.string.favorites));
                itemHome.setTag(FAV_TAG);
                leftMenu.addView(itemHome, index);
            }
            else {
                index = leftMenu.indexOfChild(favTitle);
            }
            index++;
            ResideMenuItem radioItem = getResideMenuItem(r, resideMenuItemListener);
            RadioProvider.TagObject tagObject = new RadioProvider.TagObject(r, index, RadioProvider.TagObject.FAVORITES);
            radioItem.setTag(tagObject);
            if (radioItem instanceof RadioCustomMenuItem){
                ToggleButton favButton = ((RadioCustomMenuItem) radioItem).toggleButton;
                favButton.setChecked(true);
                favButton.setTag(tagObject);
                favButton.setOnCheckedChangeListener(favListener);
            }
            leftMenu.addView(radioItem, index);
        }
    }

    /**
     * Removes the grandparent of v from its parent. When v is the favorite toggle, this relies on
     * the toggle sitting directly inside its menu row, and it drops the whole row. The favorites
     * title stays even when no favorites are left.
     */
    public void removeFavoriteRuntime(View v){
        View resideItem = (View) v.getParent();
        ViewGroup favContainer = (ViewGroup) resideItem.getParent();
        favContainer.removeView(resideItem);
    }
}
