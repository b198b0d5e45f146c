/*
 * Serves requests under /api/f/ocr by saving the current foreground screen as a PNG, and never
 * returns recognized text. handle and handles check the route. call then picks an act from the
 * path tail, the query or the JSON body, and sends it to capabilities, degrade or
 * degradeWithClipboard. A capture runs as a CaptureJob: the caller posts startCapture to one
 * shared HandlerThread and waits on the job lock. PixelCopy callbacks land on that thread, while
 * decorView drawing hops to the main thread and back. Every capture path must end in finish, and
 * the abandoned flag makes late frames get recycled after the caller has timed out.
 */
package cc.mimetix.cast.feature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import cc.mimetix.cast.Keys;
import cc.mimetix.cast.L;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 屏幕 OCR（降级实现）：本端不集成离线 OCR 引擎，只做截屏。
 *
 *   - 拿当前前台 Activity：反射 Keys.top；
 *   - 截屏：反射取 Activity.views 的 SurfaceView（或 mirrorView）调
 *     PixelCopy.request（API ≥ 26），失败降级为主线程上 decorView 整窗口绘制；
 *   - 线程策略：抓帧跑在独立 HandlerThread，调用方线程最多等待 2500ms。
 *
 * 契约：
 *   - capabilities：engine 为 ml-kit-text-recognition / tesseract / none；
 *     available 恒为 false、telemetry:false、绝不编造文字。
 *   - screen | mirror | clipboard：截屏存盘成功后返回
 *     {"ok":true,"available":false,"degraded":true,"ocr":false,"text":null,
 *      "text_available":false,"saved_path":...,"saved_name":...,"message":...}。
 *     clipboard 另经 ClipboardApi 写剪贴板并在结果中附 clipboard_written。
 *   - 未知 act／截屏或保存异常：{"ok":false,...,"message":...} 给真实原因。
 */
public final class OcrApi {
    private OcrApi() {}

    /**
     * Route root. Both handles and call trim trailing slashes before comparing, so /api/f/ocr and
     * /api/f/ocr/ are treated the same.
     */
    private static final String PREFIX = "/api/f/ocr";
    /** 等待抓帧完成的上限：超出即放弃。 */
    private static final long CAPTURE_TIMEOUT_MS = 2500;
    /** 保存目录名：Pictures/KongCast/。 */
    private static final String IMG_SUBDIR = "KongCast";

    /** 路径属于本模块时转发给 {@link #call}，否则返回 null。 */
    public static String handle(Context c, String m, String u, String q, String body) {
        // Returning null instead of an error body tells the caller that this module does not own
        // the route.
        if (!handles(u)) return null;
        return call(c, m, u, q, body);
    }

    /** {route} 是否属于本模块 / {route} is an OCR entry. */
    public static boolean handles(String route) {
        if (route == null) return false;
        // Trailing slashes are trimmed but a single "/" is kept, so the string never becomes
        // empty.
        String u = route;
        while (u.length() > 1 && u.endsWith("/")) u = u.substring(0, u.length() - 1);
        // The separate PREFIX + "/" test stops a route such as /api/f/ocrx from matching.
        return u.equals(PREFIX) || u.startsWith(PREFIX + "/");
    }

    /** 对外入口：出错也返回 JSON 错误体，不向外抛异常。 */
    public static String call(Context c, String m, String u, String q, String body) {
        // A null path behaves like the bare prefix, which leads to the default act capabilities.
        if (u == null) u = PREFIX;
        try {
            while (u.length() > 1 && u.endsWith("/")) u = u.substring(0, u.length() - 1);
            String act = "";
            // The path tail after the prefix and its slash becomes the act; for /api/f/ocr/screen
            // this gives "screen".
            if (u.length() > PREFIX.length()) act = u.substring(PREFIX.length() + 1);
            JSONObject b = bodyJson(body);
            // The query beats the body, and either beats the path tail; for example, path
            // /api/f/ocr/screen with ?act=mirror runs mirror.
            String v = arg(q, b, "act");
            if (v.length() > 0) act = v;
            // An act that is empty in all three sources defaults to capabilities.
            if (act.length() == 0) act = "capabilities";

            if (act.equals("capabilities")) return capabilities(c);
            if (act.equals("screen") || act.equals("mirror")) return degrade(c, act);
            if (act.equals("clipboard")) return degradeWithClipboard(c);
            return err("未知操作 act=" + act + "，可用 capabilities / screen / mirror / clipboard");
        } catch (Throwable t) {
            // Throwable, not just Exception, is caught so that even Errors come back as a JSON
            // error body instead of propagating.
            return err("OCR 接口出错：" + brief(t));
        }
    }

