/*
 * Serves the whiteboard's request API: handle checks the path prefix, parses the body once, and
 * sends the last path segment to one action while holding a single global lock. Each page is a
 * JSON array of stroke objects stored in its own file and always read and rewritten whole. The on
 * flag, current page, lock flag and owner are kept in shared preferences. Arguments come from the
 * query string first and the JSON body second. Every action returns a JSON string with an ok flag,
 * and any failure becomes an ok-false message instead of an exception.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多页白板接口。
 *
 * 一整页就是一个单文件 p{N}.json，存的是归一化笔画数组（坐标统一到 0~1）。
 *
 * 目录：files/board/p1.json … p8.json
 * 偏好：board_on / board_cur / board_lock / board_owner
 */
public final class BoardApi {

    /**
     * Requests must start with this prefix, and the remainder, with trailing slashes removed,
     * names the action.
     */
    private static final String PREFIX = "/api/f/board/";
    private static final String SP = "kongcast_board";
    private static final String K_ON = "board_on";
    private static final String K_CUR = "board_cur";
    private static final String K_LOCK = "board_lock";
    private static final String K_OWNER = "board_owner";
    /**
     * Page numbers run from 1 to 8: curPage, list and export clamp to this range, while page
     * rejects moves outside it.
     */
    private static final int MAX_PAGES = 8;
    /**
     * Checked before a stroke is appended, and also the upper bound for how many strokes one undo
     * can remove.
     */
    private static final int MAX_STROKES = 300;
    /**
     * parsePoints stops collecting once the output holds this many numbers times two.
     */
    private static final int MAX_PTS = 200; // 每笔最多 200 个点 => [x,y, x,y ...] = 400 个 double
    /**
     * putPoint clamps each coordinate into -0.06 to 1.06.
     */
    private static final double PAD = 0.06; // 坐标允许越出画布一点点

    /**
     * Every action runs under this monitor, so the read-modify-write of a page file and the SEQ
     * increment never interleave between request threads.
     */
    private static final Object LOCK = new Object();
    /**
     * Stroke ids count up in memory from 0 each time the class is loaded and are never read back
     * from the page files.
     */
    private static int SEQ = 0;

    private BoardApi() {}

    /**
     * Returns null for paths outside the prefix and a JSON string otherwise.
     */
    public static String handle(Context ctx, String method, String path, String query, String body) {
        if (path == null || !path.startsWith(PREFIX)) return null;
        String id = path.substring(PREFIX.length());
        while (id.endsWith("/")) id = id.substring(0, id.length() - 1);
        // Parsed before taking the lock; a missing or non-object body becomes an empty object, so
        // actions never see a null b.
        JSONObject b = bodyJson(body);
        synchronized (LOCK) {
            try {
                if (id.equals("status")) return status(ctx, query, b);
                if (id.equals("stroke")) return stroke(ctx, query, b);
                if (id.equals("list")) return list(ctx, query, b);
                if (id.equals("undo")) return undo(ctx, query, b);
                if (id.equals("clear")) return clear(ctx, query, b);
                if (id.equals("open")) return open(ctx, query, b);
                if (id.equals("page")) return page(ctx, query, b);
                if (id.equals("lock")) return lock(ctx, query, b);
                if (id.equals("export")) return export(ctx, query, b);
                return err("未知的白板接口：" + id);
            } catch (Throwable t) {
                return err("白板接口出错：" + brief(t));
            }
        }
    }

    // ------------------------------------------------------------ status

    private static String status(Context ctx, String q, JSONObject b) throws Exception {
        // Reports the flags and the stroke count of the current page; the hint tells clients to
        // send their known count to list as since.
        SharedPreferences sp = sp(ctx);
        int page = curPage(sp);
        JSONArray arr = readPage(ctx, page);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("id", "status");
        o.put("on", sp.getBoolean(K_ON, false));
        o.put("page", page);
        o.put("pages", MAX_PAGES);
        o.put("locked", sp.getBoolean(K_LOCK, false));
        o.put("owner", sp.getString(K_OWNER, ""));
        o.put("strokes", arr.length());
        o.put("max_strokes", MAX_STROKES);
        o.put("max_points", MAX_PTS);
        o.put("since_hint", "电视端记住已经画好的笔数，轮询时把它当 since 传回来就只拿到新增的；这个数变小说明被撤销或清空了，要整块重画");
        return o.toString();
    }

