/*
 * Serves the local update endpoints: handle() routes a request under the update prefix to a cached
 * state reply, a version check or an acknowledgement, always answering with a JSON string. check()
 * reads the backend version, compares it with LOCAL_BUILD, stores the result in SharedPreferences
 * and may ask showNotice() to raise a dialog on the main thread. The shared prefs object is
 * assigned lazily inside handle() under LOCK, so every path reads and writes it while holding that
 * lock. When no Context was ever supplied, sp stays null and caching, throttling and ack are all
 * skipped.
 */
package cc.mimetix.cast.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cc.mimetix.cast.K;
import cc.mimetix.cast.Keys;
import cc.mimetix.cast.L;
import cc.mimetix.cast.U;
import cc.mimetix.cast.VersionCmp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * UpdateCheckApi — 联网检查最新版本的本地接口。
 *
 *   1. GET/POST /api/f/update          设备信息 + 上次检查结果（本地缓存，不联网）
 *   2. POST     /api/f/update/check    联网请求后台 cast/version 比对版本；
 *                                      6 小时内复用缓存，force=1 强制联网
 *   3. POST     /api/f/update/ack      用户看过提醒，记录“上次提醒时间”，防反复弹窗
 *
 * 设计：
 *   - 只提示、不自动安装。
 *   - 自动提醒 12 小时内只弹一次；force=1 时不受此限制。
 */
public final class UpdateCheckApi {

    public static final String LOCAL_BUILD = "53"; // 本机构建号
    private static final String PREFIX = "/api/f/update";
    private static final String SP = "kongcast_t5_update";
    private static final long CACHE_MS = 6L * 3600L * 1000L;   // 6 小时内不重复联网
    private static final long NOTICE_MS = 12L * 3600L * 1000L; // 12 小时内自动提醒只弹一次
    private static final Object LOCK = new Object();
    /**
     * Stays null until the first handle() call that passes a non-null Context. Every reader checks
     * it for null first.
     */
    private static SharedPreferences sp;  // 在 handle 的同步块里首次赋值
    /**
     * Bound to the main looper so that dialogs can be built from the network thread that runs
     * check().
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private UpdateCheckApi() {}

    private static final String K_LATEST = "latest";
    private static final String K_DOWNLOAD = "download";
    private static final String K_NOTES = "notes";
    private static final String K_HAS = "has_update";
    private static final String K_CHECK_AT = "last_check_at";
    private static final String K_SHOWN_AT = "last_shown_at";

    /** 命中本前缀返回 JSON 字符串，非本前缀返回 null。 */
    public static String handle(Context ctx, String method, String path, String query, String body) {
        if (path == null) return null;
        // The exact prefix or prefix plus "/" is accepted, so a path such as "/api/f/updatex" is
        // rejected rather than misrouted.
        if (!path.equals(PREFIX) && !path.startsWith(PREFIX + "/")) return null;
        // For example, "/api/f/update/check/" gives "check/", and the loop below strips it to
        // "check". The bare prefix gives "".
        String rest = path.length() > PREFIX.length() ? path.substring(PREFIX.length() + 1) : "";
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        JSONObject b = bodyJson(body);
        synchronized (LOCK) {
            try {
                // sp is set only once, from the first non-null Context, and later contexts are
                // ignored.
                if (ctx != null && sp == null) sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
                String act = arg(query, b, "act");
                // An act argument from the query or body overrides the path segment, so
                // "/api/f/update?act=ack" acts as ack.
                if (act.length() == 0) act = rest;
                if (act.length() == 0 || "state".equals(act)) return state();
                if ("check".equals(act)) return check(ctx, query, b);
                if ("ack".equals(act) || "dismiss".equals(act)) {
                    // commit() writes synchronously, so the next showNotice() call already sees
                    // the new time.
                    if (sp != null) sp.edit().putLong(K_SHOWN_AT, System.currentTimeMillis()).commit();
                    return ok("已记下，自动提醒会延后 12 小时");
                }
                return err("不认识的更新接口：" + act + "（可用 check / state / ack）");
            } catch (Throwable e) {
                // Any failure, including a network error or a missing version thrown by check(),
                // becomes an ok=false reply instead of propagating.
                return err("检查更新接口出错：" + brief(e));
            }
        }
    }