    /** capabilities：恒报告不可用，附保存目录与引擎探测结果。 */
    public static String capabilities(Context c) {
        try {
            JSONObject j = new JSONObject();
            j.put("ok", true);
            j.put("available", false);   // 本端没有离线 OCR 引擎
            j.put("ocr", false);
            // This only reports which known OCR class can be loaded; available stays false even
            // when one is found.
            j.put("engine", engine());
            j.put("screen", true);
            j.put("mirror", true);
            j.put("clipboard", true);
            j.put("fallback", "save_png");
            j.put("save_dir", saveDir(c).getAbsolutePath());
            j.put("telemetry", false);
            j.put("note", "本电视端未集成任何离线 OCR 引擎，available 恒为 false，不会返回编造的文字。"
                    + "screen / mirror / clipboard 会把当前画面存成 Pictures/KongCast/ocr-*.png 并返回绝对路径，"
                    + "请用手机或电脑的 OCR 工具识别。全程本地处理，不联网、不上传、无遥测。"
                    + "功能思路来自公开描述，独立实现，未使用 GPL 代码。");
            return j.toString();
        } catch (Throwable t) {
            // Hand-written fallback for when any put or the save-directory lookup throws; it drops
            // save_dir and note but keeps ok:true and available:false.
            return "{\"ok\":true,\"available\":false,\"ocr\":false,\"engine\":\"none\",\"fallback\":\"save_png\",\"telemetry\":false}";
        }
    }

    /**
     * 探测设备上是否存在已知的离线 OCR 引擎类，仅用于报告，本端不调用它们。
     */
    private static String engine() {
        // Class.forName succeeds only when the class is on this app's classpath; any Throwable,
        // including linkage errors, moves on to the next probe. This probe runs first, so it wins
        // when both are present.
        try {
            Class.forName("com.google.mlkit.vision.text.TextRecognition");
            return "ml-kit-text-recognition";
        } catch (Throwable ignore) {
        }
        try {
            Class.forName("com.googlecode.tesseract.android.TessBaseAPI");
            return "tesseract";
        } catch (Throwable ignore) {
        }
        return "none";
    }

    // ---------------------------------------------------------------------
    // screen / mirror：截屏（PixelCopy / decorView）→ 保存 PNG →
    // 返回 degraded JSON（ok:true,available:false,text:null,saved_path,text_available:false）
    // ---------------------------------------------------------------------
    private static String degrade(Context c, String act) {
        // capture blocks this thread for up to CAPTURE_TIMEOUT_MS; a null bitmap means a timeout
        // or failure, with the reason in res.error.
        CaptureResult res = capture(c, act);
        if (res.bitmap == null) {
            return err("截屏失败：" + emptyIfNull(res.error)
                    + "；本端没有 OCR 引擎，绝不会编造文字结果。");
        }
        final File saved;
        try {
            saved = savePng(c, res.bitmap, act);
        } catch (Throwable t) {
            return err("保存截图失败：" + brief(t) + "；未返回虚假 OCR 结果。");
        } finally {
            // The bitmap is recycled in finally whether saving succeeded or threw, because after
            // this point only the file is used.
            res.bitmap.recycle();
        }
        // A null clipJson makes degradeJson leave out the clipboard fields.
        return degradeJson(act, saved, res.source, null);
    }

    // ---------------------------------------------------------------------
    // clipboard：先截屏，再把"离线 OCR 引擎不可用，截图已保存到 saved_path"
    // 作为文字经 ClipboardApi 写入剪贴板。
    // ---------------------------------------------------------------------
    private static String degradeWithClipboard(Context c) {
        CaptureResult res = capture(c, "clipboard");
        if (res.bitmap == null) {
            return err("截屏失败：" + emptyIfNull(res.error)
                    + "，剪贴板未写入；本端没有 OCR 引擎，绝不会编造文字结果。");
        }
        final File saved;
        try {
            saved = savePng(c, res.bitmap, "clipboard");
        } catch (Throwable t) {
            return err("保存截图失败：" + brief(t) + "，剪贴板未写入。");
        } finally {
            res.bitmap.recycle();
        }
        // The clipboard text includes the absolute PNG path, so pasting it tells the user where
        // the screenshot went.
        String msg = "离线 OCR 引擎不可用，截图已保存到：" + saved.getAbsolutePath()
                + "。请用手机或电脑的 OCR 工具识别（本应用未联网上传）。";
        String clip;
        try {
            JSONObject cb = new JSONObject();
            cb.put("act", "set");
            cb.put("text", msg);
            // ClipboardApi is called in-process with act=set in a JSON body; its JSON reply is
            // handed to degradeJson, which reads ok and message from it.
            clip = ClipboardApi.call(c, "GET", "/api/f/clipboard", "", cb.toString());
        } catch (Throwable t) {
            // The fallback body is built by hand with esc so that it still parses as JSON in
            // degradeJson.
            clip = "{\"ok\":false,\"message\":\"" + esc("写剪贴板失败：" + brief(t)) + "\"}";
        }
        return degradeJson("clipboard", saved, res.source, clip);
    }

