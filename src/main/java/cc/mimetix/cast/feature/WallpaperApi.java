/*
 * Handles requests under the wallpaper prefix with three actions. show records an image already in
 * the upload inbox as the wallpaper through MediaApi, then opens it fullscreen in PhotoActivity;
 * get reads that record back; clear removes it. handle checks that the path belongs here, and call
 * chooses the action from the path suffix, the query or the JSON body. The class keeps no state of
 * its own, since the record lives behind MediaApi and the display state behind PhotoActivity. show
 * blocks the calling thread for up to about 1.5 s while it polls for the fullscreen view.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.L;
import cc.mimetix.cast.PhotoActivity;
import cc.mimetix.cast.UploadApi;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 壁纸接口（/api/f/wallpaper）。
 *
 * 壁纸记录走 MediaApi 的 /api/f/media/wallpaper。
 * upload 把图片传到 {@link UploadApi#inbox} 后，这里把它记为壁纸，再用 {@link PhotoActivity}
 * 全屏显示一下。
 *
 * 路由（挂在 /api/f/wallpaper 下）：
 *   GET /api/f/wallpaper                  → 同 act=get
 *   GET /api/f/wallpaper?act=get          → 读当前壁纸记录
 *   GET或POST /api/f/wallpaper?act=show&name=xxx.png  → 把这张上传上来的图当壁纸并全屏显示
 *   GET或POST /api/f/wallpaper?act=set&name=xxx.png   → 同 act=show（两个词都认）
 *   GET或POST /api/f/wallpaper?act=clear  → 清掉壁纸记录
 *
 * 返回约定：JSON 里带 ok + message。
 */
public final class WallpaperApi {

    private static final String TAG = "Wallpaper";

    /** API 前缀。 */
    private static final String PREFIX = "/api/f/wallpaper";

    /** 拉起 PhotoActivity 后最多等这么久看它是否到了前台。 */
    private static final int SHOW_WAIT_MS = 1500;

    private WallpaperApi() {
    }

    /** server 统一入口：能处理返回 JSON；不认识返回 null；处理中的异常都吞掉转成错误 JSON。 */
    public static String handle(Context ctx, String method, String path, String qs, String body) {
        // The method argument is never used, so GET and POST behave the same; null means this
        // handler did not take the request.
        if (ctx == null || path == null) return null;
        if (!handles(path)) return null;
        return call(ctx, path, qs, body);
    }

    /** 该路径是否归壁纸管。 */
    public static boolean handles(String path) {
        if (path == null) return false;
        String p = trimSlash(path);
        // Matching PREFIX + "/" instead of a bare prefix keeps a path such as /api/f/wallpaperx
        // from being claimed here.
        return p.equals(PREFIX) || p.startsWith(PREFIX + "/");
    }

    // ---------- 总调度 ----------

    private static String call(Context ctx, String path, String qs, String body) {
        String act = "";
        try {
            String p = trimSlash(path);
            // A path suffix becomes the default action, so /api/f/wallpaper/clear gives "clear"; a
            // deeper suffix such as "show/x" is kept whole and ends in the unknown-action error.
            if (p.length() > PREFIX.length()) act = p.substring(PREFIX.length() + 1);
            JSONObject bj = bodyJson(body);
            String a = arg(qs, bj, "act");
            // A non-empty act from the query or the body overrides the path suffix.
            if (a.length() > 0) act = a;
            if (act.length() == 0) {
                // 只带了 name → show；既没 act 也没 name → get（读当前壁纸）
                String n = arg(qs, bj, "name");
                act = (n.length() > 0) ? "show" : "get";
            }
            if (act.equals("show")) return show(ctx, qs, bj);
            if (act.equals("set")) return show(ctx, qs, bj);          // 别名：两个词都认
            if (act.equals("get") || act.equals("status") || act.equals("state")) return get(ctx);
            if (act.equals("clear")) return clear(ctx);
            return err("壁纸只支持 act=show / get / clear，收到：" + act);
        } catch (Throwable t) {
            // Every exception, JSON errors included, is logged and turned into an error reply, so
            // handle never throws to its caller.
            L.w(TAG, act + " 失败：" + t);
            return err("壁纸接口出错：" + brief(t));
        }
    }

