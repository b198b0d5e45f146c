/*
 * Looks for the TV's own cast receivers on this device, so the app can hand casts to them and
 * announce them. DLNA: a unicast SSDP M-SEARCH for a MediaRenderer to this device's own addresses,
 * then the LOCATION's description XML for the AVTransport and RenderingControl control URLs.
 * AirPlay: /info on ports 7000/7001 of the device's own address. This app's own device (our UDN,
 * our web port's /description.xml) and our own AirPlay port are never taken for native ones. run
 * rewrites every dmr and airplay field of Core at the end, so a receiver that is gone leaves
 * nothing stale. Both calls are time-bounded and never throw.
 */
package cc.mimetix.cast;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 探测电视自带的投屏接收端（DLNA 渲染器 + AirPlay），结论写回 Core。
 */
public final class NativeProbe {

    private static final String TAG = "Probe";
    /**
     * Search target sent in the M-SEARCH ST header, so only MediaRenderer:1 devices are asked to
     * answer.
     */
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /** SSDP 回应最多等这么久。 */
    private static final int SSDP_WAIT_MS = 2000;
    /**
     * Used as both the connect and the read timeout of every GET, so one request can take longer
     * than this in total.
     */
    private static final int HTTP_MS = 1500;
    /**
     * Tried in this order on each host, skipping whichever one matches our own AirPlay port.
     */
    private static final int[] AIRPLAY_PORTS = {7000, 7001};

    private NativeProbe() {
    }

    /** 探一轮并把结论写回 core（探不到就清空）。 */
    public static void run(Context ctx, Core core) {
        // With no Core there is nowhere to write results, so nothing is probed.
        if (core == null) return;
        try {
            // Prefs must be initialised before Prefs.airplayPort below; if that read throws, own
            // stays 0 and neither port is skipped.
            if (ctx != null) Prefs.init(ctx);
        } catch (Throwable ignored) {
        }
        // Slot order is fixed because findDmr fills indices 0 to 4 and the writes to core below
        // read them back by index.
        String[] dmr = {"", "", "", "", ""};      // location, control, rc, udn, name
        int dmrPort = 0;
        String[] ap = {"", "", "", ""};           // deviceid, features, model, srcvers
        int apPort = 0;
        Set<String> hosts = new LinkedHashSet<>();
        // The device address goes first and loopback second; the set keeps that order and drops
        // loopback if core.ip already equals it.
        if (core.ip != null && core.ip.length() > 0 && !"0.0.0.0".equals(core.ip)) hosts.add(core.ip);
        hosts.add("127.0.0.1");
        try {
            // The first LOCATION whose description has an AVTransport control URL wins, and later
            // ones are never fetched.
            for (String loc : ssdp(hosts, core)) {
                if (findDmr(loc, core, dmr)) {
                    URL u = new URL(loc);
                    dmrPort = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
                    break;
                }
            }
        } catch (Throwable t) {
            L.w(TAG, "原生渲染器探测出错：" + t);
        }
        int own = 0;
        try { own = Prefs.airplayPort(); } catch (Throwable ignored) {}
        try {
            // The label lets one break leave both loops at the first host and port pair that
            // answers like AirPlay.
            outer:
            for (String h : hosts) {
                for (int p : AIRPLAY_PORTS) {
                    if (p == own) continue;
                    if (airplayInfo(h, p, ap)) { apPort = p; break outer; }
                }
            }
        } catch (Throwable t) {
            L.w(TAG, "原生 AirPlay 探测出错：" + t);
        }
        // Cleared when no port was recorded, e.g. findDmr filled dmr but new URL(loc) then threw,
        // so core never gets half a result.
        if (dmrPort <= 0) dmr = new String[]{"", "", "", "", ""};
        core.dmrLocation = dmr[0];
        core.dmrControl = dmr[1];
        core.dmrRc = dmr[2];
        core.dmrUdn = dmr[3];
        core.dmrName = dmr[4];
        core.dmrPort = Math.max(dmrPort, 0);
        // Same reset for AirPlay, keeping every airplay field empty whenever airplayPort is 0.
        if (apPort <= 0) ap = new String[]{"", "", "", ""};
        core.airplayDeviceId = ap[0];
        core.airplayFeatures = ap[1];
        core.airplayModel = ap[2];
        core.airplaySrcvers = ap[3];
        core.airplayPort = apPort;
        L.i(TAG, "原生接收端探测：DLNA " + (dmrPort > 0 ? dmr[4] + " 端口 " + dmrPort : "没有")
                + "，AirPlay " + (apPort > 0 ? "端口 " + apPort : "没有"));
    }