    /** OCR 降级体：ok:true / available:false / degraded:true / text:null / text_available:false。 */
    private static String degradeJson(String act, File saved, String source, String clipJson) {
        try {
            JSONObject j = new JSONObject();
            j.put("ok", true);
            j.put("available", false);
            j.put("ocr", false);
            j.put("engine", engine());
            j.put("act", act);
            j.put("degraded", true);
            j.put("text", JSONObject.NULL);
            j.put("text_available", false);
            j.put("saved_path", saved.getAbsolutePath());
            j.put("saved_name", saved.getName());
            // Read after savePng has closed the stream, so this is the size of the written PNG.
            j.put("bytes", saved.length());
            j.put("capture_source", emptyIfNull(source));
            j.put("telemetry", false);
            j.put("message", "本电视端未集成离线 OCR 引擎，已把当前画面存成 PNG；请用手机或电脑的 OCR 工具识别。"
                    + "全程本地处理，未联网上传。");
            if (clipJson != null) {
                boolean cbOk = false;
                // 解析失败时保留原始返回体作为消息
                String cbMsg = clipJson;
                // If clipJson is not valid JSON, cbOk stays false and the raw string becomes the
                // message. If it parses but has no message, optString returns "" and no
                // clipboard_message is added.
                try {
                    JSONObject cj = new JSONObject(clipJson);
                    cbOk = cj.optBoolean("ok", false);
                    cbMsg = cj.optString("message", "");
                } catch (Throwable ignore) {
                }
                j.put("clipboard_written", cbOk);
                if (cbMsg.length() > 0) j.put("clipboard_message", cbMsg);
            }
            return j.toString();
        } catch (Throwable t) {
            // Reports ok:false even though the PNG may already be on disk.
            return "{\"ok\":false,\"available\":false,\"degraded\":true,"
                    + "\"message\":\"" + esc("组装结果失败：" + brief(t)) + "\"}";
        }
    }

    // ---------------------------------------------------------------------
    // 线程模型：抓帧在独立 HandlerThread 上启动，PixelCopy 回调也投递到该线程；
    // decorView 绘制切到主线程，完成后再回到抓帧线程 finish。
    // ---------------------------------------------------------------------
    private static final class CaptureJob {
        Context ctx;
        String act;
        /**
         * One result object is shared by the waiting caller, the capture thread and the main
         * thread; capture returns it directly.
         */
        final CaptureResult res = new CaptureResult();
        /**
         * Monitor that the caller in capture waits on and that finish notifies.
         */
        final Object lock = new Object();
        /**
         * Set by finish under lock; the wait loop in capture reads it under the same lock.
         */
        boolean done = false;
        Handler worker; // PixelCopy 回调用的 HandlerThread Handler
    }

    private static final class CaptureResult {
        Bitmap bitmap;       // 抓到的帧（PixelCopy bitmap 或 decorView 绘制结果）
        String source;       // "surface_pixelcopy" | "activity_decor" | null
        String error;        // 抓帧失败原因
        String surfaceError; // PixelCopy 失败时记录，便于 error 说清楚
        // 放弃位——等待方超时后置 true；之后才到达的帧由抓帧线程自行回收。
        volatile boolean abandoned = false;
    }

    /** 抓帧无论结局都要 finish，唤醒等待方。 */
    private static void finish(CaptureJob job) {
        // done is set before notifyAll, so a finish that runs before the caller starts waiting is
        // still seen by the loop condition and no wait is entered.
        synchronized (job.lock) {
            job.done = true;
            job.lock.notifyAll();
        }
    }

