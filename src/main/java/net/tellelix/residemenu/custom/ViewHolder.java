/*
 * Holds a recycler row's text, image and favourite toggle views, any of which may be missing from
 * the layout. The text gets the helper's shared font and a color list that turns white while
 * pressed. Toggle changes go to the registered FavListener, keyed by the button's tag, unless
 * broadcasting is off.
 */
package net.tellelix.residemenu.custom;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.tellelix.R;
import net.tellelix.ResideMenuRenderHelper;

public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Built once in the static block and shared by every holder's text view.
     */
    static ColorStateList myList;
    public TextView mTextView;
    public ImageView mImageView;
    public ToggleButton toggleButton;
    FavListener mFavListener;
    /**
     * While false, checked-state changes, including ones made in code, are not passed to the
     * listener; starts true.
     */
    public boolean broadcasting=true;
    public static interface FavListener{
        void onChanged(Object key, boolean isFav);
    }

    static {
        // white for pressed, black otherwise
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_pressed},  //pressed: white
            new int[]{},// base: black
        };
        int[] colors = new int[]{
            Color.WHITE,
            Color.BLACK,
        };
            myList = new ColorStateList(states, colors);
    }

    public ViewHolder(View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.custom_textview);
        mImageView = itemView.findViewById(R.id.custom_imageview);
        toggleButton = itemView.findViewById(R.id.custom_fav_button);
        if(toggleButton!=null) {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(broadcasting && mFavListener!=null) {
                        // The key is whatever tag was set on the toggle, or null if none was set.
                        mFavListener.onChanged(buttonView.getTag(), isChecked);
                    }
                }
            });
        }
        if(mTextView!=null){
            mTextView.setTypeface(ResideMenuRenderHelper.font);
            mTextView.setTextColor(myList);

        }
    }

    public void setmFavListener(FavListener mFavListener) {
        this.mFavListener = mFavListener;
    }

    /**
     * The listener goes on the text view only, not the whole row, and is dropped when the layout
     * has no text view.
     */
    public void setOnClickListener(View.OnClickListener clickListener){
        if(mTextView!=null)
            mTextView.setOnClickListener(clickListener);
    }

}
