/*
 * Advertises this device over SSDP and answers M-SEARCH requests. One daemon thread binds a
 * multicast socket and loops on a 2-second receive timeout; between receives it sends NOTIFY
 * rounds: one multicast, then unicast to scan targets and known peers. Matching searches get
 * unicast 200 OK replies, sent at once or later on a timer thread. The static helpers list local
 * IPv4 interfaces and pick the address a peer can reach, so each LOCATION points at an interface
 * on the peer's side. stop() clears running before it closes the socket, so a receive that fails
 * then ends the loop.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/** SSDP 多播宣告器（NOTIFY + M-SEARCH 应答） */
public final class Ssdp implements Runnable {

    /**
     * Shared state read and written here: ip, counters, hit and peer fields, and the scan registry
     * that supplies announce targets.
     */
    private final Core core;
    private final Random rnd = new Random();

    /**
     * Null means unbound, and the run loop rebinds on its next pass. Other threads read it through
     * a local copy in sendTo, because stop() can null it at any time.
     */
    private MulticastSocket sock;
    private Thread thread;
    /**
     * Created on first delayed reply and discarded by stop(); a later start() creates a fresh one.
     */
    private Timer replyTimer;
    private WifiManager.MulticastLock mlock;
    /**
     * Written by start/stop on the caller's thread and read by the loop and by timer tasks, hence
     * volatile.
     */
    private volatile boolean running;
    /** 绑定 1900 失败时的节流日志时间 */
    private long lastBindFailLog;
    private volatile boolean poke; // 收包循环见到置位即发一轮 NOTIFY

    public Ssdp(Core core) {
        this.core = core;
    }

    /**
     * A second call while running does nothing. The Wi-Fi multicast lock is taken before the
     * thread starts, so group traffic can be received from the first bind.
     */
    public void start(Context appContext) {
        if (running) return;
        running = true;
        acquireLock(appContext);
        thread = new Thread(this, "ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Order matters: running goes false first, then the socket is closed so a blocked receive
     * throws and the loop sees !running and breaks. The interrupt cuts short any 3 s or 5 s sleep.
     */
    public void stop() {
        running = false;
        cancelTimer();
        closeQuietly();
        if (thread != null) thread.interrupt();
        thread = null;
        releaseLock();
    }

    public boolean alive() {
        return running && thread != null && thread.isAlive();
    }

    /** 请求收包循环立刻发一轮 NOTIFY（此处只置位） */
    public void announceNow() {
        // The loop checks this flag once per pass, so the extra round goes out after the current
        // receive returns, within about 2 seconds.
        poke = true;
    }

    /**
     * With reference counting off, one release() frees the lock however many times it was
     * acquired. Failure is only logged; the socket still works, but Wi-Fi may drop incoming
     * multicast.
     */
    private void acquireLock(Context ctx) {
        if (mlock != null && mlock.isHeld()) return;
        try {
            Context app = ctx.getApplicationContext();
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mlock = wm.createMulticastLock("kongcast-ssdp");
                mlock.setReferenceCounted(false);
                mlock.acquire();
            }
        } catch (Throwable t) {
            L.w("Ssdp", "MulticastLock 拿不到（不影响有线电视）：" + t);
        }
    }

    private void releaseLock() {
        try {
            if (mlock != null && mlock.isHeld()) mlock.release();
        } catch (Throwable ignored) {}
        mlock = null;
    }

    // ---------- 网络 ----------

    /** 先在首选 IP 的网卡上绑 1900，再退到默认网卡；仍失败则改用 1901 兜底。 */
    private synchronized boolean bind() {
        closeQuietly();
        if (core.ip != null && core.ip.length() > 0
                && !"0.0.0.0".equals(core.ip) && bindOn(core.ip, K.SSDP_PORT)) return true;
        if (bindOn(null, K.SSDP_PORT)) return true;
        long now = System.currentTimeMillis();
        if (now - lastBindFailLog > 60000) {
            lastBindFailLog = now;
            L.w("Ssdp", "1900 绑定不成功（多半被电视预装投屏应用独占），改用 1901 兜底");
        }
        if (bindOn(null, 1901)) return true;
        sock = null;
        return false;
    }

    /**
     * 绑 0.0.0.0:port：绑在单播 IP 上的套接字收不到发往 239.255.255.250 的包。host 只用来挑网卡
     * （入组和发多播都走它），不是本机地址就算失败；host 为 null 用默认网卡。
     */
    private boolean bindOn(String host, int port) {
        MulticastSocket s = null;
        try {
            NetworkInterface ni = host == null ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(host));
            if (host != null && ni == null) return false;
            // Created unbound so reuse-address is set before bind, where it takes effect.
            s = new MulticastSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
            if (ni != null) s.setNetworkInterface(ni);
            // TTL 8 caps how many routers an outgoing multicast can cross.
            s.setTimeToLive(8);
            // The 2 s timeout makes receive return regularly so the loop can check poke and its
            // timers.
            s.setSoTimeout(2000);
            try {
                // A failed join still keeps the socket: it can send multicast and unicast but will
                // not receive group traffic.
                s.joinGroup(new InetSocketAddress(InetAddress.getByName(K.SSDP_HOST), 0), ni);
            } catch (Throwable e) {
                L.w("Ssdp", "joinGroup 失败（继续用单播宣告）：" + e);
            }
            sock = s;
            L.i("Ssdp", "已绑定 0.0.0.0:" + port + (host == null ? "" : "（网卡 " + host + "）"));
            return true;
        } catch (Throwable e) {
            // Closes a half-set-up socket so a failed attempt leaves no open port behind.
            if (s != null) try { s.close(); } catch (Throwable ignored) {}
            return false;
        }
    }

