package cc.mimetix.cast;

import static org.junit.Assert.*;

import cc.mimetix.cast.feature.CollabApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot resume with nothing saved, and the native-receiver probe on a device that has none. */
@RunWith(RobolectricTestRunner.class)
public class BootProbeTest {

    @Test public void resumeLastWithNothingSavedSaysSo() {
        String r = CollabApi.resumeLast(RuntimeEnvironment.getApplication());
        assertTrue(r, r.startsWith("没有可续投的内容"));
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
