/*
 * Opens a web address fullscreen on the TV in WebPageActivity, or reports whether that screen is
 * in front. handle claims paths under the webpage prefix, and call chooses open or status from the
 * path suffix, the query or the JSON body. open first normalizes the address to an absolute http
 * or https URL. If the activity is already on top, the page is swapped in place. Otherwise an
 * explicit intent is sent, through a PendingIntent allowed to start from the background on API 34
 * and later, with startActivity as the fallback, and the caller blocks for up to 2 s while it
 * polls for the screen.
 */
package cc.mimetix.cast.feature;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cc.mimetix.cast.L;
import cc.mimetix.cast.WebPageActivity;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 网页接口（/api/f/webpage）：拉起电视的 {@link WebPageActivity}（全屏 WebView）打开一个网页。
 * 本接口只负责把网页界面开出来、开哪一页。
 *
 * 后台拉起：Android 14+ 先用 PendingIntent 发出去，失败再退回 startActivity。
 *
 * 路由（挂在 /api/f/webpage 下）：
 *   GET 或 POST /api/f/webpage?act=open&url=…           → 拉起 WebPageActivity 开这张网页并全屏显示
 *   GET 或 POST /api/f/webpage?act=play&url=…&title=…   → 同 open
 *   GET 或 POST /api/f/webpage?act=status               → 读「网页界面是不是在前台」
 *
 * 返回约定：JSON 里带 ok + message。
 */
public final class WebPageApi {

    private static final String TAG = "WebPageApi";

    /** API 前缀。 */
    private static final String PREFIX = "/api/f/webpage";

    /** 拉起后最多等这么久看网页界面是否到了前台。 */
    private static final int OPEN_WAIT_MS = 2000;

    private WebPageApi() {
    }

    /** server 统一入口：能处理返回 JSON；不认识返回 null；处理中的异常都吞掉转成错误 JSON。 */
    public static String handle(Context ctx, String method, String path, String qs, String body) {
        // method is never used; null tells the caller that this handler does not own the request.
        if (ctx == null || path == null) return null;
        if (!handles(path)) return null;
        return call(ctx, path, qs, body);
    }

    /** 该路径是否归网页（WebPageActivity）管。 */
    public static boolean handles(String path) {
        if (path == null) return false;
        String p = trimSlash(path);
        // Requiring PREFIX + "/" stops a path such as /api/f/webpagex from being claimed.
        return p.equals(PREFIX) || p.startsWith(PREFIX + "/");
    }

    // ---------- 总调度 ----------

    private static String call(Context ctx, String path, String qs, String body) {
        String act = "";
        try {
            String p = trimSlash(path);
            // A suffix such as /api/f/webpage/status gives "status"; a non-empty act in the query
            // or body replaces it.
            if (p.length() > PREFIX.length()) act = p.substring(PREFIX.length() + 1);
            JSONObject bj = bodyJson(body);
            String a = arg(qs, bj, "act");
            if (a.length() > 0) act = a;
            if (act.length() == 0) {
                // 只带 url → open；什么都没有 → 探测界面状态
                String u = arg(qs, bj, "url");
                // With neither an act nor a url, the request falls back to a status probe.
                act = (u.length() > 0) ? "open" : "status";
            }
            if (act.equals("open") || act.equals("play")) return open(ctx, qs, bj);
            if (act.equals("status") || act.equals("state")) return status();
            return err("网页只支持 act=open / status，收到：" + act);
        } catch (Throwable t) {
            L.w(TAG, act + " 失败：" + t);
            return err("网页接口出错：" + brief(t));
        }
    }

