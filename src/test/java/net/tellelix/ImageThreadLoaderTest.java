/*
 * Checks ImageThreadLoader's caching and failure paths: a local HttpServer counts downloads of one
 * image, a failing URL must call no listener, and NotificationHelper must show a loaded logo as
 * the cover and the launcher icon otherwise.
 */
package net.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ImageThreadLoaderTest extends RadioTestCase {

    @Test
    public void aUrlIsDownloadedOnceAndLaterAnsweredAtOnce() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        images.start();
        try {
            String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
            List<Bitmap> loaded = new ArrayList<>();
            ImageThreadLoader loader = new ImageThreadLoader();
            // While the download is pending each call returns null and keeps its listener; both
            // listeners get a bitmap, yet downloads ends at 1.
            assertNull(loader.loadImage(url, loaded::add));
            assertNull(loader.loadImage(url, loaded::add));
            waitUntil(() -> loaded.size() == 2);
            // Once cached, the bitmap is returned at once and the listener is still called, which
            // makes three entries.
            assertSame(loaded.get(0), loader.loadImage(url, loaded::add));
            assertEquals(3, loaded.size());
            assertEquals(1, downloads.get());
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void aFailedDownloadCallsNoListenerAndTheCoverFallsBackToTheLauncherIcon() throws Exception {
        List<Bitmap> loaded = new ArrayList<>();
        ImageThreadLoader loader = new ImageThreadLoader();
        // Only the logo request succeeds, so the single bitmap that arrives is the anatolia logo,
        // 16 pixels wide.
        loader.loadImage(Constants.HOST + "missing.png", loaded::add);
        loader.loadImage(Session.getBitmapUrl("anatolia"), loaded::add);
        waitUntil(() -> loaded.size() == 1);
        assertEquals(16, loaded.get(0).getWidth());
        NotificationHelper helper = new NotificationHelper(app);
        assertEquals(16, coverWidth(helper, "anatolia"));
        // A logo never loaded into the loader gives the launcher icon, 48 pixels wide here.
        assertEquals(48, coverWidth(helper, "not-yet-loaded"));
    }

    int coverWidth(NotificationHelper helper, String logo) {
        ImageView cover = (ImageView) helper.getNotification("Anatolia FM", "Radio", logo, true).contentView
                .apply(app, null).findViewById(R.id.cover);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
    }
}
