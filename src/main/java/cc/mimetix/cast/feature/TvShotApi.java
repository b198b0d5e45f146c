/*
 * Serves the screenshot branch of a control API. It maps a request path plus an optional act
 * argument onto capturing, listing or reporting state, and always answers with a JSON string. A
 * capture runs as a Job: the request thread posts work to one shared HandlerThread, then blocks
 * for up to 8000 ms on the job's lock. The worker finds the foreground Activity and copies its
 * largest visible SurfaceView with PixelCopy, or else draws the Activity's decor view on the main
 * thread, and then signals completion. The request thread then measures brightness, writes a PNG,
 * and records the last surface capture in static fields that state reports.
 */
package cc.mimetix.cast.feature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cc.mimetix.cast.Keys;
import cc.mimetix.cast.L;
import cc.mimetix.cast.License;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 控制 API 截图分支：/api/f/shot 与 /api/f/tvshot。
 *
 * 可用 act：
 *   cap   抓一张 PNG 存到系统 Download 目录，返回路径
 *   list  列出已保存的截图
 *   state 截图能力状态
 * 未填时按 cap 处理；不认识的 act 返回错误。
 *
 * 截图优先抓当前 SurfaceView 画面；没有 SurfaceView、PixelCopy 不可用或请求出错时退到当前 Activity 视图树。
 */
public final class TvShotApi {

    /**
     * Both prefixes are matched exactly or followed by "/", so "/api/f/shotx" does not match, and
     * "/api/f/tvshot" does not start with PREFIX.
     */
    private static final String ALIAS = "/api/f/tvshot";
    private static final String PREFIX = "/api/f/shot";
    /**
     * Upper bound on how long grab blocks the request thread waiting for a frame.
     */
    private static final int TIMEOUT_MS = 8000;
    /**
     * An average 32x32 luma below this value marks a surface capture as a black frame.
     */
    private static final int BLACK_LUMA = 8;
    /**
     * Shared by savePng when naming files and by list when filtering, so the two must stay in
     * step.
     */
    private static final String FILE_PREFIX = "kongcast-shot-";

    private static final Object LOCK = new Object();
    /**
     * Created lazily by worker() and kept for the life of the process, so every capture runs on
     * the same thread.
     */
    private static HandlerThread thread;
    private static android.os.Handler worker;
    /**
     * Volatile because capture writes these on a request thread while state may read them on
     * another; they are updated only by PixelCopy captures.
     */
    private static volatile String lastPath = "";
    private static volatile long lastAt = 0L;
    private static volatile long lastBytes = 0L;

    private TvShotApi() {
    }

    /**
     * 返回响应 JSON；path 不是截图分支时返回 null。
     * 授权拦截只拦 cap；list/state 不需激活。
     */
    public static String handle(Context ctx, String method, String path,
                                String query, String body) {
        // A null return means the path is not in this branch; everything else returns JSON,
        // including errors.
        if (path == null) {
            return null;
        }
        String prefix;
        if (path.equals(PREFIX) || path.startsWith(PREFIX + "/")) {
            prefix = PREFIX;
        } else if (path.equals(ALIAS) || path.startsWith(ALIAS + "/")) {
            prefix = ALIAS;
        } else {
            return null;
        }

        String act = "";
        // Example: "/api/f/shot/list/" gives "list/", and the loop below strips it to "list"; a
        // bare "/api/f/shot" leaves act empty.
        if (path.length() > prefix.length()) {
            act = path.substring(prefix.length() + 1);
        }
        while (act.endsWith("/")) {
            act = act.substring(0, act.length() - 1);
        }
        JSONObject js = bodyJson(body);

        try {
            // An act from the query string or JSON body overrides the act taken from the path.
            String qa = arg(query, js, "act");
            if (qa.length() != 0) {
                act = qa;
            }

            if ("state".equals(act)) {
                return state(ctx);
            }
            if ("list".equals(act)) {
                return list(ctx);
            }
            // Empty, "cap" and "shot" all fall through to a capture; any other value is rejected
            // before the licence check.
            if (act.length() != 0 && !"cap".equals(act) && !"shot".equals(act)) {
                return err("不认识的截图接口：" + act + "（可用 cap / list / state）");
            }
            // Only capture is gated on activation; state and list have already returned above.
            if (!License.isActive()) {
                return refuse();
            }
            return capture(ctx);
        } catch (Throwable t) {
            return err("截图接口出错：" + brief(t));
        }
    }

