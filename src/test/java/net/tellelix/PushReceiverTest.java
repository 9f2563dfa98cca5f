/*
 * Sends Parse push broadcasts to the app's own package and checks the results: the notifications
 * posted for each notType, the broadcast of a push's action, and what opening a push starts and
 * stores. Notifications are read from Robolectric's NotificationManager shadow, and the main
 * looper is idled or polled, since handling finishes later.
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PushReceiverTest extends RadioTestCase {

    void push(String action, String data) {
        // The push's JSON rides in the "com.parse.Data" extra, the same extra that the action
        // broadcast carries back in the first test.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aTextAndImagePushShowsItsTemplateAndBroadcastsItsAction() throws Exception {
        List<Intent> actions = new ArrayList<>();
        // Registered for the action named in the push, so the test sees the broadcast that the
        // push triggers.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent);
            }
        }, new IntentFilter("net.tellelix.NEWS"));
        // Type 1 maps title, alert and i to the title, description and info views, and also gets a
        // big view; its content image is fetched from the logo address.
        push("com.parse.push.intent.RECEIVE", "{\"notType\": 1, \"title\": \"Tonight\", \"alert\": \"Live concert\", \"i\": \"21:00\","
                + " \"action\": \"net.tellelix.NEWS\", \"contentImage\": \"" + Constants.LOGO_URL + "concert.jpg\"}");
        waitUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        View view = notification.contentView.apply(app, null);
        assertEquals("Tonight", text(view, R.id.title));
        assertEquals("Live concert", text(view, R.id.description));
        assertEquals("21:00", text(view, R.id.info));
        assertEquals("Live concert", text(notification.bigContentView.apply(app, null), R.id.description));
        assertEquals(1, actions.size());
        assertTrue(actions.get(0).getStringExtra("com.parse.Data").contains("Tonight"));
    }

    @Test
    public void aPushWithoutTypeGetsTheLibraryNotificationAndAnUnknownTypeNone() throws Exception {
        push("com.parse.push.intent.RECEIVE", "{\"alert\": \"Hello\"}");
        // A push without notType is handled without waiting on a download, so idling the main
        // looper is enough before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertEquals("Hello", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Type 3 posts nothing, while type 2 posts after its big image downloads; waiting for two
        // notifications and then idling one more second shows the type-3 push adds none later.
        push("com.parse.push.intent.RECEIVE", "{\"notType\": 3, \"alert\": \"Unknown\"}");
        push("com.parse.push.intent.RECEIVE", "{\"notType\": 2, \"i\": \"New logo\", \"contentBigImage\": \"" + Constants.LOGO_URL + "new.jpg\"}");
        waitUntil(() -> notifications().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, notifications().size());
        assertNotNull(notifications().get(1).bigContentView);
    }

    @Test
    public void openingAPushViewsItsUriOrStartsTheAppAndStoresTheCounter() throws Exception {
        // A uri is opened as ACTION_VIEW, and fullscreenCount 5 is stored as Session's counter.
        push("com.parse.push.intent.OPEN", "{\"uri\": \"http://localhost:18089/news\", \"fullscreenCount\": 5}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:18089/news"), view.getData());
        assertEquals(5, Session.getCounter(app));
        // Without a uri, opening starts MainActivity, and the counter stays 5 since this push
        // carries none.
        push("com.parse.push.intent.OPEN", "{\"alert\": \"Hello\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, Session.getCounter(app));
    }
}
