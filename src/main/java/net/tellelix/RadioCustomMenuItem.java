/*
 * A menu row that inflates a given layout into itself and keeps the label, image and favorite
 * toggle found there by fixed ids. The setters then fill or style that label. The context-only
 * constructor inflates nothing, so such rows get content only through setCustomMenuItem, and the
 * label setters work only on rows built with a layout id.
 */
package net.tellelix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.tellelix.residemenu.ResideMenuItem;

public class RadioCustomMenuItem extends ResideMenuItem {


    /**
     * itemName.
     */
    private TextView mTextView;

    /**
     * category Image
     */
    public ImageView mImageView;

    public ToggleButton toggleButton;

    public RadioCustomMenuItem(Context context, int layoutResId) {
        super(context);
        initViews(context, layoutResId);
    }

    public RadioCustomMenuItem(Context context) {
        super(context);

    }

    public void setCustomMenuItem(View v) {
        // Clearing first keeps the row holding exactly the one supplied view.
        this.removeAllViews();
        this.addView(v);
    }

    private void initViews(Context context, int layoutResId) {
        LayoutInflater inflater = LayoutInflater.from(context);

        this.removeAllViews();
        // With this row as root the layout is attached to it, so view is the row itself and the
        // lookups below search its new children.
        View view = inflater.inflate(layoutResId, this);
        mTextView = view.findViewById(R.id.custom_textview);
        mImageView = view.findViewById(R.id.custom_imageview);
        toggleButton = view.findViewById(R.id.custom_fav_button);

    }


    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setFont(Typeface typeBold) {
        // The typeface is always applied in its bold style.
        mTextView.setTypeface(typeBold, Typeface.BOLD);
    }

    public void setColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setColor(ColorStateList stateList) {
        mTextView.setTextColor(stateList);
    }

    public ToggleButton getFavoriteButton() {
        return toggleButton;
    }
}