    private void closeQuietly() {
        try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
        sock = null;
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        // Zero forces both a fast and a full round on the first pass.
        long lastSlow = 0;
        long lastFast = 0;
        int fails = 0;

        while (running) {
            if (sock == null) {
                if (!bind()) { sleep(5000); continue; }
                // Resetting after a rebind sends a quick round at once. lastSlow keeps its value,
                // so a rebind does not start an extra full scan.
                lastFast = 0;
            }
            long now = System.currentTimeMillis();

            // poke 置位时额外发一轮
            if (poke) { poke = false; announce(false); }

            // 每 3 秒快速宣告 + 每 5 分钟全量扫描
            if (lastFast == 0 || now - lastFast >= K.ANNOUNCE_FAST_MS) {
                announce(false);
                lastFast = now;
            }
            if (lastSlow == 0 || now - lastSlow >= K.ANNOUNCE_SWEEP_MS) {
                announce(true);
                lastSlow = now;
            }

            try {
                // Datagrams longer than the 2048-byte buffer are cut short by UDP receive.
                sock.receive(pkt);
                fails = 0;
                String msg = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                String peerIp = pkt.getAddress() == null ? "" : pkt.getAddress().getHostAddress();
                if (msg.startsWith("M-SEARCH")) {
                    handleSearch(msg, pkt.getAddress(), pkt.getPort(), peerIp);
                } else if (msg.startsWith("NOTIFY")) {
                    // 他端宣告（电视/邻居）→ 记为已知对端，之后主动向其补发 NOTIFY
                    if (!peerIp.equals(core.ip)) markPeer(peerIp);
                }
                fails = 0;
            } catch (SocketTimeoutException ignored) {
                // 正常空闲超时（2s），回头继续下一轮 poke/节拍
            } catch (Throwable t) {
                if (!running) break;
                fails++;
                L.w("Ssdp", "收包异常 " + fails + "：" + t);
                // Three non-timeout errors in a row drop the socket and pause 3 s; the next pass
                // rebinds. Any successful receive resets the count.
                if (fails >= 3) { closeQuietly(); sleep(3000); }
            }
        }
        closeQuietly();
    }

    // ---------- M-SEARCH ----------

