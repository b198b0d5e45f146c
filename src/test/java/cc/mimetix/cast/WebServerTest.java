package cc.mimetix.cast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import cc.mimetix.cast.feature.SecurityApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The console on 8099, as CastService starts it, tried over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * One licence server process shared by every test in the class.
     */
    private static Process licence;
    private ServiceController<CastService> svc;
    private Application app;

    /** The licence stand-in from stubs/, on the port the pom points K.API_VERIFY at. */
    @BeforeClass public static void standIn() throws Exception {
        // Runs the Java source file directly with the port as its argument; inheritIO puts its
        // output in the test log.
        licence = new ProcessBuilder("java", "stubs/LicenseServer.java", "18079").inheritIO().start();
        // Tries a TCP connect up to 100 times, 100 ms apart (about 10 seconds), and returns on the
        // first success; if none succeeds, the tests run anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 18079)) { return; } catch (Exception e) { Thread.sleep(100); }
        }
    }

    @AfterClass public static void stopStandIn() { licence.destroy(); }

    @Before public void start() {
        app = RuntimeEnvironment.getApplication();
        PrivacyGate.accept(app);
        svc = Robolectric.buildService(CastService.class).create();
        AirPlayTest.settle();
    }

    @After public void stop() { svc.destroy(); }

    /**
     * Returns the status code as a string and the body; at 400 or above HttpURLConnection throws
     * from getInputStream, so the error stream is read instead. A body, when given, is sent as
     * UTF-8 and makes the request carry output.
     */
    static String[] http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(20000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        return new String[]{String.valueOf(code), bo.toString("UTF-8")};
    }

    @Test public void statusPageAndUnknownRoute() throws Exception {
        JSONObject st = new JSONObject(http("GET", "/api/status", null)[1]);
        assertTrue(st.getBoolean("ok"));
        assertEquals(Core.I.ip, st.getString("ip"));
        // The status JSON reports airplay_port 0 in its native section.
        assertEquals(0, st.getJSONObject("native").getInt("airplay_port"));
        assertEquals("未激活", st.getJSONObject("license").getString("state"));
        assertTrue(st.getJSONArray("services").length() > 0);
        assertTrue(http("GET", "/", null)[1].contains("卡密激活"));
        // A route under /api/f/ that does not exist gives a 404 whose body is still JSON with ok
        // false.
        String[] none = http("GET", "/api/f/nothing", null);
        assertEquals("404", none[0]);
        assertFalse(new JSONObject(none[1]).getBoolean("ok"));
    }

    @Test public void activationRefusedByStandInAndEmptyCode() throws Exception {
        // An empty code is answered with a prompt message.
        JSONObject empty = new JSONObject(http("POST", "/api/activate", "{\"code\":\"\"}")[1]);
        assertEquals("请输入卡密", empty.getString("message"));
        // The licence server refuses this code: ok is false, offline is false because the server
        // was reached, and the licence stays inactive.
        JSONObject r = new JSONObject(http("POST", "/api/activate", "{\"code\":\"DEMOKEY-AAAA-BBBB-CCCC-DDDD\"}")[1]);
        assertFalse(r.getBoolean("ok"));
        assertFalse(r.getBoolean("offline"));
        assertEquals("卡密不存在", r.getString("message"));
        assertFalse(License.isActive());
    }

    @Test public void settingsRenameAndPinGate() throws Exception {
        // One settings POST renames the device and requires PIN 4321; the new name then appears as
        // friendlyName in description.xml.
        http("POST", "/api/settings", "{\"name\":\"客厅电视\",\"require_pin\":true,\"pin\":\"4321\"}");
        assertEquals("客厅电视", Core.I.name);
        assertTrue(http("GET", "/description.xml", null)[1].contains("<friendlyName>客厅电视</friendlyName>"));
        // Once the PIN is required, the loopback client is refused until /api/pin gets the right
        // value; the wrong 1111 does not open it.
        assertFalse(SecurityApi.allowed(app, "127.0.0.1"));
        assertFalse(new JSONObject(http("GET", "/api/pin?pin=1111", null)[1]).getBoolean("ok"));
        assertTrue(new JSONObject(http("GET", "/api/pin?pin=4321", null)[1]).getBoolean("ok"));
        assertTrue(SecurityApi.allowed(app, "127.0.0.1"));
        Prefs.setRequirePin(false);   // Prefs outlives the test's application: leave it as found
    }

    /** The console page's own script (Rhino, fetch on the console): 保存 sends only what the user changed. */
    @Test public void pageSaveKeepsNameAndPinTheUserLeft() throws Exception {
        // Seeds name, PIN and an extra subnet so the page loads with values the user then leaves
        // alone.
        http("POST", "/api/settings", "{\"name\":\"客厅电视\",\"require_pin\":true,\"pin\":\"4321\",\"extra_subnets\":\"10.1.2.0/24\"}");
        String page = http("GET", "/", null)[1];
        Context cx = Context.enter();
        try {
            // ES6 is needed for the arrow functions in the script below.
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            // Exposes Console to the script, so the page's fetch calls reach the real server.
            ScriptableObject.putProperty(scope, "console", Context.javaToJS(new Console(), scope));
            // getElementById creates each element on first use as a plain object with an empty
            // value and checked false. fetch resolves to an object whose json() parses what
            // Console.call returned, sending GET when no options are given.
            cx.evaluateString(scope, "var els={},document={getElementById:i=>els[i]||(els[i]={value:'',checked:false})};"
                    + "function fetch(u,o){return Promise.resolve({json:()=>JSON.parse(String(console.call(u,o?o.body:null)))})}", "dom", 1, null);
            // Takes the text between the first script tags; the +8 skips the length of the opening
            // tag.
            cx.evaluateString(scope, page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>")), "page", 1, null);
            // Runs pending promise callbacks, so the fetches the page starts on load finish and
            // fill the elements.
            cx.processMicrotasks();
            // Acts as the user: clears only the extra subnets field, then presses save.
            cx.evaluateString(scope, "els.extra_subnets.value='';save()", "user", 1, null);
            cx.processMicrotasks();
        } finally {
            Context.exit();
        }
        // Name and PIN survive the save while extra_subnets is emptied, so save sent only the
        // changed field.
        assertEquals("客厅电视", Prefs.deviceName());
        assertEquals("", Prefs.extraSubnets());
        assertTrue(new JSONObject(http("GET", "/api/pin?pin=4321", null)[1]).getBoolean("ok"));
        Prefs.setRequirePin(false);
    }

    /**
     * Public, with a public method, so Rhino can reach call through reflection.
     */
    public static class Console {
        public String call(String path, String body) throws Exception {
            return http(body == null ? "GET" : "POST", path, body)[1];
        }
    }

    @Test public void uploadThenServeWithRangeAndRefuseBadName() throws Exception {
        // The raw body is stored as note.txt and the answer carries its URL under /media/.
        JSONObject up = new JSONObject(http("POST", "/api/upload?name=note.txt", "hello tv")[1]);
        assertTrue(up.getBoolean("ok"));
        assertTrue(up.getString("url").startsWith("http://127.0.0.1:8099/media/"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/media/note.txt").openConnection();
        // "hello tv" is 8 bytes; bytes=6- asks for bytes 6 to 7, so the answer is 206 with "tv".
        c.setRequestProperty("Range", "bytes=6-");
        assertEquals(206, c.getResponseCode());
        assertEquals("tv", new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // A .mp4 name whose body is plain text is refused.
        assertFalse(new JSONObject(http("POST", "/api/upload?name=fake.mp4", "not a video")[1]).getBoolean("ok"));
        // An encoded ../ that climbs into shared_prefs gets a 404.
        assertEquals("404", http("GET", "/media/..%2Fshared_prefs%2Fkongcast.xml", null)[0]);
    }

    @Test public void castNeedsLicenceAndPastTheGateOpensThePlayer() throws Exception {
        // Over HTTP, cast is refused while no licence is active.
        assertEquals("未激活：请先输入卡密", new JSONObject(http("GET", "/api/cast?url=http%3A%2F%2Fa%2Fv.mp4", null)[1]).getString("message"));
        // Called in-process, cast starts PlayerActivity with the URL, query included, as its data.
        assertTrue(Core.I.web.cast("http://example.invalid/v.mp4?x=1").contains("\"ok\":true"));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("http://example.invalid/v.mp4?x=1", it.getDataString());
        // An ftp URL is refused.
        assertTrue(Core.I.web.cast("ftp://a/b").contains("\"ok\":false"));
        // stop leaves Playback with no media.
        assertTrue(Core.I.web.ctl("stop", "").contains("\"ok\":true"));
        assertEquals(Playback.NO_MEDIA, Playback.state());
    }

    /**
     * Builds a bare envelope with no namespace declarations, posts it to /upnp/control/ with a
     * quoted SOAPAction of the form service:1#action, and returns the body; an error status throws
     * from getInputStream.
     */
    private static String soap(String service, String action, String args) throws Exception {
        String env = "<s:Envelope><s:Body><u:" + action + ">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/upnp/control/" + service).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:" + service + ":1#" + action + "\"");
        c.setDoOutput(true);
        c.getOutputStream().write(env.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test public void dlnaControlAnswersTransportInfo() throws Exception {
        String r = soap("AVTransport", "GetTransportInfo", "<InstanceID>0</InstanceID>");
        // The state in the SOAP reply matches what Playback reports.
        assertTrue(r.contains("<CurrentTransportState>" + Playback.state() + "</CurrentTransportState>"));
        assertTrue(http("GET", "/description.xml", null)[1].contains("<UDN>uuid:" + Core.I.udn + "</UDN>"));
    }

    /** The phone's volume slider moves the TV's media volume; ConnectionManager lists what the player takes. */
    @Test public void dlnaVolumeMuteAndProtocolInfo() throws Exception {
        // Volume 30 is on a 0 to 100 scale; the stream volume becomes round(30 × max / 100), so a
        // maximum of 15 gives 4.5, rounded to 5.
        soap("RenderingControl", "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>30</DesiredVolume>");
        assertTrue(soap("RenderingControl", "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>").contains("<CurrentVolume>30</CurrentVolume>"));
        AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals(Math.round(30 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        soap("RenderingControl", "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>1</DesiredMute>");
        assertTrue(soap("RenderingControl", "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>").contains("<CurrentMute>1</CurrentMute>"));
        String info = soap("ConnectionManager", "GetProtocolInfo", "");
        assertTrue(info.contains("<Source></Source><Sink>http-get:*:video/*:*,"));
        assertTrue(soap("ConnectionManager", "GetCurrentConnectionIDs", "").contains("<ConnectionIDs>0</ConnectionIDs>"));
    }
}
