/*
 * Static helpers for HTTP JSON calls, lenient JSON field reading, local IPv4 and broadcast address
 * discovery, building the device display name, and SHA-256 and HMAC-SHA256 encoding. The methods
 * share no mutable state; BRAND is the only common value. deviceName chains Prefs, tvSystemName
 * and compose, and candidateBroadcasts builds on subnetPrefix. Most helpers catch failures and
 * return an empty string or a default instead of throwing; postJson and readAll do throw.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** 网络与通用工具。 */
public final class U {
    /** 展示名前缀。 */
    public static final String BRAND = "SampleCast";

    /* ---------------- HTTP JSON ---------------- */

    /** POST JSON：HTTP>=400 时读 errorStream；错误响应为空则抛出。 */
    public static String postJson(String url, String json, int timeoutMs) throws Exception {
        // Declared outside the try so the finally block disconnects only when openConnection
        // actually returned a connection.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout bounds the connect and each single read, not the whole exchange, so
            // a slowly trickling response can take longer than timeoutMs in total.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "SampleCast/" + K.VERSION
                    + " (Android; +https://admin.sample.example)");
            byte[] data = json.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count, and fixed-length mode
            // streams the body without buffering it; it must be set before getOutputStream is
            // called.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Error statuses expose their body only through getErrorStream, which can be null;
            // readAll turns a null stream into "".
            String raw = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // A non-empty error body is returned exactly like a success body, so callers must
            // inspect the JSON to detect failure; only an empty error body becomes an exception.
            if (code >= 400 && raw.length() == 0) {
                throw new Exception("HTTP " + code);
            }
            return raw;
        } finally {
            if (conn != null) {
                // Failures while disconnecting are swallowed so they cannot replace the returned
                // body or the exception already in flight.
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Reads the stream to its end, closes it and decodes the bytes as UTF-8; a null stream yields
     * "".
     */
    public static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int n = in.read(buf);
            // read returns -1 at end of stream; a 0 return is also treated as the end.
            if (n <= 0) {
                break;
            }
            bo.write(buf, 0, n);
        }
        in.close();
        // Decoding happens once over all the bytes, so a multi-byte UTF-8 character split across
        // two 4096-byte reads is not corrupted.
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 从响应中按优先级取第一个非空字段。 */
    public static String str(JSONObject o, String... keys) {
        if (o == null) {
            return "";
        }
        for (String k : keys) {
            if (!o.has(k) || o.isNull(k)) {
                continue;
            }
            // Keys are tried in the given order, skipping missing keys, JSON null, empty text and
            // the literal "null"; non-string values come back as their text, e.g. {"id":42} with
            // keys ("name","id") gives "42".
            String v = String.valueOf(o.opt(k));
            if (v.length() > 0 && !"null".equals(v)) {
                return v;
            }
        }
        return "";
    }

    public static int integer(JSONObject o, String key, int def) {
        if (o == null) {
            return def;
        }
        try {
            // optInt falls back to def when the key is absent or the value cannot be converted; a
            // numeric string such as "7" converts to 7.
            return o.optInt(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /* ---------------- 局域网地址与广播 ---------------- */

    /** 取第一个非回环、UP 的 IPv4，优先私网地址。 */
    public static String localIpv4() {
        // Holds the first non-private, non-127 IPv4 seen; it is returned only if no private-range
        // address turns up on any interface, and stays "" if nothing qualifies or enumeration
        // fails.
        String fallback = "";
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                if (name.startsWith("lo") || name.startsWith("dummy")) {
                    continue;
                }
                if (!ni.isUp()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!(a instanceof Inet4Address)) {
                        continue;
                    }
                    String ip = a.getHostAddress();
                    if (ip == null || ip.startsWith("127.")) {
                        continue;
                    }
                    if (isPrivate(ip)) {
                        return ip;
                    }
                    if (fallback.length() == 0) {
                        fallback = ip;
                    }
                }
            }
        } catch (Throwable t) {
            L.w("U", "取本机 IP 失败：" + t);
        }
        return fallback;
    }

    /**
     * Pure prefix tests on the dotted text: 10.x, 192.168.x, 172.16 to 172.31, and link-local
     * 169.254.x all count as private.
     */
    public static boolean isPrivate(String ip) {
        if (ip == null) {
            return false;
        }
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) {
            return true;
        }
        if (ip.startsWith("172.")) {
            try {
                int second = Integer.parseInt(ip.split("\\.")[1]);
                return second >= 16 && second <= 31;
            } catch (Throwable t) {
                return false;
            }
        }
        return ip.startsWith("169.254.");
    }

    /** 按前缀长度计算子网广播地址。 */
    public static String broadcastOf(String ip, int prefix) {
        try {
            String[] p = ip.split("\\.");
            // Packs the four octets into one int; a first octet of 128 or more sets the sign bit,
            // which is why the output uses unsigned shifts.
            int addr = (Integer.parseInt(p[0]) << 24)
                    | (Integer.parseInt(p[1]) << 16)
                    | (Integer.parseInt(p[2]) << 8)
                    | Integer.parseInt(p[3]);
            // Prefix 24 shifts by 8, giving 0xffffff00; prefix 0 gives mask 0, so the result is
            // 255.255.255.255.
            int mask = prefix <= 0 ? 0 : (0xffffffff << (32 - prefix));
            int bcast = (addr & mask) | (~mask);
            return (((bcast >>> 24) & 0xff) + "."
                    + ((bcast >>> 16) & 0xff) + "."
                    + ((bcast >>> 8) & 0xff) + "."
                    + (bcast & 0xff));
        } catch (Throwable t) {
            return ip; // 解析失败时原样返回
        }
    }

    public static String subnetPrefix(String ip) {
        int last = ip == null ? -1 : ip.lastIndexOf('.');
        return last > 0 ? ip.substring(0, last + 1) : "";
    }

    public static int prefixOf(String ip) {
        return 24;
    }

    /** 构造展示用名字。 */
    public static String compose(String real) {
        // A null or blank name yields BRAND alone. A name already starting with BRAND is kept but
        // cut to 21 characters. Any other name gets BRAND + " · " + its first 13 characters, e.g.
        // "Living Room TV Box" gives BRAND + " · Living Room T".
        if (real == null) {
            return BRAND;
        }
        String t = real.trim();
        if (t.length() == 0) {
            return BRAND;
        }
        if (t.startsWith(BRAND)) {
            return t.length() > 21 ? t.substring(0, 21) : t;
        }
        return BRAND + " · " + (t.length() > 13 ? t.substring(0, 13) : t);
    }

    /** 设备显示名：Prefs 设置名 > lockedName > TV 系统名 > 型号。 */
    public static String deviceName(Context ctx) {
        // A configured name is returned verbatim without compose. A locked name is used only if it
        // already carries the BRAND prefix. Otherwise the TV system name or Build.MODEL is passed
        // through compose.
        String cfg = Prefs.deviceName();
        if (cfg != null && cfg.length() > 0) {
            return cfg;
        }
        String locked = Prefs.lockedName();
        if (locked.length() > 0 && locked.startsWith(BRAND)) {
            return locked;
        }
        String base = tvSystemName(ctx);
        if (base.length() == 0) {
            try {
                // 前缀由 compose 统一处理。
                base = Build.MODEL == null ? "" : Build.MODEL.trim();
            } catch (Throwable ignored) {
                base = "";
            }
        }
        return compose(base);
    }

    /** 读 TV 设置里用户自定义名。 */
    public static String tvSystemName(Context ctx) {
        // Each key is read from Secure and then, if empty, from Global. A value is skipped if it
        // is shorter than 2 characters after trimming or equals Build.MODEL ignoring case. An
        // exception on one key moves on to the next key.
        String[] keys = {"bluetooth_name", "device_name"};
        for (String k : keys) {
            try {
                String v = Settings.Secure.getString(ctx.getContentResolver(), k);
                if (v == null || v.length() == 0) {
                    v = Settings.Global.getString(ctx.getContentResolver(), k);
                }
                if (v == null) {
                    continue;
                }
                v = v.trim();
                if (v.length() < 2 || v.equalsIgnoreCase(Build.MODEL)) {
                    continue;
                }
                return v;
            } catch (Throwable ignored) {}
        }
        return "";
    }

    /**
     * Accepts trimmed names of 2 to 64 characters, rejecting any that contain '[', ']' or '【', or
     * the text tested in the return statement.
     */
    public static boolean plausibleTvName(String name) {
        if (name == null) {
            return false;
        }
        String t = name.trim();
        if (t.length() < 2 || t.length() > 64) {
            return false;
        }
        if (t.indexOf('[') >= 0 || t.indexOf('【') >= 0 || t.indexOf(']') >= 0) {
            return false;
        }
        return t.indexOf("TV版") < 0;
    }

    /* ---------------- 摘要 / HMAC ---------------- */

    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes
                // exactly two lowercase hex digits and the result is 64 characters; any failure,
                // including null input, gives "".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String hmacBase64(String secret, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            // NO_WRAP keeps the Base64 output on one line with no trailing newline; any failure,
            // including a null secret or message, gives "".
            return Base64.encodeToString(mac.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String upper(String s) {
        // Locale.US avoids locale-specific case mappings such as the Turkish dotted i; null gives
        // "".
        return s == null ? "" : s.trim().toUpperCase(Locale.US);
    }

    /* ---------------- 候选广播列表 ---------------- */

    public static List<String> candidateBroadcasts(String localIp) {
        List<String> list = new ArrayList<String>();
        String prefix = subnetPrefix(localIp);
        if (prefix.length() > 0) {
            list.add(prefix + "255");
        }
        for (int i = 0; i <= 31; i++) {
            String s = "192.168." + i + ".255";
            if (!list.contains(s)) {
                list.add(s);
            }
        }
        for (int i = 0; i <= 15; i++) {
            String s = "10.0." + i + ".255";
            if (!list.contains(s)) list.add(s);
        }
        for (int i = 16; i <= 19; i++) {
            String s = "172." + i + ".0.255";
            if (!list.contains(s)) list.add(s);
        }
        return list;
    }

    /** 返回只读副本。 */
    public static List<String> unmodifiable(List<String> list) {
        // The argument is copied first, so later changes to it do not show through the result;
        // mutating the result throws UnsupportedOperationException.
        return Collections.unmodifiableList(new ArrayList<String>(list));
    }
}
