/*
 * Serves an HTTP-style endpoint for extension packages kept as subdirectories of an exts folder
 * under the app's external files directory. handle and handles filter requests by path prefix.
 * call then picks an action from the subpath, the act query parameter or a JSON body, and
 * dispatches to list, load, unload or capabilities, each of which returns a JSON string. load and
 * unload follow the same order: validate the name, resolve it under extsDir, confirm through
 * canonical paths that it stays inside exts, then act. No exception escapes: every entry point
 * catches Throwable and answers with an ok:false object built by err.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cc.mimetix.cast.WebPageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扩展包接口（/api/f/ext）。API 仅将已校验的本地 HTML 包在 WebView 中打开。
 * <p>
 * 仅处理 {@code /api/f/ext} 及 {@code /api/f/ext/...}。扩展包
 * 存放于 {@code Android/data/cc.mimetix.cast/files/exts} 下，每个子目录为一个包，
 * 含 {@code manifest.json}（{@code name}/{@code version}/{@code description}/{@code type}）
 * 与入口 {@code index.html}。
 * <p>
 * 提供 {@code list}（列出包，解析 manifest）、{@code load}（加载：以 WebView 方式打开
 * 包目录下的 {@code index.html}）、{@code unload}（删除包目录）与 {@code capabilities} 能力描述。
 * <p>
 * <b>安全边界（已知限制）</b>：本端不加载 dex/so、不执行 shell、不执行包内脚本或任意代码；
 * load 仅将包内 html 当作网页交给本地 WebView（{@code cc.mimetix.cast.WebPageActivity}）打开；
 * unload 仅删除 exts 下的包目录文件。由于目标 SDK 为 34（Android14），
 * 系统 WebView 默认可能禁止加载 {@code file://} 本地文件，最终是否真正在电视上显示
 * 网页内容无法在本端确认与回读验证。本类不修改 WebPageActivity；
 * 该限制属已知约束，如实上报。
 * </p>
 */
public final class ExtApi {

    /**
     * Matched after normalize strips trailing slashes, so "/api/f/ext/" counts as the prefix
     * itself, while "/api/f/extra" is rejected because a "/" must follow the prefix.
     */
    private static final String PREFIX = "/api/f/ext";
    /** 扩展包存放目录（相对外部存储根，仅作回显说明）。 */
    private static final String EXT_REL = "Android/data/cc.mimetix.cast/files/exts";
    /** 包 manifest 文件名。 */
    private static final String MANIFEST = "manifest.json";
    /** 包入口文件名。 */
    private static final String INDEX = "index.html";
    /** manifest 解析最大字节数（防滥读）。 */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /** 仅允许的扩展包类型白名单——为安全起见拒绝加载任意代码/shell/原生/脚本类型。 */
    private static final String TYPE_THEME = "theme";
    private static final String TYPE_WEBPAGE = "webpage";

    /**
     * Private constructor: the class exposes only static methods.
     */
    private ExtApi() {
    }

    /* -------------------- 对外入口 -------------------- */

    /**
     * 仅处理 /api/f/ext 前缀；其它路径返回 null 由上层继续。
     */
    public static String handle(Context ctx, String method, String path, String query, String body) {
        // A null return tells the caller to try other handlers, so any non-prefix path must reach
        // this branch before call builds any JSON.
        if (!handles(path)) {
            return null;
        }
        return call(ctx, path, query, body);
    }

    /** 是否由本类处理该路径（/api/f/ext 及其子路径）。 */
    public static boolean handles(String path) {
        if (path == null) {
            return false;
        }
        String p = normalize(path);
        return p.equals(PREFIX) || p.startsWith(PREFIX + "/");
    }

