/*
 * Looks at web addresses before they are cast. check asks the address for its Content-Type (HEAD,
 * then a one-byte GET when HEAD says nothing useful) and names the kind of content; resolve fetches
 * a share page, pulls the m3u8/mp4 links written in it and checks each. outboundGuard is the one
 * guard for every address the app fetches for a user (also MirrorApi's PC agent): only http/https
 * to a host that is not this machine, link-local or multicast. It does no DNS; the fetchers here
 * resolve the host themselves and apply the same address rule before connecting, and redirects are
 * followed by hand so every hop is guarded.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网页投屏接口（/api/f/web）：
 *   GET /api/f/web/check?url=…    → 看这个地址的 Content-Type，判断是视频 / HLS / 图片 / 网页
 *   GET /api/f/web/resolve?url=…  → 抓分享页，把里面写着的 m3u8 / mp4 捞出来逐条验活
 * 返回 JSON，带 ok + message；能投的地址交给 /api/cast。
 */
public final class WebCastApi {

    private static final String TAG = "WebCast";
    /**
     * Routes are matched against this exact path or a sub-path of it; whatever follows the slash
     * becomes the action name in handle.
     */
    private static final String PREFIX = "/api/f/web";
    /**
     * Both timeouts are set on each hop inside open, so one call that follows redirects can wait
     * through several of them.
     */
    private static final int CONNECT_MS = 3000;
    private static final int READ_MS = 4000;
    /** 分享页最多读这么多。 */
    private static final int PAGE_MAX = 512 * 1024;
    /** resolve 最多验这么多条、总共最多花这么久。 */
    private static final int LINKS_MAX = 6;
    /**
     * The budget is only compared before each link's check starts, so a check begun just before
     * the deadline can still run its own timeouts past it.
     */
    private static final long RESOLVE_BUDGET_MS = 12_000L;

    private static final Pattern ABS = Pattern.compile(
            "https?://[^\\s\"'<>\\\\]+?\\.(?:m3u8|mp4)(?:\\?[^\\s\"'<>\\\\]*)?", Pattern.CASE_INSENSITIVE);
    /**
     * Finds any quoted string ending in .m3u8 or .mp4, so relative paths such as '/v/a.mp4' are
     * caught too; group 1 is the text inside the quotes, which resolve turns into an absolute
     * address against the page address.
     */
    private static final Pattern QUOTED = Pattern.compile(
            "[\"']([^\"'\\s<>]+?\\.(?:m3u8|mp4)(?:\\?[^\"'\\s<>]*)?)[\"']", Pattern.CASE_INSENSITIVE);

    private WebCastApi() {
    }

    /** server 统一入口：能处理返回 JSON；不认识返回 null。 */
    public static String handle(Context ctx, String method, String path, String query, String body) {
        // Returning null rather than an error lets the server fall through to other handlers.
        if (path == null) return null;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // PREFIX + "/" keeps /api/f/webpage out.
        if (!p.equals(PREFIX) && !p.startsWith(PREFIX + "/")) return null;
        // For example "/api/f/web/check" gives "check"; the bare prefix gives "", which is
        // rejected a few lines later.
        String act = p.length() > PREFIX.length() ? p.substring(PREFIX.length() + 1) : "";
        try {
            // The url query parameter wins; a JSON body is read only when the query has none, and
            // a malformed body throws into the catch below.
            String url = qs(query, "url");
            if (url.length() == 0 && body != null && body.trim().startsWith("{")) {
                url = new JSONObject(body).optString("url", "").trim();
            }
            if (!act.equals("check") && !act.equals("resolve")) {
                return err("网页投屏只支持 /api/f/web/check 和 /api/f/web/resolve，收到：" + act);
            }
            if (url.length() == 0) return err("要先给一个地址（url）");
            if (url.indexOf("://") < 0) url = "http://" + url;
            return act.equals("check") ? check(url).toString() : resolve(url).toString();
        } catch (Throwable t) {
            L.w(TAG, act + " 失败：" + t);
            return err("网页投屏接口出错：" + msg(t));
        }
    }

