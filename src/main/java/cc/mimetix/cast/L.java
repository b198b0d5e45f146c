/*
 * The app's logger: writes to android.util.Log under K.TAG with the caller's tag in front. It is
 * safe before init and on any thread, and never throws. Once Prefs is up it honours
 * Prefs.logLevel() ("warn" by default, so i is dropped); error lines are always written.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.util.Log;

public final class L {

    /** android.util.Log 不需要 Context，这里无事可做；留作各入口的统一起点。 */
    public static void init(Context ctx) {}

    public static void i(String tag, String msg) {
        if (level() <= Log.INFO) write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        if (level() <= Log.WARN) write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    /** 读 Prefs.logLevel()；Prefs 还没起来时按默认 warn。 */
    private static int level() {
        String lv = "warn";
        try { lv = Prefs.logLevel(); } catch (Throwable ignored) {}
        if ("debug".equals(lv) || "info".equals(lv)) return Log.INFO;
        if ("error".equals(lv)) return Log.ERROR;
        return Log.WARN;
    }

    private static void write(int prio, String tag, String msg, Throwable t) {
        try {
            String line = "[" + tag + "] " + msg + (t == null ? "" : "\n" + Log.getStackTraceString(t));
            Log.println(prio, K.TAG, line);
        } catch (Throwable ignored) {}
    }

    private L() {}
}