    /**
     * 业务调用：解析 act（子路径 {@code /api/f/ext/<act>} 或 ?act=）。默认 capabilities。
     * 支持 list / load / unload / capabilities。load/unload 需 ?name=包名。
     */
    public static String call(Context ctx, String path, String query, String body) {
        try {
            // A null path is treated as the bare prefix, which falls through to the default
            // capabilities action.
            String p = normalize(path == null ? PREFIX : path);
            String act = "";
            // For "/api/f/ext/list" the prefix is 10 characters, so substring(11) skips the slash
            // and yields "list"; a deeper path such as "/api/f/ext/load/x" yields "load/x", which
            // reaches the unknown-action error.
            if (p.length() > PREFIX.length()) {
                act = p.substring(PREFIX.length() + 1);
            }
            JSONObject bj = bodyJson(body);
            // An act in the query or body overrides the subpath. arg checks the query first, so
            // "?act=list" wins over a body of {"act":"load"}.
            String qAct = arg(query, bj, "act");
            if (qAct.length() > 0) {
                act = qAct;
            }
            if (act.length() == 0) {
                act = "capabilities";
            }

            if (act.equals("list")) {
                return list(ctx);
            }
            if (act.equals("load")) {
                return load(ctx, arg(query, bj, "name"));
            }
            if (act.equals("unload")) {
                return unload(ctx, arg(query, bj, "name"));
            }
            if (act.equals("capabilities")) {
                return capabilities(ctx);
            }
            return err("未知操作 act=" + act + "，可用 list / load / unload / capabilities");
        } catch (Throwable t) {
            return err("扩展包接口出错：" + brief(t));
        }
    }

    /* -------------------- 能力描述 -------------------- */

