/*
 * Installs a process-wide uncaught-exception handler that writes a text report to files/crash and
 * then passes the exception on. list, count and clear read the reports back or remove them. A
 * static LOCK serialises writing, pruning and clearing, so clear cannot delete files in the middle
 * of a write. After each write only the 10 newest files by modification time are kept, and reports
 * are only written locally.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃兜底落盘：未捕获异常写到本机 files/crash 目录，保留最新 10 个，老的自动清理；不上报。
 */
public final class Crash {

    private Crash() {}

    private static final String DIR = "crash";
    private static final int MAX_FILES = 10;     // 最新 10 个，老的自动清
    /**
     * Stack text limit in characters: 60 * 1024 = 61,440.
     */
    private static final int MAX_STACK = 60 * 1024;

    private static final Object LOCK = new Object();
    private static volatile boolean installed = false;
    private static volatile Context appCtx = null;

    /** 挂系统默认未捕获异常处理器。幂等；已有的处理器接在后面，不替换。 */
    public static void install(final Context ctx) {
        // The flag makes repeated calls return early, so the handler is not wrapped a second time.
        if (installed) return;
        installed = true;
        // Keeps the application context, which lives as long as the process, for use when a crash
        // happens.
        appCtx = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try { write(appCtx, t, e); } catch (Throwable ignored) {}
                if (prev != null) {
                    // 有原处理器就交给它收尾
                    prev.uncaughtException(t, e);
                } else {
                    // 无原处理器 → 自己结束进程
                    try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignored) {}
                }
            }
        });
        L.i("Crash", "崩溃兜底已挂载：未捕获异常会写到本机 crash 目录");
    }

    /** crash 目录（不存在则创建）。 */
    public static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), DIR);
        if (!d.exists()) { try { d.mkdirs(); } catch (Throwable ignored) {} }
        return d;
    }

    /** 全部 crash 文件，按修改时间新→旧。 */
    public static File[] list(Context ctx) {
        File d = dir(ctx);
        File[] fs = d.listFiles();
        // A null listing and an empty one both return an empty array, so callers can loop without
        // a null check.
        if (fs == null || fs.length == 0) return new File[0];
        Arrays.sort(fs, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long ta = a.lastModified(), tb = b.lastModified();
                // Compares the two longs instead of subtracting them, which sorts newest first:
                // times 200 and 100 come out as [200, 100].
                return tb > ta ? 1 : (tb < ta ? -1 : 0);
            }
        });
        return fs;
    }

    /** 当前总条数。 */
    public static int count(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        return fs == null ? 0 : fs.length;
    }

    /** 清空全部 crash 文件。 */
    public static void clear(Context ctx) {
        synchronized (LOCK) {
            File[] fs = dir(ctx).listFiles();
            if (fs == null) return;
            for (int i = 0; i < fs.length; i++) { try { fs[i].delete(); } catch (Throwable ignored) {} }
        }
    }

    /** 把一次崩溃落盘。带设备/版本 + 完整堆栈；超长截断；落盘后保留最新 10 个。 */
    private static void write(Context ctx, Thread t, Throwable e) {
        // Nothing is written without both a context and a throwable.
        if (ctx == null || e == null) return;
        synchronized (LOCK) {
            try {
                File d = dir(ctx);
                String fileName = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                        + "_" + Math.abs(e.hashCode() % 1000) + ".txt";
                File f = new File(d, fileName);

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.flush();
                String stack = sw.toString();
                // A truncated stack gets an appended note so a reader knows the report is
                // incomplete.
                if (stack.length() > MAX_STACK) stack = stack.substring(0, MAX_STACK) + "\n...(堆栈过长，已截断)\n";

                StringBuilder sb = new StringBuilder();
                sb.append("时间：").append(fmtFull(System.currentTimeMillis())).append("\n");
                sb.append("线程：").append(t == null ? "未知" : t.getName()).append("\n");
                sb.append("异常：").append(e.getClass().getName()).append("\n");
                sb.append("信息：").append(e.getMessage() == null ? "(空)" : e.getMessage()).append("\n");
                sb.append("版本：").append(K.VERSION).append(" / ").append(buildNo(ctx)).append("\n");
                sb.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
                sb.append("系统：Android ").append(Build.VERSION.RELEASE).append("（API ").append(Build.VERSION.SDK_INT).append("）\n");
                sb.append("包名：").append(ctx.getPackageName()).append("\n");
                // License details sit in their own try, so an error there drops only those two
                // lines, not the whole report.
                try {
                    sb.append("授权：").append(License.stateText()).append("\n");
                    sb.append("设备码：").append(License.deviceCode(ctx)).append("\n");
                } catch (Throwable ignored) { /* 授权信息取不到 → 省略，不影响落盘 */ }
                sb.append("---- 堆栈 ----\n").append(stack);

                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(f);
                    os.write(sb.toString().getBytes("UTF-8"));
                    os.flush();
                } finally {
                    if (os != null) { try { os.close(); } catch (Throwable ignored) {} }
                }

                // 保留最新 MAX_FILES 个，老的删
                File[] fs = list(ctx);
                for (int i = MAX_FILES; i < fs.length; i++) { try { fs[i].delete(); } catch (Throwable ignored) {} }
            } catch (Throwable ignored) {
                // 落盘失败也不冒泡
            }
        }
    }

    private static String buildNo(Context ctx) {
        // Returns "?" when the package info cannot be read, so the version line is still written.
        try { return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode); }
        catch (Throwable e) { return "?"; }
    }

    private static String fmtFull(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
