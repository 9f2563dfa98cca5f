/*
 * Checks RadioProvider.updateData against answers served in the test: filing radios by category,
 * sorting, first-letter sections and favorites, when the cached answer is reused or refetched, and
 * how invalid answers or a server that is down fall back to the cache.
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RadioProviderTest extends RadioTestCase {
    /**
     * The cache key is the request path of Constants.url, and the cache date is stored under it
     * with "###date" appended.
     */
    static final String KEY = "getRadios?cat=6";
    /**
     * A one-radio answer in the server's field names, whose name, Zeta, shows when this answer
     * rather than the cached one is in use.
     */
    static final String ONE_RADIO = "[{\"id\": 9, \"label\": \"Zeta\", \"url\": \"u\", \"logopath\": \"z\", \"category_id\": 1}]";

    static List<String> names(List<Radio> radios) {
        List<String> names = new ArrayList<>();
        for (Radio radio : radios) {
            names.add(radio.getName());
        }
        return names;
    }

    @Test
    public void theListIsFiledByCategorySortedWithSectionsAndFavorites() throws Exception {
        Session.addFavorite(app, radio(7, "Blue Note Jazz", "u"));
        RadioProvider provider = RadioProvider.getInstace(app);
        provider.updateData(false);
        assertEquals(Arrays.asList("Aegean Waves", "Anatolia FM", "Bosphorus Radio", "Capital Hits"), names(provider.getPlayList()));
        assertEquals(Arrays.asList("Dance Max", "Pop Station"), names(provider.categoryBasedRadioList.get(2)));
        assertEquals(Arrays.asList("A", "B", "C", "P", "D", "N"), provider.sections);
        assertEquals(Arrays.asList("Blue Note Jazz"), names(provider.getFavRadioList()));
        assertTrue(provider.getFavRadioList().get(0).isFavorite);
        Session.addFavorite(app, radio(1, "Anatolia FM", "u"));
        provider.updateData(true);
        assertEquals(Arrays.asList("Anatolia FM", "Blue Note Jazz"), names(provider.getFavRadioList()));
        // Favorites are the same Radio objects as the playlist's, so a star set on one shows in
        // both.
        assertSame(provider.getPlayList().get(1), provider.getFavRadioList().get(0));
    }

    @Test
    public void aFreshCacheIsUsedAndAForcedOrDayOldOneRefetched() throws Exception {
        RadioProvider provider = RadioProvider.getInstace(app);
        provider.updateData(false);
        serve(listFile(ONE_RADIO));
        // The cache written a moment ago is still fresh, so this call keeps the four cached radios
        // without fetching.
        provider.updateData(false);
        assertEquals(4, provider.getPlayList().size());
        provider.updateData(true);
        assertEquals(Arrays.asList("Zeta"), names(provider.getPlayList()));
        serve(RADIOS);
        // Dating the cache 25 hours back makes it older than a day, so the next unforced update
        // refetches.
        app.getSharedPreferences("radio-session", 0).edit()
                .putLong(KEY + "###date", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        provider.updateData(false);
        assertEquals(4, provider.getPlayList().size());
    }

    @Test
    public void aServerDownOrAnInvalidAnswerFallsBackToTheCache() throws Exception {
        serve(listFile("not json"));
        // Serving text that is not JSON, or an empty answer, leaves getFromCache returning null.
        assertNull(Session.getFromCache(app, KEY, true));
        serve(listFile(""));
        assertNull(Session.getFromCache(app, KEY, true));
        serve(RADIOS);
        RadioProvider provider = RadioProvider.getInstace(app);
        provider.updateData(true);
        // With the server down, getFromCache still returns the earlier answer, of length 8.
        serve(null);
        assertEquals(8, Session.getFromCache(app, KEY, true).length());
        serve(listFile("[]"));
        // An empty array does not replace the data, so the play list keeps its four radios.
        provider.updateData(true);
        assertEquals(4, provider.getPlayList().size());
    }
}
