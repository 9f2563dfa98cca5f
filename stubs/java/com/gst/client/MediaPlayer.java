/*
 * Stand-in for the outside player library com.gst.client, which no registry serves and which
 * renders audio to a device. It opens the stream with an HTTP GET that asks for ICY metadata and
 * reports what the player reports: success when the stream answers, each StreamTitle as a
 * "title:" tag, the end of the stream, or an error. It plays no sound.
 */
package com.gst.client;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private static MediaPlayer instance;
    public Callback callback;
    private final Handler handler;
    private Stream current;

    public interface Callback {
        void onSuccess();

        void onBufferStatus(int percentage);

        void onError(String message);

        void onFail();

        void onFinish();

        void onRetrieveTags(String[] tags);
    }

    private MediaPlayer(Context context, Callback callback) {
        this.callback = callback;
        handler = new Handler(context.getMainLooper());
    }

    public static void initMediaPlayer(Context context, Callback callback) {
        instance = new MediaPlayer(context, callback);
    }

    public static MediaPlayer getInstance() {
        return instance;
    }

    public synchronized void play(String url) {
        stop();
        current = new Stream(url);
        current.start();
    }

    /** Closes the stream; no callback of it follows. */
    public synchronized void stop() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    private class Stream extends Thread {
        private final String url;
        private volatile boolean closed;
        private volatile HttpURLConnection connection;

        Stream(String url) {
            this.url = url;
        }

        void close() {
            closed = true;
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        /** Delivers on the main thread, unless the stream was closed by then. */
        private void report(final Runnable event) {
            handler.post(() -> {
                if (!closed) event.run();
            });
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    report(() -> callback.onError("HTTP " + code));
                    return;
                }
                report(() -> callback.onSuccess());
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                byte[] audio = new byte[metaInt > 0 ? metaInt : 8192];
                while (!closed) {
                    if (metaInt == 0) {
                        if (in.read(audio) < 0) break;
                        continue;
                    }
                    in.readFully(audio);
                    byte[] meta = new byte[in.readUnsignedByte() * 16];
                    in.readFully(meta);
                    Matcher matcher = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                    if (matcher.find()) {
                        final String[] tags = {"title:" + matcher.group(1)};
                        report(() -> callback.onRetrieveTags(tags));
                    }
                }
                report(() -> callback.onFinish());
            } catch (EOFException e) {
                report(() -> callback.onFinish());
            } catch (IOException e) {
                report(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        }
    }
}
