/*
 * Exposes a laser-pointer overlay through string requests under one path prefix. Each request
 * returns a JSON string. handle() picks an action from the query, the JSON body or the path
 * suffix. It updates the remembered normalized position and posts any view work to the main
 * thread. enable() posts attach(), which mounts a LaserPointerView on the front Activity's decor
 * view and keeps pulling focus to it. disable() clears the shared static state at once and removes
 * the view later on the main thread. While the pointer is armed, the host Activity routes key
 * events through dispatchKeyEvent().
 */
package cc.mimetix.cast.feature;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.mimetix.cast.Keys;
import cc.mimetix.cast.L;
import cc.mimetix.cast.LaserPointerView;
import cc.mimetix.cast.License;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 激光笔：挂在前台 Activity 的 DecorView 上的置顶红点。
 * <p>
 * 对外协议（坐标归一化到整张屏幕，0~1）：
 * <ul>
 *   <li>{@code on}  ：开启并显示，可选 {@code x,y} 初始位置</li>
 *   <li>{@code off} ：关闭并隐藏</li>
 *   <li>{@code move}（或 {@code pos}）：绝对移动到 {@code x,y}</li>
 *   <li>{@code state}：查询 {@code {ok,enabled,x,y,host,note}}</li>
 * </ul>
 */
public final class LaserPointerApi {

    /**
     * Matched only exactly or when followed by "/", so "/api/f/laserx" falls through with null.
     */
    private static final String PREFIX = "/api/f/laser";

    /**
     * Requests may arrive off the main thread, so every view mutation is posted through this
     * main-looper handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Serializes handle() calls; disable() reached from the view listener or from outside does not
     * take it.
     */
    private static final Object LOCK = new Object();

    // ---- 运行期状态 ----
    private static volatile LaserPointerView view;
    /**
     * These fields are written by request threads and read by main-thread runnables, hence
     * volatile.
     */
    private static volatile Activity host;         // 当前承托的 Activity（切了就重托）
    private static volatile View previousFocus;    // 打开前的焦点所在，关时还原
    private static volatile boolean wanted;        // 最近一次是开（true）还是关；关在挂载前到达时挂载作废
    private static volatile float lastX = 0.5f;    // 记住上次位置，下次重开贴回来
    private static volatile float lastY = 0.5f;

    private LaserPointerApi() {}

    /**
     * 处理 {@code /api/f/laser[/...]}；与前缀无关返回 null。
     */
    public static String handle(Context context, String method, String pathOnly,
                                String query, String body) {
        if (pathOnly == null) return null;
        if (!(pathOnly.equals(PREFIX) || pathOnly.startsWith(PREFIX + "/"))) return null;

        // Example: "/api/f/laser/move/" gives "move/", and the loop trims it to "move";
        // "/api/f/laser/" gives "" and falls to state.
        String act = pathOnly.length() > PREFIX.length()
                ? pathOnly.substring(PREFIX.length() + 1) : "";
        while (act.endsWith("/")) act = act.substring(0, act.length() - 1);
        JSONObject pb = bodyJson(body);

        synchronized (LOCK) {
            try {
                // An explicit act in the query or body overrides the path suffix.
                String action = arg(query, pb, "act");
                if (action.length() == 0) action = act;
                if (action.length() == 0 || "state".equals(action)) return state();

                if ("on".equals(action)) {
                    if (!License.isActive()) return refuse();
                    return enable(context, query, pb);
                }
                if ("off".equals(action)) {
                    // Turning off needs no licence check, so the pointer can always be dismissed.
                    disable();
                    return state();
                }
                if ("move".equals(action) || "pos".equals(action)) {
                    if (!License.isActive()) return refuse();
                    String sx = arg(query, pb, "x");
                    String sy = arg(query, pb, "y");
                    // Unparsable text keeps the old value; "1.4" clamps to 1.0 and "-2" to 0.0.
                    if (sx.length() > 0) lastX = clamp(parse(sx, lastX));
                    if (sy.length() > 0) lastY = clamp(parse(sy, lastY));
                    // Copied into finals for the posted runnable; with no view mounted only the
                    // remembered position changes, and the next attach applies it.
                    final float fx = lastX, fy = lastY;
                    UI.post(new Runnable() {
                        @Override public void run() {
                            LaserPointerView v = view;
                            if (v != null) v.setPos(fx, fy);
                        }
                    });
                    // Built before the posted move runs, but lastX/lastY are already updated, so
                    // x,y are current.
                    return state();
                }
                return err("不认识的激光笔接口：" + action + "（可用 on / off / move / state）");
            } catch (Throwable t) {
                return err("激光笔接口出错：" + brief(t));
            }
        }
    }

