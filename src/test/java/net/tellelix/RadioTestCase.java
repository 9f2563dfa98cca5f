/*
 * Base class for the Robolectric tests, which gives each test a fresh application and a local
 * RadioServer on RadioServer.PORT serving stubs/radios.json. After each test it undoes the
 * process-wide state the app leaves behind: the RadioProvider singleton, any MediaPlayer stream,
 * _Service's static playback fields, Parse, and the server. The server sits in one static field
 * shared across tests, so serve always stops the old one before starting another. The remaining
 * helpers build Radio objects, read a fragment's rows or a view tree's texts, write temporary list
 * files, and pump the main looper in waitUntil while background threads answer.
 */
package net.tellelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gst.client.MediaPlayer;
import com.parse.Parse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

/** Runs each test on a new application, with the stand-in server of stubs/ on localhost while it runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestCase {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final File RADIOS = new File("stubs/radios.json");
    static RadioServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        serve(RADIOS);
    }

    /** Creates _Service as Android would and hands its binder to whoever binds it. */
    protected _Service bindableService() {
        // setupService creates the service and runs onCreate. Registering the onBind binder with
        // the shadow application makes a later bindService to this component connect to this same
        // instance.
        _Service service = Robolectric.setupService(_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, _Service.class), service.onBind(null));
        return service;
    }

    /** Serves the radio list from another file; null takes the server down. */
    static void serve(File list) throws IOException {
        // The old server is stopped first because every server binds the same fixed port, and
        // creating a second one while the first still holds it fails with a BindException.
        if (server != null) {
            server.stop();
            server = null;
        }
        if (list != null) {
            server = new RadioServer(RadioServer.PORT, list);
            server.start();
        }
    }

    static Radio radio(int id, String name, String url) {
        Radio radio = new Radio();
        radio.setId(id);
        radio.setName(name);
        radio.setUrl(url);
        return radio;
    }

    static List<String> rows(RecyclerFragment fragment) {
        List<String> names = new ArrayList<>();
        // Collects the name of each row's radio, in the order of the renderer's list.
        for (RadioProvider.TagObject row : fragment.renderer.list) {
            names.add(row.radio.getName());
        }
        return names;
    }

    /** The texts a view shows, a star as its state. */
    static void texts(View view, List<String> texts) {
        // ToggleButton must be checked before TextView because it is a TextView subclass; in the
        // other order it would add its label instead of "*" or "-".
        if (view instanceof ToggleButton) {
            texts.add(((ToggleButton) view).isChecked() ? "*" : "-");
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Recurses depth first, so texts come in layout order, and nested groups add theirs
            // where they sit.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static File listFile(String text) throws IOException {
        File file = File.createTempFile("radios", ".json");
        // The file is deleted when the JVM exits, so each call leaves no file behind after the
        // run.
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void resetProcess() throws Exception {
        // Nulls RadioProvider's private static instace field by reflection, so a provider built on
        // this test's application does not carry into the next test.
        Field provider = RadioProvider.class.getDeclaredField("instace");
        provider.setAccessible(true);
        provider.set(null, null);
        // getInstance is null until initMediaPlayer has run, which some tests never reach. stop
        // closes the stream, so no callback of the old stream arrives in a later test.
        if (MediaPlayer.getInstance() != null) {
            MediaPlayer.getInstance().stop();
        }
        _Service.isPlaying = false;
        _Service.lastplayedSong = null;
        // destroy is not public, so it is looked up and opened by reflection. Clearing Parse here
        // keeps its static state from outliving this application.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        serve(null);
    }

    /** Runs the main looper, 10 ms of its clock a turn, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 turns, which is 10 s of looper clock plus roughly 10 s of real
        // sleep.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // idleFor only advances the looper's simulated clock. The real sleep gives the stream
            // and server threads time to post their results before the next check.
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