    /** recycle 一次、吞所有异常。 */
    private static void safeRecycle(Bitmap b) {
        // Null and already-recycled bitmaps are ignored, so several failure paths can call this
        // without tracking what was freed.
        if (b == null) return;
        try {
            if (!b.isRecycled()) b.recycle();
        } catch (Throwable ignore) {
        }
    }

    /**
     * One capture thread serves all requests and nothing here quits it; later jobs queue behind
     * earlier ones on its looper.
     */
    private static volatile HandlerThread sCaptureThread;
    private static volatile Handler sCaptureHandler;

    /**
     * synchronized so that concurrent first calls create only one thread. The thread is started
     * before getLooper, which needs it running.
     */
    private static synchronized Handler captureHandler() {
        if (sCaptureHandler == null) {
            HandlerThread t = new HandlerThread("kongcast-ocr-cap");
            t.start();
            sCaptureThread = t;
            sCaptureHandler = new Handler(t.getLooper());
        }
        return sCaptureHandler;
    }

    /** 抓帧主入口：在后台 HandlerThread 启动抓帧，由调用者线程 wait 等待。 */
    private static CaptureResult capture(Context ctx, String act) {
        CaptureJob job = new CaptureJob();
        job.ctx = ctx;
        job.act = act;
        job.worker = captureHandler();
        try {
            // post returns immediately; startCapture runs later on the capture thread while this
            // thread waits below.
            job.worker.post(new Runnable() {
                @Override public void run() {
                    startCapture(job);
                }
            });
        } catch (Throwable t) {
            job.res.error = "无法启动抓帧线程：" + brief(t);
            return job.res;
        }
        synchronized (job.lock) {
            // remaining is the budget left, and each wake subtracts the elapsed wall time. For
            // example, a spurious wake after 900 ms leaves 1600 ms. The loop stops at zero because
            // wait(0) would wait with no limit.
            long remaining = CAPTURE_TIMEOUT_MS;
            while (!job.done && remaining > 0) {
                long t0 = System.currentTimeMillis();
                try {
                    job.lock.wait(remaining);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops waiting; the result is then judged
                    // like a timeout if nothing has arrived yet.
                    Thread.currentThread().interrupt();
                    break;
                }
                remaining -= (System.currentTimeMillis() - t0);
                if (remaining < 0) remaining = 0;
            }
            // A bitmap that is already set counts as success even if finish has not run. Otherwise
            // the job is marked abandoned, so a frame that arrives later is recycled by its
            // producer instead of being kept; both sides decide under job.lock.
            if (!job.done && job.res.bitmap == null) {
                job.res.error = "抓帧超时（" + CAPTURE_TIMEOUT_MS + "ms，画面可能已切换或主线程忙）";
                // 标记为放弃，后续到达的 bitmap 由抓帧线程自行回收
                job.res.abandoned = true;
            }
        }
        return job.res;
    }