    // ------------------------------------------------------------ stroke

    private static String stroke(Context ctx, String q, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        // The checks run in order: board on, lock owner, page full, at least two points, so a
        // failing check writes nothing.
        if (!sp.getBoolean(K_ON, false)) return err("白板还没打开。先在手机上点「开白板」，电视上才会出现画布");
        boolean locked = sp.getBoolean(K_LOCK, false);
        String owner = sp.getString(K_OWNER, "");
        String by = safeText(arg(q, b, "by"), 24);
        // A lock blocks only when an owner name is set and differs from the cleaned "by". For
        // example, with owner "A" a request by "B" is refused; with an empty owner nobody is
        // refused here.
        if (locked && owner.length() > 0 && !owner.equals(by)) {
            return err("白板现在锁给了「" + owner + "」，先从对方手里拿回控制权再画");
        }

        int page = curPage(sp);
        JSONArray arr = readPage(ctx, page);
        if (arr.length() >= MAX_STROKES) return err("这一页已经画满 " + MAX_STROKES + " 笔了，换一页或者清掉不用的");

        JSONArray pts = parsePoints(q, b);
        // Points are a flat x,y array, so 4 numbers means two points; a single point gives length
        // 2 and the message reports 1.
        if (pts.length() < 4) return err("这一笔至少要有两个点，收到 " + (pts.length() / 2) + " 个");

        String c = normColor(arg(q, b, "color"));
        // Width defaults to 4 and is clamped to 1 through 24, so 30 becomes 24 and 0 becomes 1.
        int w = intArg(q, b, "width", 4);
        if (w < 1) w = 1;
        if (w > 24) w = 24;

        SEQ += 1;
        JSONObject s = new JSONObject();
        s.put("i", SEQ);
        // An empty author is stored as a fixed placeholder name.
        s.put("by", by.length() == 0 ? "有人" : by);
        s.put("c", c);
        s.put("w", w);
        s.put("ts", System.currentTimeMillis());
        s.put("p", pts);
        arr.put(s);
        // The whole page array is rewritten, not appended to the file.
        writePage(ctx, page, arr);

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("i", SEQ);
        o.put("page", page);
        o.put("strokes", arr.length());
        return o.toString();
    }

    // ------------------------------------------------------------ list

    private static String list(Context ctx, String q, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        // Defaults to the current page but can read any page; out-of-range values are clamped
        // rather than rejected.
        int page = intArg(q, b, "page", curPage(sp));
        if (page < 1) page = 1;
        if (page > MAX_PAGES) page = MAX_PAGES;
        JSONArray arr = readPage(ctx, page);
        int total = arr.length();

        int since = intArg(q, b, "since", 0);
        if (since < 0) since = 0;
        boolean stale = false;
        // For example, with total 10, since 7 returns strokes 7, 8 and 9. Since 12 is reset to 10
        // with stale true and an empty list, signalling that the client must redraw everything.
        if (since > total) { since = total; stale = true; } // 记得的比实际还多 => 被撤销或清空过了，要整块重画
        JSONArray out = new JSONArray();
        for (int i = since; i < total; i++) {
            Object o = arr.opt(i);
            // A missing slot is sent as JSON null so list positions stay aligned with since and
            // total.
            out.put(o == null ? JSONObject.NULL : o);
        }

        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("page", page);
        r.put("since", since);
        r.put("total", total);
        r.put("stale", stale);
        r.put("on", sp.getBoolean(K_ON, false));
        r.put("locked", sp.getBoolean(K_LOCK, false));
        r.put("owner", sp.getString(K_OWNER, ""));
        r.put("strokes", out);
        return r.toString();
    }

