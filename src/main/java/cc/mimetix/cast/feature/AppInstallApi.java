package cc.mimetix.cast.feature;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import cc.mimetix.cast.L;
import cc.mimetix.cast.UploadApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「装到电视」——列出 / 安装 / 删除电视本机 inbox 里的 APK。
 *
 * <p><b>这不是静默安装。</b>本应用不能自动点「确定」。安装 = 把 APK 的
 * {@code content://} 地址交给系统里的<b>安装器</b>（{@code ACTION_VIEW +
 * application/vnd.android.package-archive}），由电视用户用遥控器确认安装。</p>
 *
 * <ul>
 *   <li>单文件尺寸上限 {@link #MAX_APK}，超限直接拒绝；</li>
 *   <li>路径严格收口在 inbox 目录内，装哪个文件只认 inbox 里已有的文件名。</li>
 * </ul>
 *
 * <h3>{@link Provider}（本类嵌套）内容提供者要注册</h3>
 * <p>AndroidManifest.xml 的 {@code <application>} 里加：</p>
 * <pre>{@code
 * <provider
 *     android:name=".feature.AppInstallApi$Provider"
 *     android:authorities="${applicationId}.fileprovider"
 *     android:exported="false"
 *     android:grantUriPermissions="true" />
 * }</pre>
 */
public class AppInstallApi
{
    /** 路由前缀：/api/f/appinstall。 */
    private static final String PREFIX = "/api/f/appinstall";

    /** 单个 APK 上限 300MB。 */
    private static final long MAX_APK = 300L * 1024L * 1024L;

    /** 列表上限，只回前 200 个。 */
    private static final int MAX_ITEMS = 200;

    /** APK 的标准 MIME。 */
    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Only static members are used, so instances are never created.
     */
    private AppInstallApi()
    {
    }

    /**
     * 按 {@code path} 分发。路径不在本接口域内 → null。
     * act 取自路径尾段，query 或 body 里的 act 优先；name 在 query 或 body，都认。
     */
    public static String handle(Context ctx, String method, String path, String query, String body)
    {
        // A null return means the request is not for this endpoint, which lets the caller try
        // other routes.
        if (ctx == null || path == null) return null;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // The path must equal the prefix or continue with a slash, so a path like
        // "/api/f/appinstallx" is not claimed.
        if (!p.equals(PREFIX) && !p.startsWith(PREFIX + "/")) return null;

        // The tail after "PREFIX/" becomes the action, so "/api/f/appinstall/delete" gives
        // "delete". A deeper tail such as "a/b" is kept whole and ends in the unknown-action
        // reply.
        String act = p.length() > PREFIX.length() ? p.substring(PREFIX.length() + 1) : "";
        JSONObject jb = bodyJson(body);
        // arg looks in the query first and then the body, and any non-empty value replaces the
        // action taken from the path.
        String a = arg(query, jb, "act");
        if (a.length() != 0) act = a;
        // The bare prefix with no act anywhere defaults to listing.
        if (act.length() == 0) act = "list";
        try
        {
            if (act.equals("list")) return list(ctx);
            if (act.equals("install")) return install(ctx, query, body);
            if (act.equals("delete")) return delete(ctx, query, body);
            if (act.equals("state")) return state(ctx);
            if (act.equals("capabilities")) return capabilities(ctx);
            return err("未知操作 act=" + act + "，可用 list / install / delete / state / capabilities");
        }
        catch (Throwable t)
        {
            // Because every throwable is caught here, a claimed path always gets a JSON reply
            // rather than an exception.
            L.w("AppInstall", act + " 失败：" + t);
            return err("安装接口出错：" + brief(t));
        }
    }

    // ==================== list：/api/f/appinstall?act=list ====================

    /**
     * 列出 inbox 里的 .apk。每条带 size / mtime / url（{@code /media/{name}}）/
     * valid（是不是合格安装包：非空、不超 MAX_APK、后缀 .apk）；不合格的给 reason。
     */
    private static String list(Context ctx) throws Exception
    {
        File dir = UploadApi.inbox(ctx);
        File[] fs = apks(dir);
        JSONArray items = new JSONArray();
        // apks sorts newest first, so this cap keeps the newest MAX_ITEMS files.
        for (int i = 0; i < fs.length && items.length() < MAX_ITEMS; i++)
        {
            File f = fs[i];
            String name = f.getName();
            long size = f.length();
            // A file is valid only when it is non-empty, no larger than MAX_APK and has the apk
            // extension; the same checks are repeated in install.
            boolean valid = size > 0 && size <= MAX_APK && "apk".equals(ext(name));
            JSONObject it = new JSONObject();
            it.put("name", name);
            it.put("size", size);
            it.put("mtime", f.lastModified());
            it.put("path", f.getAbsolutePath());
            // enc writes spaces as %20, so "my app.apk" gives "/media/my%20app.apk".
            it.put("url", "/media/" + enc(name));
            it.put("valid", valid);
            if (!valid)
            {
                String why;
                // The reasons are checked in a fixed order: empty first, then oversize, then
                // extension.
                if (size <= 0) why = "空文件（可能是上次没传完）";
                else if (size > MAX_APK) why = "超过 " + mb(MAX_APK) + "，装不了这么大的";
                else why = "不是 .apk";
                it.put("reason", why);
            }
            items.put(it);
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("items", items);
        out.put("count", items.length());
        out.put("dir", dir.getAbsolutePath());
        out.put("note", "只列出电视 inbox 里的 .apk（单文件上限 " + mb(MAX_APK) + "）。"
                + "valid 只表示「文件本身能拿去装」，签名是否合规、和已装版本是否兼容、"
                + "这台电视允不允许侧载，都要等系统安装器判断。安装必须由人在电视上确认，"
                + "本应用不会静默安装。"
                + (fs.length > items.length() ? "文件较多，只回前 " + items.length() + " 个。" : ""));
        return out.toString();
    }

    // ==================== install：/api/f/appinstall?act=install&name=xxx.apk ====================

    /**
     * 拉起系统安装器。name 解析到 inbox 里已有文件，开 content:// URI 交给安装器。
     *
     * <p>startActivity 之后的安装结果本应用拿不到，这里只能报「安装界面已拉起」。</p>
     */
    private static String install(Context ctx, String query, String body) throws Exception
    {
        JSONObject jb = bodyJson(body);
        String name = arg(query, jb, "name");
        if (name.length() == 0) return err("没填要安装的 APK 文件名（name）");

        // resolve returns null both for names that fail nameOk and for names that resolve outside
        // the inbox directory.
        File f = resolve(ctx, name);
        if (f == null) return err("文件名不合法：只允许纯文件名（不含 / \\ .. 和控制字符），"
                + "且必须落在电视的 inbox 目录里。收到的是：" + name);
        if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + f.getName() + "。先在手机上把 APK 传上来再点「安装」");
        String ex = ext(f.getName());
        if (!"apk".equals(ex)) return err("只能安装 .apk 文件，这个文件的后缀是 "
                + (ex.length() == 0 ? "（无）" : "." + ex) + "：" + f.getName());
        long size = f.length();
        // A zero-length file is refused before the installer is ever involved.
        if (size <= 0) return err("这个 APK 是空文件（" + f.getName() + "），可能上次没传完，删掉重传");
        if (size > MAX_APK) return err("这个 APK 有 " + mb(size) + "，超过上限 " + mb(MAX_APK)
                + "，电视装不了这么大的包：" + f.getName());

        // 明确查到「不允许安装未知来源应用」时，直接告诉用户去哪里打开。
        Boolean allow = canInstall(ctx);
        // Only an explicit false stops here. A null result (below API 26, or a failed query)
        // continues, and the installer decides.
        if (Boolean.FALSE.equals(allow))
            return err("系统禁止「本应用」安装未知来源应用：请到电视 设置 → 应用 → 特殊应用权限"
                    + "（或「安全」）→ 安装未知应用，把本应用打开后再点一次「安装到电视」。"
                    + "如果在设置里根本找不到这个开关，通常是 AndroidManifest.xml 里还缺 "
                    + "REQUEST_INSTALL_PACKAGES 声明，需要开发侧补上。");

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u;
        try
        {
            // uriFor throws IllegalArgumentException when the authority does not resolve to a
            // provider, and also when the file is outside the inbox or missing. This catch always
            // adds the manifest hint, whatever the cause.
            u = Provider.uriFor(ctx, f);
        }
        catch (IllegalArgumentException iae)
        {
            return err("FileProvider 未配置，读不到这个文件：" + brief(iae)
                    + "。需要在 AndroidManifest.xml 的 <application> 里声明 provider"
                    + "（authorities=\"" + authority(ctx) + "\"，exported=\"false\"，"
                    + "grantUriPermissions=\"true\"）。");
        }
        catch (Throwable t)
        {
            return err("生成文件访问地址失败：" + brief(t));
        }
        i.setDataAndType(u, MIME_APK);
        // The read grant lets the installer open the URI even though the provider is not exported.
        // NEW_TASK is needed because ctx is not required to be an Activity.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 再用 ClipData 携带一次 URI，设置失败可忽略。
        try
        {
            // The ClipData carries the same URI as a second route for the grant. The data URI is
            // already set, so a failure here is ignored.
            i.setClipData(ClipData.newRawUri("apk", u));
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            // This returns as soon as the activity is launched; the install outcome never comes
            // back to this method.
            ctx.startActivity(i);
        }
        catch (ActivityNotFoundException anf)
        {
            return err("找不到能处理 APK 安装的界面（ActivityNotFoundException）："
                    + "这台电视可能没有系统安装器，或被厂商裁掉了。可以试着用电视自带的"
                    + "应用市场装，或换成文件管理器手动打开这个 APK。");
        }
        catch (SecurityException se)
        {
            return err("被系统拒绝（SecurityException）：" + brief(se)
                    + "。常见原因：AndroidManifest.xml 缺 REQUEST_INSTALL_PACKAGES，"
                    + "或这台电视的 ROM 禁止第三方应用拉起安装器。");
        }
        catch (IllegalArgumentException iae)
        {
            return err("系统拒绝了这次安装请求（IllegalArgumentException）：" + brief(iae));
        }
        catch (Throwable t)
        {
            return err("拉起安装器失败：" + brief(t));
        }
        // The log line is written only when startActivity did not throw.
        L.i("AppInstall", "已拉起安装器：" + f.getName() + " " + mb(size));

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("message", "已拉起系统安装器，请在电视上用遥控器点「安装」");
        out.put("needs_user_confirm", true);
        out.put("name", f.getName());
        out.put("size", size);
        out.put("note", "接下来一切由系统安装器决定：可能提示「未知来源」、"
                + "可能提示覆盖安装或降级，也可能因为签名不一致直接失败。"
                + "本应用没有静默安装能力，也不会替你点确认。");
        return out.toString();
    }

    // ==================== delete：/api/f/appinstall?act=delete&name=xxx.apk ====================

    /** 删除 inbox 里的 APK。名字解析同 install，拒路径跳转。 */
    private static String delete(Context ctx, String query, String body) throws Exception
    {
        JSONObject jb = bodyJson(body);
        String name = arg(query, jb, "name");
        if (name.length() == 0) return err("没填要删除的 APK 文件名（name）");
        // Unlike install, no extension or size check follows, so any regular file that passes
        // resolve is removed.
        File f = resolve(ctx, name);
        if (f == null) return err("文件名不合法：只允许纯文件名（不含 / \\ .. 和控制字符）。"
                + "收到的是：" + name);
        if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + f.getName());
        String n = f.getName();
        // The size is read before deleting, because the value reported as freed cannot be read
        // afterwards.
        long size = f.length();
        // A false return from File.delete is reported as a failure, and the file is left in place.
        if (!f.delete()) return err("删不掉这个文件，可能安装器正在读它，等几秒或先关掉安装界面再试");
        L.i("AppInstall", "已删除 " + n + " " + mb(size));
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("name", n);
        out.put("freed", size);
        out.put("message", "已删除：" + n);
        return out.toString();
    }

    // ==================== state ====================

    /** 回当前 inbox 的 APK 数 + 能不能拉起未知来源安装（canRequestPackageInstalls）。 */
    private static String state(Context ctx) throws Exception
    {
        File dir = UploadApi.inbox(ctx);
        File[] fs = apks(dir);
        // The result has three states. Null is written as JSONObject.NULL so the can_install key
        // is always present.
        Boolean can = canInstall(ctx);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dir", dir.getAbsolutePath());
        out.put("count", fs.length);
        out.put("can_install", can == null ? JSONObject.NULL : can);
        out.put("android", Build.VERSION.RELEASE);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("authority", authority(ctx));
        // The note is chosen from three texts. For null, the wording depends on whether the SDK is
        // at least 26; the other two cover allowed and not allowed.
        out.put("note", can == null
                ? "查不到这台电视是否允许安装未知来源应用："
                + (Build.VERSION.SDK_INT >= 26 ? "系统接口异常，无法判断。"
                : "Android 8.0 以下没有「按应用授权」的开关，只有系统级「未知来源」总开关，应用侧没有可查询的接口。")
                + "仍然可以点「安装到电视」试试，最终由系统安装器决定。"
                : can
                ? "系统已允许本应用安装未知来源应用，可以点「安装到电视」。注意：允许了也不等于一定装得上，"
                + "签名不合规、版本降级、包损坏都会被安装器拒绝。"
                : "系统当前不允许本应用安装未知来源应用：请到电视 设置 → 应用 → 特殊应用权限"
                + "（或「安全」）→ 安装未知应用，把本应用打开。若设置里没有这个开关，"
                + "通常是 AndroidManifest.xml 还缺 REQUEST_INSTALL_PACKAGES 声明。");
        return out.toString();
    }

    // ==================== capabilities：能不能静默装 / 哪些装不了 ====================

    /**
     * 说明安装能力与限制：没有静默安装，下面把限制逐条列出来。
     *
     * <p>字段：silent_install（永远 false）、needs_user_confirm（永远 true）、
     * mechanism（能走通的安装路线）、mime、max_apk_bytes、max_apk_text、can_install（同 state）、limits（装不上 / 受限的原因清单）。</p>
     */
    private static String capabilities(Context ctx) throws Exception
    {
        JSONArray limits = new JSONArray();
        limits.put("本应用没有系统签名，也没有 INSTALL_PACKAGES 权限，不能静默安装");
        limits.put("拉起系统安装器后，必须在电视上用遥控器点「安装」，这一步无法跳过");
        limits.put("多数电视默认关闭「安装未知应用」，需要在系统设置里手动打开，否则安装器会直接拒绝");
        limits.put("部分电视/盒子 ROM 完全禁止侧载（没有安装器界面或强制走应用市场），这种情况下装不了");
        limits.put("系统会校验签名与版本：与已装应用签名不一致、或版本号更低（降级），安装器会拒绝");
        limits.put("安装的是手机上传的那份 APK 原文，应用不对它做任何改动，也不校验来源是否可信");
        Boolean can = canInstall(ctx);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("silent_install", false);
        out.put("needs_user_confirm", true);
        out.put("mechanism", "下载到电视本机 inbox → content:// URI（FileProvider 等价实现）"
                + " + ACTION_VIEW + application/vnd.android.package-archive → 系统包安装器");
        out.put("mime", MIME_APK);
        // 300L*1024*1024 is 314572800 bytes, which mb renders as "300MB".
        out.put("max_apk_bytes", MAX_APK);
        out.put("max_apk_text", mb(MAX_APK));
        out.put("can_install", can == null ? JSONObject.NULL : can);
        out.put("limits", limits);
        out.put("note", "一句话：这不是「应用安装一体」里的自动安装，只是「省掉用 U 盘拷 APK 的那一步」。"
                + "和竞品宣传的静默安装不是一回事，我们做不到，也不假装做到。");
        return out.toString();
    }

    // ==================== 工具 ====================

    /**
     * 当前应用是否被允许安装未知来源应用。
     * Android 8+：{@code PackageManager.canRequestPackageInstalls()}；
     * 更低版本回 null = 查不到。
     *
     * @return true 可装 / false 需要去开 / null 查不到
     */
    private static Boolean canInstall(Context ctx)
    {
        // SDK 26 is Android 8.0, where the per-app permission to install unknown apps and
        // canRequestPackageInstalls first appear.
        if (Build.VERSION.SDK_INT < 26) return null;
        try
        {
            return ctx.getPackageManager().canRequestPackageInstalls();
        }
        catch (Throwable t)
        {
            // 查询异常时当作「查不到」。
            L.w("AppInstall", "canRequestPackageInstalls 查不到：" + t);
            return null;
        }
    }

    /**
     * 把客户端传的 name 解析成 inbox 里的真实 File，带字符校验与路径越界校验；
     * 不合格一律回 null。
     */
    private static File resolve(Context ctx, String name)
    {
        // nameOk runs before any filesystem access, so names such as "../x" or "a/b" are rejected
        // without touching the disk.
        if (!nameOk(name)) return null;
        File dir = UploadApi.inbox(ctx);
        File f = new File(dir, name);
        try
        {
            // Canonical paths resolve symlinks, so a link inside the inbox that points elsewhere
            // fails the prefix test below.
            String dirCanon = dir.getCanonicalPath();
            String fCanon = f.getCanonicalPath();
            if (dirCanon == null || fCanon == null) return null;
            // The separator is appended so that a sibling directory such as "/x/inbox2" cannot
            // match "/x/inbox".
            if (!fCanon.equals(dirCanon) && !fCanon.startsWith(dirCanon + File.separator)) return null;
        }
        catch (Throwable t)
        {
            return null;
        }
        return f;
    }

    /**
     * 纯文件名校验：长度 1~120，不含 ..，不以点开头，只允许字母、数字、
     * . _ - 空格和常用汉字（U+4E00~U+9FFF）。
     */
    private static boolean nameOk(String n)
    {
        if (n == null) return false;
        int len = n.length();
        if (len == 0 || len > 120) return false;
        // ".." is rejected anywhere in the name, so "a..apk" fails as well as traversal attempts.
        if (n.indexOf("..") >= 0) return false;
        // A leading dot is refused, so hidden names like ".apk" cannot be resolved.
        if (n.charAt(0) == '.') return false;
        for (int i = 0; i < len; i++)
        {
            char c = n.charAt(i);
            // Only ASCII letters, digits, ". _ - space" and U+4E00 to U+9FFF pass. For example,
            // "游戏 v1.2.apk" passes, while "app(1).apk" fails on the parentheses and any separator
            // or control character fails.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == ' ' || (c >= 0x4E00 && c <= 0x9FFF);
            if (!ok) return false;
        }
        return true;
    }

    /** inbox 里所有尾巴是 .apk 的文件，最新的排前面。 */
    private static File[] apks(File dir)
    {
        File[] fs = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; both cases become an
        // empty array.
        if (fs == null || fs.length == 0) return new File[0];
        ArrayList<File> keep = new ArrayList<File>();
        for (int i = 0; i < fs.length; i++)
            if (fs[i].isFile() && "apk".equals(ext(fs[i].getName()))) keep.add(fs[i]);
        File[] out = keep.toArray(new File[keep.size()]);
        Arrays.sort(out, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                // Newer files sort first. Equal timestamps fall back to ascending name, so the
                // order stays stable between calls.
                long ta = a.lastModified(), tb = b.lastModified();
                if (ta == tb) return a.getName().compareTo(b.getName());
                return ta > tb ? -1 : 1;
            }
        });
        return out;
    }

    // ==================== FileProvider 内容提供者 ====================

    /**
     * 把 inbox 里的 .apk 以 {@code content://} 暴露给系统安装器。
     * <p>openFile 只读、做路径越界校验、只放行 .apk。</p>
     *
     * <p>注册见类注释。manifest 里必须 {@code android:exported="false"} +
     * {@code grantUriPermissions="true"}。</p>
     */
    public static class Provider extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            // The provider reports itself ready only when a Context is attached, because openFile
            // needs it to find the inbox.
            return getContext() != null;
        }

        @Override
        public String getType(Uri uri)
        {
            // Every URI reports the APK MIME type, matching the type set on the install intent.
            return MIME_APK;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Any mode containing 'w' (such as "w", "rw" or "rwt") is refused, so the channel
            // serves reads only.
            if (mode != null && mode.indexOf('w') >= 0)
                throw new FileNotFoundException("这个文件通道是只读的，不允许写：" + mode);
            // uriFor appends just the file name, so the decoded last segment is expected to be a
            // bare file name; anything else fails nameOk.
            String name = uri == null ? null : uri.getLastPathSegment();
            if (!nameOk(name)) throw new FileNotFoundException("不允许的路径：" + name);
            File dir = UploadApi.inbox(getContext());
            File f = new File(dir, name);
            try
            {
                String dc = dir.getCanonicalPath(), fc = f.getCanonicalPath();
                if (dc == null || fc == null) throw new FileNotFoundException("路径解析失败：" + name);
                // There is no equality branch here, so the inbox directory itself can never be
                // opened.
                if (!fc.startsWith(dc + File.separator)) throw new FileNotFoundException("路径越界，拒绝读取：" + name);
            }
            catch (IOException e)
            {
                throw new FileNotFoundException("路径解析失败：" + name);
            }
            if (!f.exists() || !f.isFile()) throw new FileNotFoundException("文件不存在：" + name);
            // The extension is checked after existence, so a missing non-APK file is reported as
            // missing.
            if (!"apk".equals(AppInstallApi.ext(name))) throw new FileNotFoundException("这个通道只提供 .apk：" + name);
            // The descriptor is read-only regardless of the requested mode.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * 把 inbox 里的文件转成 content:// URI：authority / 文件名。
         *
         * @throws IllegalArgumentException 配置错 / 路径越界 / 文件不见
         */
        static Uri uriFor(Context ctx, File f)
        {
            String auth = authority(ctx);
            ProviderInfo pi;
            try
            {
                // resolveContentProvider returns null when no provider is registered for this
                // authority; a thrown error is treated the same way.
                pi = ctx.getPackageManager().resolveContentProvider(auth, 0);
            }
            catch (Throwable pmx)
            {
                L.w("AppInstall", "查 provider 失败：" + pmx);
                pi = null;
            }
            if (pi == null) throw new IllegalArgumentException("AndroidManifest.xml 里没有声明 authorities=\""
                    + auth + "\" 的 provider");
            File dir = UploadApi.inbox(ctx);
            String dc, fc;
            try
            {
                dc = dir.getCanonicalPath();
                fc = f.getCanonicalPath();
            }
            catch (Throwable t)
            {
                throw new IllegalArgumentException("路径解析失败：" + brief(t));
            }
            // The file must lie strictly inside the inbox, the same rule that openFile applies
            // later.
            if (dc == null || fc == null || !fc.startsWith(dc + File.separator))
                throw new IllegalArgumentException("文件不在可共享的目录内：" + f.getName());
            if (!f.exists() || !f.isFile()) throw new IllegalArgumentException("文件不存在：" + f.getName());
            Uri.Builder b = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(auth);
            // appendPath percent-encodes the name, and getLastPathSegment in openFile decodes it
            // back, so names with spaces round-trip.
            b.appendPath(f.getName());
            return b.build();
        }

        // 查询与增删改不支持，给空实现。

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // The provider never removes files; removal goes only through AppInstallApi.delete.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** Provider 的 authority，要和 AndroidManifest.xml 里的 android:authorities 一致。 */
    private static String authority(Context ctx)
    {
        // For a package "x.y" this gives "x.y.fileprovider". uriFor and the error texts both rely
        // on it matching the manifest entry.
        return ctx.getPackageName() + ".fileprovider";
    }

    // ==================== 通用 util ====================

    /** query 里取一个参数；不存在回 ""。 */
    private static String qs(String query, String key)
    {
        if (query == null || query.length() == 0) return "";
        // The query is split on '&'. The first key match wins, keys compare without regard to
        // case, and the value is URL-decoded, so "name=a%20b.apk" gives "a b.apk".
        String[] ps = query.split("&");
        for (int i = 0; i < ps.length; i++)
        {
            // eq > 0 skips pairs with no '=' and pairs with an empty key such as "=x".
            int eq = ps[i].indexOf('=');
            if (eq > 0 && ps[i].substring(0, eq).equalsIgnoreCase(key))
                return dec(ps[i].substring(eq + 1));
        }
        return "";
    }

    /** 解析请求体为 JSON；不是 JSON 回空对象。 */
    private static JSONObject bodyJson(String body)
    {
        // Only bodies that start with '{' after trimming are parsed. A parse failure yields an
        // empty object, so arg then returns "".
        if (body != null && body.trim().startsWith("{"))
        {
            try
            {
                return new JSONObject(body);
            }
            catch (Throwable ignored)
            {
            }
        }
        return new JSONObject();
    }

    /** 参数优先：先找 query，找不到再找 body。 */
    private static String arg(String query, JSONObject body, String key)
    {
        String v = qs(query, key);
        if (v.length() > 0) return v;
        // An empty query value falls through to the body. optString also turns non-string JSON
        // values such as 5 into "5".
        if (body != null) return body.optString(key, "");
        return "";
    }

    /** 统一的 JSON 错误回包。 */
    private static String err(String msg)
    {
        try
        {
            // A null message is sent as "" so the message key is always a string.
            return new JSONObject().put("ok", false).put("message", msg == null ? "" : msg).toString();
        }
        catch (Throwable t)
        {
            // This fixed literal keeps the reply valid JSON even if building the object fails.
            return "{\"ok\":false,\"message\":\"安装接口出错\"}";
        }
    }

    /** URL 解码，失败回原串。 */
    private static String dec(String s)
    {
        try
        {
            // URLDecoder turns '+' into a space and throws on malformed escapes like "%zz"; in
            // that case the raw text is returned.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Throwable t)
        {
            return s;
        }
    }

    /** URL 编码，失败回原串。 */
    private static String enc(String s)
    {
        try
        {
            // URLEncoder writes a space as '+', which is replaced with %20 so the /media path
            // decodes to a space.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch (Throwable t)
        {
            return s;
        }
    }

    /** 取后缀（不含点，小写）。无点 / 点在尾回空串。 */
    private static String ext(String name)
    {
        // Examples: "a.APK" gives "apk", "a." gives "", and "apk" with no dot gives "".
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** 字节数转人类可读（日志 / 提示语专用）。 */
    private static String mb(long b)
    {
        // Integer division truncates, so 1536 gives "1KB" and 314572800 gives "300MB". Only 1 GiB
        // and above get one decimal, for example "1.5GB".
        if (b < 1024) return b + "B";
        if (b < 1024 * 1024) return (b / 1024) + "KB";
        if (b < 1024L * 1024 * 1024) return (b / 1024 / 1024) + "MB";
        return String.format(Locale.US, "%.1fGB", b / 1024.0 / 1024.0 / 1024.0);
    }

    /** 裁剪错误消息到 120 字符。 */
    private static String brief(Throwable t)
    {
        if (t == null) return "";
        // Longer messages are cut to 120 characters, and a null or empty message falls back to the
        // throwable's toString.
        String m = t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
