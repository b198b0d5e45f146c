/*
 * Serves a small JSON API for the TV-local app launcher. Requests arrive through handle, or call
 * directly, and the action is read from the path after PREFIX, from an act argument, or defaults
 * to capabilities. It then goes to list, search, open or recent. list and search both read
 * installed packages through installedApps. open starts an app and records it in the RECENT list,
 * which recent reads back. Every reply is a JSON string, and any failure becomes an ok:false
 * object rather than an exception.
 */
package cc.mimetix.cast.feature;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherApi {

    /**
     * Paths are matched after trailing slashes are stripped, and any segment after this prefix
     * names the action.
     */
    private static final String PREFIX = "/api/f/launcher";
    /**
     * The cap is applied after sorting, so when there are more packages than this, the ones
     * dropped are the last by display name.
     */
    private static final int MAX_ITEMS = 300;
    /**
     * Longer search terms are rejected before any package scan is done.
     */
    private static final int MAX_Q_CHARS = 120;
    private static final int MAX_RECENT = 20;

    /**
     * 最近启动记录只放内存，进程重启即清空。不写文件、不上传。
     */
    private static final ArrayList<Recent> RECENT = new ArrayList<Recent>();
    /**
     * Every read and write of RECENT happens while holding this lock, because ArrayList is not
     * thread-safe and remember and recent can run concurrently.
     */
    private static final Object RECENT_LOCK = new Object();

    private LauncherApi() {
    }

    /**
     * 非自己的前缀返回 null。
     */
    public static String handle(Context context, String method, String path, String query, String body) {
        // A null return, as opposed to an error JSON, tells the caller that this path belongs to
        // some other handler.
        if (!handles(path)) {
            return null;
        }
        return call(context, method, path, query, body);
    }

    public static boolean handles(String path) {
        if (path == null) {
            return false;
        }
        String p = path;
        // Trailing slashes are stripped but a lone "/" is kept. "/api/f/launcher/" matches, while
        // "/api/f/launcherX" does not, because a longer path must continue with "/".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.equals(PREFIX) || p.startsWith(PREFIX + "/");
    }

    public static String call(Context context, String method, String path, String query, String body) {
        try {
            // A null path is treated as the bare prefix, so it ends up at capabilities.
            String p = path == null ? PREFIX : path;
            while (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            String act = "";
            if (p.length() > PREFIX.length()) {
                // The rest of the path after "PREFIX/" becomes the action. For example,
                // "/api/f/launcher/search" gives "search", and "/api/f/launcher/a/b" gives "a/b",
                // which matches no action.
                act = p.substring(PREFIX.length() + 1);
            }
            JSONObject b = bodyJson(body);
            // A non-empty act from the query string or body overrides the action taken from the
            // path.
            String actArg = arg(query, b, "act");
            if (actArg.length() > 0) {
                act = actArg;
            }
            if (act.length() == 0) {
                act = "capabilities";
            }

            if (act.equals("list")) {
                return list(context, query, b);
            }
            if (act.equals("search")) {
                return search(context, query, b);
            }
            if (act.equals("open")) {
                return open(context, query, b);
            }
            if (act.equals("recent")) {
                return recent();
            }
            if (act.equals("capabilities")) {
                return capabilities();
            }
            return err("未知操作 act=" + act + "，可用 list / search / open / recent / capabilities");
        } catch (Throwable e) {
            return err("启动器接口出错：" + brief(e));
        }
    }

    public static String capabilities() {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("launcher", true);
            o.put("list", true);
            o.put("search", true);
            o.put("open", true);
            o.put("recent", true);
            o.put("scope", "tv_local");
            o.put("recent_persisted", false);
            o.put("max_items", MAX_ITEMS);
            o.put("max_recent", MAX_RECENT);
            o.put("note", "列的是电视本机 PackageManager 里的应用，启动的也是电视上的 App；不会读/启动手机会话上的应用。recent 只存内存，进程重启即清空。手机侧可用 ?act=list 列电视应用、?act=search&q=关键词 过滤、?act=open&pkg=包名 启动、?act=recent 看最近启动。");
            return o.toString();
        } catch (Throwable e) {
            // This hand-written literal is returned if building the JSON object throws, so the
            // capability flags still reach the client.
            return "{\"ok\":true,\"launcher\":true,\"list\":true,\"search\":true,\"open\":true,\"recent\":true,\"scope\":\"tv_local\"}";
        }
    }

    private static String list(Context context, String query, JSONObject b) throws Exception {
        JSONArray arr = installedApps(context, "");
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("items", arr);
        out.put("count", arr.length());
        // installedApps never returns more than MAX_ITEMS, so this hint appears when exactly 300
        // items come back. That can also happen when exactly 300 packages are installed.
        out.put("note", "电视本机已安装包，显示名取系统 ApplicationInfo.label；launchable=false 表示没有可启动入口（通常是系统服务/隐式组件），点它会失败。" + (arr.length() >= MAX_ITEMS ? "最多回 300 个，列表可能未完整。" : ""));
        return out.toString();
    }

    private static String search(Context context, String query, JSONObject b) throws Exception {
        String q = arg(query, b, "q");
        // "keyword" is accepted as an alias, and is used only when q is empty.
        if (q.length() == 0) {
            q = arg(query, b, "keyword");
        }
        if (q.length() > MAX_Q_CHARS) {
            return err("搜索词太长（上限 " + MAX_Q_CHARS + " 字）");
        }
        JSONArray arr = installedApps(context, q);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("items", arr);
        out.put("count", arr.length());
        out.put("q", q);
        out.put("note", q.length() == 0 ? "没给 q，回的是全量列表（受 " + MAX_ITEMS + " 上限约束）" : "在包名与显示名上做不区分大小写的子串匹配，按显示名排序。");
        return out.toString();
    }

    private static JSONArray installedApps(Context context, String q) throws Exception {
        if (context == null) {
            throw new Exception("上下文为空，无法读取 PackageManager");
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            throw new Exception("系统 PackageManager 不可用");
        }
        List<PackageInfo> pkgs = pm.getInstalledPackages(0);
        // Lowercasing with Locale.US keeps case folding independent of the device locale, for
        // example the Turkish dotted and dotless i.
        String needle = q == null ? "" : q.toLowerCase(Locale.US);
        ArrayList<JSONObject> hits = new ArrayList<JSONObject>();
        if (pkgs != null) {
            for (int i = 0; i < pkgs.size(); i++) {
                PackageInfo pi = pkgs.get(i);
                if (pi == null || pi.packageName == null) {
                    continue;
                }
                String name = labelOf(pm, pi);
                // An empty needle skips filtering, so every package with a name is kept.
                if (needle.length() > 0) {
                    String lp = pi.packageName.toLowerCase(Locale.US);
                    String ln = name.toLowerCase(Locale.US);
                    if (lp.indexOf(needle) < 0 && ln.indexOf(needle) < 0) {
                        continue;
                    }
                }
                // A package is marked system when its ApplicationInfo has FLAG_SYSTEM. A missing
                // ApplicationInfo counts as non-system.
                boolean system = pi.applicationInfo != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                JSONObject o = new JSONObject();
                o.put("package", pi.packageName);
                o.put("name", name);
                o.put("system", system);
                // Each package costs one getLaunchIntentForPackage query. A null intent means open
                // would refuse this package.
                o.put("launchable", pm.getLaunchIntentForPackage(pi.packageName) != null);
                o.put("version", pi.versionName == null ? "" : pi.versionName);
                hits.add(o);
            }
        }
        // Items are ordered by lowercased display name, with ties broken by package name, so apps
        // with the same label come back in a fixed order.
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String na = a.optString("name", "").toLowerCase(Locale.US);
                String nb = b.optString("name", "").toLowerCase(Locale.US);
                int c = na.compareTo(nb);
                if (c != 0) {
                    return c;
                }
                return a.optString("package", "").compareTo(b.optString("package", ""));
            }
        });
        JSONArray arr = new JSONArray();
        // Truncation comes after the sort. With 350 matches, items 0 to 299 in name order are
        // returned.
        int n = Math.min(hits.size(), MAX_ITEMS);
        for (int i = 0; i < n; i++) {
            arr.put(hits.get(i));
        }
        return arr;
    }

    /**
     * The label falls back to the package name when ApplicationInfo is missing, the label is null,
     * or the lookup throws.
     */
    private static String labelOf(PackageManager pm, PackageInfo pi) {
        try {
            if (pi.applicationInfo == null) {
                return pi.packageName;
            }
            CharSequence s = pm.getApplicationLabel(pi.applicationInfo);
            return s == null ? pi.packageName : s.toString();
        } catch (Throwable e) {
            return pi.packageName;
        }
    }

    private static String open(Context context, String query, JSONObject b) throws Exception {
        String pkg = arg(query, b, "pkg");
        if (pkg.length() == 0) {
            // "package" is accepted as an alias for "pkg".
            pkg = arg(query, b, "package");
        }
        if (pkg.length() == 0) {
            return err("没填要启动的包名（pkg）");
        }
        if (context == null) {
            return err("上下文为空，无法启动应用");
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return err("系统 PackageManager 不可用");
        }
        // A null launch intent is caught here, before startActivity, so packages with no launcher
        // entry get a specific message.
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return err("这个包没有可启动的入口（getLaunchIntentForPackage 返回空）：" + pkg + "。通常是系统服务、桌面组件或被禁用的包，电视上点它也打不开。");
        }
        // FLAG_ACTIVITY_NEW_TASK is required when the Context is not an Activity. Without it,
        // startActivity fails on such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return err("找不到能打开这个应用的界面：" + pkg + "（ActivityNotFoundException）");
        } catch (SecurityException e) {
            return err("系统拒绝启动 " + pkg + "：" + brief(e) + "。可能是该应用被禁用、被 ROM 策略拦截，或当前环境不允许后台拉起 Activity。");
        } catch (Throwable e) {
            return err("启动 " + pkg + " 失败：" + brief(e));
        }

        // The label is looked up only after a successful launch. If the lookup fails, the package
        // name is used as the display name.
        String name = pkg;
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            if (pi != null) {
                name = labelOf(pm, pi);
            }
        } catch (Throwable ignored) {
        }
        // Only launches where startActivity did not throw are recorded.
        remember(pkg, name);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("package", pkg);
        out.put("name", name);
        out.put("message", "已向电视发出启动请求：" + name + "（" + pkg + "）");
        out.put("note", "startActivity 返回不代表应用已经画完界面，冷启动慢的应用要等一两秒。启动的是电视本机应用，和手机投屏会话无关。");
        return out.toString();
    }

    private static void remember(String pkg, String name) {
        synchronized (RECENT_LOCK) {
            // A package that is already present has its time and name refreshed and is moved to
            // the front. The size does not change, so no trimming is needed.
            for (int i = 0; i < RECENT.size(); i++) {
                if (pkg.equals(RECENT.get(i).pkg)) {
                    RECENT.get(i).at = System.currentTimeMillis();
                    RECENT.get(i).name = name;
                    RECENT.add(0, RECENT.remove(i));
                    return;
                }
            }
            // New entries go to the front and the oldest are dropped from the tail. With 20
            // entries, adding a 21st removes the last one.
            RECENT.add(0, new Recent(pkg, name, System.currentTimeMillis()));
            while (RECENT.size() > MAX_RECENT) {
                RECENT.remove(RECENT.size() - 1);
            }
        }
    }

    private static String recent() throws Exception {
        JSONArray arr = new JSONArray();
        // The entries are copied into JSON while holding the lock, so a concurrent remember cannot
        // change the list in the middle of the loop.
        synchronized (RECENT_LOCK) {
            for (int i = 0; i < RECENT.size(); i++) {
                Recent r = RECENT.get(i);
                JSONObject o = new JSONObject();
                o.put("package", r.pkg);
                o.put("name", r.name);
                o.put("opened_at", r.at);
                arr.put(o);
            }
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("items", arr);
        out.put("count", arr.length());
        out.put("note", "最近启动记录只存在内存里，最多 20 条；进程重启即清空，不写文件、不上传。列表只含电视本机启动的应用。");
        return out.toString();
    }

    private static JSONObject bodyJson(String body) {
        // A body that does not start with "{" after trimming, or that fails to parse, becomes an
        // empty object, so only query arguments apply.
        if (body == null || !body.trim().startsWith("{")) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    private static String arg(String query, JSONObject b, String key) {
        // The query string wins over the body. An empty query value falls through to the body
        // field of the same name.
        String q = qs(query, key);
        if (q.length() > 0) {
            return q;
        }
        return b == null ? "" : b.optString(key, "");
    }

    private static String qs(String query, String key) {
        if (query == null || query.length() == 0) {
            return "";
        }
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            // Keys are compared case-insensitively and the first match wins, so "Q=tv&q=box"
            // yields "tv". Parts without "=" or with an empty key are skipped.
            if (eq > 0 && p.substring(0, eq).equalsIgnoreCase(key)) {
                return dec(p.substring(eq + 1));
            }
        }
        return "";
    }

    private static String dec(String s) {
        try {
            // URLDecoder turns "+" into a space. Malformed percent escapes cause an exception, and
            // then the raw text is returned.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }

    private static String err(String message) {
        // The error object is built by hand so that it cannot fail. The message passes through esc
        // so that it stays a valid JSON string.
        return "{\"ok\":false,\"message\":\"" + esc(message) + "\"}";
    }

    private static String esc(String s) {
        // Backslashes are escaped first, so the backslashes added when escaping quotes are not
        // doubled again. CR, LF and the other control characters, such as tab, become spaces.
        return (s == null ? "" : s)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ")
                .replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String brief(Throwable t) {
        // The message is cut to 120 characters. When it is empty, the throwable's toString is used
        // instead.
        String msg = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (msg.length() > 120) {
            msg = msg.substring(0, 120);
        }
        return msg.length() == 0 ? String.valueOf(t) : msg;
    }

    /**
     * pkg is the identity used for de-duplication. name and at are changed in place by remember,
     * always while holding RECENT_LOCK.
     */
    private static final class Recent {
        final String pkg;
        String name;
        long at;

        Recent(String pkg, String name, long at) {
            this.pkg = pkg;
            this.name = name;
            this.at = at;
        }
    }
}
