package net.tellelix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.menuHelper.resideMenu.layoutLeftMenu.getChildCount() > 0);
        System.out.println("Playlist, " + activity.provider.selectedCategory.getName() + ":");
        print(activity.playlistFragment);
        System.out.println("FAV:");
        print(activity.favFragment);
        System.out.println("Menu:");
        print(activity.menuHelper.resideMenu.layoutLeftMenu);
    }

    private static void print(RecyclerFragment fragment) {
        for (RadioProvider.TagObject row : fragment.renderer.list) {
            System.out.println("  " + row.radio.getName());
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