    // ---------------- 截图 ----------------

    private static String capture(Context ctx) {
        // Blocks for up to TIMEOUT_MS; on failure the result has no bitmap but may carry both a
        // general error and a PixelCopy error.
        ShotResult shot = grab();
        if (shot.bitmap == null) {
            String msg = shot.error != null ? shot.error : "抓帧失败";
            if (shot.surfaceError != null && shot.surfaceError.length() > 0) {
                msg = msg + "（PixelCopy：" + shot.surfaceError + "）";
            }
            return err(msg);
        }
        try {
            // Brightness is measured before saving; the bitmap is recycled only in the finally
            // block, after both uses.
            int lm = luma(shot.bitmap);
            File f = savePng(ctx, shot.bitmap);
            String shotPath = f.getAbsolutePath();
            if ("surface_pixelcopy".equals(shot.source)) {
                lastPath = shotPath;
                lastAt = System.currentTimeMillis();
                lastBytes = f.length();
            }

            JSONObject js = new JSONObject();
            js.put("ok", true);
            js.put("path", shotPath);
            // True only when the file landed under the public Downloads directory rather than one
            // of saveDir's app-private fallbacks.
            js.put("public_download", shotPath.startsWith(publicDownload().getAbsolutePath()));
            js.put("bytes", f.length());
            js.put("width", shot.bitmap.getWidth());
            js.put("height", shot.bitmap.getHeight());
            js.put("source", shot.source == null ? "" : shot.source);
            js.put("luma", lm);
            // The black-frame flag applies only to surface captures, since a decor drawing is the
            // app's own UI.
            js.put("black_frame", "surface_pixelcopy".equals(shot.source) && lm < BLACK_LUMA);
            String shotMessage = "surface_pixelcopy".equals(shot.source)
                    ? (lm < BLACK_LUMA ? "已保存，但读到的是黑帧：码流或合成可能有问题" : "已保存当前投屏画面")
                    : "已保存当前电视界面；镜像未在前台时抓不到投屏画面，请先打开镜像页";
            js.put("message", shotMessage);
            js.put("note", "截图走 PixelCopy 读 SurfaceView 当前缓冲，不使用 screencap（HWC 图层必黑）。");
            return js.toString();
        } catch (Throwable t) {
            return err("保存截图失败：" + brief(t));
        } finally {
            try {
                shot.bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Filled by the worker; source is either "surface_pixelcopy" or "activity_decor".
     */
    private static final class ShotResult {
        Bitmap bitmap;
        String error;
        String source;
        String surfaceError;
    }

    /**
     * Per-capture handshake between the waiting request thread and the worker; done and abandoned
     * are read and written under lock.
     */
    private static final class Job {
        boolean done;
        boolean abandoned;
        android.os.Handler worker;
        final ShotResult res = new ShotResult();
        final Object lock = new Object();
    }

    /**
     * Sets done and wakes the thread blocked in grab.
     */
    private static void finish(Job j) {
        synchronized (j.lock) {
            j.done = true;
            j.lock.notifyAll();
        }
    }

    /**
     * Under the lock, either hands the bitmap to the result or, if grab has already given up,
     * recycles it so a late frame is not left unreleased.
     */
    private static void deliver(Job j, Bitmap bmp, String source) {
        synchronized (j.lock) {
            if (j.abandoned) {
                try {
                    bmp.recycle();
                } catch (Throwable ignored) {
                }
                return;
            }
            j.res.bitmap = bmp;
            j.res.source = source;
        }
    }

    /**
     * Synchronized so concurrent first captures create only one HandlerThread.
     */
    private static synchronized android.os.Handler worker() {
        if (worker == null) {
            thread = new HandlerThread("kongcast-shot");
            thread.start();
            worker = new android.os.Handler(thread.getLooper());
        }
        return worker;
    }

    private static ShotResult grab() {
        final Job j = new Job();
        j.worker = worker();
        j.worker.post(new Runnable() {
            public void run() {
                start(j);
            }
        });
        // Loops so spurious wake-ups keep waiting; the remaining time is recomputed from the clock
        // each round. Example: a wake-up after 3000 ms leaves 5000 ms.
        synchronized (j.lock) {
            long left = TIMEOUT_MS;
            while (!j.done && left > 0) {
                long now = System.currentTimeMillis();
                try {
                    j.lock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting; the partially filled result
                    // is then judged by the check below.
                    Thread.currentThread().interrupt();
                    break;
                }
                left -= System.currentTimeMillis() - now;
                if (left < 0) {
                    left = 0;
                }
            }
            // A bitmap already delivered but not yet finished still counts. For example, the decor
            // path delivers on the main thread and only then posts finish back to the worker.
            if (!j.done && j.res.bitmap == null) {
                j.res.error = "抓帧超时（" + TIMEOUT_MS + "ms，主线程忙或画面已切换）";
                // Marks the job so a frame arriving later is recycled by deliver instead of being
                // attached to a result no one reads.
                j.abandoned = true;
            }
            return j.res;
        }
    }

    private static void start(final Job j) {
        // Runs on the worker thread; the foreground Activity comes from Keys' static "top" field.
        final Activity act = topActivity();
        if (act == null) {
            j.res.error = "拿不到前台界面（应用不在前台，或 Keys 生命周期回调未安装）";
            finish(j);
            return;
        }
        SurfaceView sv = findSurface(act);
        if (sv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                int w = sv.getWidth();
                int h = sv.getHeight();
                // Uses the same minimum size that usable applies when choosing the view.
                if (w <= 16 || h <= 16) {
                    throw new IllegalStateException("SurfaceView 尺寸无效：" + w + "x" + h);
                }
                final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // The listener is bound to j.worker, so the callback also runs on the worker
                // thread; on this path completion is signalled only from the callback.
                PixelCopy.request(sv, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                    public void onPixelCopyFinished(int result) {
                        if (result == PixelCopy.SUCCESS) {
                            deliver(j, bmp, "surface_pixelcopy");
                        } else {
                            // A failed copy records the result code and ends the job with no
                            // bitmap, so capture reports an error that includes this code.
                            j.res.surfaceError = "code=" + result;
                            try {
                                bmp.recycle();
                            } catch (Throwable ignored) {
                            }
                        }
                        finish(j);
                    }
                }, j.worker);
                // Returning here skips the decor fallback; only an exception before or during the
                // request reaches it.
                return;
            } catch (Throwable t) {
                j.res.surfaceError = brief(t);
            }
        } else {
            j.res.surfaceError = sv == null
                    ? "当前界面没有可用的 SurfaceView"
                    : "系统版本 " + Build.VERSION.SDK_INT + " 不支持 PixelCopy（需 26+）";
        }
        // Reached when there is no usable SurfaceView, the API level is below 26, or setting up
        // the PixelCopy request threw.
        decor(j, act);
    }

    private static void decor(final Job j, final Activity act) {
        // Drawing the view tree is done on the main looper; completion is then signalled by
        // posting finish back to the worker thread.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    View root = act.getWindow().getDecorView().getRootView();
                    int w = root.getWidth();
                    int h = root.getHeight();
                    if (w <= 16 || h <= 16) {
                        throw new IllegalStateException("界面尺寸无效：" + w + "x" + h);
                    }
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // Software-draws the whole window, so content of a SurfaceView appears as
                    // whatever the view itself draws, not its video buffer.
                    root.draw(new Canvas(bmp));
                    deliver(j, bmp, "activity_decor");
                } catch (Throwable t) {
                    j.res.error = "界面绘制失败：" + brief(t);
                }
                j.worker.post(new Runnable() {
                    public void run() {
                        finish(j);
                    }
                });
            }
        });
    }

    /**
     * Reads the fields "views" and "mirrorView" through reflection; getDeclaredField looks only at
     * the Activity's own class, and any missing field is ignored.
     */
    private static SurfaceView findSurface(Activity act) {
        SurfaceView best = null;
        try {
            Field f = act.getClass().getDeclaredField("views");
            f.setAccessible(true);
            Object value = f.get(act);
            if (value instanceof SurfaceView[]) {
                SurfaceView[] arr = (SurfaceView[]) value;
                for (SurfaceView sv : arr) {
                    best = bigger(best, sv);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Field f = act.getClass().getDeclaredField("mirrorView");
            f.setAccessible(true);
            Object value = f.get(act);
            if (value instanceof SurfaceView) {
                best = bigger(best, (SurfaceView) value);
            }
        } catch (Throwable ignored) {
        }
        // The full view-tree scan runs only when neither reflected field yielded a usable
        // SurfaceView.
        if (best == null) {
            try {
                best = bigger(best, findInTree(act.getWindow().getDecorView()));
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /**
     * Depth-first search returning the largest usable SurfaceView among v and its descendants.
     */
    private static SurfaceView findInTree(View v) {
        SurfaceView best = usable(v) ? (SurfaceView) v : null;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                best = bigger(best, findInTree(vg.getChildAt(i)));
            }
        }
        return best;
    }

    private static SurfaceView bigger(SurfaceView best, SurfaceView sv) {
        if (!usable(sv)) {
            return best;
        }
        if (best == null) {
            return sv;
        }
        // Areas are multiplied as long to avoid int overflow. Example: 1920x1080 = 2073600 beats
        // 1280x720 = 921600; on equal areas the current best is kept.
        long a = (long) sv.getWidth() * sv.getHeight();
        long b = (long) best.getWidth() * best.getHeight();
        return a > b ? sv : best;
    }

    /**
     * Requires a visible SurfaceView larger than 16 pixels on both sides.
     */
    private static boolean usable(View v) {
        return v instanceof SurfaceView && v.getVisibility() == View.VISIBLE
                && v.getWidth() > 16 && v.getHeight() > 16;
    }

    private static Activity topActivity() {
        try {
            Field f = Keys.class.getDeclaredField("top");
            f.setAccessible(true);
            Object o = f.get(null);
            // Anything other than a WeakReference holding an Activity, including a cleared
            // reference, yields null.
            if (o instanceof WeakReference) {
                Object a = ((WeakReference<?>) o).get();
                return a instanceof Activity ? (Activity) a : null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static File publicDownload() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Tries public Downloads first, then an app-specific Downloads/shots, then the internal
     * files/shots, and finally the files directory itself.
     */
    private static File saveDir(Context ctx) {
        try {
            File pub = publicDownload();
            if (pub.exists() || pub.mkdirs()) {
                return pub;
            }
        } catch (Throwable ignored) {
        }
        try {
            File ext = ctx != null
                    ? ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
            File base = ext != null ? ext : (ctx != null ? ctx.getFilesDir() : new File("."));
            File d = new File(base, "shots");
            if (d.exists() || d.mkdirs()) {
                return d;
            }
        } catch (Throwable ignored) {
        }
        return ctx != null ? ctx.getFilesDir() : new File(".");
    }

    private static File savePng(Context ctx, Bitmap bmp) throws Exception {
        File dir = saveDir(ctx);
        // saveDir can return a directory it failed to create, so existence is checked again here.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建截图目录：" + dir);
        }
        // A fixed-width millisecond timestamp makes names sort in time order, which list depends
        // on.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)
                .format(new Date());
        File f = new File(dir, FILE_PREFIX + stamp + ".png");
        FileOutputStream fos = new FileOutputStream(f);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            // Closed in finally so the stream is released even if compression throws.
            fos.close();
        }
        L.i("TvShot", "截图落盘：" + f.getAbsolutePath() + "（" + f.length() + " 字节）");
        return f;
    }

    // ---------------- 状态与列表 ----------------

    private static String list(Context ctx) {
        try {
            // Lists the same directory that savePng would currently choose, so files saved under
            // an earlier fallback are not shown.
            File dir = saveDir(ctx);
            File[] fs = dir.listFiles();
            ArrayList<File> picked = new ArrayList<File>();
            if (fs != null) {
                for (File f : fs) {
                    if (f.isFile() && f.getName().startsWith(FILE_PREFIX)
                            && f.getName().endsWith(".png")) {
                        picked.add(f);
                    }
                }
            }
            // 名带时间戳，按名字倒序即新的在前。
            Collections.sort(picked, new Comparator<File>() {
                public int compare(File a, File b) {
                    return b.getName().compareTo(a.getName());
                }
            });
            JSONArray arr = new JSONArray();
            // At most the 20 newest matching files are returned.
            for (int i = 0; i < Math.min(20, picked.size()); i++) {
                File f = picked.get(i);
                JSONObject o = new JSONObject();
                o.put("name", f.getName());
                o.put("path", f.getAbsolutePath());
                o.put("bytes", f.length());
                o.put("at", f.lastModified());
                arr.put(o);
            }
            JSONObject js = new JSONObject();
            js.put("ok", true);
            js.put("shots", arr);
            js.put("message", "最多回 20 张，按文件名（含时间）倒序");
            return js.toString();
        } catch (Throwable t) {
            return err("列截图失败：" + brief(t));
        }
    }

    private static String state(Context ctx) {
        try {
            JSONObject js = new JSONObject();
            js.put("ok", true);
            js.put("last_path", lastPath);
            js.put("last_at", lastAt);
            js.put("last_bytes", lastBytes);
            js.put("dir", saveDir(ctx).getAbsolutePath());
            // Reports only whether the API level allows PixelCopy, not whether a SurfaceView is
            // currently present.
            js.put("pixelcopy", Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O);
            return js.toString();
        } catch (Throwable t) {
            return err("读截图状态失败：" + brief(t));
        }
    }

    // ---------------- 参数 ----------------

    private static JSONObject bodyJson(String body) {
        // A body that is not a JSON object, or fails to parse, becomes an empty object, so arg
        // falls back to "".
        if (body != null && body.trim().startsWith("{")) {
            try {
                return new JSONObject(body);
            } catch (Throwable ignored) {
            }
        }
        return new JSONObject();
    }

    private static String arg(String query, JSONObject body, String key) {
        // A non-empty query value wins over the same key in the body.
        String v = qs(query, key);
        if (v.length() > 0) {
            return v;
        }
        return body != null ? body.optString(key, "") : "";
    }

    private static String qs(String query, String key) {
        if (query == null || query.length() == 0) {
            return "";
        }
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            // Skips pairs with no '=' or an empty name; the first pair whose name matches
            // case-insensitively wins.
            if (i <= 0) {
                continue;
            }
            if (kv.substring(0, i).equalsIgnoreCase(key)) {
                try {
                    return URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                } catch (Throwable t) {
                    // If percent-decoding fails, the raw value is returned instead.
                    return kv.substring(i + 1);
                }
            }
        }
        return "";
    }

    // ---------------- 小工具 ----------------

    /** 亮度快检：32x32 下采样取 BT.601 灰度均值；失败返回 -1。 */
    private static int luma(Bitmap bmp) {
        Bitmap small = null;
        try {
            // Downsampling without filtering keeps this cheap; integer division per pixel rounds
            // down. Example: pure white gives (255*299 + 255*587 + 255*114) / 1000 = 255, and pure
            // black gives 0.
            small = Bitmap.createScaledBitmap(bmp, 32, 32, false);
            int[] px = new int[32 * 32];
            small.getPixels(px, 0, 32, 0, 0, 32, 32);
            long sum = 0;
            for (int c : px) {
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                sum += (r * 299 + g * 587 + b * 114) / 1000;
            }
            return (int) (sum / px.length);
        } catch (Throwable t) {
            return -1;
        } finally {
            if (small != null) {
                try {
                    small.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String err(String message) {
        return "{\"ok\":false,\"message\":\"" + esc(message) + "\"}";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String refuse() {
        return "{\"ok\":false,\"activated\":false,"
                + "\"message\":\"这台电视还没激活，请先在电视上输入卡密\"}";
    }

    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        // Caps messages at 120 characters; an empty message falls back to the throwable's
        // toString.
        if (m.length() > 120) {
            m = m.substring(0, 120);
        }
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