    /** 联网请求后台 cast/version。force=1 强制联网，否则 6 小时内复用本地缓存。 */
    private static String check(Context ctx, String query, JSONObject body) throws Exception {
        // Only the exact strings "1" and "true" force a fetch. "TRUE" or "yes" do not.
        boolean force = "1".equals(arg(query, body, "force")) || "true".equals(arg(query, body, "force"));
        // notify=0 时只检查不弹窗
        boolean notify = !"0".equals(arg(query, body, "notify"));
        // 6 小时内不重复联网（除非 force）
        long now = System.currentTimeMillis();
        // With the default check time 0 the difference is huge, so the first call always goes
        // online. A check 5 hours ago (5h < 6h) returns the cache instead.
        if (!force && sp != null && now - sp.getLong(K_CHECK_AT, 0) < CACHE_MS) {
            JSONObject r = stateJson();
            r.put("message", "6 小时内已检查过，这里显示的是缓存结果（force=1 可强制联网复查）");
            return r.toString();
        }
        String raw = U.postJson(K.API_VERSION, "{}", 8000);
        JSONObject j = new JSONObject(raw);
        JSONObject d = j.optJSONObject("data");
        // Version, download and notes are looked up under alternative keys in "data" first, then
        // in the top-level object when that gives nothing.
        String latest = d == null ? "" : U.str(d, "version", "latest_version", "latest");
        if (latest.length() == 0) latest = U.str(j, "version", "latest");
        // Throwing here leaves the cache untouched, so the next call goes online again instead of
        // caching an empty version.
        if (latest.length() == 0) throw new IllegalStateException("后台没有返回版本号");
        String download = d == null ? "" : U.str(d, "download_url", "downloadUrl", "url");
        if (download.length() == 0) download = U.str(j, "download_url", "downloadUrl");
        String notes = d == null ? "" : U.str(d, "notes", "changelog");
        boolean hasUpdate = cmpVersion(latest.trim(), LOCAL_BUILD) > 0;
        // Everything is written with the check time in one commit, so stateJson() never sees a
        // half-updated result.
        if (sp != null) sp.edit().putLong(K_CHECK_AT, now).putString(K_LATEST, latest)
                .putString(K_DOWNLOAD, download).putString(K_NOTES, notes)
                .putBoolean(K_HAS, hasUpdate).commit();
        L.i("Update", "联网检查更新：本机构建号=" + LOCAL_BUILD + " 对外版本=" + K.VERSION
                + " 后台=" + latest + " 有新版=" + hasUpdate + " 下载=" + (download.length() == 0 ? "无" : download));
        // Called while LOCK is still held. The dialog itself is only posted, so the lock is not
        // held while the user reads it.
        if (hasUpdate && notify) showNotice(latest, download, notes, force);
        JSONObject r = stateJson();
        r.put("online", true);
        r.put("message", hasUpdate ? "发现新版本 " + latest : "已是最新版本");
        return r.toString();
    }

