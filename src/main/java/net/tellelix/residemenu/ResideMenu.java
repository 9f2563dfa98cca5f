package net.tellelix.residemenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A menu that lies behind the activity's content. Opening it scales the content down and slides
 * it to the right, where its left part stays in view, so the scrolling list of items shows on the
 * left.
 */
public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public LinearLayout layoutLeftMenu;
    private ScrollView scrollView;
    private View contentView;
    /**
     * Content shrinks to half size unless setScaleValue says otherwise.
     */
    private float scaleValue = 0.5f;
    private boolean opened;

    public ResideMenu(Context context) {
        super(context);
        scrollView = new ScrollView(context);
        layoutLeftMenu = new LinearLayout(context);
        layoutLeftMenu.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layoutLeftMenu);
        addView(scrollView);
        // Hidden until openMenu.
        setVisibility(GONE);
    }

    public void setBackground(int imageResource) {
        setBackgroundResource(imageResource);
    }

    /**
     * Puts the menu into the activity's content frame, behind the activity's own view.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Read before the menu is inserted, while index 0 is still the activity's own view.
        contentView = content.getChildAt(0);
        // Index 0 draws the menu underneath the content.
        content.addView(this, 0);
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    /**
     * The menu opens only through openMenu, so there is no swipe to disable.
     */
    public void setSwipeDirectionDisable(int direction) {
    }

    /**
     * The direction is ignored; every item goes into the one left list.
     */
    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        layoutLeftMenu.addView(menuItem);
    }

    public void openMenu(int direction) {
        // attachToActivity must have run first, or contentView is null here.
        opened = true;
        setVisibility(VISIBLE);
        // For content 1080 px wide, shown is 1080 * 3 / 10 = 324; the padding keeps menu items out
        // from under that strip.
        int shown = contentView.getWidth() * 3 / 10;
        scrollView.setPadding(0, 0, shown, 0);
        // With the pivot at the left edge the scaled content starts at the translation, 1080 - 324
        // = 756, so its left 324 px stay on screen.
        contentView.setPivotX(0);
        contentView.setTranslationX(contentView.getWidth() - shown);
        contentView.setScaleX(scaleValue);
        contentView.setScaleY(scaleValue);
    }

    public void closeMenu() {
        opened = false;
        setVisibility(GONE);
        contentView.setTranslationX(0);
        contentView.setScaleX(1f);
        contentView.setScaleY(1f);
    }

    public boolean isOpened() {
        return opened;
    }
}
