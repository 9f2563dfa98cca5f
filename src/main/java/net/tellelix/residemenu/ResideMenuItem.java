package net.tellelix.residemenu;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One row of the reside menu; subclasses fill it with their own views.
 */
public class ResideMenuItem extends LinearLayout {

    /**
     * Keeps LinearLayout's default horizontal orientation unless a subclass changes it.
     */
    public ResideMenuItem(Context context) {
        super(context);
    }
}
