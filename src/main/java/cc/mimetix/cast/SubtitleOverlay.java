/*
 * Shows one subtitle TextView over the current Activity by adding it to that window's decor view.
 * State is static: instance is the single overlay view, host the Activity it is attached to, and
 * current the latest requested text. Callers may use any thread; every view change is posted to
 * the main looper, while current is updated at once. show() only records text when nothing is
 * attached, and the next attach() copies that text into the view.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 挂在 Activity 窗口上的字幕层。
 *
 * 机制：挂到 Activity 的 DecorView 上；没挂上就静默不动。
 * 所有 show/hide 都是 post 到主线程的小动作，失败只记一行日志。
 */
public final class SubtitleOverlay extends TextView {

  /**
   * All view work funnels through this handler, so it runs on the main thread in post order.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());

  /**
   * Volatile because callers read these from other threads while the posted runnables write them.
   */
  private static volatile SubtitleOverlay instance;
  private static volatile Activity host;
  private static volatile String current = "";

  /**
   * Created hidden (GONE) and non-focusable, non-clickable, so it does not react to input aimed at
   * the Activity.
   */
  private SubtitleOverlay(Context ctx) {
    super(ctx);
    setTextColor(0xFFFFFFFF);
    setTextSize(24);
    setGravity(Gravity.CENTER);
    setFocusable(false);
    setClickable(false);
    setVisibility(GONE);
    // 半透明圆角底加阴影，保证阅读性。
    int pad = dp(10);
    setPadding(pad * 2, pad, pad * 2, pad);
    setShadowLayer(dp(2), 0, 0, 0xCC000000);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xC4000000);
    bg.setCornerRadius(dp(10));
    bg.setStroke(dp(1), 0x33FFFFFF);
    setBackgroundDrawable(bg);
  }

  /**
   * 把浮层挂到给定 Activity 上。已挂在同一个 Activity 上时不做任何事；
   * 任何异常都吞掉记日志。
   */
  public static void attach(final Activity activity) {
    if (activity == null) return;
    UI.post(new Runnable() {
      @Override public void run() {
        try {
          // The checks run inside the posted task because the Activity may have finished between
          // the call and this run.
          if (activity.isFinishing()) return;
          View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
          if (!(decor instanceof ViewGroup)) return;
          SubtitleOverlay inst = instance;
          // 已经挂在同一个 Activity 上就不重复挂；换了 Activity 就重挂到新窗口。
          if (inst != null && host == activity && inst.getParent() != null) return;
          // 老浮层可能还挂在上一个 Activity 上 —— 先摘掉。
          if (inst != null && inst.getParent() instanceof ViewGroup) {
            ((ViewGroup) inst.getParent()).removeView(inst);
          }
          // A new view is built on this Activity, so the old one no longer holds the previous
          // Activity; the current text is set on it below.
          inst = new SubtitleOverlay(activity);
          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
              WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT,
              Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
          // 距底部留出 120dp。
          lp.bottomMargin = dpOn(activity, 120);
          // Width is capped at 90% of the screen but never below 200dp; on a 1080 px wide screen
          // the cap is 972 px.
          inst.setMaxWidth(Math.max(dpOn(activity, 200),
              activity.getResources().getDisplayMetrics().widthPixels * 9 / 10));
          ((ViewGroup) decor).addView(inst, lp);
          // host and instance are published only after addView succeeds; a failure leaves the
          // previous values in place.
          instance = inst;
          host = activity;
          if (current.length() > 0) { inst.setText(current); inst.setVisibility(TextView.VISIBLE); }
        } catch (Throwable t) {
          L.w("Subtitle", "字幕层挂载失败：" + brief(t));
        }
      }
    });
  }

  /** 显示一段字幕；空串 = 隐藏。 */
  public static void show(final String text) {
    String next = text == null ? "" : text;
    // Repeated identical text is dropped here, so per-frame callers post nothing while the cue
    // stays the same.
    if (next.equals(current)) return;
    current = next;
    UI.post(new Runnable() {
      @Override public void run() {
        SubtitleOverlay inst = instance;
        // Runs later than the call, so it reads the instance as it is at that moment, not when
        // show() was called.
        if (inst == null) return;
        try {
          if (next.length() == 0) {
            inst.setText("");
            inst.setVisibility(TextView.GONE);
          } else {
            inst.setText(next);
            inst.setVisibility(TextView.VISIBLE);
            inst.bringToFront();
          }
        } catch (Throwable t) {
          L.w("Subtitle", "字幕刷新失败：" + brief(t));
        }
      }
    });
  }

  /** 隐藏字幕。 */
  public static void hide() { show(""); }

  /** 浮层是否当前可见。 */
  public static boolean visible() {
    SubtitleOverlay inst = instance;
    return inst != null && inst.getVisibility() == TextView.VISIBLE;
  }

  /** 当前字幕文本（可能为空）。 */
  public static String currentText() { return current; }

  /**
   * 从给定 Activity 上摘掉浮层。之后的 show()/hide() 只更新 current，
   * 下一次 attach() 会重挂。
   */
  public static void detach(final Activity activity) {
    // Only the Activity currently hosting the overlay can detach it; any other Activity is
    // ignored.
    if (activity == null || host != activity) return;
    final SubtitleOverlay inst = instance;
    // Cleared before the removal is posted, so an attach() for the same Activity queued after this
    // will add the view again.
    host = null;
    if (inst == null) return;
    UI.post(new Runnable() {
      @Override public void run() {
        try {
          if (inst.getParent() instanceof ViewGroup) {
            ((ViewGroup) inst.getParent()).removeView(inst);
          }
        } catch (Throwable ignored) {}
      }
    });
  }

  private int dp(int v) { return dpOn(getContext(), v); }

  private static int dpOn(Context c, int v) {
    if (c == null) return v;
    float d = c.getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel; 10dp at density 2.75 gives 27.5 → 28.
    return Math.round(v * d);
  }

  private static String brief(Throwable t) {
    // Messages longer than 120 characters are truncated; an empty message falls back to the
    // throwable's string form.
    String msg = t == null || t.getMessage() == null ? "" : t.getMessage();
    if (msg.length() > 120) msg = msg.substring(0, 120);
    return msg.length() == 0 ? String.valueOf(t) : msg;
  }
}