    private void handleSearch(String msg, InetAddress peerAddr, int peerPort, String peerIp) {
        // A missing or empty ST is treated as ssdp:all.
        String st = header(msg, "ST");
        if (st == null || st.length() == 0) st = "ssdp:all";
        st = st.trim();
        core.ssdpHits++;
        core.lastHitAt = System.currentTimeMillis();
        core.lastPeer = peerIp;
        // 跨网段到达学习：来自其他网段的搜索 → 记下要主动补发
        if (core.ip.length() > 0) {
            boolean crossSubnet = !peerIp.equals(core.ip)
                    && !U.subnetPrefix(peerIp).equals(U.subnetPrefix(core.ip));
            if (crossSubnet) {
                markPeer(peerIp);
                L.i("Ssdp", "跨网段搜索 " + peerIp + " ST=" + st + " → 已应答");
            }
        }

        // 决定要应答哪几个 ST
        List<String> targets = new ArrayList<>();
        // ssdp:all gets one reply per advertised type. Otherwise exact case-insensitive matches
        // are used, then loose fallbacks: an ST such as "…MediaRenderer:2" contains
        // "mediarenderer" and is answered as MediaRenderer:1.
        if ("ssdp:all".equalsIgnoreCase(st)) {
            targets.addAll(stList());
        } else {
            for (String s : stList()) if (s.equalsIgnoreCase(st)) targets.add(s);
            if (targets.isEmpty() && st.toLowerCase(Locale.US).contains("mediarenderer"))
                targets.add("urn:schemas-upnp-org:device:MediaRenderer:1");
            if (targets.isEmpty() && st.toLowerCase(Locale.US).contains("dial"))
                targets.add("urn:dial-multiscreen-org:service:dial:1");
        }
        // Unsupported types get no reply at all.
        if (targets.isEmpty()) return;

        int mx = 0;
        String mxv = header(msg, "MX");
        if (mxv != null) {
            // A missing or non-numeric MX stays 0 and means reply at once.
            try { mx = Integer.parseInt(mxv.trim()); } catch (Throwable ignored) {}
        }
        // peerIp → 应答的 LOCATION 按搜索来源网段选址
        final String[] stArr = targets.toArray(new String[0]);
        if (mx > 0) {
            // 随机延迟，上限按 MX 取值（最多 2 秒）
            int delay = rnd.nextInt(Math.min(mx, 2) * 1000 + 20);
            scheduleReply(stArr, peerAddr, peerPort, peerIp, delay);
        } else {
            reply(stArr, peerAddr, peerPort, peerIp);
        }
    }

    private void reply(String[] stArr, InetAddress addr, int port, String peerIp) {
        // 单播应答到搜索来源
        for (String st : stArr) {
            // Stops mid-list if the service stops while replies are going out. Send failures are
            // ignored.
            if (!running) return;
            sendTo(buildOk(st, peerIp).getBytes(), addr, port);
        }
    }

    private void scheduleReply(final String[] stArr, final InetAddress addr, final int port, final String peerIp, int delayMs) {
        final Timer t = replyTimer();
        // Replies at once when no timer is returned (service stopped), or when schedule throws
        // because stop() cancelled the timer in between.
        if (t == null) { reply(stArr, addr, port, peerIp); return; }
        try {
            t.schedule(new TimerTask() {
                @Override public void run() { if (running) reply(stArr, addr, port, peerIp); }
            }, delayMs);
        } catch (Throwable ignored) {
            reply(stArr, addr, port, peerIp);
        }
    }

    /**
     * Synchronized with cancelTimer. Returns null once stopped, so no new timer is created after
     * stop(). The timer thread is a daemon.
     */
    private synchronized Timer replyTimer() {
        if (!running) return null;
        if (replyTimer == null) replyTimer = new Timer("ssdp-reply", true);
        return replyTimer;
    }

    /**
     * Clears the field before cancelling, so later callers never get the cancelled timer.
     */
    private synchronized void cancelTimer() {
        Timer t = replyTimer;
        replyTimer = null;
        if (t != null) t.cancel();
    }

    // ---------- 报文 ----------