    /**
     * act=show（或 set）：把上传到收件箱的这张图记为壁纸，并用 PhotoActivity 全屏显示。
     * name 必须是收件箱已有文件名（防目录穿越）。返回壁纸记录 + 是否成功切到前台展示。
     */
    private static String show(Context ctx, String qs, JSONObject bj) throws Exception {
        String name = arg(qs, bj, "name");
        if (name.length() == 0) return err("要拿哪张图当壁纸？name 没填（先用 /api/upload?name= 传图）");
        // The name is checked before any File is built, so a name with a separator or ".." never
        // reaches the inbox lookup.
        if (!plainName(name)) return err("文件名不合法（不能带目录）：" + name);
        File inbox = UploadApi.inbox(ctx);
        File f = new File(inbox, name);
        if (!f.isFile()) return err("电视上找不到这个文件：" + name + "（先用 /api/upload?name= 传上来）");
        // The extension test runs after the existence test, so a missing file that is not an image
        // reports "not found" first.
        if (!isImage(name)) return err("壁纸只能是图片（jpg/png/webp/gif/bmp）：" + name);

        // 1) 通过 MediaApi 的 act=set 记为壁纸
        boolean persisted = false;
        String persistErr = "";
        try {
            // The record goes through MediaApi's own handler with a rebuilt query string. A
            // failure here is only kept in persistErr and never stops the fullscreen step.
            String r = MediaApi.handle(ctx, "POST", "/api/f/media/wallpaper",
                    "act=set&name=" + enc(name), null);
            if (r != null) {
                JSONObject jo = new JSONObject(r);
                // A reply with no ok field counts as not persisted; a null reply leaves persisted
                // false with no error text.
                persisted = jo.optBoolean("ok", false);
                if (!persisted) persistErr = jo.optString("message", "");
            }
        } catch (Throwable t) {
            persistErr = brief(t);
        }

        // 2) 用 PhotoActivity 全屏显示这张图
        boolean shownFront = false;
        String shownTitle = titleOf(name);
        String path = f.getAbsolutePath();
        boolean opened = false;
        try {
            // The array holds the one inbox path, shown from index 0.
            opened = PhotoActivity.open(ctx, new String[]{path}, 0, 0, "wallpaper");
        } catch (Throwable t) {
            L.w(TAG, "全屏显示失败：" + t);
        }
        // waitShown runs only when open reported success, so a refused launch answers at once
        // instead of after the full wait.
        if (opened && waitShown()) shownFront = true;

        JSONObject out = new JSONObject();
        // ok follows the display and not the record: a wallpaper that was persisted but never
        // reached the foreground still gives ok false.
        out.put("ok", shownFront);            // 切到前台才算"真换上了"
        out.put("act", "show");
        out.put("name", name);
        out.put("path", path);
        out.put("title", shownTitle);
        out.put("persisted", persisted);      // 壁纸记录有没有记上
        out.put("shown", shownFront);         // PhotoActivity 有没有切到前台展示
        out.put("shown_in", "PhotoActivity（全屏看图，遥控器返回键退出）");
        out.put("persisted_in", "电视控制台首页背景（tv.html loadWallpaper 每轮读取）");
        out.put("message", shownFront
                ? ("已把「" + shownTitle + "」铺到电视上（全屏显示，并记为首页壁纸）")
                : ("壁纸已记录为首页背景，但全屏界面没能切到前台（系统限制了后台启动界面）。"
                        + "请在电视上打开「孔爱投屏」后再投一次，或直接看电视控制台首页背景。"));
        // persist_error is present only when the record step answered not ok or threw.
        if (persistErr.length() > 0) out.put("persist_error", persistErr);
        out.put("note", "壁纸只作用于本应用的首页背景与全屏看图界面，不去改系统桌面（应用没申请 SET_WALLPAPER 权限，多数电视桌面也不支持）。");
        return out.toString();
    }

    /** act=get：返回当前壁纸记录，并附上 PhotoActivity 是否正在全屏展示。 */
    private static String get(Context ctx) throws Exception {
        String r = MediaApi.handle(ctx, "GET", "/api/f/media/wallpaper", "act=get", null);
        // A null reply from MediaApi leaves an object holding only act and showing_fullscreen,
        // with no ok field.
        JSONObject jo = (r == null) ? new JSONObject() : new JSONObject(r);
        jo.put("act", "get");
        // A non-null PhotoActivity.position() is read as "showing fullscreen", the same test
        // waitShown uses.
        jo.put("showing_fullscreen", PhotoActivity.position() != null);
        return jo.toString();
    }

