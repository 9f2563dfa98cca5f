/*
 * A clickable, focusable frame that inflates the category text layout into itself and keeps that
 * layout's top view as its text view, which setText updates when present.
 */
package net.tellelix.residemenu.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.tellelix.R;

public class CategoryItem extends FrameLayout {
	TextView mTextView;
	public CategoryItem(Context context) {
		super(context);
        initViews(R.layout.category_text);
        setClickable(true);
        setFocusable(true);
	}

	//init resources
	private void initViews(int resId) {
		LayoutInflater li = LayoutInflater.from(getContext());
		ViewGroup v = (ViewGroup)li.inflate(resId, this);
		// Inflating with this frame as root returns the frame, so child 0 is the layout's top
		// view, and it must be a TextView.
		mTextView = (TextView)v.getChildAt(0);


    }

    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

	public TextView textView(){
		return mTextView;
	}
}