    private String buildOk(String st, String forIp) {
        // LOCATION is chosen for the requester's address; the empty line that closes the builder
        // ends the message.
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 200 OK\r\n");
        sb.append("CACHE-CONTROL: max-age=1800\r\n");
        sb.append("DATE: ").append(httpDate()).append("\r\n");
        sb.append("EXT:\r\n");
        sb.append("LOCATION: ").append(locationFor(forIp)).append("\r\n");
        appendAltHeader(sb);
        sb.append("SERVER: ").append(server()).append("\r\n");
        sb.append("ST: ").append(st).append("\r\n");
        sb.append("USN: ").append(usn(st)).append("\r\n");
        sb.append("BOOTID.UPNP.ORG: 1\r\n");
        sb.append("CONFIGID.UPNP.ORG: 1\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * A null forIp makes reachableAddressFor use its fallback, so the multicast round carries the
     * fallback address.
     */
    private String buildNotify(String nt, String forIp) {
        StringBuilder sb = new StringBuilder();
        sb.append("NOTIFY * HTTP/1.1\r\n");
        sb.append("HOST: ").append(K.SSDP_HOST).append(":").append(K.SSDP_PORT).append("\r\n");
        sb.append("CACHE-CONTROL: max-age=1800\r\n");
        sb.append("LOCATION: ").append(locationFor(forIp)).append("\r\n");
        appendAltHeader(sb);
        sb.append("NT: ").append(nt).append("\r\n");
        sb.append("NTS: ssdp:alive\r\n");
        sb.append("SERVER: ").append(server()).append("\r\n");
        sb.append("USN: ").append(usn(nt)).append("\r\n");
        sb.append("BOOTID.UPNP.ORG: 1\r\n");
        sb.append("CONFIGID.UPNP.ORG: 1\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    private String udn() { return "uuid:" + core.udn; }

    private String server() {
        // Falls back to "4.0" when the release string is null.
        String ver = Build.VERSION.RELEASE == null ? "4.0" : Build.VERSION.RELEASE;
        return "Android/" + ver + " UPnP/1.0 KongCast/" + K.VERSION;
    }

    private String usn(String st) {
        String udn = udn();
        // The device's own uuid type gets a bare USN; other types get "uuid:X::type", for example
        // "uuid:X::upnp:rootdevice".
        if (st.startsWith("uuid:")) return udn;
        return udn + "::" + st;
    }

    private List<String> stList() {
        // A new list on every call, in send order; its size sets how many datagrams go to each
        // target.
        List<String> l = new ArrayList<>();
        String udn = udn();
        l.add("upnp:rootdevice");
        l.add(udn);
        l.add("urn:schemas-upnp-org:device:MediaRenderer:1");
        l.add("urn:schemas-upnp-org:device:Basic:1");
        l.add("urn:schemas-upnp-org:service:AVTransport:1");
        l.add("urn:schemas-upnp-org:service:ConnectionManager:1");
        l.add("urn:schemas-upnp-org:service:RenderingControl:1");
        l.add("urn:dial-multiscreen-org:service:dial:1");
        return l;
    }

    // ---------- 宣告 ----------

    private void announce(boolean fullScan) {
        // 先多播，再向各目标网段和已知对端逐个单播
        List<String> targets = fullScan ? core.scan.allTargets() : core.scan.hotTargets();
        List<String> peerTargets = core.scan.knownPeerIps();
        core.announceRounds++;
        List<String> stList = stList();
        int nStr = stList.size();
        // Multicast payloads are built once with the fallback LOCATION. Unicast payloads are
        // rebuilt per target so LOCATION matches that target.
        byte[][] global = new byte[nStr][];
        for (int i = 0; i < nStr; i++) {
            global[i] = buildNotify(stList.get(i), null).getBytes();
        }
        // 先发全网多播一轮
        for (int i = 0; i < nStr; i++) {
            sendTo(global[i], null, 0, K.SSDP_HOST, K.SSDP_PORT);
        }
        // 再逐个子网带上各自 LOCATION 发单播
        for (String target : targets) {
            // A target counts as reached only if every datagram sent to it succeeded, and
            // markResult gets that outcome. Example with 8 types, 3 targets and 2 peers: 8 + 24 +
            // 16 = 48 datagrams.
            boolean ok = true;
            for (int i = 0; i < nStr; i++) {
                byte[] data = buildNotify(stList.get(i), target).getBytes();
                if (!sendTo(data, null, 0, target, K.SSDP_PORT)) ok = false;
            }
            core.scan.markResult(target, ok);
        }
        // 已知对端逐个单播 NOTIFY（不记录发送结果）
        for (String peerIp : peerTargets) {
            for (int i = 0; i < nStr; i++) {
                sendTo(buildNotify(stList.get(i), peerIp).getBytes(), null, 0, peerIp, K.SSDP_PORT);
            }
        }
        if (targets.size() > 0 || peerTargets.size() > 0) {
            L.i("Ssdp", "宣告第 " + core.announceRounds + " 轮 → " + targets.size()
                    + " 个网段 / " + peerTargets.size() + " 个已知对端" + (fullScan ? "（全扫）" : ""));
        }
    }

    private void sendTo(byte[] data, InetAddress addr, int port) {
        sendTo(data, addr, port, null, 0);
    }

    private boolean sendTo(byte[] data, InetAddress addr, int port, String host, int defPort) {
        // Local copy, because stop() or a rebind can replace the field during a send.
        MulticastSocket s = sock;
        if (s == null) return false;
        try {
            InetAddress target = addr;
            int targetPort = port;
            // A non-null host overrides addr/port and is resolved here. Any resolve or send error
            // returns false.
            if (host != null) { target = InetAddress.getByName(host); targetPort = defPort; }
            DatagramPacket p = new DatagramPacket(data, data.length, target, targetPort);
            s.send(p);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---------- 工具 ----------

    private String httpDate() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and replies run on
        // both the loop and timer threads.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    private static String header(String msg, String name) {
        // Splits on CRLF only; the first header whose name matches case-insensitively wins, and
        // lines with no colon or a leading colon are skipped. Example: "MX: 3" gives "3".
        for (String ln : msg.split("\r\n")) {
            int c = ln.indexOf(':');
            if (c <= 0) continue;
            if (ln.substring(0, c).trim().equalsIgnoreCase(name)) return ln.substring(c + 1).trim();
        }
        return null;
    }

    private void sleep(long ms) {
        // An interrupt from stop() ends the sleep early; the loop then sees running false.
        try { Thread.sleep(ms); } catch (Throwable ignored) {}
    }

    /** 一个本机 IPv4 接口。 */
    public static final class Nic {
        public String ip = "", iface = "";
        public int prefix, mask, net;
    }

    /** 记一个真实 IPv4 为已知对端。 */
    public static void markPeer(String ip) {
        if (!isIpv4(ip)) return;
        Core c = Core.I;
        if (c == null || c.scan == null) return;
        c.scan.markPeer(ip);
        c.crossSubnetPeers = c.scan.peerCount();
        c.lastPeer = ip;
        c.lastHitAt = System.currentTimeMillis();
    }

    /** 对端 IP → 本机能直达该网段的出站 IPv4。
     *  顺序：(1) 对端 IP 落在哪个本机网段，用哪个；(2) 用默认网关所在的本机网段；
     *  (3) 都没有 → 回退 core.ip（无效时用首个网卡或本机 IPv4）。 */
    public static String reachableAddressFor(String peerIp) {
        List<Nic> nics = localNics();
        Core c = Core.I;
        String fallback = (c != null && isIpv4(c.ip)) ? c.ip
                : (nics.isEmpty() ? U.localIpv4() : nics.get(0).ip);
        if (nics.isEmpty()) return fallback;
        if (isIpv4(peerIp)) {
            // 策略1：对端 IP 落在哪个本机网段，用哪个
            for (Nic n : nics) {
                if (netOf(peerIp, n.prefix) == n.net) return n.ip;
            }
            // 策略2：用默认网关所在的本机网段
            String gw = gatewayIp();
            if (isIpv4(gw)) {
                for (Nic n : nics) {
                    if (netOf(gw, n.prefix) == n.net) return n.ip;
                }
            }
        }
        return fallback;
    }

    /** 该 peer 应收的 LOCATION 地址（按可达地址选址）。 */
    public static String locationFor(String peerIp) {
        // The port comes from webPort(), so LOCATION follows the port set on Core.
        return "http://" + reachableAddressFor(peerIp) + ":" + webPort() + "/description.xml";
    }

    /** 全部本机网段的 LOCATION（用于 X-KONGCAST-ALT 自定义头）。 */
    public static List<String> altLocationList() {
        // One URL per local interface, in enumeration order.
        List<String> out = new ArrayList<>();
        for (Nic n : localNics()) {
            out.add("http://" + n.ip + ":" + webPort() + "/description.xml");
        }
        return out;
    }

    /** 全部本机网卡 IP 字符串。 */
    public static List<String> localIpStrings() {
        List<String> out = new ArrayList<>();
        for (Nic n : localNics()) out.add(n.ip);
        return out;
    }

    private static void appendAltHeader(StringBuilder sb) {
        List<String> alts = altLocationList();
        // With no usable interfaces the header is left out entirely.
        if (alts.isEmpty()) return;
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < alts.size(); i++) {
            if (i > 0) v.append(',');
            v.append(alts.get(i));
        }
        // 非标准私有头：标准 SSDP 接收方会忽略
        sb.append("X-KONGCAST-ALT: ").append(v).append("\r\n");
    }

    private static int webPort() {
        Core c = Core.I;
        // Falls back to 8099 when Core.I is absent or its port is not positive.
        return (c != null && c.webPort > 0) ? c.webPort : K.WEB_PORT;
    }

    /** 枚举本机可用 IPv4 接口（排除 lo/移动/VPN/点对点）。每条带前缀 + 网络地址。 */
    public static List<Nic> localNics() {
        List<Nic> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                String name = (ni.getName() == null ? "" : ni.getName()).toLowerCase(Locale.US);
                // Drops interfaces by name prefix as well as the isLoopback flag.
                if (name.startsWith("lo") || name.startsWith("dummy") || name.startsWith("rmnet")
                        || name.startsWith("tun") || name.startsWith("p2p") || name.startsWith("sit")
                        || name.startsWith("ip6")) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia == null ? null : ia.getAddress();
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    // Skips 127.x and link-local 169.254.x addresses.
                    if (!isIpv4(ip) || ip.startsWith("127.") || ip.startsWith("169.254.")) continue;
                    int prefix = ia.getNetworkPrefixLength();
                    // A prefix outside 1–32 is treated as /24.
                    if (prefix <= 0 || prefix > 32) prefix = 24;
                    Nic n = new Nic();
                    n.ip = ip;
                    n.iface = ni.getName() == null ? "" : ni.getName();
                    n.prefix = prefix;
                    n.mask = maskOf(prefix);
                    n.net = ipToInt(ip) & n.mask;
                    out.add(n);
                }
            }
        } catch (Throwable t) {
            // On failure, any interfaces already collected are still returned.
            L.w("Ssdp", "枚举网卡失败：" + t);
        }
        return out;
    }

    public static boolean isIpv4(String s) {
        if (s == null || s.length() == 0 || s.indexOf(':') >= 0) return false;
        String[] o = s.split("\\.");
        if (o.length != 4) return false;
        for (int i = 0; i < 4; i++) {
            try {
                int v = Integer.parseInt(o[i]);
                if (v < 0 || v > 255) return false;
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    public static int ipToInt(String ip) {
        // Packs octets big-endian into an int; addresses at 128.x and above come out negative. No
        // validation is done, so callers check isIpv4 first.
        String[] o = ip.split("\\.");
        return (Integer.parseInt(o[0]) << 24) | (Integer.parseInt(o[1]) << 16)
                | (Integer.parseInt(o[2]) << 8) | Integer.parseInt(o[3]);
    }

    public static String intToIp(int v) {
        // The unsigned shift keeps the sign bit from spreading into the top octet.
        return ((v >>> 24) & 255) + "." + ((v >>> 16) & 255) + "."
                + ((v >>> 8) & 255) + "." + (v & 255);
    }

    public static int maskOf(int prefix) {
        // Java uses only the low 5 bits of a shift distance, so shifting by 32 for prefix 0 would
        // give all ones; hence the early 0. Prefix 24 gives 0xFFFFFF00.
        if (prefix <= 0) return 0;
        if (prefix >= 32) return 0xFFFFFFFF;
        return 0xFFFFFFFF << (32 - prefix);
    }

    public static int netOf(String ip, int prefix) {
        // Invalid input maps to network 0.
        if (!isIpv4(ip)) return 0;
        return ipToInt(ip) & maskOf(prefix);
    }

    /** 读 /proc/net/route 取默认网关 IP（供 reachableAddressFor 策略 2）。失败返 ""。 */
    private static String gatewayIp() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/route"));
            br.readLine(); // 表头
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 3) continue;
                if ("00000000".equals(p[1])) {
                    long v = Long.parseLong(p[2], 16);
                    return ((int) (v & 0xFF)) + "." + ((int) ((v >> 8) & 0xFF)) + "."
                            + ((int) ((v >> 16) & 0xFF)) + "." + ((int) ((v >> 24) & 0xFF));
                }
            }
            return "";
        } catch (Throwable t) {
            return "";
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
        }
    }
}
