/*
 * Plays a phone on loopback to test the console endpoints that reach a phone through its mirror
 * session: asking for, reporting and launching apps, relaying files, and the mirror queue. The
 * test starts a mirror session, connects a socket, sends a type-3 frame carrying the session id
 * and waits until the session reports online. From then on, each request aimed at the phone is
 * checked by reading the type-5 control frame it puts on the socket. The session is stopped in
 * finally so the port is free for other tests.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import cc.mimetix.cast.MirrorRender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** applist, relay and mirror through the console, with a loopback phone on a mirror session. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest extends ConsoleCase {

    /** Reads the next type-5 (reverse control) frame the TV sends down the phone's connection. */
    private static JSONObject control(DataInputStream in) throws Exception {
        while (true) {
            // Each frame is one type byte, a 4-byte big-endian length and that many payload bytes;
            // frames of other types are read in full and skipped.
            int type = in.readUnsignedByte();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            if (type == 5) return new JSONObject(new String(b, StandardCharsets.UTF_8));
        }
    }

    @Test public void phoneGetsAskLaunchAndFetchThroughItsMirrorSession() throws Exception {
        // With no phone connected yet, relay has nobody to push to.
        JSONObject none = get("/api/f/relay/push?name=a.txt");
        assertFalse(none.getBoolean("ok"));
        String sid = get("/api/f/mirror/start?port=19330").getString("session");
        try (Socket phone = new Socket("127.0.0.1", 19330)) {
            phone.setSoTimeout(5000);
            DataOutputStream o = new DataOutputStream(phone.getOutputStream());
            byte[] meta = ("{\"session\":\"" + sid + "\"}").getBytes(StandardCharsets.UTF_8);
            // The first frame names the session and binds this socket to it.
            o.writeByte(3); o.writeInt(meta.length); o.write(meta); o.flush();
            DataInputStream in = new DataInputStream(phone.getInputStream());
            // Waits up to 50 × 50 ms (2.5 s) for the session to show online, since it comes online
            // asynchronously.
            for (int i = 0; i < 50 && !new JSONObject(MirrorRender.status(sid)).optBoolean("online"); i++) Thread.sleep(50);

            assertTrue(get("/api/f/applist?act=ask").getBoolean("ok"));
            assertEquals("applist", control(in).getString("t"));
            // The phone's report is posted over HTTP, not over the socket.
            JSONObject rep = post("/api/f/applist/report",
                    "{\"device\":\"测试手机\",\"items\":[{\"pkg\":\"com.a\",\"name\":\"甲\"},{\"pkg\":\"com.b\",\"name\":\"乙\"}]}");
            assertTrue(rep.getBoolean("ok"));
            assertEquals(2, get("/api/f/applist/list").getInt("count"));
            assertTrue(get("/api/f/applist/launch?pkg=com.b").getBoolean("ok"));
            JSONObject launch = control(in);
            assertEquals("applaunch", launch.getString("t"));
            assertEquals("com.b", launch.getString("pkg"));
            assertFalse(get("/api/f/applist/nope").getBoolean("ok"));

            upload("a.txt", "for the phone".getBytes(StandardCharsets.UTF_8));
            JSONObject push = get("/api/f/relay/push?name=a.txt");
            assertTrue(push.getBoolean("ok"));
            JSONObject fetch = control(in);
            assertEquals("fetch", fetch.getString("t"));
            assertTrue(fetch.getString("url").endsWith("/media/a.txt"));
            // a.txt holds "for the phone", 13 bytes, which fetch reports as the size.
            assertEquals(13, fetch.getInt("size"));
            // push without a name is refused.
            assertFalse(get("/api/f/relay/push").getBoolean("ok"));
            assertTrue(get("/api/f/relay/state").getBoolean("can_push_to_phone"));

            JSONObject q = get("/api/f/mirror/queue");
            assertEquals(sid, q.getJSONArray("list").getJSONObject(0).getString("session"));
            assertTrue(get("/api/f/applist/clear").getBoolean("ok"));
        } finally {
            get("/api/f/mirror/stop?session=" + sid);
        }
    }
}