    /** 在抓帧 HandlerThread 上做首选路径：SurfaceView + PixelCopy（API ≥ 26）。 */
    private static void startCapture(final CaptureJob job) {
        // Runs on the capture thread. With no Activity there is nothing to capture, so finish is
        // called at once to release the waiter.
        final Activity top = topActivity();
        if (top == null) {
            job.res.error = "拿不到前台界面（Keys 生命周期回调未安装，或应用不在前台）";
            finish(job);
            return;
        }
        final SurfaceView sv = findSurface(top);
        // PixelCopy from a SurfaceView needs API 26; without a usable surface, or below that
        // level, the decorView path is taken.
        if (sv != null && Build.VERSION.SDK_INT >= 26) {
            final Bitmap bmp;
            try {
                // The buffer matches the surface's current size; usable has already required both
                // sides to be above 16.
                bmp = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                job.res.surfaceError = "分配抓帧缓冲失败：" + brief(t);
                // The allocation failure is kept in surfaceError so that a later decorView failure
                // message can mention it.
                drawDecorThenFinish(job, top);
                return;
            }
            try {
                // The listener is delivered on job.worker, the capture thread, not the main
                // thread.
                PixelCopy.request(sv, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override public void onPixelCopyFinished(int code) {
                        try {
                            synchronized (job.lock) {
                                // 等待方已超时放弃 → 立刻回收这张用不到的位图。
                                if (job.res.abandoned) { safeRecycle(bmp); return; }
                                // A bitmap that was recycled in the meantime is treated like a failed
                                // copy.
                                if (code == PixelCopy.SUCCESS && !bmp.isRecycled()) {
                                    job.res.bitmap = bmp;
                                    job.res.source = "surface_pixelcopy";
                                } else {
                                    safeRecycle(bmp);
                                    job.res.surfaceError = "PixelCopy 返回 code=" + code;
                                }
                            }
                        } catch (Throwable t) {
                            safeRecycle(bmp);
                            job.res.surfaceError = "PixelCopy 回调异常：" + brief(t);
                        } finally {
                            // finish runs in every branch, including the abandoned early return.
                            finish(job);
                        }
                    }
                }, job.worker);
                // Returns without calling finish: from here on the listener is responsible for
                // finishing.
                return;
            } catch (Throwable t) {
                // PixelCopy 调用本身异常——回收废帧，落回 decorView 绘制。
                safeRecycle(bmp);
                job.res.surfaceError = brief(t);
            }
        }
        // Reached when no usable surface exists, the API level is below 26, or PixelCopy.request
        // threw.
        drawDecorThenFinish(job, top);
    }

    /** 切到主线程用 decorView.draw(canvas) 整窗口绘制为 Bitmap，再 finish。 */
    private static void drawDecorThenFinish(final CaptureJob job, final Activity top) {
        try {
            // Views must be drawn on the main thread, so the work is posted there and the capture
            // thread is not blocked meanwhile.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Bitmap bmp = null;
                    try {
                        View root = top.getWindow().getDecorView().getRootView();
                        int w = root.getWidth(), h = root.getHeight();
                        // Sizes of 16 or less are treated as a destroyed or unlaid-out window,
                        // using the same threshold as usable.
                        if (w <= 16 || h <= 16)
                            throw new IllegalStateException("前台界面尺寸过小或已销毁（" + w + "x" + h + "）");
                        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        root.draw(canvas);
                        synchronized (job.lock) {
                            // 等待方已超时放弃 → 回收刚画好的位图、绝不赋值。
                            if (job.res.abandoned) { safeRecycle(bmp); return; }
                            job.res.bitmap = bmp;
                            job.res.source = "activity_decor";
                        }
                    } catch (Throwable t) {
                        safeRecycle(bmp);
                        String prefix = job.res.surfaceError == null ? "" : "（PixelCopy：" + job.res.surfaceError + "）";
                        job.res.error = "界面绘制失败" + prefix + "：" + brief(t);
                    } finally {
                        // finish is posted back to the capture thread instead of being called
                        // here, so every finish for a job runs on job.worker.
                        job.worker.post(new Runnable() {
                            @Override public void run() {
                                finish(job);
                            }
                        });
                    }
                }
            });
        } catch (Throwable t) {
            // If posting to the main thread throws, the job finishes right away with the error, so
            // the waiter does not sit out the timeout.
            job.res.error = "无法切到主线程绘制界面：" + brief(t);
            finish(job);
        }
    }

    /** 拿当前前台 Activity（反射 Keys.top）。 */
    private static Activity topActivity() {
        // Keys.top is read by reflection as a static field. Only a WeakReference that still holds
        // an Activity counts; a missing field or cleared reference gives null.
        try {
            java.lang.reflect.Field f = Keys.class.getDeclaredField("top");
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof WeakReference) {
                Object o = ((WeakReference<?>) v).get();
                if (o instanceof Activity) return (Activity) o;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /** 在 Activity 上找一个可用 SurfaceView：先 views[]，再 mirrorView；都不可用返回 null。 */
    private static SurfaceView findSurface(Activity ctx) {
        try {
            // getDeclaredField looks only at the Activity's concrete class, not its superclasses,
            // so a class without its own views field falls through to mirrorView.
            java.lang.reflect.Field fv = ctx.getClass().getDeclaredField("views");
            fv.setAccessible(true);
            Object arr = fv.get(ctx);
            if (arr instanceof SurfaceView[]) {
                SurfaceView[] views = (SurfaceView[]) arr;
                // The first usable entry wins, in array order.
                for (int i = 0; i < views.length; i++) {
                    if (usable(views[i])) return views[i];
                }
            }
        } catch (Throwable ignore) {
        }
        try {
            java.lang.reflect.Field fm = ctx.getClass().getDeclaredField("mirrorView");
            fm.setAccessible(true);
            Object v = fm.get(ctx);
            if (v instanceof SurfaceView && usable((SurfaceView) v)) return (SurfaceView) v;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /** SurfaceView 是否可用：可见 + 尺寸合理。 */
    private static boolean usable(SurfaceView sv) {
        // The 16-pixel minimum filters out surfaces of zero or near-zero size, for example before
        // layout.
        return sv != null
                && sv.getVisibility() == View.VISIBLE
                && sv.getWidth() > 16
                && sv.getHeight() > 16;
    }

    // ---------------------------------------------------------------------
    // 存储工具
    // ---------------------------------------------------------------------

    /** 保存目录：优先公共 Pictures/KongCast/。 */
    private static File saveDir(Context c) {
        try {
            // Public Pictures/KongCast is used if it exists or can be created; failure or an
            // exception falls through to app-specific storage.
            File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(pub, IMG_SUBDIR);
            if (dir.exists() || dir.mkdirs()) return dir;
        } catch (Throwable ignore) {
        }
        // 公共目录不可用 → 应用外部目录，再退到内部 files 目录
        try {
            File ext = c.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir can return null when external storage is unavailable, in which
            // case the internal files directory becomes the parent.
            File dir = new File(ext == null ? c.getFilesDir() : ext, IMG_SUBDIR);
            // The mkdirs result is ignored here; savePng checks again and throws if the directory
            // still does not exist.
            if (!dir.exists()) dir.mkdirs();
            return dir;
        } catch (Throwable t) {
            return new File(c.getFilesDir(), IMG_SUBDIR);
        }
    }

    /** 把 Bitmap 压成 PNG 写入保存目录，返回文件。文件名带 ocr- 前缀。 */
    private static File savePng(Context c, Bitmap b, String act) throws Exception {
        File dir = saveDir(c);
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建截图目录：" + dir.getAbsolutePath());
        // Locale.US keeps the digits ASCII whatever the device locale; names look like
        // ocr-screen-yyyyMMdd-HHmmss-SSS.png.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        File out = new File(dir, "ocr-" + act + "-" + ts + ".png");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            // PNG is lossless, so the encoder ignores the quality value 100.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            // close in finally releases the file descriptor even when compress throws.
            fos.close();
        }
        L.i("OCR", "截图已落盘：" + out.getAbsolutePath() + "（" + out.length() + " 字节，未联网）");
        return out;
    }

    // ---------------------------------------------------------------------
    // 出参 / 入参小工具
    // ---------------------------------------------------------------------
    private static JSONObject bodyJson(String body) {
        // Only a body starting with "{" after trimming is parsed; anything else, or malformed
        // JSON, gives an empty object, so arg returns "".
        if (body != null && body.trim().startsWith("{")) {
            try {
                return new JSONObject(body);
            } catch (Throwable ignore) {
            }
        }
        return new JSONObject();
    }

    private static String arg(String q, JSONObject b, String k) {
        // The query value beats the body, and an empty query value counts as missing.
        String v = qs(q, k);
        if (v.length() > 0) return v;
        return b != null ? b.optString(k, "") : "";
    }

    private static String qs(String q, String k) {
        if (q == null || q.length() == 0) return "";
        String[] p = q.split("&");
        for (int i = 0; i < p.length; i++) {
            String s = p[i];
            int e = s.indexOf('=');
            // Keys match case-insensitively and the first match wins; e > 0 skips pieces with no
            // key, such as "=x". For example, q "ACT=screen&act=mirror" gives "screen".
            if (e > 0 && s.substring(0, e).equalsIgnoreCase(k)) return dec(s.substring(e + 1));
        }
        return "";
    }

    private static String dec(String v) {
        try {
            // URLDecoder also turns "+" into a space; a malformed escape such as "%zz" throws, and
            // the raw value is returned instead.
            return java.net.URLDecoder.decode(v, "UTF-8");
        } catch (Throwable t) {
            return v;
        }
    }

    private static String err(String m) {
        // Every error body carries degraded:true and available:false next to ok:false, the same
        // keys as the other hand-built failure bodies.
        return "{\"ok\":false,\"available\":false,\"degraded\":true,\"message\":\"" + esc(m) + "\"}";
    }

    private static String esc(String s) {
        s = s == null ? "" : s;
        // Backslash and quote are escaped and CR/LF and other control characters become spaces, so
        // the message can sit inside a quoted JSON string on one line.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String emptyIfNull(String s) {
        // null becomes a fixed "unknown reason" text, not an empty string.
        return s == null ? "未知原因" : s;
    }

    private static String brief(Throwable t) {
        // A null or empty message falls back to the throwable's toString, and messages longer than
        // 120 characters are cut to 120.
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
