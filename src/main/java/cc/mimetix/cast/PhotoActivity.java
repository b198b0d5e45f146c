/*
 * Shows one or more local image files full screen on black and lets remote keys page through them.
 * Callers start it with open, which packs the path list, start index, interval and source into an
 * Intent. onCreate, onNewIntent and onResume all pass that Intent to applyIntent, which sets the
 * list and calls show. The static current field points at the live instance, so other threads can
 * call flip, position, currentName, autoOn or dismissIfShowing; work that touches views is posted
 * with runOnUiThread. Auto-advance runs on the main-looper Handler tick only while resumed and
 * autoOn are both true.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * 照片展示。单张够用；传进来多张就自动轮播、左右键手翻、OK 暂停。
 */
public class PhotoActivity extends Activity {

    /**
     * Intent extra keys; applyIntent prefers a non-empty EXTRA_PATHS and reads EXTRA_PATH only
     * when it is missing or empty.
     */
    public static final String EXTRA_PATH = "path";     // 单张
    public static final String EXTRA_PATHS = "paths";   // 多张（轮播 / 手翻）
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_INTERVAL = "interval";
    public static final String EXTRA_SRC = "src";

    private String[] paths = new String[0];
    /**
     * Volatile because position and currentName read it from other threads while show writes it on
     * the UI thread.
     */
    private volatile int index = 0;
    /**
     * Milliseconds between automatic advances; zero or less disables auto play in schedule,
     * advance and the OK key handling.
     */
    private int intervalMs = 0;
    private String src = "";
    /**
     * Last path handed to load, kept so the same file is not decoded twice in a row.
     */
    private String path = "";

    /** 刚打开的一小段时间内不响应按键。 */
    private boolean canExit = false;
    /**
     * Only advance is posted here, and every stop uses removeCallbacksAndMessages(null), which
     * drops all pending callbacks at once.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * True after a multi-path intent and false after a single path; step clears it and the OK key
     * toggles it.
     */
    private boolean autoOn = true;
    /**
     * Gates schedule and advance so no timer keeps firing between onPause and the next onResume.
     */
    private boolean resumed = false;

    private ImageView view;
    private TextView hint;

    /** 当前看图页；没开就是 null。 */
    private static volatile PhotoActivity current = null;

