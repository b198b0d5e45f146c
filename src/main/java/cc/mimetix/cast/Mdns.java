package cc.mimetix.cast;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Mdns implements Runnable {
    private final Core core;
    private volatile boolean running;
    private volatile Thread thread;
    private MulticastSocket sock;
    private WifiManager.MulticastLock mlock;

    /**
     * Holds up to 12 foreign responses keyed by content hash; access order plus removeEldestEntry
     * makes it an LRU, so a 13th insert evicts the least recently touched entry. All access goes
     * through synchronized(cache).
     */
    private final Map<Integer, byte[]> cache = new LinkedHashMap<Integer, byte[]>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> e) { return size() > 12; }
    };
    /**
     * Hashes of packets this instance sent, capped at 128 in LRU order. onPacket drops any packet
     * whose hash is present, which filters the loopback copies of its own multicasts; only the
     * keys are consulted here.
     */
    private final Map<Integer, Long> mine = new LinkedHashMap<Integer, Long>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Long> e) { return size() > 128; }
    };

    public Mdns(Core c) { core = c; }

    /**
     * Returns at once while running. The lock is not reference-counted, so the single release in
     * stop() frees it; any Throwable while acquiring it is swallowed and the thread starts anyway.
     */
    public void start(Context ctx) {
        if (running) return;
        running = true;
        if (mlock == null || !mlock.isHeld()) {
            try {
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    mlock = wm.createMulticastLock("kongcast-mdns");
                    mlock.setReferenceCounted(false);
                    mlock.acquire();
                }
            } catch (Throwable ignore) {}
        }
        thread = new Thread(this, "mdns");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closing the socket unblocks a pending receive(), and because running is already false the
     * loop breaks instead of counting the resulting exception as a failure. Interrupting the
     * thread cuts short any backoff sleep.
     */
    public void stop() {
        running = false;
        try { MulticastSocket s = sock; if (s != null) s.close(); } catch (Throwable ignore) {}
        sock = null;
        Thread t = thread;
        if (t != null) t.interrupt();
        thread = null;
        try { WifiManager.MulticastLock ml = mlock; if (ml != null && ml.isHeld()) mlock.release(); } catch (Throwable ignore) {}
        mlock = null;
    }

    public boolean alive() {
        Thread t = thread;
        return running && t != null && t.isAlive();
    }

    /**
     * Closes any previous socket first. SO_REUSEADDR is set before binding so port 5353 can be
     * shared with other mDNS listeners. A failed joinGroup is only logged and the socket is kept;
     * any other failure leaves sock null so run() retries after 6 s.
     */
    private synchronized boolean bind() {
        try { if (sock != null) sock.close(); } catch (Throwable ignore) {}
        try {
            sock = new MulticastSocket(null);
            sock.setReuseAddress(true);
            sock.bind(new InetSocketAddress(K.MDNS_PORT));
            sock.setTimeToLive(8);
            // The timeout keeps receive() from blocking forever, so the loop reaches its 3-second
            // announcement check even when no traffic arrives.
            sock.setSoTimeout(2000);
            try { sock.joinGroup(InetAddress.getByName(K.MDNS_HOST)); }
            catch (Throwable t) { L.w("Mdns", "joinGroup 失败：" + t); }
            L.i("Mdns", "已绑定 5353");
            return true;
        } catch (Throwable t) {
            L.w("Mdns", "绑定 5353 失败：" + t);
            sock = null;
            return false;
        }
    }

    /**
     * A lastAnn of 0 forces a full announcement right after every (re)bind.
     */
    @Override public void run() {
        long lastAnn = 0, lastFull = 0;
        int failures = 0;
        // A stop() followed by start() hands the loop to a new thread, so this one leaves.
        Thread me = Thread.currentThread();
        while (running && thread == me) {
            if (sock == null) {
                if (!bind()) { sleep(6000); continue; }
                lastAnn = 0;
            }
            long now = System.currentTimeMillis();
            // Example: if the last announce was 10 000 ms ago, 3 s have passed but not 300 000 ms,
            // so only hot targets get unicast copies; on the first pass or after five minutes all
            // targets do.
            if (lastAnn == 0 || now - lastAnn >= K.ANNOUNCE_FAST_MS) {
                boolean all = now - lastFull >= K.ANNOUNCE_SWEEP_MS || lastAnn == 0;
                if (all) lastFull = now;
                announce(all);
                lastAnn = now;
            }
            byte[] buf = new byte[4096];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(dp);
                failures = 0;
                // Copies out exactly the received length so the cached array is independent of the
                // receive buffer.
                byte[] packet = new byte[dp.getLength()];
                System.arraycopy(dp.getData(), dp.getOffset(), packet, 0, dp.getLength());
                String from = dp.getAddress() == null ? "" : dp.getAddress().getHostAddress();
                onPacket(packet, from);
            } catch (SocketTimeoutException ignore) {
            } catch (Throwable t) {
                if (!running || thread != me) break;
                // Only the third consecutive non-timeout error closes the socket, logs and backs
                // off 4 s before run() rebinds; a successful receive resets the count and timeouts
                // leave it unchanged.
                if (++failures >= 3) {
                    L.w("Mdns", "收包异常：" + t);
                    try { if (sock != null) sock.close(); } catch (Throwable ignore) {}
                    sock = null;
                    sleep(4000);
                }
            }
        }
        try { if (sock != null && thread == null) sock.close(); } catch (Throwable ignore) {}
    }

    private void onPacket(byte[] packet, String from) {
        // Anything shorter than the 12-byte DNS header is ignored.
        if (packet.length < 12) return;
        int h = hash(packet);
        if (mine.containsKey(h)) return;
        int flags = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        // Bit 0x8000 of the flags word is the QR bit, set on responses.
        if ((flags & 0x8000) != 0) {
            // The match scans raw bytes for the 4-byte address anywhere in the packet rather than
            // parsing records; cached packets are later replayed verbatim by announce.
            if (!from.equals(core.ip) && containsIp(packet, core.ip)) {
                synchronized (cache) { cache.put(h, packet); }
            }
            return;
        }
        String q = firstQuestionName(packet);
        if (q == null || q.length() == 0) return;
        boolean meta = "_services._dns-sd._udp.local".equalsIgnoreCase(q);
        // True only for a non-empty IPv4 sender (no ':') whose U.subnetPrefix differs from that of
        // core.ip; such senders get a unicast reply besides the multicast one.
        boolean crossSeg = from != null && from.length() > 0 && from.indexOf(':') < 0
                && !U.subnetPrefix(from).equals(U.subnetPrefix(core.ip));
        if (crossSeg) {
            Ssdp.markPeer(from);
            logPeer(from, q);
        }
        List<Core.Svc> targets = match(q);
        if (targets.isEmpty()) return;
        core.mdnsHits++;
        core.lastHitAt = System.currentTimeMillis();
        for (Core.Svc sv : targets) {
            send(buildResponse(sv, null, meta), K.MDNS_HOST, K.MDNS_PORT);
            if (crossSeg) send(buildResponse(sv, from, meta), from, K.MDNS_PORT);
        }
    }

    private String lastPeerLog = "";
    private long lastPeerLogAt;
    /**
     * Skips logging the same sender again within 30 s; a different sender always logs and restarts
     * the window.
     */
    private void logPeer(String from, String q) {
        long now = System.currentTimeMillis();
        if (from.equals(lastPeerLog) && now - lastPeerLogAt < 30000) return;
        lastPeerLog = from; lastPeerLogAt = now;
        L.i("Mdns", "跨网段查询 " + from + " ← " + q);
    }

    /**
     * Exact, case-insensitive match of the question against each enabled service's type, instance
     * or host. The DNS-SD meta query matches every enabled service.
     */
    private List<Core.Svc> match(String q) {
        List<Core.Svc> out = new ArrayList<Core.Svc>();
        String low = q.toLowerCase(Locale.US);
        boolean meta = low.equals("_services._dns-sd._udp.local");
        for (Core.Svc sv : core.snapshotServices()) {
            if (!sv.enabled) continue;
            if (meta || low.equals(sv.type.toLowerCase(Locale.US))
                    || low.equals(sv.instance.toLowerCase(Locale.US))
                    || low.equals(sv.host.toLowerCase(Locale.US))) out.add(sv);
        }
        return out;
    }

    /**
     * force chooses allTargets over hotTargets. Each enabled service goes once to the group and
     * once per target, with the A records ordered per target; cached foreign responses are then
     * forwarded byte for byte to every target.
     */
    private void announce(boolean force) {
        List<String> targets;
        if (force) targets = core.scan.allTargets();
        else targets = core.scan.hotTargets();
        List<Core.Svc> svs = core.snapshotServices();
        for (Core.Svc sv : svs) {
            if (!sv.enabled) continue;
            send(buildResponse(sv, null, false), K.MDNS_HOST, K.MDNS_PORT);
            for (String t : targets) send(buildResponse(sv, t, false), t, K.MDNS_PORT);
        }
        List<byte[]> snap;
        synchronized (cache) { snap = new ArrayList<byte[]>(cache.values()); }
        for (byte[] p : snap) for (String t : targets) send(p, t, K.MDNS_PORT);
        if (svs.size() > 0) L.i("Mdns", "宣告 " + svs.size() + " 个服务 → "
                + targets.size() + " 个网段，原生包 " + snap.size() + " 个");
    }

    private void send(byte[] data, String host, int port) {
        // sock is read once into a local, so a close by stop() between the check and the send
        // surfaces as a caught exception. Only packets that were actually sent are recorded in
        // mine.
        MulticastSocket s = sock;
        if (s == null) return;
        try {
            InetAddress ia = InetAddress.getByName(host);
            s.send(new DatagramPacket(data, data.length, ia, port));
            mine.put(hash(data), System.currentTimeMillis());
        } catch (Throwable ignore) {}
    }

    /**
     * Answers are an optional meta PTR, a PTR from type to instance, SRV (priority 0, weight 0,
     * port, host), TXT and A records, with names written uncompressed. Shared PTR and TXT use TTL
     * 4500; SRV and A use 120, and all but the PTRs set cache-flush.
     */
    private byte[] buildResponse(Core.Svc sv, String targetHost, boolean withMetaPtr) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(512);
        List<byte[]> answers = new ArrayList<byte[]>();
        if (withMetaPtr) {
            answers.add(record("_services._dns-sd._udp.local", 12, 4500, false, name(sv.type)));
        }
        answers.add(record(sv.type, 12, 4500, false, name(sv.instance)));

        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        write16(srv, 0); write16(srv, 0); write16(srv, sv.port);
        byte[] hn = name(sv.host); srv.write(hn, 0, hn.length);
        answers.add(record(sv.instance, 33, 120, true, srv.toByteArray()));

        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        for (String t : sv.txt) {
            byte[] b = t.getBytes();
            // Strings over 200 bytes are skipped, not truncated; each kept string gets a one-byte
            // length prefix. An empty set becomes a single zero byte because DNS-SD TXT data may
            // not be empty.
            if (b.length > 200) continue;
            txt.write(b.length); txt.write(b, 0, b.length);
        }
        if (txt.size() == 0) txt.write(0);
        answers.add(record(sv.instance, 16, 4500, true, txt.toByteArray()));

        // The address Ssdp.reachableAddressFor gives for targetHost (null for multicast) is listed
        // first, then every other local address except that one.
        String myIp = Ssdp.reachableAddressFor(targetHost);
        answers.add(record(sv.host, 1, 120, true, ipBytes(myIp)));
        for (String dev : Ssdp.localIpStrings()) {
            if (dev.equals(myIp)) continue;
            answers.add(record(sv.host, 1, 120, true, ipBytes(dev)));
        }

        write16(body, 0);
        // 0x8400 sets the response and authoritative-answer bits; ID 0, no questions and no
        // authority or additional records follow.
        write16(body, 0x8400);
        write16(body, 0);
        write16(body, answers.size());
        write16(body, 0); write16(body, 0);
        for (byte[] a : answers) body.write(a, 0, a.length);
        return body.toByteArray();
    }

    private byte[] record(String host, int type, int ttl, boolean cacheFlush, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + 32);
        byte[] n = name(host); o.write(n, 0, n.length);
        write16(o, type);
        // Class 1 is IN; the top bit is the mDNS cache-flush flag, e.g. an SRV with cacheFlush
        // writes type 0x0021 and class 0x8001.
        write16(o, cacheFlush ? (1 | 0x8000) : 1);
        write32(o, ttl);
        write16(o, data.length);
        o.write(data, 0, data.length);
        return o.toByteArray();
    }

    /**
     * Example: "tv.local." becomes 02 't' 'v' 05 'l' 'o' 'c' 'a' 'l' 00. Labels longer than 63
     * bytes are truncated, and an empty name yields the single root byte 0.
     */
    private static byte[] name(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.length() == 0) { o.write(0); return o.toByteArray(); }
        for (String part : s.split("\\.")) {
            byte[] b = part.getBytes();
            if (b.length > 63) b = Arrays.copyOf(b, 63);
            o.write(b.length); o.write(b, 0, b.length);
        }
        o.write(0);
        return o.toByteArray();
    }

    private static byte[] ipBytes(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return new byte[]{0, 0, 0, 0};
        byte[] r = new byte[4];
        for (int i = 0; i < 4; i++) {
            try { r[i] = (byte) Integer.parseInt(parts[i]); } catch (Throwable t) { r[i] = 0; }
        }
        return r;
    }

    /**
     * Big-endian, as DNS wire format requires.
     */
    private static void write16(ByteArrayOutputStream o, int v) {
        o.write((v >> 8) & 0xff); o.write(v & 0xff);
    }

    private static void write32(ByteArrayOutputStream o, int v) {
        o.write((v >> 24) & 0xff); o.write((v >> 16) & 0xff);
        o.write((v >> 8) & 0xff); o.write(v & 0xff);
    }

    /**
     * QDCOUNT sits in bytes 4-5 and the first question starts right after the header; an index
     * error on a truncated packet yields null.
     */
    private static String firstQuestionName(byte[] p) {
        try {
            int qd = ((p[4] & 0xff) << 8) | (p[5] & 0xff);
            if (qd <= 0) return null;
            int[] idx = new int[]{12};
            return readName(p, idx);
        } catch (Throwable t) { return null; }
    }

    /**
     * idx is a one-element array so the caller sees where the name ended. hops caps the loop at 64
     * labels; a label running past the end stops the read and returns the partial name.
     */
    private static String readName(byte[] p, int[] idx) {
        StringBuilder sb = new StringBuilder();
        int hops = 0;
        while (idx[0] < p.length && hops++ < 64) {
            int len = p[idx[0]] & 0xff;
            if (len == 0) { idx[0]++; break; }
            // compression pointer: the rest of the name lives at the given offset
            if ((len & 0xc0) == 0xc0) {
                // The offset is 14 bits: the low 6 bits of this byte and all of the next, so 0xC0
                // 0x0C points to offset 12. A pointer always ends a name, hence the return.
                int off = ((len & 0x3f) << 8) | (p[idx[0] + 1] & 0xff);
                idx[0] += 2;
                int[] sub = new int[]{ off };
                String part = readName(p, sub);
                if (part.length() > 0) { if (sb.length() > 0) sb.append('.'); sb.append(part); }
                return sb.toString();
            }
            idx[0]++;
            if (idx[0] + len > p.length) break;
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(p, idx[0], len)); idx[0] += len;
        }
        return sb.toString();
    }

    /**
     * A raw sliding scan, so any four consecutive bytes equal to the address count, wherever they
     * sit in the packet.
     */
    private static boolean containsIp(byte[] p, String ip) {
        byte[] target = ipBytes(ip);
        for (int i = 0; i + 4 <= p.length; i++) {
            if (p[i] == target[0] && p[i + 1] == target[1]
                    && p[i + 2] == target[2] && p[i + 3] == target[3]) return true;
        }
        return false;
    }

    /**
     * Same polynomial as Arrays.hashCode with the length mixed in at the end; it serves only as
     * the identity key for mine and cache, so two packets with equal hashes are treated as the
     * same packet.
     */
    private static int hash(byte[] b) {
        int h = 1;
        for (int i = 0; i < b.length; i++) h = 31 * h + b[i];
        if (b.length > 0) h = 31 * h + b.length;
        return h;
    }

    /**
     * An interrupt from stop() just ends the sleep early; the loop then sees running false and
     * exits.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (Throwable ignore) {} }
}
