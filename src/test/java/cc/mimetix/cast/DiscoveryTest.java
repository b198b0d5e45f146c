/*
 * Checks the SSDP and mDNS responders and the subnet target list over real sockets on this
 * machine. The engine tests start CastService, confirm it built no engines, then build Ssdp or
 * Mdns on its Core themselves and keep them in the fields tearDown stops. search and query build
 * requests by hand, and answer decodes replies byte by byte, so the assertions check the wire
 * format rather than engine internals.
 */
package cc.mimetix.cast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * SSDP and mDNS stay off without a licence; behind that check, on the Core CastService built,
 * they answer a search and a query. Subnet targets follow refresh, peers and send failures.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private ServiceController<CastService> svc;
    private Ssdp ssdp;
    private Mdns mdns;

    /**
     * Runs after every test, pass or fail, so the ports the engines hold are released before the
     * next test binds them again.
     */
    @After public void tearDown() {
        if (ssdp != null) ssdp.stop();
        if (mdns != null) mdns.stop();
        if (svc != null) svc.destroy();
    }

    /**
     * CastService's Core with discovery off (unlicensed). Its scan is emptied, so the engines send
     * to the groups and loopback only, never to the fixed candidate broadcasts.
     */
    private Core pastTheLicenceCheck() {
        svc = AirPlayTest.startService();
        Core c = Core.I;
        // Unlicensed, the service leaves both engines unset, so the tests create their own
        // afterwards.
        assertNull(c.ssdp);
        assertNull(c.mdns);
        c.scan = new SubnetScan();
        return c;
    }

    @Test public void ssdpAnswersLoopbackSearchesWithTheDescriptionLocation() throws Exception {
        Core c = pastTheLicenceCheck();
        ssdp = new Ssdp(c);
        ssdp.start(RuntimeEnvironment.getApplication());
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // MX 0 keeps each read timeout at 600 ms; the loop keeps reading until eight replies
            // have come.
            List<String> all = search(s, "ssdp:all", 0, 8);
            assertEquals(8, all.size());
            for (String r : all) {
                assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n")
                        && r.matches("(?s).*\r\nLOCATION: http://[0-9.]+:8099/description\\.xml\r\n.*"));
            }
            // Reply index 1 is the one whose ST and USN are both the device's own uuid:udn.
            assertTrue(all.get(1).contains("\r\nST: uuid:" + c.udn + "\r\nUSN: uuid:" + c.udn + "\r\n"));
            // A search for MediaRenderer version 2 is still answered, and its USN carries version
            // 1.
            List<String> mr = search(s, "urn:schemas-upnp-org:device:MediaRenderer:2", 1, 1);
            assertTrue(mr.get(0).contains("\r\nUSN: uuid:" + c.udn + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
            // With want 0 the first timeout ends the wait, so an empty list shows no reply came.
            assertTrue(search(s, "urn:example:device:Toaster:1", 0, 0).isEmpty());
        }
    }

    @Test public void mdnsAnswersAnAirplayQueryOnTheGroup() throws Exception {
        Core c = pastTheLicenceCheck();
        InetAddress group = InetAddress.getByName("224.0.0.251");
        try (MulticastSocket s = new MulticastSocket(null)) {
            // Reuse has to be set before bind so this socket can share port 5353 with the
            // engine's.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(5353));
            s.joinGroup(group);
            s.setSoTimeout(300);
            mdns = new Mdns(c);
            mdns.start(RuntimeEnvironment.getApplication());
            byte[] q = query("_airplay._tcp.local");
            Map<Integer, byte[]> rr = null;
            // Mdns binds on its own thread, so the query is resent only until mdnsHits shows the
            // engine saw one; each pass reads at most one matching reply or gives up after 300 ms.
            for (int i = 0; i < 40 && (rr == null || c.mdnsHits == 0); i++) {
                if (c.mdnsHits == 0) s.send(new DatagramPacket(q, q.length, group, 5353));
                rr = answer(s, "_airplay._tcp.local");
            }
            assertTrue(c.mdnsHits > 0);
            assertNotNull(rr);
            // The map keys are DNS record types: 12 PTR, 33 SRV, 16 TXT, 1 A.
            assertTrue(new String(rr.get(12), UTF_8).contains("_airplay"));
            byte[] srv = rr.get(33);
            // SRV data begins with priority and weight, two bytes each, so bytes 4 and 5 are the
            // big-endian port.
            assertEquals(AirPlayReceiver.port(), ((srv[4] & 255) << 8) | (srv[5] & 255));
            assertTrue(new String(rr.get(16), UTF_8).contains("deviceid=AA:BB:CC:"));
            assertEquals(4, rr.get(1).length);
            // Android 8+ gives apps the serial "unknown"; the label then comes from name and ip.
            String h = Integer.toHexString((c.name + c.ip).hashCode());
            // Keeps the last six hex digits: a hash of 0x1a2b3c4d gives "2b3c4d"; Math.max covers
            // hex strings shorter than six.
            assertEquals("LumaCast-" + h.substring(Math.max(0, h.length() - 6)), c.hostLabel());
            // The DNS-SD enumeration answers only enabled services.
            synchronized (c.services) { for (Core.Svc sv : c.services) sv.enabled = sv.type.startsWith("_airplay"); }
            byte[] meta = query("_services._dns-sd._udp.local");
            s.send(new DatagramPacket(meta, meta.length, group, 5353));
            // Counts enumeration replies over six reads; a null from answer (timeout or no match)
            // is skipped rather than failing.
            int got = 0;
            for (int i = 0; i < 6; i++) {
                Map<Integer, byte[]> m = answer(s, "_services._dns-sd._udp.local");
                if (m == null) continue;
                got++;
                assertTrue(new String(m.get(12), UTF_8), new String(m.get(12), UTF_8).contains("_airplay"));
            }
            assertTrue(got > 0);
        }
    }

    @Test public void subnetTargetsFollowRefreshPeersAndFailures() {
        SubnetScan s = new SubnetScan();
        // Extras may be split by a full-width comma, a semicolon or a space; "bad" is not an
        // address and is left out.
        s.refresh("192.168.5.20", "10.9.8.7，bad; 192.168.5.255");
        assertEquals(Arrays.asList("192.168.5.255", "10.9.8.7"), s.hotTargets());
        assertEquals(53, s.allTargets().size());
        s.markPeer("10.1.2.3");
        s.markPeer("192.168.5.9");
        s.markPeer("192.168.5.20");
        assertEquals(Arrays.asList("10.1.2.3"), s.knownPeerIps());
        assertEquals(Arrays.asList("10.1.2.0/24"), s.peers());
        assertTrue(s.hotTargets().contains("10.1.2.255"));
        // Seven failed sends in a row drop the target from allTargets.
        for (int i = 0; i < 7; i++) s.markResult("10.0.3.255", false);
        assertFalse(s.allTargets().contains("10.0.3.255"));
        assertEquals("本机 192.168.5.20 · 目标网段 3/54 · 已确认异网段 1 个 · 已知对端 2 台", s.summary());
        // A refresh with no extras clears the peers and the failure record, so the dropped target
        // comes back.
        s.refresh("192.168.5.20", "");
        assertTrue(s.knownPeerIps().isEmpty() && s.allTargets().contains("10.0.3.255"));
        List<String> b = U.candidateBroadcasts("10.0.3.7");
        assertEquals(new java.util.HashSet<>(b).size(), b.size());
    }

    /** Unicast M-SEARCH to 127.0.0.1:1900, resent until the engine has bound; the replies it got. */
    private static List<String> search(DatagramSocket s, String st, int mx, int want) throws Exception {
        byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx
                + "\r\nST: " + st + "\r\n\r\n").getBytes(UTF_8);
        // A responder may wait up to MX seconds before answering, so searches with MX above zero
        // wait longer per read.
        s.setSoTimeout(mx > 0 ? 2500 : 600);
        List<String> got = new ArrayList<>();
        byte[] buf = new byte[2048];
        // i == 0 forces one attempt even when want is 0; otherwise fifteen reads bound the wait.
        for (int i = 0; i < 15 && (got.size() < want || i == 0); i++) {
            // Resent only until a first reply arrives; after that the engine is bound, and more
            // searches would bring duplicate replies.
            if (got.isEmpty()) s.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), 1900));
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                got.add(new String(buf, 0, p.getLength(), UTF_8));
            } catch (SocketTimeoutException e) {
                if (want == 0) break;
            }
        }
        return got;
    }

    /** A one-question mDNS query (type PTR, class IN). */
    private static byte[] query(String name) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as its length byte and then its bytes: "_tcp" becomes 4 followed
        // by "_tcp".
        for (String l : name.split("\\.")) { o.write(l.length()); o.writeBytes(l.getBytes(UTF_8)); }
        // The zero byte ends the name; then type 12 and class 1 follow, both big-endian.
        o.writeBytes(new byte[] {0, 0, 12, 0, 1});
        return o.toByteArray();
    }

    /** The next response on the group whose first record is for name, as type → data; null if none came. */
    private static Map<Integer, byte[]> answer(MulticastSocket s, String name) throws Exception {
        byte[] buf = new byte[4096];
        for (int k = 0; k < 10; k++) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { s.receive(p); } catch (SocketTimeoutException e) { return null; }
            byte[] b = Arrays.copyOf(buf, p.getLength());
            // The top bit of byte 2 is the QR flag; queries, including this test's own looped back
            // by the group, have it clear and are skipped.
            if ((b[2] & 0x80) == 0) continue;
            Map<Integer, byte[]> m = new HashMap<>();
            StringBuilder first = new StringBuilder();
            int i = 12;
            // Bytes 6 and 7 are the answer count; parsing starts at offset 12, right after the
            // header.
            for (int a = 0, n = ((b[6] & 255) << 8) | (b[7] & 255); a < n; a++) {
                // Walks the length-prefixed labels to the zero byte; only the first record's
                // labels are joined, each followed by a dot.
                for (; b[i] != 0; i += b[i] + 1) if (a == 0) first.append(new String(b, i + 1, b[i], UTF_8)).append('.');
                // After the name's zero byte come type (2 bytes), class (2), TTL (4) and data
                // length (2), so the data begins at i + 11.
                int type = ((b[i + 1] & 255) << 8) | (b[i + 2] & 255), len = ((b[i + 9] & 255) << 8) | (b[i + 10] & 255);
                // putIfAbsent keeps the first record of each type.
                m.putIfAbsent(type, Arrays.copyOfRange(b, i + 11, i + 11 + len));
                i += 11 + len;
            }
            // Compared with a trailing dot because every label was appended with one.
            if (first.toString().equals(name + ".")) return m;
        }
        return null;
    }
}
