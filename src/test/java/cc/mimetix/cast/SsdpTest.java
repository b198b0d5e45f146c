package cc.mimetix.cast;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone's M-SEARCH goes to the SSDP group. The TV's address here is 127.0.0.1, and both sides
 * use the loopback interface with TTL 0, so no datagram leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SsdpTest {

    @Test public void aMulticastSearchIsAnswered() throws Exception {
        Core core = new Core();
        core.ip = "127.0.0.1";
        core.udn = "ssdp-test";
        core.scan = new SubnetScan();
        Ssdp ssdp = new Ssdp(core);
        ssdp.start(RuntimeEnvironment.getApplication());
        String reply = null;
        try (MulticastSocket phone = new MulticastSocket(0)) {
            phone.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            phone.setTimeToLive(0);
            phone.setSoTimeout(1000);
            byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("US-ASCII");
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // The engine binds on its own thread, so the search is repeated until it answers.
            for (int i = 0; i < 10 && reply == null; i++) {
                phone.send(new DatagramPacket(q, q.length, InetAddress.getByName("239.255.255.250"), 1900));
                try { phone.receive(p); reply = new String(p.getData(), 0, p.getLength(), "US-ASCII"); }
                catch (SocketTimeoutException notYet) { }
            }
        } finally {
            ssdp.stop();
        }
        assertNotNull("no answer to a multicast M-SEARCH", reply);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.contains("\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
        assertTrue(reply, reply.contains("\r\nUSN: uuid:ssdp-test::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
    }
}
