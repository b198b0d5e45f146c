/*
 * Drives three screens under Robolectric: PlayerActivity, PhotoActivity and WebPageActivity, each
 * built from the intent its sender would give and pushed through its lifecycle by the test. The
 * player test swaps the process-wide Core.I for one whose dmrControl points at a local HttpServer.
 * It makes the media player fail on one URL, then reads the SOAP bodies that reach that server.
 * The photo and web tests drive their screens through static calls and read the state back the
 * same way. tearDown destroys the screen, stops the server, restores Core.I and resets Playback,
 * so static state does not carry into the next test.
 */
package cc.mimetix.cast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A failed local play goes to the console's fallback; the photo viewer and web page open with what their senders give. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test replaces the singleton, so
     * tearDown can put back exactly what was there.
     */
    private final Core before = Core.I;
    private ActivityController<?> screen;
    /**
     * HTTP server acting as the renderer's AVTransport control endpoint; only the player test
     * creates it, hence the null check in tearDown.
     */
    private HttpServer renderer;

    /**
     * Runs even after a failed assertion; stop(0) closes the server without waiting for open
     * exchanges.
     */
    @After public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (renderer != null) renderer.stop(0);
        Core.I = before;
        Playback.reset();
    }

    @Test public void failedLocalPlayIsHandedToTheNativeRendererByTheConsoleFallback() throws Exception {
        // Only this address is made to fail below; the first address given to the player is a
        // different one, so the failure comes from the second start.
        String url = "http://127.0.0.1:8099/media/broken.mp4";
        // HttpServer runs handlers on its own dispatcher thread, so each request body is queued in
        // arrival order and polled here with a timeout.
        BlockingQueue<String> soap = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back when dmrControl is built.
        renderer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        renderer.createContext("/avt", ex -> {
            soap.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 answers 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        renderer.start();
        Core c = new Core();
        c.dmrControl = "http://127.0.0.1:" + renderer.getAddress().getPort() + "/avt";
        Core.I = c;
        new WebServer(app, c);
        // ShadowMediaPlayer throws this IOException when a player is given this exact data source,
        // so starting this URL fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(url)), new IOException("unreachable"));
        ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).setData(Uri.parse("http://127.0.0.1:8099/media/red.png"))).setup();
        screen = p;
        // A second address reaches the live screen as the start hands it on, and waits for the surface.
        p.pause().newIntent(new Intent(app, PlayerActivity.class).setData(Uri.parse(url))).resume();
        assertEquals(url, Playback.uri());
        // The surface callback is fired by hand on the SurfaceView that is the root's first child;
        // until then the second address is only recorded, not played.
        p.get().surfaceCreated(((SurfaceView) AirPlayTest.root(p.get()).getChildAt(0)).getHolder());
        // The two polls also check order: SetAVTransportURI naming the failed URL must arrive
        // first, then Play; a poll that times out after 10 seconds returns null and fails the
        // assertion.
        String set = soap.poll(10, TimeUnit.SECONDS);
        assertTrue(set, set.contains("<u:SetAVTransportURI") && set.contains("<CurrentURI>" + url + "</CurrentURI>"));
        assertTrue(soap.poll(10, TimeUnit.SECONDS).contains("<u:Play"));
        assertEquals(Playback.STOPPED, Playback.state());
        assertTrue(Playback.lastError().startsWith("起播异常"));
        // Advances the paused main looper by 1.2 seconds so the delayed close of the player can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(p.get().isFinishing());
    }

    @Test public void photoViewerOpensWithPathsFlipsAndRunsTheSlideshow() throws Exception {
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            File f = new File(app.getCacheDir(), "p" + i + ".png");
            try (FileOutputStream o = new FileOutputStream(f)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            paths[i] = f.getPath();
        }
        // An empty path list opens nothing and reports false.
        assertFalse(PhotoActivity.open(app, new String[0], 0, 2000, "album"));
        // Start index 9 is past the end of three paths; position() below reports {2, 3}, so the
        // index was clamped to the last one.
        assertTrue(PhotoActivity.open(app, paths, 9, 2000, "album"));
        // open starts the activity through the application, so its intent is taken from the shadow
        // and built here.
        screen = Robolectric.buildActivity(PhotoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertArrayEquals(new int[] {2, 3}, PhotoActivity.position());
        assertNotNull(((ImageView) AirPlayTest.root((android.app.Activity) screen.get()).getChildAt(0)).getDrawable());
        // One 2000 ms interval later the slideshow has moved on from index 2 and wrapped round to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertArrayEquals(new int[] {0, 3}, PhotoActivity.position());
        assertTrue(PhotoActivity.autoOn());
        // Stepping back from index 0 wraps to index 2 and switches the slideshow off, so two more
        // intervals (4000 ms) still leave p2.png showing.
        assertTrue(PhotoActivity.flip(-1));
        assertFalse(PhotoActivity.autoOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("p2.png", PhotoActivity.currentName());
        PhotoActivity.dismissIfShowing();
        // With no viewer showing, position() gives null.
        assertNull(PhotoActivity.position());
    }

    @Test public void webPageLoadsTheSentUrlAndReloadsInPlace() {
        // Names the activity by its class string, as a sender without a compile-time reference to
        // it would.
        Intent sent = new Intent().setClassName(app.getPackageName(), "cc.mimetix.cast.WebPageActivity")
                .putExtra("url", "http://127.0.0.1:8099/");
        screen = Robolectric.buildActivity(WebPageActivity.class, sent).setup();
        WebView web = (WebView) AirPlayTest.root((android.app.Activity) screen.get()).getChildAt(0);
        assertEquals("http://127.0.0.1:8099/", shadowOf(web).getLastLoadedUrl());
        assertTrue(WebPageActivity.isOnTop());
        // File access follows the scheme of the latest URL: on for a file URL, off again for an
        // http one, and each reload goes into the same WebView.
        WebPageActivity.reload("file:///android_asset/x.html");
        assertEquals("file:///android_asset/x.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getAllowFileAccess());
        WebPageActivity.reload("http://127.0.0.1:8099/m");
        assertFalse(web.getSettings().getAllowFileAccess());
    }
}