    /**
     * act=open（或 play）：拉起 WebPageActivity、让它在 WebView 里打开这张网页。
     * WebPageActivity 已在前台就直接就地换页；否则拉起界面并等它到前台。返回开页结果 + 进没进前台。
     */
    private static String open(Context ctx, String qs, JSONObject bj) throws Exception {
        String rawUrl = arg(qs, bj, "url");
        // title is only echoed in the reply and is never put into the intent.
        String title = arg(qs, bj, "title");

        String url;
        try {
            // normalize reports every rejection as IllegalArgumentException, and its message goes
            // straight back to the client.
            url = normalize(rawUrl);
        } catch (IllegalArgumentException e) {
            return err(String.valueOf(e.getMessage()));
        }

        boolean opened = false;
        boolean reused = false;
        boolean usedPending = false;
        try {
            boolean alreadyTop = WebPageActivity.isOnTop();
            if (alreadyTop) {
                // An in-place reload counts as opened with no wait, because the screen is already
                // in front.
                WebPageActivity.reload(url);        // 已在前台：就地换页，省一次拉起
                reused = true;
                opened = true;
                L.i(TAG, "网页界面已在前台，就地换页：" + url);
            } else {
                Intent i = new Intent();
                // The target is named by class within this package, which makes the intent
                // explicit.
                i.setClassName(ctx.getPackageName(), "cc.mimetix.cast.WebPageActivity");
                i.putExtra("url", url);
                // NEW_TASK is required when starting an activity from a non-activity Context;
                // CLEAR_TOP with SINGLE_TOP hands the new url to an existing instance instead of
                // stacking a second one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // API 34 is Android 14. The PendingIntent's request code comes from the url's
                // hash, so different urls usually get separate entries; FLAG_UPDATE_CURRENT
                // refreshes the url extra when codes collide, and FLAG_IMMUTABLE keeps the sent
                // intent from being altered.
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        // 把同样的意图套成 PendingIntent，允许后台启动界面后发出去
                        PendingIntent pi = PendingIntent.getActivity(ctx, url.hashCode() ^ 0x5750,
                                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // The options bundle passed to send carries the background-start mode, so
                        // the launch uses this app's allowance to start activities.
                        ActivityOptions opts = ActivityOptions.makeBasic();
                        opts.setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        pi.send(ctx, 0, null, null, null, null, opts.toBundle());
                        // usedPending is set only after send returns, so any exception above leads
                        // to the startActivity fallback.
                        usedPending = true;
                        L.i(TAG, "已用 PendingIntent 拉起网页：" + url);
                    } catch (Throwable pt) {
                        L.w(TAG, "PendingIntent 拉起失败，退回 startActivity：" + pt);
                    }
                }
                // 没走 PendingIntent（API<34 或它失败了）→ 直接 startActivity
                if (!usedPending) ctx.startActivity(i);
                // The wait covers both launch paths; a launch the system blocks without an
                // exception ends as opened false after the full 2 s.
                opened = waitOnTop();
            }
        } catch (Throwable t) {
            L.w(TAG, "拉起网页界面失败：" + t);
            // Exceptions from reload, startActivity or the wait give an error reply instead of the
            // result object; PendingIntent failures are already absorbed above.
            return err("拉起网页界面失败：" + brief(t));
        }

