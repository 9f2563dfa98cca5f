/*
 * Plays an internet radio stream in a bound Android service and keeps it in the foreground with a
 * status-bar notification. Playback starts from the radio last saved in Session. If that radio's
 * url is a .pls or .m3u playlist, a worker thread downloads the playlist and fillHandleCallback
 * plays its first entry on the handler's thread. MediaPlayer callbacks update isPlaying,
 * lastplayedSong and the notification, and forward integer codes to the Handler a client sets with
 * setHandler. Notification actions, headset hook presses relayed by MediaButtonReceiver, headset
 * unplugging and phone call states all lead into playRadio, pauseRadio or stopRadio. onCreate must
 * run before the rest, since it builds the wifi lock, telephony manager, notification helper and
 * handlers they use.
 */
package net.tellelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.gst.client.MediaPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;

public class _Service extends Service {

    /**
     * Values for lastPlayedFrom. With FROM_NOTIFICATION, updateNotificationOnError shows an error
     * notification and only pauses; with the other values it stops and leaves the foreground.
     */
    private final static int NONE = -1;
    private final static int FROM_ACTIVITY = 1;
    private final static int FROM_NOTIFICATION = 2;
    /**
     * Constant for stoppedBy ;
     * Previously played media was stopped by phone call
     */
    private static final int BY_PHONE_CALL = 1;
    private static final String WIFI_KEY = "radioall_wifi_key";
    public static final String PLAYLIST_URL_DOWNLOADED = "playlisturldownloaded";
    public static final String EXTRA_HEADSET_MEDIA_BUTTON = "extraHeadSetMediaButton";
    public static final String ACTION_STOP = "androturk_stop";
    public static final String ACTION_NEXT = "androturk_next";
    public static final String ACTION_PREVIOUS = "androturk_previous";
    public static final String ACTION_PLAY = "androturk_play";
    public static final String ACTION_PAUSE = "androturk_pause";
    public static final String ACTION_TOGGLE_PLAYPAUSE = "androturk_play_pause";
    public static final String ACTION_NOOP = "androturk_noop";
    private NotificationManager nm;
    /**
     * One id for every startForeground call and for nm.cancel in onDestroy, so each new
     * notification replaces the previous one.
     */
    private int NOTIFY_NO = 102;
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private WifiManager.WifiLock wifiLock;
    /**
     * Milliseconds per minute, used by createTimer for both the total time and the tick interval.
     */
    private static int MINUTE = 60000;
    /**
     * Static, so it is shared across service instances. Only MediaPlayer.Callback.onSuccess sets
     * it true; every stop, pause, error and finish path sets it false.
     */
    public static boolean isPlaying = false;
    private int lastPlayedFrom = NONE;
    /**
     * Cleared on every stop and pause, so after a restart the first tag is announced again even if
     * it names the same song.
     */
    public static String lastplayedSong;
    /**
     * Set only by pauseRadioByPhoneCall and checked when the call state returns to idle. Playback
     * paused any other way is therefore not resumed after a call.
     */
    private int stoppedBy = NONE;
    Radio radio;
    Handler fillListHandler;
    NotificationHelper notificationHelper;
    private TelephonyManager tm;
    private HeadSetListener headSetListener;
    private IntentFilter headSetIntentFilter;
    private ComponentName mediaButtonReceiver;
    private AudioManager audioManager;
    int tried = 0;
    /**
     * Created with the service, so its posts run on the service's main thread. stopRadio can
     * cancel a start that is still pending through removeCallbacks.
     */
    Handler postHandler = new Handler();
    /**
     * Calls playRadio() without arguments, which reloads the latest radio from Session rather than
     * replaying a url.
     */
    Runnable playRadioRunnable = new Runnable() {
        @Override
        public void run() {
            _Service.this.playRadio();
        }
    };
    /**
     * Time of the previous hook press, compared in handleHeadSetButton to detect a double press.
     */
    long lastTimeClick = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * A client that binds gets this binder from onBind and calls getService to reach the running
     * instance directly.
     */
    public class LocalBinder extends Binder {
        _Service getService() {
            return _Service.this;
        }
    }


