/*
 * Tests Session's stored state and helpers, each on a fresh application whose preferences
 * Robolectric empties between tests, which is why first reads see defaults. The areas covered are
 * listen counts and the top favourites, the last radio and its fallback, the first-open and menu
 * flags, the version and counter, and favourite ids. They also cover categories, parsing a radio
 * JSON array into a list, resolving playlist files from the local server, and applying a typeface
 * through a view tree.
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SessionTest extends RadioTestCase {

    @Test
    public void playCountsGiveTheSixMostPlayedFirst() {
        // Before any count is stored the result is null, not an empty list.
        assertNull(Session.getFavoriteList(app));
        Radio first = radio(1, "A", "u");
        Session.increaseRadioListenCount(app, radio(2, "B", "u"));
        Session.increaseRadioListenCount(app, first);
        Session.increaseRadioListenCount(app, first);
        List<FavWrapper> top = Session.getFavoriteList(app);
        // Sorted by count, highest first: radio 1 with 2 plays comes before radio 2 with 1.
        assertEquals(2, top.size());
        assertEquals(1, top.get(0).id);
        assertEquals(2, top.get(0).count);
        assertEquals(1, top.get(1).count);
        // Adds ids 3 to 9 once each, making 9 counted radios. Only six are returned, and radio 1,
        // still the only one with 2 plays, stays first.
        for (int id = 3; id <= 9; id++) {
            Session.increaseRadioListenCount(app, radio(id, "C", "u"));
        }
        top = Session.getFavoriteList(app);
        assertEquals(6, top.size());
        assertEquals(1, top.get(0).id);
    }

    @Test
    public void restoreLastestGivesTheDefaultUntilARadioIsSaved() {
        // assertSame shows the constant object itself is returned, not a copy.
        assertSame(Constants.DEFAULT_RADIO, Session.restoreLastest(app));
        Radio radio = radio(5, "Pop Station", "http://localhost/pop");
        radio.setLogo("pop");
        radio.setCode("code");
        radio.setPlayWithVitamio(true);
        Session.saveLastest(app, radio);
        Radio restored = Session.restoreLastest(app);
        assertEquals(5, restored.getId());
        assertEquals("Pop Station", restored.getName());
        assertEquals("http://localhost/pop", restored.getUrl());
        assertEquals("pop", restored.getLogo());
        assertEquals("code", restored.getCode());
        assertTrue(restored.isPlayWithVitamio());
        // A name of only a space counts as no saved radio, so the default comes back again.
        radio.setName(" ");
        Session.saveLastest(app, radio);
        assertSame(Constants.DEFAULT_RADIO, Session.restoreLastest(app));
    }

    @Test
    public void storedStateUntilCleared() {
        // Reading the flag also clears it: true on the first call, false after that.
        assertTrue(Session.isFirstOpen(app));
        assertFalse(Session.isFirstOpen(app));
        // The menu flag turns true only on the fifth call, so each call counts toward it.
        for (int i = 0; i < 4; i++) {
            assertFalse(Session.isUserLearnedMenu(app));
        }
        assertTrue(Session.isUserLearnedMenu(app));
        assertEquals("", Session.getVersion(app));
        Session.setVersion("2.1", app);
        assertEquals("2.1", Session.getVersion(app));
        Session.incCounter(app);
        Session.incCounter(app);
        assertEquals(2, Session.getCounter(app));
        Session.setCounter(app, 7);
        assertEquals(7, Session.getCounter(app));
        // Clearing resets the version to "", the counter to 0, and the first-open flag to true.
        Session.clearSavedSession(app);
        assertEquals("", Session.getVersion(app));
        assertEquals(0, Session.getCounter(app));
        assertTrue(Session.isFirstOpen(app));
    }

    @Test
    public void favoritesAreStoredOnce() {
        Radio radio = radio(3, "C", "u");
        Session.addFavorite(app, radio);
        // Adding the same radio twice stores its id once. Ids come back as strings in the order
        // they were added.
        Session.addFavorite(app, radio);
        Session.addFavorite(app, radio(4, "D", "u"));
        assertEquals(Arrays.asList("3", "4"), Session.getFavIds(app));
        Session.removeFavorite(app, radio);
        assertEquals(Collections.singletonList("4"), Session.getFavIds(app));
    }

    @Test
    public void categoriesComeFromTheShippedList() {
        // The categories are read without the server. The test fixes their count at 4, with "All
        // list" first and "News" fourth.
        List<Category> categories = Session.getCategories(app);
        assertEquals(4, categories.size());
        assertEquals(1, categories.get(0).getId());
        assertEquals("All list", categories.get(0).getName());
        assertEquals("News", categories.get(3).getName());
    }

    @Test
    public void fillRadioListKeepsTheRadiosBeforeAParseError() {
        // The list starts with "Old", which is gone afterwards, so filling replaces the previous
        // contents. The second object has only an id and fails to parse, yet "Two" is kept. label
        // becomes the name, and every parsed radio takes the category id from the third argument.
        List<Radio> radios = new ArrayList<>(Collections.singletonList(radio(9, "Old", "u")));
        Session.fillRadioList(radios, "[{\"id\": 2, \"label\": \"Two\", \"url\": \"u2\", \"logopath\": \"l2\", \"code\": \"c2\"},"
                + " {\"id\": 3}]", 4);
        assertEquals(1, radios.size());
        assertEquals("Two", radios.get(0).getName());
        assertEquals("u2", radios.get(0).getUrl());
        assertEquals(4, radios.get(0).getCategoryId());
    }

    @Test
    public void playlistUrlsComeFromM3uAndPlsFiles() {
        String stream = Constants.HOST + "stream/Capital%20Top%20Ten";
        // Both formats give the stream URL with %20 kept, because the server builds it from the
        // raw path.
        assertEquals(Collections.singletonList(stream), Session.getPlaylistUrl(Constants.HOST + "playlist/Capital%20Top%20Ten.m3u"));
        assertEquals(Collections.singletonList(stream), Session.getPlaylistUrl(Constants.HOST + "playlist/Capital%20Top%20Ten.pls"));
        // This URL returns the JSON list, which names no stream, so the result is an empty list
        // rather than null.
        assertEquals(Collections.emptyList(), Session.getPlaylistUrl(Constants.HOST + "getRadios?live.m3u8"));
        // An empty URL and an unreachable port both give null. null therefore marks a fetch that
        // failed, and an empty list a fetch that worked but found nothing.
        assertNull(Session.getPlaylistUrl(""));
        assertNull(Session.getPlaylistUrl("http://localhost:1/down.pls"));
    }

    @Test
    public void setAppFontReachesNestedTextViews() {
        LinearLayout root = new LinearLayout(app);
        FrameLayout nested = new FrameLayout(app);
        TextView outer = new TextView(app);
        TextView inner = new TextView(app);
        root.addView(outer);
        root.addView(nested);
        nested.addView(inner);
        // The TextView inside the nested FrameLayout gets the typeface too, so the call walks the
        // whole view tree.
        Session.setAppFont(root, Typeface.MONOSPACE, false);
        assertSame(Typeface.MONOSPACE, outer.getTypeface());
        assertSame(Typeface.MONOSPACE, inner.getTypeface());
    }
}
