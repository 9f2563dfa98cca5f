package net.tellelix;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * Shows the section, the first letter that RadioFastScroller hands on, as the indicator's title.
 */
public class ColorGroupSectionTitleIndicator extends SectionTitleIndicator<Object> {

    public ColorGroupSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSection(Object section) {
        // String.valueOf turns a null section into the text "null" instead of throwing.
        setTitleText(String.valueOf(section));
    }
}
