/*
 * Tests _Service end to end against the local server. startService saves the radio as Session's
 * last one, creates the service, and installs a main-looper Handler that records each message's
 * what and obj in codes and values. The tests then drive the service through play(),
 * onStartCommand actions, broadcasts, phone call states and the sleep timer. They assert on the
 * recorded codes, on Session's last radio, and on the foreground notification's RemoteViews
 * inflated via the shadow service. Stream URLs end in /stream/<title>, and the server sends that
 * decoded title as StreamTitle, so "Anatolia%20Morning" comes back as the song "Anatolia Morning".
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.gst.client.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

public class ServiceTest extends RadioTestCase {
    static final Radio ANATOLIA = radio(1, "Anatolia FM", Constants.HOST + "stream/Anatolia%20Morning");
    static final Radio CAPITAL = radio(3, "Capital Hits", Constants.HOST + "stream/Capital%20Top%20Ten");
    /**
     * Parallel lists: index i of codes and index i of values belong to one message. JUnit builds a
     * new instance for each test, so both start empty.
     */
    final List<Integer> codes = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    _Service startService(Radio radio) {
        // saveLastest runs before the service is created, so the last radio is already set when
        // onCreate and play() run.
        Session.saveLastest(app, radio);
        _Service service = Robolectric.setupService(_Service.class);
        // Returning true marks each message as handled. Recording on the main looper means the
        // messages only show up once that looper is pumped, as waitUntil does.
        service.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            codes.add(msg.what);
            values.add(msg.obj);
            return true;
        }));
        return service;
    }

    _Service playing(Radio radio) throws Exception {
        _Service service = startService(radio);
        service.play();
        waitUntil(service::isPlaying);
        return service;
    }

    void action(_Service service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    View notificationView(_Service service) {
        // apply inflates the RemoteViews of the last startForeground notification into a real
        // view. If no notification was posted yet, the null notification makes this throw a
        // NullPointerException.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
    }

    String notificationText(_Service service, int id) {
        return ((TextView) notificationView(service).findViewById(id)).getText().toString();
    }

    @Test
    public void aSongTitleReachesTheActivityAndTheNotificationOnce() throws Exception {
        _Service service = playing(ANATOLIA);
        // Code 2 is already recorded by the time isPlaying turns true.
        assertTrue(codes.contains(2));
        waitUntil(() -> codes.contains(1));
        // The first message with code 1 carries the song title taken from the stream's
        // StreamTitle.
        assertEquals("Anatolia Morning", values.get(codes.indexOf(1)));
        assertEquals("Anatolia FM", notificationText(service, R.id.title));
        assertEquals("Anatolia Morning", notificationText(service, R.id.artist));
        // The stub MediaPlayer exposes its callback, so the test can inject tags directly on the
        // main thread.
        MediaPlayer.Callback callback = MediaPlayer.getInstance().callback;
        callback.onRetrieveTags(new String[] {"title:Anatolia Morning"});
        // A null entry is skipped. The query-style entry is percent-decoded and joined as artist
        // then title: "Blue%20Train" and "Locomotion" give "Blue Train Locomotion".
        callback.onRetrieveTags(new String[] {null, "artist=Blue%20Train&title=Locomotion&"});
        waitUntil(() -> values.contains("Blue Train Locomotion"));
        // "100%" is not valid percent-encoding. The expected "100% Hits" shows the text is kept as
        // written rather than dropped or failing.
        callback.onRetrieveTags(new String[] {"artist=100%&title=Hits&"});
        waitUntil(() -> values.contains("100% Hits"));
        // The manual repeat above, and the stream's own StreamTitle after every block, both sent
        // "Anatolia Morning" again, yet it was delivered only once. An unchanged title is
        // therefore not re-sent.
        assertEquals(1, Collections.frequency(values, "Anatolia Morning"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theNotificationKeepsTheNameAndSongReadableAtAPhonesWidth() throws Exception {
        _Service service = playing(ANATOLIA);
        waitUntil(() -> notificationText(service, R.id.artist).equals("Anatolia Morning"));
        View view = notificationView(service);
        // Lays out the notification at exactly 360 by 64 pixels. Under NATIVE graphics, text
        // widths are measured with real fonts.
        view.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(64, MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 64);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView artist = (TextView) view.findViewById(R.id.artist);
        // The station name must fit whole. The song may lose up to a fifth of its width, for
        // example to ellipsizing.
        assertTrue(title.getWidth() >= title.getPaint().measureText("Anatolia FM"));
        assertTrue(artist.getWidth() >= 0.8f * artist.getPaint().measureText("Anatolia Morning"));
    }

    @Test
    public void aPlaylistUrlPlaysItsFirstStream() throws Exception {
        // The server answers a .pls path with a playlist naming /stream/Bosphorus%20Nights. A song
        // title of "Bosphorus Nights" therefore proves that stream was the one played.
        playing(radio(2, "Bosphorus Radio", Constants.HOST + "playlist/Bosphorus%20Nights.pls"));
        waitUntil(() -> codes.contains(1));
        assertEquals("Bosphorus Nights", values.get(codes.indexOf(1)));
    }

    @Test
    public void aFailingStreamStopsOrShowsTheErrorNotification() throws Exception {
        // The server has no context for /missing, so it answers 404, and the stub player reports
        // onError("HTTP 404").
        _Service service = startService(radio(10, "Gone", Constants.HOST + "missing"));
        service.play();
        waitUntil(() -> codes.contains(3));
        assertFalse(service.isPlaying());
        // A first play that fails never posts a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Toggling retries the play, which fails again, giving a second code 3. This time the
        // error text does appear in a notification, and the service stays in the foreground.
        action(service, _Service.ACTION_TOGGLE_PLAYPAUSE);
        waitUntil(() -> Collections.frequency(codes, 3) == 2);
        assertEquals(app.getString(R.string.unexpectederror), notificationText(service, R.id.artist));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notificationButtonsToggleAndStop() throws Exception {
        _Service service = startService(ANATOLIA);
        action(service, _Service.ACTION_TOGGLE_PLAYPAUSE);
        waitUntil(service::isPlaying);
        ImageView button = (ImageView) notificationView(service).findViewById(R.id.play_pause);
        // getCreatedFromResId gives the drawable resource the image was set from, so this checks
        // which icon the button shows.
        assertEquals(R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        action(service, _Service.ACTION_TOGGLE_PLAYPAUSE);
        // Pausing takes effect at once: isPlaying is false without pumping the looper, and code 8
        // follows later.
        assertFalse(service.isPlaying());
        waitUntil(() -> codes.contains(8));
        button = (ImageView) notificationView(service).findViewById(R.id.play_pause);
        assertEquals(R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        action(service, _Service.ACTION_STOP);
        waitUntil(() -> codes.contains(7));
        // The shadow records stopSelf, so this shows the stop action ended the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousWrapAroundTheRefilledList() throws Exception {
        _Service service = startService(CAPITAL);
        action(service, _Service.ACTION_NEXT);
        waitUntil(() -> codes.contains(6));
        // NEXT saves the radio after Capital Hits in the served list as the last radio.
        assertEquals("Aegean Waves", Session.restoreLastest(app).getName());
        waitUntil(service::isPlaying);
        action(service, _Service.ACTION_PREVIOUS);
        // PREVIOUS switches the last radio back at once, before its code 6 is delivered.
        assertEquals("Capital Hits", Session.restoreLastest(app).getName());
        waitUntil(() -> Collections.frequency(codes, 6) == 2);
        action(service, _Service.ACTION_NEXT);
        action(service, _Service.ACTION_STOP);
        service.onDestroy();
        // After NEXT, STOP and onDestroy, one second of looper time runs any delayed work before
        // the listener check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE means the service has unregistered its phone-state listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    void pressHeadsetButton(_Service service) {
        // The broadcast reaches the app's media-button receiver once the looper idles. Robolectric
        // only records a startService call, so the test takes the recorded intent and delivers it
        // to onStartCommand itself.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void theHeadsetButtonTogglesAndADoublePressSkips() throws Exception {
        RadioProvider.getInstace(app).updateData(false);
        _Service service = startService(CAPITAL);
        pressHeadsetButton(service);
        waitUntil(service::isPlaying);
        // The real 450 ms wait keeps the second press from pairing with the first, so it only
        // pauses. The third press follows the second at once and, as the last assertion shows,
        // skips to the next radio.
        Thread.sleep(450);
        pressHeadsetButton(service);
        assertFalse(service.isPlaying());
        pressHeadsetButton(service);
        waitUntil(() -> codes.contains(6));
        assertEquals("Aegean Waves", Session.restoreLastest(app).getName());
    }

    @Test
    public void unpluggingTheHeadsetPausesPlayback() throws Exception {
        _Service service = playing(ANATOLIA);
        // A "state" extra of 0 in ACTION_HEADSET_PLUG means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitUntil(() -> codes.contains(8));
        assertFalse(service.isPlaying());
    }

    @Test
    public void aCallPausesAndIdleResumesOnlyWhatTheCallPaused() throws Exception {
        _Service service = playing(ANATOLIA);
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony manager informs listeners right away, so the pause is visible
        // without pumping the looper.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil(service::isPlaying);
        // Here the user pauses first, so the call that follows did not cause the pause, and the
        // return to idle must leave playback off.
        action(service, _Service.ACTION_TOGGLE_PLAYPAUSE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service.isPlaying());
    }

    @Test
    public void theSleepTimerStopsPlaybackAndTheService() throws Exception {
        _Service service = playing(ANATOLIA);
        // The argument is in minutes: playback still runs at 59 s and stops at 60 s.
        service.createTimer(1);
        // idleFor advances the looper's simulated clock, so the timer's delayed work runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
