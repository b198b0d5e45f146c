/*
 * Tests the protocol helpers, scene presets, usage stats and the update check through the
 * console's HTTP API. For the whole class, a separate JVM runs a small update server on port 18078
 * that advertises build 60. A short-lived HttpServer on port 7000 answers the AirPlay probe like a
 * native receiver. Settings the tests change (the AirPlay switch, the loop preference, the default
 * time zone) are restored in finally blocks so later tests see the old values.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import cc.mimetix.cast.AirPlayReceiver;
import cc.mimetix.cast.Core;
import cc.mimetix.cast.Prefs;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Protocol helpers (app launch, AirPlay switch and probe, route advice), scene presets and stats, update check. */
@RunWith(RobolectricTestRunner.class)
public class ProtoSceneUpdateTest extends ConsoleCase {

    /**
     * Handle of the update server process, started before the class runs and destroyed after it.
     */
    private static Process update;

    /** The update stand-in from stubs/, answering a build newer than this one's. */
    @BeforeClass public static void standIn() throws Exception {
        // Runs stubs/UpdateServer.java as a single-file program with port 18078 and build 60,
        // sharing the test's console output.
        update = new ProcessBuilder("java", "stubs/UpdateServer.java", "18078", "60").inheritIO().start();
        // Waits up to 150 × 100 ms (15 s) for the port to accept a connection; if it never does,
        // setup ends anyway and the update test fails instead.
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket("127.0.0.1", 18078)) { return; } catch (Exception e) { Thread.sleep(100); }
        }
    }

    @AfterClass public static void stopStandIn() { update.destroy(); }

    @Test public void protoLaunchesAppsRoutesUrlsAndSwitchesAirPlay() throws Exception {
        JSONObject d = get("/api/f/proto/dial");
        // Eight known apps are listed, and none of them is installed in the test runtime.
        assertEquals(8, d.getInt("count"));
        assertEquals(0, d.getInt("installed_count"));
        JSONObject l = get("/api/f/proto/dial?act=launch&pkg=cc.mimetix.cast");
        // The app's own package launches through getLaunchIntentForPackage.
        assertEquals("getLaunchIntentForPackage", l.getString("via"));
        assertTrue(get("/api/f/proto/dial?act=launch").getString("message").startsWith("要启动哪个应用"));
        assertEquals("hls", get("/api/f/proto/route?url=http%3A%2F%2Fcdn.example%2Flive%2Findex.m3u8").getString("kind"));
        assertEquals("rtmp", post("/api/f/proto/route", "{\"url\":\"rtmp://push.example/live\"}").getString("kind"));
        assertFalse(get("/api/f/proto/route?url=ftp%3A%2F%2Fa%2Fb").getBoolean("ok"));
        // A URL with no scheme whose query carries an http URL is still accepted.
        JSONObject inner = get("/api/f/proto/route?url=cdn.example%2Fgo%3Fto%3Dhttp%3A%2F%2Fb.example%2Fa.m3u8");
        assertTrue(inner.toString(), inner.getBoolean("ok"));
        boolean was = Prefs.airplayOn();
        try {
            // Turning AirPlay off stops the receiver.
            assertTrue(get("/api/f/proto/airplay?act=off").getBoolean("ok"));
            assertFalse(AirPlayReceiver.running());
            // Port 8099 is refused because the web console already uses it.
            assertTrue(get("/api/f/proto/airplay?act=on&port=8099").getString("message").contains("Web 控制台"));
            JSONObject on = get("/api/f/proto/airplay?act=on");
            assertTrue(on.toString(), on.getBoolean("ok"));
            Core.I.ip = "127.0.0.1";   // the probe also tries the TV's own address: keep it on loopback
            JSONObject st = get("/api/f/proto/airplay");
            assertTrue(st.getBoolean("receive_supported"));
            assertTrue(st.getJSONObject("native").getBoolean("status_ok"));
            // With no native receiver listening, the probe reports port 0.
            assertEquals(0, st.getJSONObject("native").getInt("airplay_port"));
            // A native receiver on 7000 names its device as "deviceID".
            HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 7000), 0);
            // The /info answer is a minimal plist holding only deviceID, which the probe reads
            // out.
            tv.createContext("/info", ex -> {
                byte[] b = "<plist><dict><key>deviceID</key><string>AA:BB:CC:DD:EE:FF</string></dict></plist>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            tv.start();
            try {
                assertEquals("AA:BB:CC:DD:EE:FF", get("/api/f/proto/airplay").getJSONObject("native").getString("device_id"));
            } finally {
                tv.stop(0);
            }
        } finally {
            Prefs.setAirplayOn(was);
        }
        get("/api/f/proto/cast");
        // proto/cast is not a route, so the console answers with a 404.
        assertEquals(404, code);
    }

    @Test public void scenePresetAppliesWhatItCanChangelogAndStatsCount() throws Exception {
        JSONObject l = get("/api/f/scene/preset");
        assertEquals("home", l.getString("current"));
        // home is the default scene and one of six presets.
        assertEquals(6, l.getJSONArray("presets").length());
        boolean loop = Prefs.ctlLoop();
        try {
            JSONObject s = get("/api/f/scene/preset?act=set&id=fitness");
            assertTrue(s.toString(), s.getBoolean("applied"));
            // The first item fitness applies is single-item loop, and it writes that setting to
            // Prefs.
            assertTrue(s.getJSONArray("applied_items").getString(0).startsWith("单集循环"));
            assertTrue(Prefs.ctlLoop());
        } finally {
            Prefs.setCtlLoop(loop);
        }
        // The chosen scene stays fitness even after the loop setting is restored.
        assertEquals("fitness", get("/api/f/scene/preset?act=get").getString("current"));
        assertTrue(get("/api/f/scene/preset?act=set&id=office").getString("message").startsWith("不认识的场景"));
        JSONArray v = get("/api/f/scene/changelog").getJSONArray("versions");
        // The changelog lists the newest version first and marks it current, and latest returns
        // that same version.
        assertTrue(v.length() > 1 && v.getJSONObject(0).getBoolean("current"));
        assertEquals(v.getJSONObject(0).getString("version"),
                get("/api/f/scene/changelog?act=latest").getJSONObject("latest").getString("version"));
        assertFalse(get("/api/f/scene/stats").getBoolean("has_record"));
        // kind=boot counts a boot, a hit without a kind counts a cast, and either one makes
        // has_record true.
        assertEquals(1, get("/api/f/scene/stats?act=hit&kind=boot").getInt("boot_count"));
        JSONObject h = get("/api/f/scene/stats?act=hit");
        assertEquals(1, h.getInt("cast_count"));
        assertTrue(h.getBoolean("has_record"));
        // reset with no further parameters is refused.
        assertFalse(get("/api/f/scene/stats?act=reset").getBoolean("ok"));
        // Days count by calendar even across a spring-forward night: first use the day before the
        // latest one, in whichever of two hemispheres' zones had it last.
        java.util.TimeZone was = java.util.TimeZone.getDefault();
        for (String zone : new String[] {"Australia/Sydney", "America/New_York"}) {
            java.time.ZoneId z = java.time.ZoneId.of(zone);
            java.time.zone.ZoneOffsetTransition t = z.getRules().previousTransition(java.time.Instant.now());
            // Only spring-forward transitions are used; fall-back ones are skipped.
            if (!t.isGap()) continue;
            // The default zone is switched so that dates on both sides are computed in the same
            // zone.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone));
            try {
                // First use is set 24 hours before the transition, on the calendar day before it.
                long first = t.getInstant().toEpochMilli() - 86400000L;
                // The first-use time goes straight into the scene preferences under
                // scene_stat_first.
                app.getSharedPreferences("kongcast_scene", 0).edit().putLong("scene_stat_first", first).commit();
                // Counts calendar dates in zone z inclusively: first use on the 9th and today the
                // 12th give 3 + 1 = 4. A count of elapsed 24-hour spans could come out a day
                // short, since the gap day has only 23 hours.
                long days = java.time.temporal.ChronoUnit.DAYS.between(
                        java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(first), z), java.time.LocalDate.now(z)) + 1;
                assertEquals(days, get("/api/f/scene/stats").getLong("days_used"));
            } finally {
                java.util.TimeZone.setDefault(was);
            }
        }
    }

    @Test public void updateChecksTheStandInCachesAndAcknowledges() throws Exception {
        // No check has run yet, so the state is offline.
        assertFalse(get("/api/f/update").getBoolean("online"));
        // force=1 makes the check contact the server now.
        JSONObject c = get("/api/f/update/check?force=1&notify=0");
        assertTrue(c.toString(), c.getBoolean("online") && c.getBoolean("has_update"));
        assertEquals("60", c.getString("latest"));
        assertEquals("发现新版本 60", c.getString("message"));
        assertEquals("60", get("/api/f/update?act=state").getString("latest"));
        // A second check without force is answered from the result cached within the last 6 hours.
        assertTrue(get("/api/f/update/check?notify=0").getString("message").startsWith("6 小时内已检查过"));
        assertTrue(post("/api/f/update/ack", "{}").getBoolean("ok"));
        assertTrue(get("/api/f/update/upgrade").getString("message").startsWith("不认识的更新接口"));
    }
}
