/*
 * Drives MainActivity under Robolectric against the radio directory at Constants.HOST: each test
 * starts the activity, waits for the background load to fill the menu, then reads the title, the
 * rows of both RecyclerFragments and the menu's texts after taps and drags. The menu texts come
 * out in render order, each radio name followed by its star as "*" or "-".
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.tellelix.residemenu.custom.CategoryItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.danoz.recyclerviewfastscroller.R.id;

public class MainActivityTest extends RadioTestCase {
    MainActivity activity;

    void start() throws Exception {
        bindableService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is filled only by the load's onPostExecute, so its first child shows that the
        // data load and both renders have finished.
        waitUntil(() -> menu().getChildCount() > 0);
    }

    ViewGroup menu() {
        return activity.menuHelper.resideMenu.layoutLeftMenu;
    }

    List<String> menuTexts() {
        List<String> texts = new ArrayList<>();
        texts(menu(), texts);
        return texts;
    }

    /** The row of the list once it is laid out. */
    View row(RecyclerFragment fragment, int position) throws Exception {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.my_recycler_view);
        // The RecyclerView lays out after its adapter changes, so the holder is polled for instead
        // of read at once.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startsWithTheFirstCategoryTheFavoritesAndTheMenu() throws Exception {
        // Stored before start, so the first load already lists this radio as a favorite, though it
        // is not in the selected category.
        Session.addFavorite(app, radio(7, "Blue Note Jazz", "u"));
        start();
        assertEquals("All list", ((TextView) activity.findViewById(R.id.playlist_title)).getText().toString());
        assertEquals(Arrays.asList("Aegean Waves", "Anatolia FM", "Bosphorus Radio", "Capital Hits"), rows(activity.playlistFragment));
        assertEquals(Collections.singletonList("Blue Note Jazz"), rows(activity.favFragment));
        // The four category names come first, then the Favorites section with its starred row,
        // then the selected category's title and its rows, each with an unchecked star.
        assertEquals(Arrays.asList("All list", "Pop", "Jazz", "News", "Favorites", "Blue Note Jazz", "*", "All list",
                "Aegean Waves", "-", "Anatolia FM", "-", "Bosphorus Radio", "-", "Capital Hits", "-"), menuTexts());
    }

    @Test
    public void aCategoryTapShowsItsRadios() throws Exception {
        start();
        ViewGroup strip = (ViewGroup) menu().findViewById(R.id.animativeView);
        // Child 1 of the category strip is the second category, Pop, after "All list".
        CategoryItem pop = (CategoryItem) strip.getChildAt(1);
        assertEquals("Pop", pop.textView().getText().toString());
        pop.performClick();
        assertEquals(Arrays.asList("Dance Max", "Pop Station"), rows(activity.playlistFragment));
        assertEquals(Arrays.asList("All list", "Pop", "Jazz", "News", "Pop", "Dance Max", "-", "Pop Station", "-"), menuTexts());
    }

    @Test
    public void aRowTapPlaysTheRadio() throws Exception {
        start();
        // Row 1 of the sorted list is Anatolia FM; tapping its text, not its star, plays it.
        row(activity.playlistFragment, 1).findViewById(R.id.custom_textview).performClick();
        waitUntil(() -> activity.service.isPlaying());
        assertEquals("Anatolia FM", Session.restoreLastest(app).getName());
        assertEquals("Anatolia FM", ((TextView) shadowOf(activity.service).getLastForegroundNotification().contentView
                .apply(app, null).findViewById(R.id.title)).getText().toString());
        // The button text and the now-playing line change through handler messages from the
        // service, so both are waited for.
        waitUntil(() -> "Stop".equals(activity.playButton.getText().toString()));
        waitUntil(() -> "Anatolia FM - Anatolia Morning".equals(activity.nowPlaying.getText().toString()));
    }

    @Test
    public void aStarTogglesTheFavoriteInStorageTheTabAndTheMenu() throws Exception {
        start();
        row(activity.playlistFragment, 1).findViewById(R.id.custom_fav_button).performClick();
        assertEquals(Collections.singletonList("1"), Session.getFavIds(app));
        assertEquals(Collections.singletonList("Anatolia FM"), rows(activity.favFragment));
        assertEquals(Arrays.asList("Favorites", "Anatolia FM", "*", "All list", "Aegean Waves", "-", "Anatolia FM", "*"),
                menuTexts().subList(4, 12));
        // Child 2 is the starred row of the favorites section, so unchecking it takes the path
        // that removes the row in place and also unchecks the playlist row's star.
        ToggleButton favoriteStar = (ToggleButton) menu().getChildAt(2).findViewById(R.id.custom_fav_button);
        favoriteStar.performClick();
        assertEquals(Collections.emptyList(), Session.getFavIds(app));
        assertEquals(Collections.emptyList(), rows(activity.favFragment));
        assertEquals(Arrays.asList("Favorites", "All list", "Aegean Waves", "-", "Anatolia FM", "-"), menuTexts().subList(4, 10));
        // Child 5 is now Anatolia FM's playlist row; starring it there adds the radio back to
        // storage, the tab and the menu's favorites section.
        ToggleButton listStar = (ToggleButton) menu().getChildAt(5).findViewById(R.id.custom_fav_button);
        listStar.performClick();
        assertEquals(Collections.singletonList("1"), Session.getFavIds(app));
        assertEquals(Collections.singletonList("Anatolia FM"), rows(activity.favFragment));
        assertEquals(Arrays.asList("Favorites", "Anatolia FM", "*", "All list"), menuTexts().subList(4, 8));
    }

    @Test
    public void draggingTheFastScrollerShowsTheSectionOfThatPosition() throws Exception {
        start();
        View list = activity.playlistFragment.getView();
        RadioFastScroller scroller = (RadioFastScroller) list.findViewById(R.id.fast_scroller);
        // Waiting for the first row makes sure the list and the scroller are laid out, so
        // scroller.getHeight() is not zero.
        row(activity.playlistFragment, 0);
        TextView letter = (TextView) list.findViewById(id.section_indicator_text);
        // Dragging to the bottom lands on Capital Hits and to the top on Aegean Waves, so the
        // indicator shows their first letters.
        drag(scroller, scroller.getHeight());
        assertEquals("C", letter.getText().toString());
        drag(scroller, 0);
        assertEquals("A", letter.getText().toString());
    }

    static void drag(View scroller, float y) {
        // Down, move and up at one point, x 5, make a drag to height y.
        long now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }
}
