/*
 * Keep-alive by a system overlay: a 1×1 transparent window that can be neither focused nor
 * touched, added through WindowManager (TYPE_APPLICATION_OVERLAY on API 26+, TYPE_PHONE before),
 * so the process counts as visible and is not frozen. Needs the overlay permission. On hosts that
 * kill apps holding a system window it refuses to run. All calls come from the main thread and
 * none throws.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 悬浮透明窗保活：1×1 透明窗，屏幕上看不见，进程被算作「可见」。
 */
public final class OverlayKeepAlive {

    /**
     * 会以「has system window」为由击杀本应用的厂商（Build.MANUFACTURER / BRAND，小写）。
     * 名单不在代码里，这里留空：遇到了再按厂商名补上。
     */
    private static final Set<String> HOSTILE = new HashSet<>();

    private static WindowManager wm;
    private static View view;

    private OverlayKeepAlive() {
    }

    /** 挂上透明窗；返回现在是否挂着。 */
    public static boolean start(Context ctx) {
        try {
            if (isHostileHost()) {
                stop();
                return false;
            }
            if (view != null) return true;
            if (ctx == null || !KeepAlive.canOverlay(ctx)) return false;
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            WindowManager w = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (w == null) return false;
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            View v = new View(app);
            w.addView(v, lp);
            wm = w;
            view = v;
            L.i("Overlay", "透明窗已挂上");
            return true;
        } catch (Throwable t) {
            L.w("Overlay", "透明窗挂不上：" + t);
            return false;
        }
    }

    /** 撤下透明窗；没挂着时什么也不做。 */
    public static void stop() {
        View v = view;
        WindowManager w = wm;
        view = null;
        wm = null;
        if (v == null || w == null) return;
        try {
            w.removeView(v);
            L.i("Overlay", "透明窗已撤下");
        } catch (Throwable t) {
            L.w("Overlay", "撤透明窗失败：" + t);
        }
    }

    public static boolean isRunning() {
        return view != null;
    }

    /** 这台电视是不是会击杀持有悬浮窗的应用（只看厂商 / 品牌）。 */
    public static boolean isHostileHost() {
        try {
            return HOSTILE.contains(String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US))
                    || HOSTILE.contains(String.valueOf(Build.BRAND).toLowerCase(Locale.US));
        } catch (Throwable t) {
            return false;
        }
    }
}
