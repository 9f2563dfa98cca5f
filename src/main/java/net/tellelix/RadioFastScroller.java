/*
 * A vertical fast scroller for a RecyclerView that, besides moving its handle, turns the touch
 * fraction into an adapter position and shows the matching section in the attached indicator.
 * setRecyclerView must be called before any touch, since the position and section lookups read the
 * stored list and its adapter.
 */
package net.tellelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.SectionIndexer;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class RadioFastScroller extends VerticalRecyclerViewFastScroller {
    RecyclerView recyclerView;

    public RadioFastScroller(Context context) {
        this(context, null, 0);
    }

    public RadioFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    @Override
    public void moveHandleToPosition(float touchFraction) {
        super.moveHandleToPosition(touchFraction);
        int position = getPositionFromScrollProgress(touchFraction);
        // Any error while updating the indicator is printed and dropped, so the handle has still
        // moved.
        try {
            updateSectionIndicator(position, touchFraction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void updateSectionIndicator(int position, float touchFraction) {


        SectionIndicator mSectionIndicator = getSectionIndicator();
        if (mSectionIndicator != null) {
            mSectionIndicator.setProgress(touchFraction);
            // Only adapters that implement SectionIndexer get a section label; other adapters only
            // advance the indicator's progress.
            if (recyclerView.getAdapter() instanceof SectionIndexer) {
                SectionIndexer indexer = (SectionIndexer) recyclerView.getAdapter();
                int section = indexer.getSectionForPosition(position);
                Object[] sections = indexer.getSections();
                // The index returned by the adapter is used directly as a position in its sections
                // array.
                mSectionIndicator.setSection(sections[section]);
            }
        }


    }


    private int getPositionFromScrollProgress(float touchFraction) {
        // Multiplies the item count by the fraction and truncates: 200 items at 0.5 give 100 and
        // at 0.999 give 199, while 1.0 gives 200, one past the end, which
        // MyAdapter.getSectionForPosition clamps.
        return (int) (recyclerView.getAdapter().getItemCount() * touchFraction);
    }


    @Override
    public void setRecyclerView(RecyclerView rv) {
        // Stored here before the superclass call because the position and section code in this
        // class reads it.
        this.recyclerView = rv;
        super.setRecyclerView(rv);
    }

    @Override
    protected void onCreateScrollProgressCalculator() {
        super.onCreateScrollProgressCalculator();


    }
}