    public static void dismissIfShowing() {
        // Current is read once into a local so a concurrent onDestroy setting it to null cannot
        // break the checks that follow.
        final PhotoActivity a = current;
        if (a == null || a.isFinishing()) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { a.finish(); } catch (Throwable ignored) {}
            }
        });
    }

    /** 打开看图。返回 true 表示确实起来了。 */
    public static boolean open(Context ctx, String[] paths, int index, int intervalMs, String src) {
        // No activity is started for a null or empty list; an out-of-range index is not checked
        // here because applyIntent clamps it.
        if (paths == null || paths.length == 0) return false;
        Intent it = new Intent(ctx, PhotoActivity.class);
        it.putExtra(EXTRA_PATHS, paths);
        it.putExtra(EXTRA_INDEX, index);
        it.putExtra(EXTRA_INTERVAL, intervalMs);
        it.putExtra(EXTRA_SRC, src == null ? "" : src);
        // NEW_TASK lets a non-Activity context start it; SINGLE_TOP sends the intent to an
        // instance already on top through onNewIntent.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // True only means startActivity did not throw.
        try { ctx.startActivity(it); return true; }
        catch (Throwable t) { L.w("Photo", "\u6253\u4e0d\u5f00\u770b\u56fe\u754c\u9762\uff1a" + t); return false; }
    }

    /**
     * 翻页：dir&gt;=0 下一张，&lt;0 上一张。
     * 切回主线程再动界面。
     * @return 当前有没有看图页（没有就没得翻）
     */
    public static boolean flip(final int dir) {
        final PhotoActivity a = current;
        // Returns true as soon as step is posted; step ignores lists shorter than two, so true
        // does not mean the page changed.
        if (a == null || a.isFinishing()) return false;
        a.runOnUiThread(new Runnable() { @Override public void run() {
            try { a.step(dir); } catch (Throwable ignored) {}
        }});
        return true;
    }

    /** 当前在看第几张、共几张。没开返回 null。 */
    public static int[] position() {
        PhotoActivity a = current;
        if (a == null || a.isFinishing()) return null;
        // Zero-based index plus count, e.g. the second of five photos gives {1, 5}.
        return new int[] { a.index, a.paths.length };
    }

    /** 当前照片的文件名。 */
    public static String currentName() {
        PhotoActivity a = current;
        if (a == null || a.paths.length == 0) return "";
        try { return new File(a.paths[a.index]).getName(); }
        catch (Throwable t) { return ""; }
    }

    /** 是不是在自动播放。 */
    public static boolean autoOn() {
        PhotoActivity a = current;
        return a != null && a.autoOn;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registered before the views exist, so static callers can reach the instance from here
        // on.
        current = this;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 右下角的提示小字。
        hint = new TextView(this);
        hint.setTextColor(0xAAFFFFFF);
        hint.setTextSize(14f);
        hint.setShadowLayer(6f, 0f, 1f, 0xFF000000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.setMargins(0, 0, 32, 24);
        root.addView(hint, lp);

        setContentView(root);

        // Until this fires 1200 ms later, onKeyDown swallows every key, including Back.
        root.postDelayed(new Runnable() { @Override public void run() { canExit = true; } }, 1200);

        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume's retry read this newest intent rather than the launch intent.
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // With no paths yet applyIntent is tried again; otherwise the timer cleared by onPause is
        // restarted. applyIntent never calls schedule, so auto play starts from here or from the
        // OK key.
        if (paths.length == 0) applyIntent(getIntent()); else schedule();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Cleared before super.onPause so no advance runs while paused.
        tick.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void applyIntent(Intent intent) {
        if (intent == null) return;
        String[] many = intent.getStringArrayExtra(EXTRA_PATHS);
        if (many != null && many.length > 0) {
            paths = many;
            // paths is assigned first so clamp uses the new length: with 3 paths, index 9 becomes
            // 2 and -1 becomes 0.
            index = clamp(intent.getIntExtra(EXTRA_INDEX, 0));
            intervalMs = intent.getIntExtra(EXTRA_INTERVAL, 0);
            src = nz(intent.getStringExtra(EXTRA_SRC));
            autoOn = true;
            show(index);
            return;
        }
        // 单张：退化成只有它自己一张，左右键自然没反应（少于两张不翻页）。
        String one = nz(intent.getStringExtra(EXTRA_PATH));
        // A missing or empty single path leaves the previous list, index and flags untouched.
        if (one.length() > 0) {
            paths = new String[]{ one };
            index = 0;
            intervalMs = 0;
            src = nz(intent.getStringExtra(EXTRA_SRC));
            autoOn = false;
            show(0);
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Pins out-of-range values to the ends, unlike show, which wraps them.
     */
    private int clamp(int i) {
        if (paths.length == 0) return 0;
        if (i < 0) return 0;
        if (i >= paths.length) return paths.length - 1;
        return i;
    }

    /** 显示第 i 张（越界会绕回去）。 */
    private void show(int i) {
        if (paths.length == 0) return;
        int n = paths.length;
        // Wraps in both directions: with n = 4, i = -1 gives (-1 + 4) % 4 = 3 and i = 4 gives 0.
        index = ((i % n) + n) % n;
        load(paths[index]);
        paintHint();
        // 预读后面几张的开头，让系统缓存住。
        for (int k = 1; k <= PRELOAD_AHEAD; k++) {
            // With a single path (index + 1) % 1 is the current photo itself, so the same file is
            // read again.
            String nx = paths[(index + k) % n];
            try {
                File f = new File(nx);
                if (f.exists()) {
                    java.io.FileInputStream fi = new java.io.FileInputStream(f);
                    // One read of at most 64 KB into a throwaway buffer; the bytes are not used.
                    try { fi.read(new byte[64 * 1024]); } finally { fi.close(); }
                }
            } catch (Throwable ignored) { }
        }
    }

    /** 往后预读几张。 */
    private static final int PRELOAD_AHEAD = 1;

    /** 手动翻一下，同时停掉自动轮播。 */
    private void step(int dir) {
        // Lists shorter than two are ignored; otherwise auto play stays off until the OK key turns
        // it back on.
        if (paths.length < 2) return;
        autoOn = false;
        tick.removeCallbacksAndMessages(null);
        show(index + (dir >= 0 ? 1 : -1));
    }

    private void schedule() {
        // Clearing first means repeated calls never leave two advance chains running.
        tick.removeCallbacksAndMessages(null);
        if (!resumed || !autoOn) return;
        if (paths.length < 2 || intervalMs <= 0) return;
        // The first automatic step comes one full interval after scheduling.
        tick.postDelayed(advance, intervalMs);
    }

    private final Runnable advance = new Runnable() {
        @Override public void run() {
            // Rechecked at run time because a key press or pause can change these after posting;
            // the Runnable re-posts itself, so it repeats every intervalMs.
            if (!resumed || !autoOn) return;
            if (paths.length < 2 || intervalMs <= 0) return;
            show(index + 1);
            tick.postDelayed(this, intervalMs);
        }
    };

    private void paintHint() {
        int n = paths.length;
        // With two or more photos the hint shows index + 1 of n and text that depends on autoOn; a
        // single photo gets one of two fixed texts, chosen by src.
        if (n > 1) {
            hint.setText("\u7b2c " + (index + 1) + "/" + n + " \u5f20"
                    + "\u3000\u5de6\u53f3\u952e\u7ffb\u9875\u3000OK " + (autoOn ? "\u6682\u505c" : "\u7ee7\u7eed")
                    + "\u81ea\u52a8\u64ad\u653e\u3000\u8fd4\u56de\u5173\u95ed");
        } else if ("airplay".equals(src)) {
            hint.setText("AirPlay \u7167\u7247\u3000\u6309\u8fd4\u56de\u5173\u95ed");
        } else {
            hint.setText("\u6309\u8fd4\u56de\u5173\u95ed");
        }
    }

    private void load(String path) {
        if (path == null || path.length() == 0) return;
        // this.path is recorded before decoding, so a file that failed is not retried while it
        // stays the current path.
        if (path.equals(this.path)) return;   // 同一张不重复解码
        this.path = path;
        try {
            // 先看原图多大，按屏幕宽度算抽样倍数。
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // inJustDecodeBounds fills only outWidth/outHeight without allocating a bitmap; both
            // stay non-positive if the file can't be read.
            BitmapFactory.decodeFile(path, probe);
            int screen = getResources().getDisplayMetrics().widthPixels;
            int sample = 1;
            if (probe.outWidth > 0) {
                while (probe.outWidth / (sample * 2) >= Math.max(screen, 640)) sample *= 2;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            if (!new File(path).exists()) {
                L.w("Photo", "\u7167\u7247\u6587\u4ef6\u4e0d\u5728\u4e86\uff1a" + path);
                return;
            }
            Bitmap bmp = BitmapFactory.decodeFile(path, opt);
            // decodeFile returns null for data it cannot decode, and the previous bitmap stays on
            // screen.
            if (bmp == null) {
                L.w("Photo", "\u7167\u7247\u89e3\u4e0d\u51fa\u6765\uff08\u53ef\u80fd\u4e0d\u662f\u56fe\u7247\uff09\uff1a" + path);
                return;
            }
            view.setImageBitmap(bmp);
        } catch (Throwable t) {
            L.w("Photo", "\u663e\u793a\u7167\u7247\u5931\u8d25\uff1a" + t);
        }
    }

    @Override
    protected void onDestroy() {
        // Only clears current if it still points here, so an older instance destroyed late does
        // not erase a newer one.
        if (current == this) current = null;
        tick.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the system does nothing with it.
        if (!canExit) return true;
        boolean multi = paths.length > 1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // With a single photo these keys fall through to super.onKeyDown.
                if (multi) { step(+1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (multi) { step(-1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // OK：多张且有轮播间隔时停/继续自动播放，否则关掉。
                if (multi && intervalMs > 0) {
                    autoOn = !autoOn;
                    paintHint();
                    if (autoOn) schedule(); else tick.removeCallbacksAndMessages(null);
                    return true;
                }
                finish();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                paintHint();
                // The hint text is refreshed first so it is current when shown; INVISIBLE keeps
                // its layout space.
                hint.setVisibility(hint.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                return true;
            default: break;
        }
        // Unhandled keys, such as volume, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
