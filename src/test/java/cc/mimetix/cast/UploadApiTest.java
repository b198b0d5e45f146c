package cc.mimetix.cast;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UploadApi as the console calls it: a loopback socket pair, the server end handed to receive. */
@RunWith(RobolectricTestRunner.class)
public class UploadApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Runs one handler on the accepted end and returns the raw HTTP answer the client read. */
    static String exchange(Consumer<Socket> handler) throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
            try (Socket s = ss.accept()) { handler.accept(s); }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
    }

    @Test public void aRealBmpPassesItsMagicCheck() throws Exception {
        byte[] bmp = new byte[58];
        bmp[0] = 'B'; bmp[1] = 'M'; bmp[2] = 58; bmp[10] = 54; // size, reserved zeros, pixel offset
        String r = exchange(s -> UploadApi.receive(ctx, s, new ByteArrayInputStream(bmp), bmp.length,
                "name=pic.bmp", "127.0.0.1", 8099, "127.0.0.1"));
        assertTrue(r, r.startsWith("HTTP/1.1 200"));
        assertTrue(r, r.contains("\"magic_checked\":true"));
        assertEquals(58, new java.io.File(UploadApi.inbox(ctx), "pic.bmp").length());
    }
}