    // ------------------------------------------------------------ undo

    private static String undo(Context ctx, String q, JSONObject b) throws Exception {
        // Removes the last n strokes of the current page by copying only the first total-n into a
        // new array; n is clamped to 1 through 300.
        int n = intArg(q, b, "n", 1);
        if (n < 1) n = 1;
        if (n > MAX_STROKES) n = MAX_STROKES;
        int page = curPage(sp(ctx));
        JSONArray arr = readPage(ctx, page);
        int total = arr.length();
        if (total == 0) return err("这一页还没有笔画，没什么可撤的");
        int keep = total - n;
        // For example, total 5 and n 8 give keep 0, so all 5 are reported as undone.
        if (keep < 0) keep = 0;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < keep; i++) {
            Object o = arr.opt(i);
            kept.put(o == null ? JSONObject.NULL : o);
        }
        writePage(ctx, page, kept);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("undone", total - kept.length());
        o.put("strokes", kept.length());
        o.put("message", "撤销了 " + (total - kept.length()) + " 笔");
        return o.toString();
    }

    // ------------------------------------------------------------ clear

    private static String clear(Context ctx, String q, JSONObject b) throws Exception {
        String conf = arg(q, b, "confirm");
        // Only confirm=yes, in any letter case, empties the page; otherwise nothing is written.
        if (!"yes".equalsIgnoreCase(conf)) {
            return err("清空白板要再确认一次：调用时带上 confirm=yes。清掉之后撤不回来");
        }
        int page = curPage(sp(ctx));
        writePage(ctx, page, new JSONArray());
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("page", page);
        o.put("strokes", 0);
        o.put("message", "第 " + page + " 页已清空");
        return o.toString();
    }

    // ------------------------------------------------------------ open

    private static String open(Context ctx, String q, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act = arg(q, b, "act");
        boolean on;
        // An empty act toggles the flag. Any other act is passed to isTrue, so unrecognised words
        // such as "off" switch the board off. Strokes are untouched either way.
        if (act.length() == 0) on = !sp.getBoolean(K_ON, false);
        else on = isTrue(act);
        sp.edit().putBoolean(K_ON, on).apply();
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("on", on);
        o.put("page", curPage(sp));
        o.put("message", on ? "白板已打开，电视上会出现画布" : "白板已关闭，画布从电视上收起（笔画还留着）");
        return o.toString();
    }

    // ------------------------------------------------------------ page

    private static String page(Context ctx, String q, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act = arg(q, b, "act");
        int cur = curPage(sp);
        int target;
        // An empty act or "status" only reports the current page without changing it.
        if (act.length() == 0 || act.equals("status")) {
            target = cur;
        } else if (act.equals("next")) {
            target = cur + 1;
            // Moving past the last page is refused; there is no wrap-around, and likewise no wrap
            // before page 1.
            if (target > MAX_PAGES) return err("最多 " + MAX_PAGES + " 页，现在已经是最后一页了");
        } else if (act.equals("prev")) {
            target = cur - 1;
            if (target < 1) return err("已经是第一页了");
        } else if (act.equals("goto")) {
            // goto reads n and defaults to the current page, so a missing n is a no-op move.
            target = intArg(q, b, "n", cur);
            if (target < 1 || target > MAX_PAGES) return err("页码要在 1 到 " + MAX_PAGES + " 之间");
        } else if (act.equals("del")) {
            // Empties the current page's file and returns early, leaving the current page number
            // unchanged.
            writePage(ctx, cur, new JSONArray());
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("page", cur);
            o.put("deleted", true);
            o.put("strokes", 0);
            return o.toString();
        } else {
            return err("page 的 act 只能是 next、prev、goto、del 或 status");
        }
        // The preference is written only when the page actually changes.
        if (target != cur) sp.edit().putInt(K_CUR, target).apply();
        JSONArray arr = readPage(ctx, target);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("page", target);
        o.put("pages", MAX_PAGES);
        o.put("strokes", arr.length());
        return o.toString();
    }

    // ------------------------------------------------------------ lock

    private static String lock(Context ctx, String q, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act = arg(q, b, "act");
        // The owner name is cleaned and capped at 24 characters, matching how stroke cleans "by"
        // before comparing.
        String owner = safeText(arg(q, b, "by"), 24);
        boolean lock;
        // Toggles when act is empty, as open does; unlocking always clears the stored owner.
        if (act.length() == 0) lock = !sp.getBoolean(K_LOCK, false);
        else lock = isTrue(act);
        String newOwner = lock ? owner : "";
        sp.edit().putBoolean(K_LOCK, lock).putString(K_OWNER, newOwner).apply();
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("locked", lock);
        o.put("owner", newOwner);
        o.put("message", lock
                ? (newOwner.length() == 0 ? "白板已锁定，现在谁的笔都收不了" : "白板已锁给「" + newOwner + "」，别人画不上去")
                : "白板已解锁，谁都能画");
        return o.toString();
    }

    // ------------------------------------------------------------ export

    /** 把一页导出成 SVG 写进 inbox，返回可打开的链接。 */
    private static String export(Context ctx, String q, JSONObject b) throws Exception {
        // Any page can be exported; the number is clamped to 1 through 8 and an empty page is
        // refused.
        int page = intArg(q, b, "page", curPage(sp(ctx)));
        if (page < 1) page = 1;
        if (page > MAX_PAGES) page = MAX_PAGES;
        JSONArray arr = readPage(ctx, page);
        if (arr.length() == 0) return err("第 " + page + " 页还是空的，没有可导出的内容");

        // Normalised coordinates are scaled onto a 1920 by 1080 canvas. For example (0.5, 0.25)
        // becomes (960, 270), and a padded x of -0.06 becomes -115.
        double W = 1920, H = 1080;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1920\" height=\"1080\"")
          .append(" viewBox=\"0 0 1920 1080\">\n");
        sb.append("<rect width=\"1920\" height=\"1080\" fill=\"#FFFFFF\"/>\n");
        int drawn = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            // Entries that are not objects, or that have fewer than two points, are skipped and
            // not counted in drawn.
            if (s == null) continue;
            JSONArray p = s.optJSONArray("p");
            if (p == null || p.length() < 4) continue;
            // The colour is escaped because it is read back from the page file rather than coming
            // from normColor at this point.
            sb.append("<polyline fill=\"none\" stroke=\"").append(xmlEsc(s.optString("c", "#1A1A1A")))
              .append("\" stroke-width=\"").append(s.optInt("w", 4))
              .append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\" points=\"");
            // The j+1 guard drops a trailing unpaired number.
            for (int j = 0; j + 1 < p.length(); j += 2) {
                long x = Math.round(p.optDouble(j, 0) * W);
                long y = Math.round(p.optDouble(j + 1, 0) * H);
                sb.append(x).append(',').append(y).append(' ');
            }
            sb.append("\"/>\n");
            drawn += 1;
        }
        sb.append("</svg>\n");

        File inbox = cc.mimetix.cast.UploadApi.inbox(ctx);
        // The page number and current millisecond are in the name, so repeated exports of one page
        // get separate files; the returned url joins /media/ with this name.
        String name = "board-p" + page + "-" + System.currentTimeMillis() + ".svg";
        File f = new File(inbox, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ig) {}
        }
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("page", page);
        o.put("strokes", drawn);
        o.put("file", name);
        o.put("url", "/media/" + name);
        o.put("bytes", f.length());
        o.put("note", "手机和电视在同一个局域网时，直接打开这个地址就能看图，长按可保存");
        return o.toString();
    }

    // ============================================================ 存储

    private static File boardDir(Context ctx) {
        // Creates the directory on demand; the mkdirs result is not checked, so a failure shows up
        // later as a read or write error.
        File d = new File(ctx.getFilesDir(), "board");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File pageFile(Context ctx, int page) {
        return new File(boardDir(ctx), "p" + page + ".json");
    }

    private static JSONArray readPage(Context ctx, int page) {
        File f = pageFile(ctx, page);
        // A missing, empty, unreadable or malformed file all read as an empty page, and the next
        // write then replaces it.
        if (!f.exists() || f.length() == 0) return new JSONArray();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            String text = new String(bos.toByteArray(), "UTF-8");
            return new JSONArray(text);
        } catch (Throwable t) {
            return new JSONArray();
        } finally {
            if (fis != null) try { fis.close(); } catch (Throwable ig) {}
        }
    }

    private static void writePage(Context ctx, int page, JSONArray arr) throws Exception {
        // Writes to p{N}.tmp first, then deletes the old file and renames the temp file over it.
        // Either failure throws, and handle reports it. Between the delete and the rename the page
        // file is absent, and readPage would see an empty page.
        File f = pageFile(ctx, page);
        File tmp = new File(boardDir(ctx), "p" + page + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(arr.toString().getBytes("UTF-8"));
            fos.flush();
            // The stream is closed and nulled before the rename, so the finally block does not
            // close it again.
            fos.close();
            fos = null;
            if (f.exists() && !f.delete()) {
                throw new Exception("旧的白板文件删不掉，可能正被占用，稍后再试");
            }
            if (!tmp.renameTo(f)) {
                throw new Exception("白板文件写入失败，存储空间可能不足");
            }
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ig) {}
        }
    }

    // ============================================================ 工具

    /** 把 p=x1,y1;x2,y2;... 或 JSON 数组 归一化到画布容差内、点数截到窗口。 */
    private static JSONArray parsePoints(String q, JSONObject b) {
        JSONArray out = new JSONArray();
        // The body's "p" wins over the query's "p". A string value in the body takes the text
        // route below, just as the query value does.
        Object src = (b != null && b.has("p")) ? b.opt("p") : null;
        if (src == null) {
            String p = qs(q, "p");
            if (p.length() > 0) src = p;
        }
        if (src == null) return out;
        if (src instanceof JSONArray) {
            JSONArray a = (JSONArray) src;
            // Accepts a flat [x,y,x,y] array or nested [[x,y],...], element by element, and stops
            // at 400 numbers; for example, 250 points are cut to the first 200.
            for (int i = 0; i < a.length() && out.length() < MAX_PTS * 2; ) {
                Object o = a.opt(i);
                if (o instanceof JSONArray) {
                    JSONArray pt = (JSONArray) o;
                    putPoint(out, pt.optDouble(0, 0), pt.optDouble(1, 0));
                    i += 1;
                } else {
                    // In the flat form a trailing odd number pairs with 0, because optDouble falls
                    // back to its default.
                    putPoint(out, a.optDouble(i, 0), a.optDouble(i + 1, 0));
                    i += 2;
                }
            }
        } else {
            String text = String.valueOf(src);
            String[] pairs = text.split(";");
            for (int i = 0; i < pairs.length && out.length() < MAX_PTS * 2; i++) {
                String pr = pairs[i].trim();
                if (pr.length() == 0) continue;
                int c = pr.indexOf(',');
                // Entries without a comma, or starting with one, are skipped; entries whose
                // numbers fail to parse are dropped silently.
                if (c <= 0) continue;
                try {
                    double x = Double.parseDouble(pr.substring(0, c));
                    double y = Double.parseDouble(pr.substring(c + 1));
                    putPoint(out, x, y);
                } catch (Throwable ig) {}
            }
        }
        return out;
    }

    private static void putPoint(JSONArray out, double x, double y) {
        // NaN and infinite values become 0 before clamping. Each value is then rounded to four
        // decimals, for example 0.123456 to 0.1235.
        if (Double.isNaN(x) || Double.isInfinite(x)) x = 0;
        if (Double.isNaN(y) || Double.isInfinite(y)) y = 0;
        if (x < -PAD) x = -PAD;
        if (x > 1 + PAD) x = 1 + PAD;
        if (y < -PAD) y = -PAD;
        if (y > 1 + PAD) y = 1 + PAD;
        try {
            out.put(Math.round(x * 10000) / 10000.0);
            out.put(Math.round(y * 10000) / 10000.0);
        } catch (Throwable ig) {}
    }

    /**
     * Accepts 3 or 6 hex digits with or without a leading #. For example "abc" becomes "#AABBCC".
     * Anything else, including null or blank, falls back to "#1A1A1A".
     */
    private static String normColor(String c) {
        if (c == null) return "#1A1A1A";
        String s = c.trim();
        if (s.length() == 0) return "#1A1A1A";
        if (s.charAt(0) != '#') s = "#" + s;
        s = s.substring(1);
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        if (s.length() != 6) return "#1A1A1A";
        for (int i = 0; i < 6; i++) {
            char ch = Character.toUpperCase(s.charAt(i));
            if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'))) return "#1A1A1A";
        }
        return "#" + s.toUpperCase(Locale.US);
    }

    /**
     * Drops characters below space and DEL, stops once max characters are kept, then trims, so the
     * result can be shorter than max.
     */
    private static String safeText(String s, int max) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char ch = s.charAt(i);
            if (ch >= 0x20 && ch != 0x7F) sb.append(ch);
        }
        return sb.toString().trim();
    }

    private static String xmlEsc(String s) {
        // Escapes the four characters that would break a double-quoted XML attribute.
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ============================================================ prefs / args

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static int curPage(SharedPreferences sp) {
        // A stored value outside 1 through 8 is clamped, and a missing one defaults to page 1.
        int p = sp.getInt(K_CUR, 1);
        if (p < 1) p = 1;
        if (p > MAX_PAGES) p = MAX_PAGES;
        return p;
    }

    private static boolean isTrue(String s) {
        // Only these five words count as true, with letter case ignored except for "1"; everything
        // else is false.
        if (s == null) return false;
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)
                || "yes".equalsIgnoreCase(s) || "open".equalsIgnoreCase(s);
    }

    private static JSONObject bodyJson(String body) {
        if (body != null && body.trim().startsWith("{")) {
            try { return new JSONObject(body); } catch (Throwable ig) {}
        }
        return new JSONObject();
    }

    private static String arg(String q, JSONObject b, String key) {
        // A non-empty query value wins even when the body also has the key; an empty query value
        // falls through to the body.
        String v = qs(q, key);
        if (v.length() > 0) return v;
        return b != null ? b.optString(key, "") : "";
    }

    private static int intArg(String q, JSONObject b, String k, int def) {
        String v = qs(q, k);
        if (v.length() > 0) {
            // Decimal text is truncated, so "3.9" gives 3. The body is tried as an int, then as
            // numeric text, and unparsable input returns def.
            try { return (int) Double.parseDouble(v.trim()); } catch (Throwable ig) {}
        }
        if (b != null && b.has(k)) {
            try { return b.getInt(k); } catch (Throwable ig) {
                try { return (int) Double.parseDouble(b.optString(k, "").trim()); } catch (Throwable ig2) {}
            }
        }
        return def;
    }

    private static String qs(String query, String key) {
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int eq = part.indexOf('=');
            // Parts without "=" or with an empty key are skipped. Keys match ignoring case and the
            // first match wins. Values are URL-decoded, so "+" becomes a space.
            if (eq <= 0) continue;
            if (part.substring(0, eq).equalsIgnoreCase(key)) {
                return dec(part.substring(eq + 1));
            }
        }
        return "";
    }

    private static String dec(String s) {
        // On a decoding failure the raw text is returned unchanged.
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    private static String err(String msg) {
        // The JSON is built by hand, so esc must handle every character that could break the
        // quoted message.
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslash, double quote, newline and carriage return are escaped; other control
        // characters, such as tab, become spaces.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String brief(Throwable t) {
        // Messages are cut to 120 characters, and a null or empty message falls back to the
        // throwable's own string.
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
