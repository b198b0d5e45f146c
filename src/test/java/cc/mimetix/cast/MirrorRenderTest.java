/*
 * Drives MirrorRender, MirrorWs and MirrorApi over real loopback sockets. The phone side writes
 * frames as one type byte, a 4-byte big-endian length and the payload. The WebSocket side performs
 * a hand-written handshake and sends masked client frames to MirrorWs.PORT. Sessions are started
 * directly, through the 9011 listener's /api/start, or through MirrorApi, and status JSON is
 * polled to wait for frames. tearDown stops each active session, shuts MirrorWs down, and resets
 * the PC agent and layout, because these are held statically between tests.
 */
package cc.mimetix.cast;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Base64;
import android.view.Surface;

import cc.mimetix.cast.feature.MirrorApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mirror sessions: phone TCP frames, WebSocket push/subscribe, recording to MP4, reverse control. */
@RunWith(RobolectricTestRunner.class)
public class MirrorRenderTest {

    /** Baseline SPS for 1920x1088 cropped to 1080, its PPS, an IDR access unit and a P unit. */
    static final byte[] SPS = hex("6742c028da01e0089f9510"), PPS = hex("68ce3c80");
    static final byte[] IDR = hex("00000001" + "6742c028da01e0089f9510" + "00000001" + "68ce3c80" + "00000001" + "65888400af");
    /**
     * P_AVC and P_ANNEXB hold the same unit in the two prefix forms whose conversion the WebSocket
     * test checks.
     */
    static final byte[] P_AVC = hex("00000004" + "419a0203"), P_ANNEXB = hex("00000001" + "419a0203");

