package cc.mimetix.cast;

import static org.junit.Assert.*;

import cc.mimetix.cast.feature.CollabApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot resume with nothing saved and with a saved entry, and the native-receiver probe on a device that has none. */
@RunWith(RobolectricTestRunner.class)
public class BootProbeTest {

    @Test public void resumeLastWithNothingSavedSaysSo() {
        String r = CollabApi.resumeLast(RuntimeEnvironment.getApplication());
        assertTrue(r, r.startsWith("没有可续投的内容"));
    }

    /** The saved entry (a /media/ address relative to the console) reaches /api/cast, which answers the licence gate. */
    @Test public void resumeCastsTheSavedEntryThroughTheConsole() {
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.setCtlPlaylistJson("[{\"url\":\"/media/a.mp4\",\"title\":\"第一集\"}]");
        Prefs.setCtlCur(0);
        WebServer web = new WebServer(RuntimeEnvironment.getApplication(), new Core());
        web.start();
        try {
            assertEquals("续投失败：第一集（未激活：请先输入卡密）", CollabApi.resumeLast(RuntimeEnvironment.getApplication()));
        } finally {
            web.stop();
            Prefs.setCtlPlaylistJson("");   // Prefs outlives the test's application
        }
    }

    @Test public void probeFindsNoneAndClearsStaleNativeFields() {
        Core c = new Core();
        c.ip = "127.0.0.1";
        c.udn = "test-udn";
        c.dmrPort = 49152; c.dmrLocation = "http://127.0.0.1:49152/dd.xml";
        c.dmrControl = "http://127.0.0.1:49152/avt"; c.dmrRc = "x"; c.dmrUdn = "x"; c.dmrName = "x";
        c.airplayPort = 7000; c.airplayDeviceId = "AA:BB:CC:DD:EE:FF";
        NativeProbe.run(RuntimeEnvironment.getApplication(), c);
        assertEquals(0, c.dmrPort);
        assertEquals(0, c.airplayPort);
        assertEquals("", c.dmrLocation + c.dmrControl + c.dmrRc + c.dmrUdn + c.dmrName + c.airplayDeviceId);
        assertFalse(NativeProbe.alive(c));
    }
}