    /**
     * 出站地址守卫：返回 "" 表示可以连，否则是拒绝原因（不会是 null）。不查 DNS，只看地址本身。
     */
    public static String outboundGuard(String url) {
        try {
            if (url == null || url.trim().length() == 0) return "地址是空的";
            String u = url.trim();
            // Spaces and control characters are refused before parsing, since URI and URL could
            // read them differently.
            for (int i = 0; i < u.length(); i++) {
                if (u.charAt(i) <= 0x20) return "地址里有空白或控制字符";
            }
            // An illegal character makes URI throw, which the catch turns into the format error,
            // so the result is never null.
            URI uri = new URI(u);
            String sch = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (!sch.equals("http") && !sch.equals("https")) return "只允许 http/https 地址";
            // URI gives no host for names it finds odd (127.1, my_box): take URL's reading then.
            String host = uri.getHost() != null ? uri.getHost() : new URL(u).getHost();
            if (host == null || host.length() == 0) return "地址里没有主机名";
            return hostRule(host);
        } catch (Throwable t) {
            return "地址格式不对";
        }
    }

    /** 主机是字面 IP 时按地址判；是域名时只挡 localhost。 */
    private static String hostRule(String host) {
        // Brackets and one trailing dot are stripped, so "[::1]" and "LOCALHOST." are judged as
        // ::1 and localhost.
        String h = host.toLowerCase(Locale.US);
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.equals("localhost") || h.endsWith(".localhost")) return "不能连本机（localhost）";
        // A domain name, which is neither an IPv4 literal nor contains a colon, leaves a null here
        // and passes; open resolves it later and applies addrRule to the result.
        InetAddress a = null;
        try {
            byte[] v4 = ipv4(h);
            // Only literals are parsed, so no lookup can happen here.
            if (v4 != null) a = InetAddress.getByAddress(v4);
            else if (h.indexOf(':') >= 0) a = InetAddress.getByName(h);
        } catch (Throwable t) {
            return "IP 地址格式不对";
        }
        return a == null ? "" : addrRule(a);
    }

    private static String addrRule(InetAddress a) {
        byte[] b = a.getAddress();
        if (a.isLoopbackAddress()) return "不能连本机（回环地址）";
        if (a.isAnyLocalAddress() || (b.length == 4 && b[0] == 0)) return "不能连 0.0.0.0";
        if (a.isLinkLocalAddress()) return "不能连链路本地地址（169.254/16、fe80::）";
        if (a.isMulticastAddress() || (b.length == 4 && (b[0] & 0xFF) >= 240)) return "不能连组播或广播地址";
        return "";
    }

    /**
     * 字面 IPv4（含 127.1、2130706433、0x7f.0.0.1 这类写法，系统解析器都当 IP 认）；不是就返回 null。
     */
    private static byte[] ipv4(String h) {
        // Only digits, hex letters, x and dots can form an IPv4 literal; a leading or trailing dot
        // makes it a name.
        if (!h.matches("[0-9a-fx.]+") || h.startsWith(".") || h.endsWith(".")) return null;
        String[] parts = h.split("\\.");
        if (parts.length > 4) return null;
        long[] v = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            try {
                // "0x7f" parses as hex 127 and "010" as octal 8; a bare "0x" leaves an empty
                // string, which throws and makes the host a name.
                if (s.startsWith("0x")) v[i] = Long.parseLong(s.substring(2), 16);
                else if (s.length() > 1 && s.startsWith("0")) v[i] = Long.parseLong(s, 8);
                else v[i] = Long.parseLong(s);
            } catch (Throwable t) {
                return null;   // a name such as "cafe.example" that happens to be hex letters only
            }
        }
        // Each part before the last must fit one byte; the last part fills all the remaining
        // bytes. For "127.1", 127 goes in the top byte and 1, which is below 1<<24, fills the low
        // three bytes, giving 127.0.0.1. For "2130706433" the single part must be below 1<<32 and
        // is 0x7F000001.
        long n = 0;
        int last = parts.length - 1;
        for (int i = 0; i < last; i++) {
            if (v[i] > 255) return null;
            n |= v[i] << (8 * (3 - i));
        }
        if (v[last] >= (1L << (8 * (4 - last)))) return null;
        n |= v[last];
        // The 32-bit value is split into four bytes, most significant first.
        return new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    /** 守卫不放行时的回复（不去连）；放行时返回 null。 */
    private static JSONObject refused(String url) throws Exception {
        // The guard runs before any connection, so a refused address is reported without network
        // traffic.
        String bad = outboundGuard(url);
        if (bad.length() == 0) return null;
        return new JSONObject().put("url", url).put("ok", false).put("message", "地址不安全，没有去连：" + bad);
    }

    // ---------- check ----------

    /** 看一个地址的 Content-Type。 */
    private static JSONObject check(String url) throws Exception {
        JSONObject r = refused(url);
        if (r != null) return r;
        r = new JSONObject().put("url", url);
        Resp h = null;
        String why = "";
        try {
            // With max 0 a HEAD response body is never read; only the status and headers matter.
            h = open(url, "HEAD", 0);
        } catch (Throwable t) {
            why = msg(t);
        }
        // Many media hosts answer HEAD with 403/405 or no type: ask for one byte instead.
        if (h == null || h.status >= 400 || h.type.length() == 0) {
            // The GET with max 0 sends Range bytes=0-0. If it throws but HEAD did return, HEAD's
            // response is kept; if both fail, HEAD's error is reported in preference to GET's.
            try {
                h = open(url, "GET", 0);
            } catch (Throwable t) {
                if (h == null) {
                    r.put("ok", false);
                    r.put("message", "连不上这个地址：" + (why.length() > 0 ? why : msg(t)));
                    return r;
                }
            }
        }
        String kind = kindOf(h.type, h.url);
        // A 3xx can only land here when it carried no Location, since open follows the others.
        boolean ok = h.status >= 200 && h.status < 400;
        r.put("ok", ok);
        r.put("status", h.status);
        r.put("final_url", h.url);
        r.put("content_type", h.type);
        r.put("length", h.length);
        r.put("kind", kind);
        // Only media kinds are castable; image, page and unknown never are, even with a 2xx
        // status.
        r.put("castable", ok && (kind.equals("video") || kind.equals("hls") || kind.equals("dash")
                || kind.equals("audio")));
        r.put("message", !ok ? "地址回了 HTTP " + h.status + "，现在放不了"
                : kind.equals("page") ? "这是网页，不是媒体流；试试 /api/f/web/resolve 把里面的视频捞出来"
                : kind.equals("image") ? "这是图片（" + h.type + "）"
                : kind.equals("unknown") ? "看不出类型（" + h.type + "），投一次试试"
                : "能投：" + kind + "（" + h.type + "）");
        return r;
    }

    private static String kindOf(String type, String url) {
        // Content-Type is tested before the file extension, so an .mp4 address served as text/html
        // counts as a page. The query is cut off first, so "a.m3u8?token=x" still ends in .m3u8.
        String t = type.toLowerCase(Locale.US);
        String u = url.toLowerCase(Locale.US);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        // After lowercasing this covers both application/vnd.apple.mpegurl and
        // application/x-mpegURL.
        if (t.contains("mpegurl")) return "hls";
        if (t.contains("dash+xml")) return "dash";
        if (t.startsWith("video/")) return "video";
        if (t.startsWith("audio/")) return "audio";
        if (t.startsWith("image/")) return "image";
        if (t.startsWith("text/html") || t.startsWith("application/xhtml")) return "page";
        if (u.endsWith(".m3u8")) return "hls";
        if (u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".ts")) return "video";
        return "unknown";
    }

    // ---------- resolve ----------

    /** 抓分享页，捞出 m3u8 / mp4 链接并逐条验活。 */
    private static JSONObject resolve(String url) throws Exception {
        JSONObject r = refused(url);
        if (r != null) return r;
        r = new JSONObject().put("url", url);
        Resp page;
        try {
            // At most PAGE_MAX bytes of the page are read, and they are decoded as UTF-8 whatever
            // charset the page declares.
            page = open(url, "GET", PAGE_MAX);
        } catch (Throwable t) {
            r.put("ok", false);
            r.put("message", "打不开这个页面：" + msg(t));
            return r;
        }
        String kind = kindOf(page.type, page.url);
        Set<String> found = new LinkedHashSet<>();
        // When the address already answers with a media type, the page is not scanned and that
        // address is the only candidate.
        if (!kind.equals("page") && !kind.equals("unknown")) {
            found.add(page.url);                       // the address is already the media itself
        } else {
            // Unescaping "\/" lets links embedded in script JSON match the patterns.
            String html = page.body.replace("\\/", "/");
            Matcher m = ABS.matcher(html);
            while (m.find() && found.size() < LINKS_MAX) found.add(m.group().replace("&amp;", "&"));
            m = QUOTED.matcher(html);
            while (m.find() && found.size() < LINKS_MAX) {
                try {
                    // Relative links are resolved against page.url, the address after redirects;
                    // links that cannot be parsed are skipped.
                    found.add(new URL(new URL(page.url), m.group(1).replace("&amp;", "&")).toString());
                } catch (Throwable ignored) {
                }
            }
        }
        JSONArray links = new JSONArray();
        String best = "";
        long until = System.currentTimeMillis() + RESOLVE_BUDGET_MS;
        // Each link goes through check, which applies the guard again. The first castable link, in
        // the order found, becomes best; links reached after the deadline are listed without
        // connecting.
        for (String link : found) {
            JSONObject c;
            if (System.currentTimeMillis() > until) {
                c = new JSONObject().put("url", link).put("ok", false).put("message", "超时，没来得及验");
            } else {
                c = check(link);
            }
            links.put(c);
            if (best.length() == 0 && c.optBoolean("castable")) best = link;
        }
        r.put("ok", best.length() > 0);
        r.put("page_status", page.status);
        r.put("page_type", page.type);
        r.put("links", links);
        r.put("best", best);
        // cast_api is a ready-made path with best already URL-encoded.
        if (best.length() > 0) r.put("cast_api", "/api/cast?url=" + URLEncoder.encode(best, "UTF-8"));
        r.put("message", best.length() > 0 ? "找到能投的地址，交给 /api/cast 就能放"
                : found.isEmpty() ? "页面里没有写着 m3u8 / mp4 地址（可能是脚本动态生成或带 DRM）"
                : "找到 " + found.size() + " 条地址，但没有一条验得通");
        return r;
    }

    // ---------- HTTP ----------

    private static final class Resp {
        int status;
        String url = "";
        String type = "";
        /**
         * -1 means the server sent no Content-Length or one that did not parse as a number.
         */
        long length = -1;
        String body = "";
    }

    /**
     * 发一次请求，最多跟 3 次跳转，每一跳都过守卫并在连之前解析主机、按地址再判一次。
     * max > 0 时读回最多这么多字节的正文；GET 且 max == 0 时只要 1 个字节。
     */
    private static Resp open(String url, String method, int max) throws Exception {
        String u = url;
        // Hop 0 is the first request, so up to three redirects are followed; a fourth redirect
        // leaves the loop and throws.
        for (int hop = 0; hop <= 3; hop++) {
            String bad = outboundGuard(u);
            if (bad.length() == 0) bad = addrRule(InetAddress.getByName(new URL(u).getHost()));
            if (bad.length() > 0) throw new Exception("地址不安全：" + bad);
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            try {
                // Automatic redirects are off so each Location goes back through the guard at the
                // top of the loop.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                if (method.equals("GET") && max == 0) c.setRequestProperty("Range", "bytes=0-0");
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                // A 3xx without a Location header is not followed but returned as the response.
                if (code >= 300 && code < 400 && loc != null) {
                    u = new URL(new URL(u), loc).toString();
                    continue;
                }
                Resp r = new Resp();
                r.status = code;
                r.url = u;
                r.type = c.getContentType() == null ? "" : c.getContentType();
                try { r.length = Long.parseLong(c.getHeaderField("Content-Length")); } catch (Throwable e) { r.length = -1; }
                if (max > 0) {
                    // The error stream is read for codes of 400 and up, so error pages still yield
                    // a body.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while (bo.size() < max && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
                        in.close();
                        r.body = new String(bo.toByteArray(), "UTF-8");
                    }
                }
                return r;
            } finally {
                // Runs on the redirect path as well, so every hop's connection is released before
                // the next one opens.
                c.disconnect();
            }
        }
        throw new Exception("跳转太多次");
    }

    // ---------- 小工具 ----------

    private static String qs(String qs, String key) {
        if (qs == null) return "";
        for (String kv : qs.split("&")) {
            int eq = kv.indexOf('=');
            // Keys are compared undecoded and the first match wins; a value with a bad % escape
            // falls back to its raw text.
            if (eq <= 0 || !kv.substring(0, eq).equals(key)) continue;
            try {
                return URLDecoder.decode(kv.substring(eq + 1), "UTF-8").trim();
            } catch (Throwable t) {
                return kv.substring(eq + 1).trim();
            }
        }
        return "";
    }

    private static String msg(Throwable t) {
        // Falls back to toString when the exception has no message or an empty one.
        return t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : String.valueOf(t);
    }

    private static String err(String msg) {
        try {
            // String.valueOf turns a null message into "null"; the literal fallback covers a
            // failure while building the JSON.
            return new JSONObject().put("ok", false).put("message", String.valueOf(msg)).toString();
        } catch (Throwable t) {
            return "{\"ok\":false}";
        }
    }
}
