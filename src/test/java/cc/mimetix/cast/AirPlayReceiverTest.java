package cc.mimetix.cast;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AirPlay transport requests reach the player through Playback.command. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayReceiverTest {
    private final List<String> commands = new ArrayList<>();
    /** Records what Playback forwards instead of driving a MediaPlayer. */
    private final PlayerActivity player = new PlayerActivity() {
        @Override boolean doCommand(String cmd, int arg) { commands.add(cmd); return true; }
    };

    @After public void stop() {
        AirPlayReceiver.stop();
        Playback.detach(player);
    }

    private int post(String path) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + AirPlayReceiver.port() + path).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.getOutputStream().close();
        try { return h.getResponseCode(); } finally { h.disconnect(); }
    }

    @Test public void rateZeroAsSendersWriteItPauses() throws Exception {
        assertTrue(AirPlayReceiver.start(RuntimeEnvironment.getApplication(), 0));
        Playback.attach(player);
        assertEquals(200, post("/rate?value=0.000000"));
        assertEquals(200, post("/rate?value=1.000000"));
        assertEquals(Arrays.asList("pause", "play"), commands);
    }
}
