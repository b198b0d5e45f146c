package cc.mimetix.cast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The AirPlay receiver CastService starts: a sender's video reaches PlayerActivity and is driven, a photo reaches PhotoActivity. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    static final String VIDEO = "http://127.0.0.1:8099/media/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CastService> svc;
    private ActivityController<PlayerActivity> player;

    @After public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        if (svc != null) svc.destroy();
        Playback.reset();
    }

    @Test public void senderVideoPlaysIsDrivenAndStoppedAndPhotoIsShown() throws Exception {
        svc = startService();
        int port = AirPlayReceiver.port();
        String info = http(port, "GET", "/server-info", null, new byte[0]);
        assertTrue(info, info.startsWith("HTTP/1.1 200") && info.contains("<key>deviceid</key><string>AA:BB:CC:")
                && info.contains("<key>features</key><integer>1518338039</integer>"));

        String body = "Content-Location: " + VIDEO + "\nStart-Position: 0.0\n";
        assertTrue(http(port, "POST", "/play", "text/parameters", body.getBytes(UTF_8)).startsWith("HTTP/1.1 200"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(VIDEO, sent.getDataString());
        player = play(sent);
        String pb = http(port, "GET", "/playback-info", null, new byte[0]);
        assertTrue(pb, pb.contains("<key>duration</key><real>60.0</real>")
                && pb.contains("<key>rate</key><real>1.0</real>") && pb.contains("<key>readyToPlay</key><true/>"));
        // A tall picture, then a wide one: the wide one fills the screen's width again.
        ViewGroup screenRoot = root(player.get());
        player.get().onVideoSizeChanged(null, 300, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        player.get().onVideoSizeChanged(null, 1600, 900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(screenRoot.getWidth(), screenRoot.getChildAt(0).getLayoutParams().width);
        assertTrue(Playback.command("pause", 0));
        assertEquals(Playback.PAUSED, Playback.state());
        http(port, "POST", "/scrub?position=30.5", null, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the player's seek lands, its tick reports
        assertTrue(String.valueOf(Playback.posMs()), Playback.posMs() >= 30_500 && Playback.posMs() <= 31_000);
        assertTrue(http(port, "GET", "/scrub", null, new byte[0]).contains("<key>position</key><real>30.5"));
        http(port, "POST", "/stop", null, new byte[0]);
        assertTrue(player.get().isFinishing());
        assertEquals(Playback.STOPPED, Playback.state());

        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        assertTrue(http(port, "PUT", "/photo", "image/jpeg", jpeg).startsWith("HTTP/1.1 200"));
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("airplay", photo.getStringExtra("src"));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(photo.getStringExtra("path")).toPath()));
    }

    @Test public void playWithoutAnAddressAndEmptyPhotoAreRefused() throws Exception {
        assertTrue(AirPlayReceiver.start(app, 0));
        try {
            int port = AirPlayReceiver.port();
            assertTrue(http(port, "POST", "/play", "text/parameters", "Start-Position: 0\n".getBytes(UTF_8)).startsWith("HTTP/1.1 400"));
            assertTrue(http(port, "PUT", "/photo", "image/jpeg", new byte[0]).startsWith("HTTP/1.1 500"));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            AirPlayReceiver.stop();
        }
    }

    /** CastService started as Android starts it (privacy accepted, no licence), its first rebuild done. */
    static ServiceController<CastService> startService() {
        PrivacyGate.accept(RuntimeEnvironment.getApplication());
        ServiceController<CastService> c = Robolectric.buildService(CastService.class).create();
        settle();
        assertTrue("AirPlay port " + Prefs.airplayPort() + " is taken", AirPlayReceiver.running());
        return c;
    }

    /** Waits for CastService's rebuild worker, then runs what it posted to the main looper. */
    public static void settle() {
        for (int i = 0; i < 300; i++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.getName().equals("kongcast-restart");
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        fail("CastService rebuild did not finish");
    }

    /** Opens PlayerActivity with the intent it was sent, hands it its surface, and lets the MediaPlayer shadow prepare a 60 s clip. */
    static ActivityController<PlayerActivity> play(Intent sent) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sent.getData()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, sent).setup();
        c.get().surfaceCreated(((SurfaceView) root(c.get()).getChildAt(0)).getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Playback.PLAYING, Playback.state());
        return c;
    }

    /** The view an activity set as its content. */
    static ViewGroup root(android.app.Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** One request from its own thread, as a sender's, while the test thread runs the main looper. */
    static String http(int port, String method, String path, String type, byte[] body) throws Exception {
        FutureTask<String> f = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                OutputStream o = s.getOutputStream();
                o.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                        + (type == null ? "" : "Content-Type: " + type + "\r\n")
                        + "Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
                o.write(body);
                o.flush();
                return new String(s.getInputStream().readAllBytes(), UTF_8);
            }
        });
        new Thread(f, "sender").start();
        while (!f.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        shadowOf(Looper.getMainLooper()).idle();
        return f.get();
    }
}
