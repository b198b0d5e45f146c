/*
 * Turns remote-control commands into input for this process: codeOf maps command words to key
 * codes, and send dispatches a down/up pair to whichever Activity was last resumed. That target is
 * tracked by lifecycle callbacks, so install must run before send can find anything. home and
 * volume go through system services instead and need no tracked Activity.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * 按键投递（远控）。把 "up/down/left/right/ok/back" 这类指令转成按键事件，
 * 投递给本进程当前最前台的 Activity（由 Application.ActivityLifecycleCallbacks 维护）。
 * 回主页走系统 HOME 意图，单独由 home() 处理；音量由 volume() 调系统媒体音量。
 */
public final class Keys {

    /** 本进程最前台 Activity 的弱引用。*/
    private static volatile WeakReference<Activity> top = new WeakReference<Activity>(null);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Set before registering, so a second install call returns early even if the first
     * registration failed.
     */
    private static boolean installed = false;

    private Keys() { /* static access only. */ }

    /** 注册生命周期回调，只装一次。*/
    public static void install(Application app) {
        if (app == null || installed) return;
        installed = true;
        try {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Every resume replaces the target, so the most recently resumed Activity receives
                // the keys.
                @Override public void onActivityResumed(Activity a) { top = new WeakReference<Activity>(a); }
                @Override public void onActivityPaused(Activity a) {
                    // 暂停时只有真是当前这个才清掉，避免两个 Activity 交错时清掉新的。
                    if (top.get() == a) top = new WeakReference<Activity>(null);
                }
                @Override public void onActivityCreated(Activity a, Bundle s) { /* lifecycle tracking only. */ }
                @Override public void onActivityStarted(Activity a) { /* lifecycle tracking only. */ }
                @Override public void onActivityStopped(Activity a) { /* lifecycle tracking only. */ }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { /* lifecycle tracking only. */ }
                @Override public void onActivityDestroyed(Activity a) {
                    if (top.get() == a) top = new WeakReference<Activity>(null);
                }
            });
        } catch (Throwable e) { L.w("Keys", "挂生命周期回调失败：" + e); }
    }

    /** 把指令映射成 KEYCODE；非方向/确认/返回类返回 -1。*/
    public static int codeOf(String key) {
        if (key == null) return -1;
        // Input is trimmed but case-sensitive: " up " maps to DPAD_UP, while "Up" returns -1.
        // "ok", "center" and "enter" all give DPAD_CENTER.
        switch (key.trim()) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": case "center": case "enter": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            default: return -1;
        }
    }

    /** 这组指令是不是"回到系统桌面"语义（要走系统 HOME）。*/
    public static boolean isHome(String key) {
        // Exact match only, with no trimming, unlike codeOf.
        return "home".equals(key) || "launcher".equals(key);
    }

    /**
     * 把一个按键（down+up）投递到最前台 Activity。
     * @return 是否找到了可投递目标（false 表示当前无前台 Activity 或投递失败）。
     */
    public static boolean send(final int code) {
        // Read once into a local, so the posted Runnable holds the same Activity even if top
        // changes before it runs.
        final Activity a = top.get();
        if (a == null) return false;
        try {
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    } catch (Throwable e) { L.w("Keys", "投递按键失败：" + e); }
                }
            });
            // true only means the dispatch was posted; a failure inside the Runnable is logged and
            // never reaches the caller.
            return true;
        } catch (Throwable e) { L.w("Keys", "投递按键异常：" + e); return false; }
    }

    /** 回系统桌面：以新任务启动 HOME 意图。 */
    public static boolean home(Context ctx) {
        if (ctx == null) return false;
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable e) { L.w("Keys", "回主页失败：" + e); return false; }
    }

    /**
     * 调系统媒体音量（STREAM_MUSIC）一档。
     * @param up true=加 1 档、false=减 1 档；上下限裁剪，不会越界绕回。
     * @return 调完后百分比 (0..100)；最大档为 0 时返回档位；失败返回 -1。
     */
    public static int volume(Context ctx, boolean up) {
        if (ctx == null) return -1;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return -1;
            int stream = AudioManager.STREAM_MUSIC;
            int max = am.getStreamMaxVolume(stream);
            int cur = am.getStreamVolume(stream);
            // Clamped to 0..max: at max, "up" keeps the current step, and at 0, "down" keeps 0.
            int next = Math.max(0, Math.min(max, cur + (up ? 1 : -1)));
            // flags=0：不弹系统音量界面。
            am.setStreamVolume(stream, next, 0);
            // With max 15, stepping up from 7 gives 8 and returns 8*100/15 = 53, rounded down; the
            // long multiply keeps the product from overflowing.
            return max > 0 ? (int) (next * 100L / max) : next;
        } catch (Throwable e) { L.w("Keys", "调音量失败：" + e); return -1; }
    }

    /** 本进程是否有处于前台的 Activity。*/
    public static boolean ownForeground() { return top.get() != null; }
}