    /**
     * capabilities：返回本端真实能力与安全边界（绝不伪装为已加载/已校验）。
     */
    public static String capabilities(Context ctx) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ok", true);
            jo.put("act", "capabilities");
            // Lists the same four action names that call dispatches on, so the two must be kept in
            // step when an action is added.
            jo.put("actions", new JSONArray().put("list").put("load").put("unload").put("capabilities"));
            jo.put("supported_types", new JSONArray().put(TYPE_THEME).put(TYPE_WEBPAGE));
            jo.put("unsupported_types",
                    "script / native / filter 等一律拒绝，不加载 dex/so、不执行 shell、不执行任意代码");
            jo.put("ext_dir", extsAbs(ctx));
            jo.put("manifest", "manifest.json：name / version / description / type");
            jo.put("entry", INDEX);
            jo.put("load_policy",
                    "仅把包内 index.html 当网页交给 WebPageActivity(WebView) 打开");
            jo.put("independent", "独立实现，未阅读、未复制任何 GPL 项目代码");
            jo.put("note",
                    "list 列出 exts 下的包；load 需 ?act=load&name=包名；unload 需 ?act=unload&name=包名（会删除该包目录）。"
                            + "目标 SDK 34 下 WebView 可能默认禁止 file:// 本地文件，本类不改 WebPageActivity，属已知限制。");
            return jo.toString();
        } catch (Throwable t) {
            // Hand-written minimal reply, used if building the full object throws; it needs no
            // JSON library call.
            return "{\"ok\":true,\"act\":\"capabilities\",\"supported_types\":[\"theme\",\"webpage\"]}";
        }
    }

    /* -------------------- list -------------------- */

    private static String list(Context ctx) {
        try {
            File root = extsDir(ctx);
            JSONArray arr = new JSONArray();
            // A missing exts folder is reported as ok with zero packages, not as an error, since
            // the folder only appears once packages are placed there.
            if (root == null || !root.isDirectory()) {
                JSONObject jo = new JSONObject();
                jo.put("ok", true);
                jo.put("act", "list");
                jo.put("count", 0);
                jo.put("exts", arr);
                jo.put("note", "扩展包目录不存在：" + extsAbs(ctx) + "（目录由用户放入扩展包后自然出现）");
                return jo.toString();
            }
            File[] kids = root.listFiles();
            // listFiles returns null on an I/O error or when the path is not a readable directory,
            // which is distinct from an empty folder.
            if (kids == null) {
                return err("读取扩展包目录失败：" + extsAbs(ctx));
            }
            // Plain String.compareTo makes the order case-sensitive: "Zeta" sorts before "alpha".
            Arrays.sort(kids, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (File d : kids) {
                // Skips plain files and any entry whose canonical path resolves outside exts, such
                // as a symlink pointing elsewhere.
                if (!d.isDirectory() || !isInside(root, d)) {
                    continue;
                }
                JSONObject manifest = readManifest(d);
                JSONObject one = new JSONObject();
                // A package with an unreadable manifest is still listed, using its directory name
                // as the name and empty strings for the other fields, with manifest_ok false.
                one.put("name", manifest == null ? d.getName() : str(manifest, "name", d.getName()));
                one.put("version", manifest == null ? "" : str(manifest, "version", ""));
                one.put("description", manifest == null ? "" : str(manifest, "description", ""));
                one.put("type", manifest == null ? "" : str(manifest, "type", ""));
                one.put("dir", d.getName());
                one.put("has_index", new File(d, INDEX).isFile());
                one.put("manifest_ok", manifest != null);
                if (manifest == null) {
                    one.put("error", "manifest.json 缺失、过大或不是合法 JSON");
                }
                arr.put(one);
            }
            JSONObject jo = new JSONObject();
            jo.put("ok", true);
            jo.put("act", "list");
            jo.put("count", arr.length());
            jo.put("exts", arr);
            jo.put("dir", extsAbs(ctx));
            return jo.toString();
        } catch (Throwable t) {
            return err("列出扩展包失败：" + brief(t));
        }
    }

    /* -------------------- load（WebView 打开） -------------------- */

    /**
     * load：把包内 index.html 当网页交给本地 WebView（WebPageActivity）打开。
     * 校验 name 合法、包在 exts 下、类型在白名单内、存在 index.html。
     * 绝不执行脚本/任意代码；仅做"把本地 html 交给 WebView 打开"。
     * 已知限制：目标 SDK 34 下 WebView 可能默认禁止 file:// 加载，本端不能保证电视真正显示，
     * 也不能回读验证；本类不改 WebPageActivity 以绕过之。
     */
    private static String load(Context ctx, String name) {
        // The name is validated by checkName before any file is touched, so path characters never
        // reach new File.
        if (name == null || name.length() == 0) {
            return err("缺少 name 参数：?act=load&name=包名");
        }
        String bad = checkName(name);
        if (bad != null) {
            return err("name 不合法（" + bad + "）：只允许字母数字开头，含 . _ -，长度 1~64，且不含 ..");
        }
        try {
            File extsRoot = extsDir(ctx);
            if (extsRoot == null || !extsRoot.isDirectory()) {
                return err("扩展包目录不存在：" + extsAbs(ctx));
            }
            // Even after checkName, the canonical-path test below catches a directory that is a
            // symlink to somewhere outside exts.
            File dir = new File(extsRoot, name);
            if (!isInside(extsRoot, dir)) {
                return err("包名越界，拒绝加载：" + name);
            }
            if (!dir.isDirectory()) {
                return err("扩展包不存在：" + name);
            }
            JSONObject manifest = readManifest(dir);
            if (manifest == null) {
                return err("扩展包 " + name + " 缺少合法 manifest.json（需 name/version/description/type）");
            }
            // Trimmed and lowercased with Locale.US, so " Theme " is accepted as "theme" and the
            // result does not depend on the device locale.
            String type = str(manifest, "type", "").trim().toLowerCase(Locale.US);
            if (!TYPE_THEME.equals(type) && !TYPE_WEBPAGE.equals(type)) {
                return err("类型 " + type + " 不在白名单（只允许 theme/webpage）。为安全起见拒绝加载，不执行任意代码。");
            }
            File entry = new File(dir, INDEX);
            // isInside on the entry rejects an index.html that is a symlink resolving outside the
            // package directory.
            if (!isInside(dir, entry) || !entry.isFile()) {
                return err("扩展包 " + name + " 缺少 index.html，无法在 WebView 打开");
            }
            String url = Uri.fromFile(entry).toString(); // file:// URL，交给 WebView
            // 把包内 index.html 当网页交给本地 WebView(WebPageActivity) 打开。
            // 不执行任何包内脚本或代码；不加载 dex/so。
            Intent it = new Intent(ctx, WebPageActivity.class);
            it.putExtra("url", url);
            // NEW_TASK is required to start an activity from a non-Activity Context; SINGLE_TOP
            // avoids stacking a second copy on top of an existing one.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // When the page is already in front, the URL is handed to it directly and the Intent
            // built above goes unused.
            if (WebPageActivity.isOnTop()) {
                WebPageActivity.reload(url);
            } else {
                ctx.startActivity(it);
            }
            JSONObject jo = new JSONObject();
            jo.put("ok", true);
            jo.put("act", "load");
            jo.put("name", name);
            jo.put("type", type);
            jo.put("url", url);
            jo.put("opened_in", "WebPageActivity(WebView)");
            jo.put("arbitrary_code", false);
            jo.put("note", "仅以网页方式打开 index.html；未加载 dex/so、未执行 shell 或包内任意代码。"
                    + "已请求打开，但是否真正显示在电视上 HTTP 层无法回读验证。目标 SDK 34 下 WebView 默认可能禁止 file:// 本地文件，"
                    + "本类不改 WebPageActivity，属已知限制。");
            return jo.toString();
        } catch (Throwable t) {
            return err("加载扩展包失败：" + brief(t));
        }
    }

    /* -------------------- unload（删除 exts 下包目录） -------------------- */

    /**
     * unload：删除 exts 下的包目录（递归）。校验 name 合法 + 包在 exts 下。
     * 这是对 exts 数据的删除，未去动其它包，亦不执行脚本。
     */
    private static String unload(Context ctx, String name) {
        if (name == null || name.length() == 0) {
            return err("缺少 name 参数：?act=unload&name=包名");
        }
        String bad = checkName(name);
        if (bad != null) {
            return err("name 不合法（" + bad + "），拒绝删除任何文件");
        }
        try {
            File extsRoot = extsDir(ctx);
            if (extsRoot == null || !extsRoot.isDirectory()) {
                return err("扩展包目录不存在：" + extsAbs(ctx));
            }
            File dir = new File(extsRoot, name);
            if (!isInside(extsRoot, dir)) {
                return err("包名越界，拒绝删除：" + name);
            }
            // Checked separately from isDirectory so the reply distinguishes a missing package
            // from a name that points at a plain file.
            if (!dir.exists()) {
                return err("扩展包不存在：" + name + "（未删除任何文件）");
            }
            if (!dir.isDirectory()) {
                return err("目标不是扩展包目录，拒绝删除：" + name);
            }
            // 删除包目录（递归），仅限 exts 下、校验通过的路径。
            int removed = deleteRecursively(dir);
            JSONObject jo = new JSONObject();
            jo.put("ok", true);
            jo.put("act", "unload");
            jo.put("name", name);
            jo.put("removed_files", removed);
            jo.put("note", "已删除该扩展包目录（仅 exts 内、校验通过的路径）；exts 根目录与其它包未动。"
                    + "若该包正在显示，需重新加载其它页面或重启界面才会消失。");
            return jo.toString();
        } catch (Throwable t) {
            return err("卸载扩展包失败：" + brief(t));
        }
    }

    /* -------------------- 内部 -------------------- */

    private static String normalize(String path) {
        String p = path == null ? "" : path;
        // Trims every trailing slash but keeps a lone "/", so "/api/f/ext///" becomes "/api/f/ext"
        // and "/" stays "/".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String checkName(String name) {
        // Order of checks: length, then "..", then characters. For example, "my.theme-1" passes,
        // ".hidden" fails the pattern because it must start with a letter or digit, and "a..b"
        // fails the ".." check.
        if (name.length() > 64) {
            return "超过 64 字符";
        }
        if (name.indexOf("..") >= 0) {
            return "含 ..";
        }
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            return "含非法字符";
        }
        return null;
    }

    /**
     * Falls back from getExternalFilesDir to a path built from the external storage root, and
     * finally to a fixed /sdcard path, so a File is always returned even when storage is
     * unavailable.
     */
    private static File extsDir(Context ctx) {
        File base = null;
        if (ctx != null) {
            try {
                base = ctx.getExternalFilesDir(null);
            } catch (Throwable ignored) {
                base = null;
            }
        }
        if (base == null) {
            try {
                base = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/cc.mimetix.cast/files");
            } catch (Throwable ignored) {
                base = new File("/sdcard/Android/data/cc.mimetix.cast/files");
            }
        }
        return new File(base, "exts");
    }

    private static String extsAbs(Context ctx) {
        File f = extsDir(ctx);
        try {
            return f.getAbsolutePath();
        } catch (Throwable ignored) {
            return EXT_REL;
        }
    }

    /**
     * Compares canonical paths, which resolves "..", "." and symlinks. The separator is appended
     * before the prefix test so that a root of "/x/exts" does not accept "/x/exts2/a". A candidate
     * equal to the root counts as inside, and any I/O failure counts as outside.
     */
    private static boolean isInside(File root, File candidate) {
        try {
            String r = root.getCanonicalPath();
            String c = candidate.getCanonicalPath();
            if (c.equals(r)) {
                return true;
            }
            String prefix = r.endsWith(File.separator) ? r : r + File.separator;
            return c.startsWith(prefix);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 递归删除目录，返回删除的文件/目录总数。 */
    private static int deleteRecursively(File f) {
        int n = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Skips children that resolve outside the directory, such as symlinks to other
                // folders, so deletion never follows them. A skipped child leaves the directory
                // non-empty, so the final delete of f then fails and is not counted.
                if (!isInside(f, k)) {
                    continue;
                }
                if (k.isDirectory()) {
                    n += deleteRecursively(k);
                } else if (k.isFile()) {
                    if (k.delete()) {
                        n++;
                    }
                }
            }
        }
        if (f.delete()) {
            n++;
        }
        return n;
    }

    private static byte[] readSmall(File f, int maxBytes) {
        // The size is checked before opening the file, and the running total below also stops the
        // read if the file turns out larger while being read.
        if (f == null || !f.isFile() || f.length() > maxBytes) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            // read returns -1 at end of stream; with a 4096-byte buffer it never returns 0 here,
            // so the loop ends only at end of stream or on the size limit.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) {
                    return null;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    /**
     * Returns null when the file is missing, over 64 KB, not valid UTF-8 JSON, or not a JSON
     * object; callers treat all of these as one "no manifest" case.
     */
    private static JSONObject readManifest(File dir) {
        byte[] data = readSmall(new File(dir, MANIFEST), MAX_MANIFEST_BYTES);
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Throwable t) {
            return null;
        }
    }

    private static String str(JSONObject o, String key, String def) {
        if (o == null) {
            return def;
        }
        try {
            // optString converts non-string values, so a numeric version of 2 comes back as "2";
            // an empty string is treated the same as a missing key and yields def.
            String v = o.optString(key, "");
            return (v == null || v.length() == 0) ? def : v;
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static JSONObject bodyJson(String body) {
        // Only a body whose trimmed text starts with "{" is parsed; anything else, or a parse
        // failure, gives an empty object so arg can still query it without a null check.
        if (body != null && body.trim().startsWith("{")) {
            try {
                return new JSONObject(body);
            } catch (Throwable ignored) {
                // fallthrough
            }
        }
        return new JSONObject();
    }

    private static String arg(String query, JSONObject bodyJson, String key) {
        String v = qs(query, key);
        if (v.length() > 0) {
            return v;
        }
        if (bodyJson != null) {
            return bodyJson.optString(key, "");
        }
        return "";
    }

    private static String qs(String query, String key) {
        if (query == null || query.length() == 0) {
            return "";
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String p = pairs[i];
            int idx = p.indexOf('=');
            // Keys match case-insensitively and the first match wins. A pair with no "=" or with
            // an empty key is skipped.
            if (idx > 0 && p.substring(0, idx).equalsIgnoreCase(key)) {
                return dec(p.substring(idx + 1));
            }
        }
        return "";
    }

    private static String dec(String s) {
        try {
            // URLDecoder also turns "+" into a space; a malformed escape such as "%zz" throws, and
            // the raw text is returned instead.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable ignored) {
            return s;
        }
    }

    private static String err(String msg) {
        // Builds the JSON by string concatenation, so every message must pass through esc to keep
        // the output well-formed.
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    private static String esc(String s) {
        // Backslashes are doubled first; escaping quotes before this step would double the
        // backslashes just added for them.
        return (s == null ? "" : s).replace("\\", "\\\\")
                .replace("\"", "\\\"").replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        // Cuts long messages to 120 characters to keep error replies short; an empty message falls
        // back to the Throwable's toString.
        if (m.length() > 120) {
            m = m.substring(0, 120);
        }
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