    /**
     * 激光笔开启时，宿主 Activity 的按键事件先交给激光笔处理。
     *
     * @return 是否被激光笔吃掉
     */
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // Consumes nothing unless an armed view exists and the event comes from the Activity it is
        // mounted on.
        LaserPointerView v = view;
        if (v == null || !v.isArmed() || event == null) return false;
        Activity own = host;
        if (own == null || activity != own) return false;
        try {
            // Only ACTION_DOWN goes to onKeyDown; every other action, including ACTION_MULTIPLE,
            // goes to onKeyUp.
            return event.getAction() == KeyEvent.ACTION_DOWN
                    ? v.onKeyDown(event.getKeyCode(), event)
                    : v.onKeyUp(event.getKeyCode(), event);
        } catch (Throwable t) {
            L.w("Laser", "按键处理异常：" + brief(t));
            return false;
        }
    }

    // ============================================================
    // 开关
    // ============================================================

    private static String enable(Context context, String query, JSONObject pb) {
        String sx = arg(query, pb, "x");
        String sy = arg(query, pb, "y");
        if (sx.length() > 0) lastX = clamp(parse(sx, lastX));
        if (sy.length() > 0) lastY = clamp(parse(sy, lastY));

        // Resolved on the request thread; the Activity found here is the one attach() will use
        // even if the foreground changes before the post runs.
        final Activity target = topActivity();
        if (target == null) {
            return "{\"ok\":false,\"message\":\"没有前台界面（请先打开电视上的示例投屏）\"}";
        }
        // Mounting is asynchronous, so the state returned below can still report enabled false on
        // the first "on"; an "off" that arrives before the mount cancels it.
        wanted = true;
        UI.post(new Runnable() {
            @Override public void run() {
                try {
                    if (wanted) attach(target);
                } catch (Throwable t) {
                    L.w("Laser", "激光笔挂载失败：" + brief(t));
                }
            }
        });
        L.i("Laser", "打开激光笔，坐标=" + fmt(lastX) + "," + fmt(lastY)
                + " 宿主=" + target.getClass().getSimpleName());
        return state();
    }

    /** 在指定 Activity 上（重）挂视图；先拆旧的。 */
    private static void attach(Activity target) {
        LaserPointerView old = view;
        // A repeat "on" for the same live host only repositions the view and avoids a remove/add
        // cycle.
        if (old != null && host == target && old.isArmed()) {
            // 同一个 Activity 且还有效：只把位置贴回上次值
            old.setPos(lastX, lastY);
            return;
        }
        // A view on a different or dead host is detached and disarmed before the new one is built.
        if (old != null) {
            try {
                ViewGroup p = (ViewGroup) old.getParent();
                if (p != null) p.removeView(old);
            } catch (Throwable ignored) {}
            old.setArmed(false);
        }

        View decorView = (target.getWindow() == null) ? null : target.getWindow().getDecorView();
        // Without a decor ViewGroup, view still holds the old disarmed instance, so state reports
        // enabled false.
        if (!(decorView instanceof ViewGroup)) return;

        // Captured before the overlay takes focus, so disable() can hand focus back.
        previousFocus = target.getCurrentFocus();

        final LaserPointerView v = new LaserPointerView(target, new LaserPointerView.Listener() {
            @Override public void onRequestDisable() {
                disable();
            }
        });
        // Position is set before adding, so the first frame already draws at the remembered spot.
        v.setPos(lastX, lastY);
        ((ViewGroup) decorView).addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setArmed(true);

        // Published only after arming, so focusRetry's view == v check passes from the first
        // attempt.
        host = target;
        view = v;
        focusRetry(v, 0);
    }

    /** 焦点可能晚到：每 150ms 补抓一次焦点，直到视图被替换或关闭。 */
    private static void focusRetry(final LaserPointerView v, final int attempt) {
        // Stops once disable() nulls view, a newer attach replaces it, or it is disarmed.
        if (view != v || !v.isArmed()) return;
        // Attempts 0 through 12 make 13 requests spaced 150ms apart, about 1.8s in all.
        if (attempt > 12) return; // 约 1.8s 还抓不住就放弃
        v.requestFocus();
        v.postDelayed(new Runnable() {
            @Override public void run() {
                focusRetry(v, attempt + 1);
            }
        }, 150L);
    }

    public static void disable() {
        final LaserPointerView old = view;
        final View back = previousFocus;
        // Cleared at once on the caller's thread, so later requests and key dispatch see the
        // pointer off before the UI work runs.
        wanted = false;
        view = null;
        host = null;
        previousFocus = null;
        // A second call finds nothing and returns, so repeated off is harmless.
        if (old == null) return;
        UI.post(new Runnable() {
            @Override public void run() {
                try {
                    old.setArmed(false);
                    ViewGroup p = (ViewGroup) old.getParent();
                    if (p != null) p.removeView(old);
                    // Focus goes back only if the earlier View is still in a window.
                    if (back != null && back.isAttachedToWindow()) {
                        back.requestFocus(); // 把焦点还给打开前的 View
                    }
                } catch (Throwable ignored) {}
            }
        });
        L.i("Laser", "关闭激光笔，焦点已还给原来的 View");
    }

    // ============================================================
    // 查状态 / 宿主
    // ============================================================

    private static String state() {
        try {
            LaserPointerView v = view;
            JSONObject o = new JSONObject();
            o.put("ok", true);
            // Enabled needs both a view and its armed flag.
            o.put("enabled", v != null && v.isArmed());
            // x and y are sent as three-decimal strings, e.g. 0.5 becomes "0.500".
            o.put("x", fmt(lastX));
            o.put("y", fmt(lastY));
            Activity h = host;
            o.put("host", h == null ? "" : h.getClass().getSimpleName());
            o.put("note", "方向键移动 3% 屏宽/高，OK 闪一下，返回键关闭；坐标 0~1 归一化。");
            return o.toString();
        } catch (Throwable t) {
            return err("读激光笔状态失败：" + brief(t));
        }
    }

    /** 拿当前前台 Activity：反射读取 Keys 里登记的 top 弱引用，拿不到返回 null。 */
    private static Activity topActivity() {
        try {
            // Reads the static field "top" by reflection; any failure or a cleared reference
            // yields null.
            Field f = Keys.class.getDeclaredField("top");
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof WeakReference) {
                Object a = ((WeakReference<?>) v).get();
                if (a instanceof Activity) return (Activity) a;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ============================================================
    // 参数
    // ============================================================

    private static JSONObject bodyJson(String body) {
        if (body == null) return new JSONObject();
        String s = body.trim();
        // A body that is not a JSON object is treated as empty, so arg() then gets "" from it.
        if (!s.startsWith("{")) return new JSONObject();
        try {
            return new JSONObject(body);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * The query wins over the body; an empty query value such as "x=" falls through to the body's
     * "x".
     */
    private static String arg(String query, JSONObject pb, String name) {
        String v = qs(query, name);
        if (v.length() > 0) return v;
        if (pb != null) return pb.optString(name, "");
        return "";
    }

    private static String qs(String query, String name) {
        if (query == null || query.length() == 0) return "";
        // Returns the first pair whose key matches case-insensitively; pairs with no "=" or an
        // empty key are skipped.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            if (!pair.substring(0, eq).equalsIgnoreCase(name)) continue;
            String raw = pair.substring(eq + 1);
            // If decoding fails, the raw undecoded value is returned.
            try { return URLDecoder.decode(raw, "UTF-8"); }
            catch (Throwable t) { return raw; }
        }
        return "";
    }

    private static float parse(String s, float def) {
        try { return Float.parseFloat(s.trim()); }
        catch (Throwable t) { return def; }
    }

    private static float clamp(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    private static String fmt(float v) {
        // Locale.US keeps a dot decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.3f", v);
    }

    private static String err(String msg) {
        // The JSON is assembled by hand, so the message must pass through esc().
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are escaped first so that the backslashes added for quotes and newlines are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static String refuse() {
        return "{\"ok\":false,\"activated\":false,\"message\":\"这台电视还没激活，请先在电视上输入卡密\"}";
    }

    /**
     * Messages are cut to 120 chars; the throwable's toString is used only when the message text
     * is empty.
     */
    private static String brief(Throwable t) {
        String m = (t == null || t.getMessage() == null) ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return (m.length() == 0) ? String.valueOf(t) : m;
    }
}