    /** act=clear：清掉壁纸记录。 */
    private static String clear(Context ctx) throws Exception {
        String persistErr = "";
        try {
            String r = MediaApi.handle(ctx, "POST", "/api/f/media/wallpaper", "act=clear", null);
            if (r != null) {
                JSONObject jo = new JSONObject(r);
                if (!jo.optBoolean("ok", false)) persistErr = jo.optString("message", "");
            }
        } catch (Throwable t) {
            persistErr = brief(t);
        }
        JSONObject out = new JSONObject();
        // ok is true whenever no error text was recorded, and that includes a null reply from
        // MediaApi.
        out.put("ok", persistErr.length() == 0);
        out.put("act", "clear");
        out.put("message", persistErr.length() == 0 ? "壁纸标记已清除" : ("清除失败：" + persistErr));
        return out.toString();
    }

    // ---------- 辅助 ----------

    /** 等壁纸真正切到前台（PhotoActivity.position() 有值）；最多等 SHOW_WAIT_MS。 */
    private static boolean waitShown() {
        // Polls every 100 ms, giving 15 checks within 1500 ms plus a final one. An interrupted
        // sleep is ignored and still counts as a full step.
        int step = 100, waited = 0;
        while (waited < SHOW_WAIT_MS) {
            if (PhotoActivity.position() != null) return true;
            try {
                Thread.sleep(step);
            } catch (Throwable ignored) {
            }
            waited += step;
        }
        return PhotoActivity.position() != null;
    }

    /** 是图片扩展名才能当壁纸（jpg/jpeg/png/webp/gif/bmp）。 */
    private static boolean isImage(String name) {
        String ext = ext(name);
        // Only these six extensions pass; the case is already folded by ext, so "A.PNG" is
        // accepted.
        if (ext.equals("jpg") || ext.equals("jpeg")) return true;
        if (ext.equals("png")) return true;
        if (ext.equals("webp")) return true;
        if (ext.equals("gif")) return true;
        if (ext.equals("bmp")) return true;
        return false;
    }

    /** 文件名（去掉扩展名）当标题。 */
    private static String titleOf(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole; "a.b.png" gives "a.b" and "readme"
        // stays "readme".
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /** 取扩展名（小写，不带点）：a.jpg → jpg。 */
    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        // A name with no dot or with a trailing dot gives "", which isImage rejects; "a.JPG" gives
        // "jpg".
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** 文件名安全（无路径分隔符、无 ..、不以点开头、无控制字符、长度合理）。 */
    private static boolean plainName(String name) {
        if (name == null || name.length() == 0) return false;
        if (name.length() > 200) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        // Any "..", even inside a name like "a..png", is refused, not only a ".." path segment.
        if (name.indexOf("..") >= 0) return false;
        if (name.startsWith(".")) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below 0x20 and DEL (0x7f) are refused.
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    /**
     * Strips trailing slashes but keeps a lone "/"; "/api/f/wallpaper//" becomes
     * "/api/f/wallpaper", and null becomes "".
     */
    private static String trimSlash(String path) {
        if (path == null) path = "";
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    /** URL 编码（给 qs 拼 name 用，空格转 %20）。 */
    private static String enc(String s) {
        try {
            // URLEncoder writes spaces as "+", which is swapped for %20 here; if encoding throws,
            // the raw name is passed on unchanged.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Throwable t) {
            return s;
        }
    }

    private static JSONObject bodyJson(String body) {
        try {
            // Only a body whose trimmed text starts with "{" is parsed; any other or unparsable
            // body gives an empty object, so arg can read it without null checks.
            if (body != null && body.trim().startsWith("{")) return new JSONObject(body);
        } catch (Throwable ignored) {
        }
        return new JSONObject();
    }

    /** 取参数：先 query，再 body JSON。 */
    private static String arg(String qs, JSONObject bj, String key) {
        String v = qs(qs, key);
        // An empty query value falls through to the body, so a bare "act=" in the query does not
        // hide an act sent in the body.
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
            // eq <= 0 skips pieces with no "=" or an empty key; keys match without regard to case,
            // and the first match wins.
            if (eq <= 0) continue;
            if (kv.substring(0, eq).equalsIgnoreCase(key)) return dec(kv.substring(eq + 1));
        }
        return "";
    }

    private static String dec(String s) {
        try {
            // URLDecoder also turns "+" into a space; a malformed escape leaves the raw value.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable t) {
            return s;
        }
    }

    private static String err(String msg) {
        // The error reply is assembled by hand, so this path needs no JSONObject.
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
        // Messages longer than 120 characters are cut; an empty message falls back to the
        // throwable's toString, and so does a null message.
        String msg = (t == null || t.getMessage() == null) ? "" : t.getMessage();
        if (msg.length() > 120) msg = msg.substring(0, 120);
        return msg.length() == 0 ? String.valueOf(t) : msg;
    }
}