    /** 已探到的原生渲染器还在不在（短请求它的描述文件）。 */
    public static boolean alive(Core core) {
        try {
            String loc = core == null ? "" : core.dmrLocation;
            if (loc == null || loc.length() == 0) return false;
            // A null body makes get skip reading, so this is only a status check; get returns 0 on
            // any failure, which counts as gone.
            int code = get(loc, null);
            return code >= 200 && code < 400;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- DLNA ----------

    /**
     * 向本机地址单播 M-SEARCH（只找本机上的渲染器），收集不是自己的 LOCATION。
     */
    private static Set<String> ssdp(Set<String> hosts, Core core) {
        // Insertion order keeps replies in arrival order, and repeated answers from one renderer
        // collapse into one entry.
        Set<String> locs = new LinkedHashSet<>();
        DatagramSocket s = null;
        try {
            // Bound to an ephemeral port; unicast replies come back to this socket.
            s = new DatagramSocket(new InetSocketAddress(0));
            // The HOST header names the usual multicast group even though the request is sent
            // unicast to each host; MX 1 asks for a reply within one second.
            byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + MEDIA_RENDERER + "\r\n\r\n").getBytes("UTF-8");
            for (String h : hosts) {
                try {
                    // A failed send to one host is ignored so the other hosts are still asked.
                    s.send(new DatagramPacket(req, req.length, InetAddress.getByName(h), K.SSDP_PORT));
                } catch (Throwable ignored) {
                }
            }
            // One shared deadline: each receive gets only the time left, so many replies cannot
            // stretch the wait past SSDP_WAIT_MS.
            long until = System.currentTimeMillis() + SSDP_WAIT_MS;
            byte[] buf = new byte[2048];
            while (true) {
                // The check must come before setSoTimeout, because a timeout of 0 would block
                // forever.
                int left = (int) (until - System.currentTimeMillis());
                if (left <= 0) break;
                s.setSoTimeout(left);
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(pk);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String msg = new String(pk.getData(), 0, pk.getLength(), "UTF-8");
                String loc = header(msg, "location");
                String usn = header(msg, "usn");
                // Replies without a LOCATION, or that point at this app, are dropped.
                if (loc.length() == 0 || isOwn(loc, usn, core)) continue;
                locs.add(loc);
            }
        } catch (Throwable t) {
            L.w(TAG, "SSDP 探测失败：" + t);
        } finally {
            if (s != null) s.close();
        }
        return locs;
    }

    /** 是不是本应用自己（我们的 UDN，或我们控制台端口上的 /description.xml）。 */
    private static boolean isOwn(String loc, String usn, Core core) {
        if (core.udn != null && core.udn.length() > 0 && usn.contains(core.udn)) return true;
        try {
            URL u = new URL(loc);
            // Only port and path are compared, not host; an unparsable LOCATION is treated as our
            // own so it is skipped.
            return u.getPort() == core.webPort && u.getPath().equals("/description.xml");
        } catch (Throwable t) {
            return true;
        }
    }

    /** 读描述文件，取 AVTransport / RenderingControl 的 controlURL。 */
    private static boolean findDmr(String loc, Core core, String[] out) {
        try {
            StringBuilder sb = new StringBuilder();
            int code = get(loc, sb);
            if (code != 200) return false;
            String xml = sb.toString();
            String udn = tag(xml, "UDN");
            // Checks the UDN from the description itself, which catches our own device even when
            // the SSDP USN did not match.
            if (core.udn != null && core.udn.length() > 0 && udn.contains(core.udn)) return false;
            String base = tag(xml, "URLBase");
            URL b = new URL(base.length() > 0 ? base : loc);
            String avt = "", rc = "";
            // The non-greedy group takes each service block separately, and DOTALL lets it span
            // line breaks.
            Matcher m = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
            while (m.find()) {
                String svc = m.group(1);
                String type = tag(svc, "serviceType");
                String ctl = tag(svc, "controlURL");
                if (ctl.length() == 0) continue;
                // If several AVTransport services are listed, the last one found is kept.
                if (type.contains(":AVTransport:")) avt = new URL(b, ctl).toString();
                else if (type.contains(":RenderingControl:")) rc = new URL(b, ctl).toString();
            }
            // RenderingControl is optional and may stay empty, but without AVTransport the device
            // is not usable and out is left untouched.
            if (avt.length() == 0) return false;
            out[0] = loc;
            out[1] = avt;
            out[2] = rc;
            out[3] = udn;
            out[4] = tag(xml, "friendlyName");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- AirPlay ----------

    /** /info 像 AirPlay 就把 deviceid / features / model / srcvers 填进 out。 */
    private static boolean airplayInfo(String host, int port, String[] out) {
        StringBuilder sb = new StringBuilder();
        if (get("http://" + host + ":" + port + "/info", sb) != 200) return false;
        String text = sb.toString();
        String low = text.toLowerCase(Locale.US);
        // Any one of the three keys, in any case, is enough for the reply to count as AirPlay.
        if (!low.contains("deviceid") && !low.contains("features") && !low.contains("srcvers")) return false;
        String id = val(text, "deviceid");
        if (id.length() == 0) {
            // Binary plists keep the MAC-style id as plain ASCII.
            Matcher m = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}").matcher(text);
            if (m.find()) id = m.group();
        }
        // Stored upper-case; with no id found this stays empty.
        out[0] = id.toUpperCase(Locale.US);
        out[1] = features(val(text, "features"));
        out[2] = val(text, "model");
        out[3] = val(text, "srcvers");
        return true;
    }

    /** 十进制 features 换成 TXT 用的 "0xLOW,0xHIGH"；已是那种写法的原样返回。 */
    private static String features(String v) {
        // Empty values and values already starting with 0x are returned unchanged.
        if (v.length() == 0 || v.toLowerCase(Locale.US).startsWith("0x")) return v;
        try {
            long f = Long.parseLong(v.trim());
            // Splits the 64-bit mask into low and high 32-bit words, e.g. 4294967297 gives
            // "0x1,0x1"; a non-numeric value gives "".
            return String.format(Locale.US, "0x%X,0x%X", f & 0xFFFFFFFFL, f >>> 32);
        } catch (Throwable t) {
            return "";
        }
    }

    // ---------- 小工具 ----------

    /** GET 一次（短超时）；body 不为 null 时读回最多 64KB 正文。返回状态码，失败返回 0。 */
    private static int get(String url, StringBuilder body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(HTTP_MS);
            c.setReadTimeout(HTTP_MS);
            // getResponseCode sends the request; connection failures and timeouts fall through to
            // the catch and return 0.
            int code = c.getResponseCode();
            if (body != null && code == 200) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while (bo.size() < 65536 && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                // ISO-8859-1 maps each byte to one char, so binary plist bytes survive and ASCII
                // keys can still be searched.
                body.append(new String(bo.toByteArray(), "ISO-8859-1"));
            }
            return code;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns the trimmed value of the first line whose name matches case-insensitively, accepting
     * CRLF or bare LF; "" if none.
     */
    private static String header(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return "";
    }

    private static String tag(String xml, String name) {
        // Allows a namespace prefix on either tag, e.g. "<d:UDN> uuid:x </d:UDN>" gives "uuid:x";
        // only the first match is used.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">\\s*(.*?)\\s*</(?:\\w+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** plist 的 XML 写法（<key>k</key><string|integer>v<）或文本写法（k = v）。 */
    private static String val(String text, String key) {
        // XML plist form: the first string, integer or real element right after the key.
        Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<(?:string|integer|real)>([^<]*)<").matcher(text);
        if (m.find()) return m.group(1).trim();
        // Text form, one key per line: for "deviceid: AA:BB:CC" the value is "AA:BB:CC", since
        // only quotes, line ends, semicolons and commas end it.
        m = Pattern.compile("(?m)^\\s*\"?" + key + "\"?\\s*[=:]\\s*\"?([^\"\\r\\n;,]*)").matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }
}