    /** 电视端顶层 Activity 上弹窗提示发现新版本。非 force 时 12 小时内只弹一次，避免刷屏。 */
    private static void showNotice(final String latest, final String download, final String notes, boolean force) {
        final Activity a = topActivity();
        // The Activity is looked up before the throttle test and captured for the posted task.
        if (a == null || a.isFinishing()) return;
        long now = System.currentTimeMillis();
        // With NOTICE_MS at 12 hours, a notice shown 3 hours ago suppresses this one unless force
        // is set.
        if (!force && sp != null && now - sp.getLong(K_SHOWN_AT, 0) < NOTICE_MS) return;
        UI.post(new Runnable() { @Override public void run() {
            try {
                // Rechecked because the Activity may have begun finishing between the post and
                // this run.
                if (a.isFinishing()) return;
                // Notes longer than 200 characters are cut to 200 plus an ellipsis so the dialog
                // stays readable.
                String msg = "当前版本 " + safe(K.VERSION) + "，后台已发布 " + safe(latest) + "。"
                        + (notes == null || notes.length() == 0 ? "" : "\n更新说明：" + (notes.length() > 200 ? notes.substring(0, 200) + "…" : notes))
                        + (download == null || download.length() == 0 ? "\n后台暂未提供下载地址，请到官网下载后手动安装。" : "");
                AlertDialog.Builder b = new AlertDialog.Builder(a);
                b.setTitle("电视助手 · 发现新版本");
                b.setMessage(msg);
                // The download button exists only when a URL is known. Otherwise the message tells
                // the user to install manually.
                if (download != null && download.length() > 0) {
                    b.setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            // NEW_TASK lets the viewer start as its own task. A failure to resolve
                            // the URI is only logged.
                            try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(download)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); a.startActivity(it); }
                            catch (Throwable e) { L.w("Update", "打开下载地址失败：" + brief(e)); }
                        }
                    });
                }
                // A null listener just dismisses the dialog. The shown time below is recorded
                // either way.
                b.setNegativeButton("稍后提醒", null);
                b.setCancelable(true);
                b.show();
                // 记下“上次提醒时间”，12 小时内不再自动弹
                if (sp != null) sp.edit().putLong(K_SHOWN_AT, System.currentTimeMillis()).commit();
            } catch (Throwable e) { L.w("Update", "电视上提示更新失败：" + brief(e)); }
        }});
    }

    /** 给网页端展示当前缓存的检查结果。不联网。 */
    private static String state() {
        JSONObject j = stateJson();
        try { j.put("message", "调用 check 才会联网；这里只回上次检查结果"); } catch (Throwable e) {}
        return j.toString();
    }

    /**
     * Falls back to empty strings, false and 0 when sp is null, so the reply shape is the same
     * before any check.
     */
    private static JSONObject stateJson() {
        JSONObject o = new JSONObject();
        try {
            String latest = "", download = "", notes = "";
            boolean has = false; long at = 0;
            if (sp != null) {
                latest = sp.getString(K_LATEST, "");
                download = sp.getString(K_DOWNLOAD, "");
                notes = sp.getString(K_NOTES, "");
                has = sp.getBoolean(K_HAS, false);
                at = sp.getLong(K_CHECK_AT, 0);
            }
            o.put("ok", true);
            o.put("current", safe(K.VERSION));
            o.put("latest", latest);
            o.put("has_update", has);
            o.put("download", download);
            o.put("notes", notes);
            o.put("checked_at", at);
            // Defaults to false. check() overwrites it with true only after a real fetch.
            o.put("online", false);
            o.put("note", "更新只提示、不自动安装；电视端安装需要用户用遥控器确认。");
        } catch (Throwable ignore) {}
        return o;
    }

    /** 比较版本号，返回 >0 表示 a 比 b 新 */
    private static int cmpVersion(String a, String b) {
        return VersionCmp.compare(a, b);
    }

    /** 通过反射读取 Keys.top 里弱引用保存的当前 Activity。 */
    private static Activity topActivity() {
        try {
            // Reads the static field "top" by reflection. Any lookup failure, a non-WeakReference
            // value or a collected referent yields null, and no dialog is shown.
            Field f = Keys.class.getDeclaredField("top"); f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof WeakReference) { Object a = ((WeakReference) v).get(); if (a instanceof Activity) return (Activity) a; }
        } catch (Throwable e) {}
        return null;
    }

    // ── 小工具 ────────────────────────────────────────────
    private static JSONObject bodyJson(String body) { try { return body != null && body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject(); } catch (Throwable e) { return new JSONObject(); } }
    /**
     * A non-empty query value wins over the same key in the JSON body.
     */
    private static String arg(String q, JSONObject body, String n) { String v = queryValue(q, n); if (v.length() > 0) return v; return body == null ? "" : body.optString(n, ""); }
    /**
     * Names match case-insensitively and the first match wins. Parts with an empty name or no "="
     * are skipped.
     */
    private static String queryValue(String q, String n) { if (q == null || q.length() == 0) return ""; for (String part : q.split("&")) { int i = part.indexOf('='); if (i > 0 && part.substring(0, i).equalsIgnoreCase(n)) return dec(part.substring(i + 1)); } return ""; }
    private static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Throwable e) { return s; } }
    private static String ok(String msg) { try { return new JSONObject().put("ok", true).put("message", msg).toString(); } catch (Throwable e) { return "{\"ok\":true}"; } }
    /**
     * Built by hand with esc() rather than through JSONObject, so reporting an error cannot itself
     * throw.
     */
    private static String err(String msg) { return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}"; }
    private static String esc(String s) { if (s == null) return ""; return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replaceAll("[\\u0000-\\u001f]", " "); }
    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Messages are capped at 120 characters. An empty message falls back to the throwable's
     * toString().
     */
    private static String brief(Throwable e) { String s = e == null || e.getMessage() == null ? "" : e.getMessage(); if (s.length() > 120) s = s.substring(0, 120); return s.length() == 0 ? String.valueOf(e) : s; }
}