    Context app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Prefs.init(app);
        // MirrorRender holds its context statically, so it is set again before each test.
        MirrorRender.setContext(app);
    }

    @After public void tearDown() {
        // Stops every session left running so its ports are free for the next test.
        for (String id : MirrorRender.activeSessionIds()) MirrorRender.stop(id);
        MirrorWs.shutdown();
        MirrorRender.setPcAgent("");
        MirrorRender.setLayout("", "single");
    }

    @Test public void startThroughWsPortThenPhoneFramesAreCountedDecodedAndQueued() throws Exception {
        // ensure starts or confirms the 9011 listener and returns that text; the session is then
        // started on it over plain HTTP.
        assertEquals("已在监听 9011", MirrorWs.ensure(app));
        JSONObject st = new JSONObject(get("http://127.0.0.1:9011/api/start?port=19310&ip=10.0.0.7"));
        String sid = st.getString("session");
        assertTrue(st.getJSONObject("render").getBoolean("ok"));
        assertArrayEquals(new String[]{sid}, MirrorRender.activeSessionIds());
        assertTrue(MirrorRender.bindSurface(sid, 0, new Surface(new SurfaceTexture(0))).contains("\"ok\":true"));
        try (Socket phone = new Socket("127.0.0.1", 19310)) {
            DataOutputStream o = new DataOutputStream(phone.getOutputStream());
            // Type 4 with an empty payload, then type 3 naming the session, then two type-1 video
            // frames; afterwards status reports via tcp and 2 frames fed to the decoder.
            frame(o, 4, new byte[0]);
            frame(o, 3, ("{\"session\":\"" + sid + "\"}").getBytes(StandardCharsets.UTF_8));
            frame(o, 1, IDR);
            frame(o, 1, P_AVC);
            waitFrames(sid, 2);
            JSONObject s = new JSONObject(MirrorRender.status(sid));
            assertEquals("tcp", s.getString("via"));
            assertEquals(2, s.getInt("dec_fed"));
            JSONObject stats = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/stats", "session=" + sid, ""));
            assertEquals(2, stats.getInt("frames_received"));
            // Width and height come from the SPS inside the IDR frame: 1920 wide and the cropped
            // 1080 high.
            assertEquals(1920, stats.getInt("width"));
            assertEquals(1080, stats.getInt("height"));
            JSONObject q = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/queue", "", "")).getJSONArray("list").getJSONObject(0);
            assertEquals(sid, q.getString("session"));
            assertEquals(0, q.getInt("slot"));
            assertTrue(q.getBoolean("online"));
            // a detach for a slot the session no longer holds leaves its binding alone
            MirrorRender.bindSurface(sid, 1, null);
            assertTrue(MirrorRender.hasSlot(sid));
            MirrorRender.bindSurface(sid, 0, null);
            assertFalse(MirrorRender.hasSlot(sid));
        }
        // With no session given, stop leaves no active session, and port 19310 must then refuse
        // connections.
        assertTrue(MirrorApi.handle(app, "GET", "/api/f/mirror/stop", "", "").contains("\"ok\":true"));
        assertEquals(0, MirrorRender.activeSessionIds().length);
        assertRefused(19310);
    }

    @Test public void tableOrdersByPinAndLayoutSetsSurfaceCount() {
        for (String id : new String[]{"a", "b", "c"}) assertTrue(MirrorRender.start(id, 19311).contains("\"ok\":true"));
        // Starting an existing id again returns fresh:false instead of creating a second session.
        assertTrue(MirrorRender.start("a", 19311).contains("\"fresh\":false"));
        assertTrue(MirrorRender.pin("c").contains("\"ok\":true"));
        // The pinned session comes first, and the rest keep their start order.
        assertArrayEquals(new String[]{"c", "a", "b"}, MirrorRender.activeSessionIds());
        MirrorRender.setLayout("c", "pip");
        // With three sessions live, the pip layout gives two surfaces and grid gives three.
        assertEquals(2, MirrorRender.surfaceCount());
        MirrorRender.setLayout("c", "grid");
        assertEquals(3, MirrorRender.surfaceCount());
        MirrorRender.stop("b");
        MirrorRender.pin("");
        // After b stops and the pin is cleared, the order falls back to a then c.
        assertArrayEquals(new String[]{"a", "c"}, MirrorRender.activeSessionIds());
        assertFalse(MirrorRender.hasSession("b"));
    }

    @Test public void webSocketPusherReachesSubscriberWithConfigAndAnnexBFrames() throws Exception {
        assertTrue(MirrorRender.start("w", 19312).contains("\"ok\":true"));
        assertEquals("已在监听 9011", MirrorWs.ensure(app));
        // Two WebSocket clients on the same session: the first subscribes and the second pushes.
        try (Socket sub = ws("w"); Socket push = ws("w")) {
            send(sub, 1, "{\"act\":\"sub\",\"session\":\"w\"}".getBytes(StandardCharsets.UTF_8));
            // Before any config arrives, the subscriber's first reply reports have_csd false.
            assertFalse(new JSONObject(new String(read(sub), StandardCharsets.UTF_8)).getBoolean("have_csd"));
            String b64 = Base64.encodeToString(SPS, Base64.NO_WRAP);
            // A text frame (opcode 1) carrying base64 SPS and PPS; the subscriber receives the
            // same SPS back, with the height read from it.
            send(push, 1, ("{\"sps\":\"" + b64 + "\",\"pps\":\"" + Base64.encodeToString(PPS, Base64.NO_WRAP) + "\"}").getBytes(StandardCharsets.UTF_8));
            JSONObject cfg = new JSONObject(new String(read(sub), StandardCharsets.UTF_8));
            assertEquals(b64, cfg.getString("sps"));
            assertEquals(1080, cfg.getInt("height"));
            // A binary frame (opcode 2) carries the length-prefixed unit; the subscriber receives
            // it with a start-code prefix instead.
            send(push, 2, P_AVC);
            assertArrayEquals(P_ANNEXB, read(sub));
        }
        assertTrue(new JSONObject(MirrorRender.config("w")).getBoolean("ok"));
        // Only the pushed video frame is counted, not the config message.
        assertEquals(1, new JSONObject(MirrorRender.status("w")).getInt("frames"));
    }

    @Test public void recordingWritesRawAndMp4ThatSelfTestAndBoxReadBack() throws Exception {
        // MirrorApi start returns the new session id, and record start applies to it without
        // naming it.
        String sid = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/start", "port=19313", "")).getString("session");
        JSONObject on = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/record", "act=start", ""));
        assertTrue(on.getBoolean("recording"));
        MirrorRender.injectVideo(sid, P_AVC);               // before the first IDR: left out
        MirrorRender.injectVideo(sid, IDR);
        MirrorRender.injectVideo(sid, P_AVC);
        MirrorRender.injectVideo(sid, P_ANNEXB);
        JSONObject off = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/record", "act=stop", ""));
        assertEquals("mp4", off.getString("format"));
        // Three units are written: the leading P unit is skipped, then the IDR and both P forms
        // are kept.
        assertEquals(3, off.getInt("written"));
        File dir = new File(app.getExternalFilesDir(null), "mirror");
        assertEquals(new File(dir, off.getString("file")).getAbsolutePath(), off.getString("mp4_file"));
        byte[] mp4 = Files.readAllBytes(new File(off.getString("mp4_file")).toPath());
        List<String> boxes = new ArrayList<>();
        // Walks the top-level MP4 boxes: each starts with a 4-byte big-endian size that includes
        // its 8-byte header, followed by a 4-character type.
        for (int i = 0; i + 8 <= mp4.length; i += java.nio.ByteBuffer.wrap(mp4, i, 4).getInt()) boxes.add(new String(mp4, i + 4, 4, StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("ftyp", "mdat", "moov"), boxes);
        String all = new String(mp4, StandardCharsets.ISO_8859_1);
        // The major brand sits right after the ftyp header, at offset 8.
        assertTrue(all.startsWith("isom", 8));
        assertTrue(all.contains("avcC") && all.contains("stsz") && all.contains("stco"));
        // selftest reads the recording back and must decode all three units at 1920 width.
        JSONObject t = new JSONObject(MirrorApi.handle(app, "GET", "/api/f/mirror/selftest", "", ""));
        assertTrue(t.toString(), t.getBoolean("ok"));
        assertEquals(3, t.getInt("access_units"));
        assertEquals(1920, t.getInt("width"));
        assertEquals(3, t.getInt("decode_out"));
    }

    @Test public void reverseControlReachesThePhoneAsType5UnlessThePcAgentIsSet() throws Exception {
        MirrorRender.start("c", 19314);
        try (Socket phone = new Socket("127.0.0.1", 19314)) {
            DataOutputStream o = new DataOutputStream(phone.getOutputStream());
            DataInputStream in = new DataInputStream(phone.getInputStream());
            frame(o, 1, IDR);                                  // no META: claims the waiting session
            waitFrames("c", 1);
            // A key sent through MirrorApi reaches the phone socket as a type-5 frame with a JSON
            // payload.
            assertTrue(MirrorApi.handle(app, "GET", "/api/f/mirror/reverse", "act=key&k=back&session=c", "").contains("\"sent\":1"));
            assertEquals("{\"t\":\"key\",\"k\":\"back\"}", type5(in));
            // An empty session id still reaches the one connected phone, and an x of 1.7 arrives
            // clamped to 1.0.
            assertEquals(1, MirrorRender.sendMultiTouch("", new int[]{1}, new float[]{1.7f}, new float[]{0.25f}, new String[]{"move"}));
            JSONObject p = new JSONObject(type5(in)).getJSONArray("points").getJSONObject(0);
            assertEquals(1.0, p.getDouble("x"), 0);
            assertEquals("move", p.getString("action"));
            try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // Spaces around the agent address are trimmed.
                MirrorRender.setPcAgent(" http://127.0.0.1:" + agent.getLocalPort() + " ");
                assertEquals("http://127.0.0.1:" + agent.getLocalPort(), MirrorRender.pcAgent());
                // With an agent set, sendInput posts to /input on the agent instead of the phone;
                // the accepting side answers 204 to end the exchange.
                assertEquals(1, MirrorRender.sendInput("c", "{\"t\":\"tap\",\"x\":0.5,\"y\":0.5}"));
                try (Socket a = agent.accept()) {
                    String req = new String(a.getInputStream().readNBytes(18), StandardCharsets.US_ASCII);
                    assertEquals("POST /input HTTP/1", req);
                    a.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                // sendPhoneInput goes to the phone despite the agent, so the next type-5 frame on
                // the phone socket is this one.
                assertEquals(1, MirrorRender.sendPhoneInput("c", "{\"t\":\"applist\"}"));
                assertEquals("{\"t\":\"applist\"}", type5(in));    // the tap never reached the phone
            }
        }
    }

    @Test public void unknownSessionsBadPortsAndFramesBeforeStartAreRefused() throws Exception {
        // An unknown session gives a status with no session field, and stopping it still reports
        // ok.
        assertFalse(new JSONObject(MirrorRender.status("nope")).has("session"));
        assertTrue(MirrorRender.stop("nope").contains("\"ok\":true"));
        // Port 80, the WebSocket port and a port that is already bound are all refused, leaving no
        // session.
        assertTrue(MirrorRender.start("x", 80).contains("\"ok\":false"));
        assertTrue(MirrorRender.start("x", MirrorWs.PORT).contains("\"ok\":false"));
        try (ServerSocket busy = new ServerSocket(19315)) {
            assertTrue(MirrorRender.start("x", 19315).contains("\"ok\":false"));
        }
        assertEquals(0, MirrorRender.activeSessionIds().length);
        // Video, recording, latency and surface calls on a session that was never started are all
        // refused.
        assertTrue(MirrorRender.injectVideo("x", IDR).contains("\"ok\":false"));
        assertTrue(MirrorRender.record("x", "start").contains("\"ok\":false"));
        assertFalse(MirrorRender.latencyStart("x"));
        assertFalse(MirrorRender.bindSurface("x", 0, new Surface(new SurfaceTexture(0))).contains("\"ok\":true"));
        assertEquals(0, MirrorRender.sendInput("", "{}"));
        MirrorRender.start("x", 19316);
        // A three-byte buffer that is not a valid unit is refused and counted once under lost.
        assertTrue(MirrorRender.injectVideo("x", new byte[]{(byte) 0xFF, 1, 2}).contains("\"ok\":false"));
        assertEquals(1, new JSONObject(MirrorRender.status("x")).getInt("lost"));
        assertEquals(0, MirrorRender.sendInput("x", "{}"));      // started, but no phone connected
    }

    // ---- helpers ----

    static byte[] hex(String s) {
        // Two hex digits per byte; an odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Phone framing: type byte, big-endian int length, then payload, flushed so the reader sees
     * each frame at once.
     */
    static void frame(DataOutputStream o, int type, byte[] p) throws Exception {
        o.write(type);
        o.writeInt(p.length);
        o.write(p);
        o.flush();
    }

    static String type5(DataInputStream in) throws Exception {
        // Fails unless the next frame is type 5, then reads its length-prefixed UTF-8 body.
        assertEquals(5, in.read());
        byte[] p = new byte[in.readInt()];
        in.readFully(p);
        return new String(p, StandardCharsets.UTF_8);
    }

    static void waitFrames(String sid, int n) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s; optInt treats a missing frames field as 0.
        // The final assert requires exactly n, so an extra frame also fails.
        for (int i = 0; i < 250 && new JSONObject(MirrorRender.status(sid)).optInt("frames") < n; i++) Thread.sleep(20);
        assertEquals(n, new JSONObject(MirrorRender.status(sid)).getInt("frames"));
    }

    static void assertRefused(int port) {
        // Only ConnectException counts as closed; any other error fails the test.
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still listening");
        } catch (ConnectException expected) {
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    static String get(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body as UTF-8; an error status throws from getInputStream.
        try (InputStream in = h.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static Socket ws(String sid) throws Exception {
        Socket s = new Socket("127.0.0.1", MirrorWs.PORT);
        // A 5 s read timeout makes a missing reply fail instead of hanging.
        s.setSoTimeout(5000);
        s.getOutputStream().write(("GET /?session=" + sid + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        String head = "";
        // Reads one byte at a time up to the blank line that ends the headers, so no frame bytes
        // are consumed; end of stream also stops the loop.
        for (int ch = 0; ch >= 0 && !head.endsWith("\r\n\r\n"); head += (char) ch) ch = s.getInputStream().read();
        assertTrue(head, head.startsWith("HTTP/1.1 101"));
        return s;
    }

    static void send(Socket s, int op, byte[] p) throws Exception {
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        // FIN bit plus opcode. The second byte sets the mask bit client frames carry, with either
        // a 7-bit length or 126 followed by a 16-bit length.
        o.write(0x80 | op);
        if (p.length < 126) o.write(0x80 | p.length); else { o.write(0x80 | 126); o.writeShort(p.length); }
        o.write(new byte[4]);                                  // all-zero mask: payload goes as is
        o.write(p);
        o.flush();
    }

    static byte[] read(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Skips the opcode byte; server frames carry no mask, so only the length follows, where
        // 126 means a 16-bit length comes next.
        in.read();
        int len = in.read() & 0x7F;
        if (len == 126) len = in.readUnsignedShort();
        byte[] p = new byte[len];
        in.readFully(p);
        return p;
    }
}