        JSONObject out = new JSONObject();
        // ok mirrors opened, so a launch that never reached the front is reported as a failure.
        out.put("ok", opened);
        out.put("act", "open");
        out.put("url", url);
        // With no title given, the normalized url stands in for it.
        out.put("title", title.length() > 0 ? title : url);
        out.put("opened", opened);              // 网页界面有没有真在前台显示
        out.put("reused", reused);
        out.put("target", "WebPageActivity(WebView)");
        out.put("message", opened
                ? ("已让电视打开网页：" + url)
                : "电视没允许后台打开界面（系统限制）。请在电视上打开「孔爱投屏」后再投一次。");
        out.put("note", "电视用全屏 WebView 渲染这个地址：方向键移动指针、OK 键点击、返回键上一页。"
                + "复杂前端页在老旧电视的 WebView 上可能渲染不全，这是电视端浏览器能力决定的。");
        return out.toString();
    }

    /** 等网页真正显示到前台（isOnTop），最多 OPEN_WAIT_MS。 */
    private static boolean waitOnTop() {
        // Polls every 100 ms, giving 20 checks within 2000 ms plus a final one; an interrupted
        // sleep still counts as a full step.
        int step = 100, waited = 0;
        while (waited < OPEN_WAIT_MS) {
            if (WebPageActivity.isOnTop()) return true;
            try {
                Thread.sleep(step);
            } catch (Throwable ignored) {
            }
            waited += step;
        }
        return WebPageActivity.isOnTop();
    }

    /** act=status：现在有没有网页界面在前台。 */
    private static String status() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ok", true);
            jo.put("act", "status");
            jo.put("showing", WebPageActivity.isOnTop());
            jo.put("message", WebPageActivity.isOnTop() ? "网页界面正在前台" : "当前没有网页界面在前台");
        } catch (Throwable ignored) {
            // If filling the object fails, the reply is an empty "{}" with no ok field.
            jo = new JSONObject();
        }
        return jo.toString();
    }

    // ---------- 规整/辅助 ----------

    /**
     * 把网址规整成 WebView 能直接加载的绝对 URL。
     *  · 带 :// 的只放行 http/https，scheme 规整为小写，其余部分不动。
     *  · 没有 :// 的：拒绝 javascript:/data:/file:/vbscript:/about:/content: 这些伪协议，其余补一个 http://。
     *  · 最后必须能解析出主机名，否则拒绝。
     */
    private static String normalize(String url) {
        String u = (url == null) ? "" : url.trim();
        if (u.length() == 0) throw new IllegalArgumentException("没填网址：url 不能为空");
        String lower = u.toLowerCase(Locale.US);
        int schemeEnd = u.indexOf("://");
        // A "://" inside the query of an address without scheme is not a scheme separator.
        if (schemeEnd >= 0 && !u.substring(0, schemeEnd).matches("[A-Za-z][A-Za-z0-9+.-]*")) schemeEnd = -1;
        String full;
        if (schemeEnd >= 0) {
            String scheme = u.substring(0, schemeEnd).toLowerCase(Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IllegalArgumentException("只支持 http/https 网址，收到了 " + scheme + "://");
            }
            full = scheme + u.substring(schemeEnd);   // 规整 scheme 大小写，URL 余下部分一字不动
        } else {
            // 拒绝常见的伪协议（带冒号但没 ://）
            if (lower.startsWith("javascript:") || lower.startsWith("data:") || lower.startsWith("file:")
                    || lower.startsWith("vbscript:") || lower.startsWith("about:") || lower.startsWith("content:")) {
                throw new IllegalArgumentException("这不是网页网址，只收 http/https：" + u);
            }
            full = "http://" + u;                      // 裸域名/路径：补协议
        }
        try {
            URL parsed = new URL(full);
            String host = parsed.getHost();
            if (host == null || host.length() == 0) throw new IllegalArgumentException("网址缺少主机名：" + full);
            return full;
        } catch (IllegalArgumentException ie) {
            // Rethrowing keeps the specific missing-host message, which the generic catch below
            // would otherwise replace with "bad format".
            throw ie;
        } catch (Throwable t) {
            throw new IllegalArgumentException("网址格式不对：" + full);
        }
    }

    /**
     * Drops trailing slashes but keeps a lone "/"; null becomes "".
     */
    private static String trimSlash(String path) {
        if (path == null) path = "";
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static JSONObject bodyJson(String body) {
        try {
            // Only a body that starts with "{" after trimming is parsed; anything else gives an
            // empty object, so arg needs no null handling.
            if (body != null && body.trim().startsWith("{")) return new JSONObject(body);
        } catch (Throwable ignored) {
        }
        return new JSONObject();
    }

    /** 取参数：先 query，再 body JSON。 */
    private static String arg(String qs, JSONObject bj, String key) {
        String v = qs(qs, key);
        // An empty query value falls through to the body, so "url=" in the query does not hide a
        // url sent in the body.
        if (v.length() > 0) return v;
        if (bj != null) return bj.optString(key, "");
        return "";
    }

    private static String qs(String qs, String key) {
        if (qs == null || qs.length() == 0) return "";
        String[] sp = qs.split("&");
        for (int i = 0; i < sp.length; i++) {
            String kv = sp[i];
            int eq = kv.indexOf('=');
            // Pieces with no "=" or an empty key are skipped; keys match without regard to case,
            // and the first match wins.
            if (eq <= 0) continue;
            if (kv.substring(0, eq).equalsIgnoreCase(key)) {
                String v = kv.substring(eq + 1);
                try {
                    // Values are URL-decoded, so "+" becomes a space; a malformed escape returns
                    // the raw text.
                    return URLDecoder.decode(v, "UTF-8");
                } catch (Throwable t) {
                    return v;
                }
            }
        }
        return "";
    }

    private static String err(String msg) {
        // The error reply is built by hand so that it needs no JSONObject.
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        String str = s == null ? "" : s;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') b.append("\\\\");
            else if (c == '"') b.append("\\\"");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String brief(Throwable t) {
        // Messages are cut to 120 characters; an empty message falls back to the throwable's
        // toString, and so does a null message.
        String msg = (t == null || t.getMessage() == null) ? "" : t.getMessage();
        if (msg.length() > 120) msg = msg.substring(0, 120);
        return msg.length() == 0 ? String.valueOf(t) : msg;
    }
}
