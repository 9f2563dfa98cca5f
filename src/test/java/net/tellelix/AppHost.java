package net.tellelix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app here: the stand-in server, then MainActivity under Robolectric, its host, and
 * prints the rows that its lists and its menu show. Run with: mvn -q test -Dtest=AppHost
 */
public class AppHost extends RadioTestCase {

    @Test
    public void start() throws Exception {
        bindableService();
        // setup drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu gets rows only after the background fetch has rendered, so this waits for the
        // data.
        waitUntil(() -> activity.menuHelper.resideMenu.layoutLeftMenu.getChildCount() > 0);
        System.out.println("Playlist, " + activity.provider.selectedCategory.getName() + ": " + rows(activity.playlistFragment));
        System.out.println("FAV: " + rows(activity.favFragment));
        List<String> menu = new ArrayList<>();
        texts(activity.menuHelper.resideMenu.layoutLeftMenu, menu);
        System.out.println("Menu (a row's star: * on, - off): " + menu);
    }
}