    /**
     * Creates the player lazily, handing the shared callback to initMediaPlayer before taking the
     * singleton. The field stays null until the first play, which is why the stop and pause
     * methods check it before calling getMediaPlayer.
     */
    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            MediaPlayer.initMediaPlayer(this, callback);
            mediaPlayer = MediaPlayer.getInstance();
        }
        return mediaPlayer;
    }

    public void stop() {
        stopRadio();
    }

    /**
     * Plays the last saved radio, started from the activity.
     */
    public void play() {
        lastPlayedFrom = FROM_ACTIVITY;
        playRadio();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public String getLastplayedSong() {
        return lastplayedSong;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Counts down minute × 60000 ms with a no-op tick each minute, then stops playback and the
     * service; for example, createTimer(30) fires after 1,800,000 ms. The product is int
     * arithmetic, so minute must stay at or below 35791 to avoid wrapping.
     */
    public void createTimer(int minute) {

        new CountDownTimer(MINUTE * minute, MINUTE) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                stop();
                stopSelf();
            }
        }.start();

    }

    @Override
    public void onCreate() {
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int wifiMode;
        // The high-performance wifi mode exists only from API 12; older devices fall back to full
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        } else {
            wifiMode = WifiManager.WIFI_MODE_FULL;
        }
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(wifiMode, WIFI_KEY);
        // Not reference-counted, so the acquire on every playRadio call is undone by the single
        // release in stopRadio or pauseRadio.
        wifiLock.setReferenceCounted(false);
        tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        notificationHelper = new NotificationHelper(this);
        fillListHandler = new Handler(fillHandleCallback);
        headSetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headSetListener = new HeadSetListener();
        registerReceiver(headSetListener, headSetIntentFilter);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Media button presses reach MediaButtonReceiver, which forwards them through the pending
        // intent built on the next line.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        // Targets this service with an empty action. The receiver adds EXTRA_HEADSET_MEDIA_BUTTON,
        // so onStartCommand sends the press to handleHeadSetButton rather than to the action
        // handler.
        MediaButtonReceiver.pendingIntent = getPendingIntent(this, "");
        // Loaded here so the notification methods have a name and logo even before anything has
        // played.
        radio = Session.restoreLastest(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents carrying the media-button extra come from MediaButtonReceiver; all other intents
        // are read as notification actions by their action string.
        if (intent.hasExtra(EXTRA_HEADSET_MEDIA_BUTTON)) {
            handleHeadSetButton(intent);
        } else {
            handleNotificationAction(intent);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate, clears the static pending intent so the
        // receiver stops forwarding, and sends code 5 to the client before playback is stopped.
        unregisterReceiver(headSetListener);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        MediaButtonReceiver.pendingIntent = null;
        sendMsg(5, null);
        this.stopRadio();
        this.stopSelf();
        nm.cancel(NOTIFY_NO);
        alertToUser(getString(R.string.radiostoppedsuccess));
    }

    /**
     * Fetches the playlist off the main thread and keeps only its first entry. The result goes to
     * fillListHandler with obj PLAYLIST_URL_DOWNLOADED and arg1 set to SUCCESS or ERROR. A null or
     * empty list yields ERROR, which shows the error notification.
     */
    private void downloadPlayList(final String url) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                Message msg = new Message();
                List<String> list = Session.getPlaylistUrl(url);
                if (list != null && list.size() > 0) {
                    data.putString("url", list.get(0));
                    msg.arg1 = SUCCESS;
                } else {
                    msg.arg1 = ERROR;
                }

                msg.setData(data);
                msg.obj = PLAYLIST_URL_DOWNLOADED;
                msg.setTarget(fillListHandler);
                msg.sendToTarget();
            }
        });
        t.start();
    }

    /**
     * Plays the given url directly. Without a parameter the last saved radio is
     * restored; if its url is a playlist file it is downloaded in a separate
     * thread and fillHandleCallback plays the first entry when it is done.
     */
    public void playRadio(String... params) {
        String url = null;
        if (params != null && params.length > 0) {
            url = params[0];
        } else {
            radio = Session.restoreLastest(this);
            url = radio.getUrl();
            // Examples: "…/live.pls" and "…/list.m3u" are downloaded; "…/index.m3u8" contains
            // ".m3u" but also ".m3u8", so it is played directly. The check runs only when no url
            // is given, so the url that comes back from downloadPlayList is played as is.
            if (url.contains(".pls") || (url.contains(".m3u") && !url.contains(".m3u8"))) {
                downloadPlayList(url);
                return;
            }
        }
        MediaPlayer inst = getMediaPlayer();
        // The callback is attached again on every play, so results reach this service's callback.
        inst.callback = callback;

        // A null url, for example playRadio((String) null), goes through onFail and so ends in the
        // error path.
        if (url == null) {
            callback.onFail();
        } else {
            inst.play(url);
            // The call state is watched only while playing. stopRadio and pauseRadio turn it off;
            // pauseRadioByPhoneCall leaves it on so the idle state can resume playback.
            tm.listen(myPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            if (wifiLock != null) wifiLock.acquire();
        }
    }

    /**
     * Stops playing, cancels a posted start, releases the wifi lock and leaves the foreground.
     */
    public void stopRadio() {
        lastplayedSong = null;
        postHandler.removeCallbacks(playRadioRunnable);
        if (mediaPlayer != null) {
            getMediaPlayer().stop();
        }
        if (wifiLock != null) wifiLock.release();
        tm.listen(myPhoneListener, PhoneStateListener.LISTEN_NONE);
        // Only stopRadio leaves the foreground. The pause methods keep the notification so
        // playback can be resumed from it.
        stopForeground(true);
        isPlaying = false;
    }

    /**
     * Unlike stopRadio, keeps the foreground notification and does not cancel a start already
     * posted to postHandler.
     */
    public void pauseRadio() {
        lastplayedSong = null;
        if (mediaPlayer != null) {
            getMediaPlayer().stop();
        }
        if (wifiLock != null) wifiLock.release();
        tm.listen(myPhoneListener, PhoneStateListener.LISTEN_NONE);
        isPlaying = false;
    }

    /**
     * Keeps the phone listener registered and marks stoppedBy, so the listener restarts playback
     * when the call ends.
     */
    public void pauseRadioByPhoneCall() {
        lastplayedSong = null;
        if (mediaPlayer != null) {
            getMediaPlayer().stop();
        }
        if (wifiLock != null) wifiLock.release();
        isPlaying = false;
        stoppedBy = BY_PHONE_CALL;
    }

    private void showNotification() {
        // Reads radio, so radio must be non-null, as ensured by onCreate.
        String topText = radio.getName();
        String subText = getString(R.string.app_name);
        showNotification(topText, subText, radio.getLogo());
    }

    private void showNotification(String topText, String subText, String logoPath) {

        // isPlaying() is read here, so callers update isPlaying before calling this; onSuccess
        // does so.
        Notification not = notificationHelper.getNotification(topText, subText, logoPath, this.isPlaying());

        startForeground(NOTIFY_NO, not);

    }

    /**
     * Uses startForeground as well, so the error replaces the current notification under the same
     * id and the service stays in the foreground.
     */
    private void showErrorNotification() {
        Notification not = notificationHelper.getErrorNotification(getString(R.string.unexpectederror), radio.getLogo());
        startForeground(NOTIFY_NO, not);

    }

    /**
     * Generates Notification on status bar while we are loading and buffering the stream radio
     */
    private void showProgressNotification(String topText, String subText) {
        NotificationCompat.Builder mBuilder = notificationHelper.createBuilder(topText, subText);
        // Zero max and zero progress with indeterminate set give a spinning bar while the stream
        // buffers.
        mBuilder.setProgress(0, 0, true);

        Notification not = mBuilder.build();

        // The priority field exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not.priority = Notification.PRIORITY_MAX;
        }

        startForeground(NOTIFY_NO, not);
    }

    private final int SUCCESS = 1;
    private final int ERROR = 0;

    /**
     * Receives results from the two worker threads. For obj ACTION_NEXT or ACTION_PREVIOUS, it
     * means the radio list was refreshed and the move is tried again. If the move still fails,
     * nothing more happens and the progress notification stays. For PLAYLIST_URL_DOWNLOADED, it
     * plays the downloaded entry. A null message or arg1 of ERROR shows the error notification.
     */
    Handler.Callback fillHandleCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data;
            if (message == null || message.arg1 != SUCCESS) {
                _Service.this.showErrorNotification();
                return false;
            } else {
                RadioProvider radioProvider = RadioProvider.getInstace(_Service.this);
                String action = (String) message.obj;
                if (_Service.ACTION_NEXT.equals(action)) {
                    if (radioProvider.setNext(radio)) {
                        sendMsg(6, null);
                        // A 1 ms delay posts the restart behind the current message. It also keeps
                        // the restart cancellable by stopRadio.
                        postHandler.postDelayed(playRadioRunnable, 1);
                    }
                } else if (_Service.ACTION_PREVIOUS.equals(action)) {
                    if (radioProvider.setPrevious(radio)) {
                        sendMsg(6, null);
                        postHandler.postDelayed(playRadioRunnable, 1);
                    }
                } else if (_Service.PLAYLIST_URL_DOWNLOADED.equals(action)) {
                    data = message.getData();

                    String url = data.getString("url");
                    playRadio(url);
                }

            }
            return true;
        }
    };

    public void alertToUser(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Playback started from the notification keeps a visible error notification, because
     * pauseRadio stays in the foreground. Otherwise stopRadio removes the notification.
     */
    public void updateNotificationOnError() {
        if (lastPlayedFrom == _Service.FROM_NOTIFICATION) {
            showErrorNotification();
            pauseRadio();
        } else {
            stopRadio();
        }
    }

    /**
     * Does nothing until setHandler supplies a handler. The code goes in msg.what and the optional
     * text in msg.obj.
     */
    public void sendMsg(int code, String value) {
        if (this.handler != null) {
            Log.i("Msg Sent:", "" + code);
            Message msg = Message.obtain(null, code);
            msg.obj = value;

            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        handleNotificationAction(intent);
    }

    /**
     * Reacts only to key-down events of KEYCODE_HEADSETHOOK; key-up events and other keys are
     * ignored.
     */
    public void handleHeadSetButton(Intent intent) {
        KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // a second press within 400 ms skips to the next radio
                    long time = System.currentTimeMillis();
                    // Example: presses at 1000 ms and 1300 ms. The first toggles play/pause; the
                    // second, 300 ms later, skips to the next radio. lastTimeClick updates on
                    // every press, so a third press within 400 ms skips again.
                    if (time - lastTimeClick < 400) {
                        handleNotificationAction(new Intent(ACTION_NEXT));
                    } else {
                        handleNotificationAction(new Intent(ACTION_TOGGLE_PLAYPAUSE));
                    }
                    lastTimeClick = time;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null intent and unknown actions, including ACTION_NOOP, are ignored.
     */
    public void handleNotificationAction(Intent intent) {
        Log.v("RADIO", "action");
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        RadioProvider provider = RadioProvider.getInstace(this);
        if (ACTION_PREVIOUS.equals(action)) {
            lastPlayedFrom = FROM_NOTIFICATION;
            // Pausing first stops the current stream before the provider moves. If the move fails,
            // fillRadioList refreshes the list in the background and fillHandleCallback retries
            // it.
            pauseRadio();
            if (provider.setPrevious(radio)) {
                showProgressNotification();
                sendMsg(6, null);
                // The restart waits one second and goes through playRadioRunnable, which reloads
                // the radio from Session.
                postHandler.postDelayed(playRadioRunnable, 1000);
            } else {
                fillRadioList(ACTION_PREVIOUS);
                showProgressNotification();
            }
        } else if (ACTION_NEXT.equals(action)) {
            lastPlayedFrom = FROM_NOTIFICATION;
            pauseRadio();
            if (provider.setNext(radio)) {
                showProgressNotification();
                sendMsg(6, null);
                postHandler.postDelayed(playRadioRunnable, 1000);
            } else {
                fillRadioList(ACTION_NEXT);
                showProgressNotification();
            }
        } else if (ACTION_TOGGLE_PLAYPAUSE.equals(action)) {
            lastPlayedFrom = FROM_NOTIFICATION;
            if (isPlaying) {
                pauseRadio();
                showNotification();
                sendMsg(8, null);
            } else {
                // When not playing, any half-started stream is released by pauseRadio before the
                // start is posted 100 ms later.
                showProgressNotification();
                pauseRadio();
                postHandler.postDelayed(playRadioRunnable, 100);
            }
        } else if (ACTION_STOP.equals(action)) {
            lastPlayedFrom = NONE;
            sendMsg(7, null);
            stop();
            // stopSelf leads to onDestroy, which cancels the notification and unregisters the
            // receivers.
            stopSelf();
        }
    }

    public void showProgressNotification() {
        String topText = radio.getName();
        String subText = getString(R.string.app_name);
        showProgressNotification(topText, subText);
    }

    /**
     * Runs provider.updateData(false) off the main thread. A JSONException sends ERROR with no
     * obj. Success sends the requested action back so fillHandleCallback can retry the move.
     */
    private void fillRadioList(final String action) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                RadioProvider provider = RadioProvider.getInstace(_Service.this);
                try {
                    provider.updateData(false);
                    msg.obj = action;
                    msg.arg1 = SUCCESS;
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg.arg1 = ERROR;
                }
                msg.setTarget(fillListHandler);
                msg.sendToTarget();
            }
        });
        t.start();
    }

    private static PendingIntent getPendingIntent(Context context, final String action) {
        Intent intent = new Intent(context, _Service.class);
        intent.setAction(action);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing pending intent for the same
        // action and updates its extras.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private MediaPlayer.Callback callback = new MediaPlayer.Callback() {
        @Override
        public void onSuccess() {
            // isPlaying is set before showNotification, because the notification reads it to
            // choose its state.
            isPlaying = true;
            sendMsg(2, null);
            showNotification();
        }

        @Override
        public void onBufferStatus(int percentage) {

        }

        @Override
        public void onError(String message) {
            isPlaying = false;
            updateNotificationOnError();
            sendMsg(3, null);
        }

        @Override
        public void onFail() {
            isPlaying = false;
            updateNotificationOnError();
            sendMsg(3, null);
        }

        // Leaves the notification unchanged; only the state flag and the client are updated.
        @Override
        public void onFinish() {
            isPlaying = false;
            tried = 0;
            sendMsg(0, null);
            Log.v("RADIO-FINISH", "radio finsihed");
        }

        @Override
        public void onRetrieveTags(String[] tag) {
            if (tag == null || tag.length <= 0) {
                return;
            }
            String newSong = null;
            // Takes the first tag that yields a non-empty song. "title:" tags are used as plain
            // text. "title=" tags are read as url-encoded key=value pairs, kept as sent when they do
            // not decode. When the pattern does not match, replaceFirst returns the whole tag
            // unchanged.
            for (int i = 0; i < tag.length; i++) {
                if (tag[i] != null && tag[i].contains("title:")) {
                    newSong = tag[i].replace("title:", "").trim();
                } else if (tag[i] != null && tag[i].contains("title=")) {//url-encoded artist/title pairs

                    // Example: "title=Song&artist=Band&x=1" gives artist "Band" and title "Song",
                    // so newSong is "Band Song". URLDecoder then turns "+" into a space and
                    // decodes %XX escapes.
                    String artist = tag[i].replaceFirst(".*artist=(.*?)&.*", "$1");
                    String title = tag[i].replaceFirst(".*title=(.*?)&.*", "$1");
                    newSong = artist + " " + title;
                    try {
                        newSong = URLDecoder.decode(newSong, "UTF-8");
                        newSong = newSong.trim();

                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    }
                }
                if (!TextUtils.isEmpty(newSong)) break;
            }

            // The client and notification are updated only when a non-empty song differs from the
            // last one, so repeated identical tags cause no traffic.
            if (!TextUtils.isEmpty(newSong) && !TextUtils.equals(newSong, lastplayedSong)) {
                lastplayedSong = newSong;
                sendMsg(1, lastplayedSong);
                showNotification(radio.getName(), lastplayedSong, radio.getLogo());
            }
        }
    };

    /**
     * Ringing and off-hook both pause with stoppedBy set. Idle resumes through playRadio(), which
     * reloads the saved radio, and resets stoppedBy so a later idle event does not restart
     * playback.
     */
    PhoneStateListener myPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.e("RADIO", state + " ");
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (stoppedBy == _Service.BY_PHONE_CALL) {
                        stoppedBy = NONE;
                        playRadio();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseRadioByPhoneCall();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pauseRadioByPhoneCall();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The static pendingIntent is set in onCreate and cleared in onDestroy. While it is null, that
     * is when no service instance is alive, button presses are dropped.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        public static PendingIntent pendingIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingIntent != null) {
                try {
                    intent.putExtra(EXTRA_HEADSET_MEDIA_BUTTON, true);
                    // The broadcast intent is passed as the fill-in, so its key event extra and
                    // the added flag reach onStartCommand.
                    pendingIntent.send(context, 1, intent);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Countdown timer whose tick and finish callbacks do nothing.
     */
    class DownTimer extends CountDownTimer {
        public DownTimer(long millisInFuture, long tickTime) {
            super(millisInFuture, tickTime);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    }

    class HeadSetListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                // A missing "state" extra defaults to 0 and is treated as unplugged. Pausing keeps
                // the foreground notification so playback can be resumed from it.
                int headSetState = intent.getIntExtra("state", 0);
                // headset unplugged while playing
                if (headSetState == 0 && isPlaying()) {
                    pauseRadio();
                    showNotification();
                    sendMsg(8, null);
                }
            }
        }
    }

}
