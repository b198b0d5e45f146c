/*
 * Provides a focusable red-dot overlay that turns remote-control keys into JSON messages for a
 * Listener, but only while armed; otherwise keys get the default View handling. The position is
 * kept as fractions x01 and y01 of the container. Each D-pad press moves the dot by STEP, clamps
 * it to [0,1], repositions it through margins using the size last passed to place(), and sends a
 * rate-limited "move" message. Pressing the centre or Enter key sends a "tap" on key-up. Holding
 * it triggers onRequestDisable once and suppresses that tap.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * 远程输入光标叠加层：方向键移动光标，
 * 确认键短按发送点击、长按请求关闭。坐标钳制在 [0,1] 范围内。
 * @noinspection all
 */
public class RemoteCursorView extends View {

    public interface Listener {
        /** 递交远控输入事件（JSON 字符串） */
        boolean onInput(String jsonMsg);

        /** 长按确认键 → 请求关闭远程输入光标 */
        void onRequestDisable();
    }

    /**
     * 0.04 of the frame per press, so 25 presses cross from one edge to the other.
     */
    private static final float STEP = 0.04f;       // 方向键每次移动（视频画面占比）
    /**
     * A repeat-count fallback for the long-press check, used alongside isLongPress().
     */
    private static final int LONG_PRESS_REPEAT = 12;

    private final Listener listener;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 当前光标落点：视频画面占比，中心点为点击的实际位置 */
    private float x01 = 0.5f;
    private float y01 = 0.5f;

    /**
     * Controls both visibility and whether key events are intercepted.
     */
    private boolean armed = false;
    private long lastMoveSendMs = 0;
    /**
     * Set once a long press fires, so the key-up that follows does not also send a tap.
     */
    private boolean longPressFired = false;
    private int lastW = 0;
    private int lastH = 0;

    public RemoteCursorView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFE23B3B);                 // 红色实心
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(3));
        ring.setColor(0xFFFFFFFF);
        halo.setStyle(Paint.Style.FILL);
        halo.setColor(0x55000000);                 // 半透明暗色外圈
        setVisibility(GONE);
    }

    /** 开/关远程输入光标；开启时显示并抢焦点，关闭时隐藏并释放焦点 */
    public void setArmed(boolean on) {
        armed = on;
        setVisibility(on ? VISIBLE : GONE);
        if (on) {
            // If focus cannot be taken right away, one retry is posted and only runs if the view
            // is still armed.
            if (!requestFocus()) {
                post(new Runnable() {
                    public void run() { if (armed) requestFocus(); }
                });
            }
        } else {
            clearFocus();
        }
        invalidate();
    }

    public boolean isArmed() { return armed; }

    public float x01() { return x01; }

    public float y01() { return y01; }

    /** 用当前容器尺寸把光标摆回落点（写在光标左上角的布局边距上） */
    public void place(int viewW, int viewH) {
        lastW = viewW;
        lastH = viewH;
        ViewGroup.LayoutParams raw = getLayoutParams();
        // lastW and lastH are already recorded before these early returns, so replace() can still
        // use them later.
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        if (viewW <= 0 || viewH <= 0) return;
        // The size comes from the layout width, or 44dp if none is set. For example, with viewW
        // 1000, size 100 and x01 1.0, left is 950 and is clamped to 900 so the dot stays inside,
        // while x01 itself keeps the full value.
        int size = raw.width > 0 ? raw.width : dp(44);
        int left = Math.round(x01 * viewW - size / 2f);
        int top = Math.round(y01 * viewH - size / 2f);
        left = Math.max(0, Math.min(viewW - size, left));
        top = Math.max(0, Math.min(viewH - size, top));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
        lp.leftMargin = left;
        lp.topMargin = top;
        setLayoutParams(lp);
    }

    /** 按上次容器尺寸重新摆放 */
    public void replace() {
        if (lastW > 0 && lastH > 0) place(lastW, lastH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves 3dp for the white ring stroke; the dark halo reaches 2dp beyond the fill radius.
        float radius = Math.min(cx, cy) - dp(3);
        if (radius <= 0) return;
        canvas.drawCircle(cx, cy, radius + dp(2), halo);
        canvas.drawCircle(cx, cy, radius, fill);
        canvas.drawCircle(cx, cy, radius, ring);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 未激活时不拦截
        if (!armed) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  return move(-1, 0);
            case KeyEvent.KEYCODE_DPAD_RIGHT: return move(1, 0);
            case KeyEvent.KEYCODE_DPAD_UP:    return move(0, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:  return move(0, 1);
            case KeyEvent.KEYCODE_BACK:
                // 返回键转发给远端
                send("{\"t\":\"key\",\"k\":\"back\"}");
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // The first key-down only resets the flag; a short press is sent as a tap later,
                // on key-up.
                if (event.getRepeatCount() == 0) {
                    longPressFired = false;
                    return true;
                }
                if (longPressFired) return true;
                // Either condition fires the request, and the flag ensures it happens only once
                // per hold.
                if (event.isLongPress() || event.getRepeatCount() >= LONG_PRESS_REPEAT) {
                    longPressFired = true;
                    if (listener != null) listener.onRequestDisable();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!armed) return super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            // Key-ups are consumed for keys that were already handled on key-down.
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (!longPressFired) {
                    send("{\"t\":\"tap\",\"x\":" + fmt(x01) + ",\"y\":" + fmt(y01) + "}");
                }
                longPressFired = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private boolean move(int dxSign, int dySign) {
        x01 = clamp01(x01 + dxSign * STEP);
        y01 = clamp01(y01 + dySign * STEP);
        replace();
        // move 上报节流：至少间隔 120ms
        long now = System.currentTimeMillis();
        // Moves made within 120ms of the last sent one update only locally. For example, presses
        // at 0, 80 and 130ms send at 0 and 130, and a later tap carries the current position.
        if (now - lastMoveSendMs >= 120) {
            lastMoveSendMs = now;
            send("{\"t\":\"move\",\"x\":" + fmt(x01) + ",\"y\":" + fmt(y01) + "}");
        }
        return true;
    }

    private void send(String json) {
        // The boolean returned by onInput is ignored.
        if (listener != null) listener.onInput(json);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** 固定三位小数，避免科学计数法 */
    private static String fmt(float v) {
        // Locale.US keeps "." as the decimal separator whatever the device locale, so 0.5 becomes
        // "0.500".
        return String.format(Locale.US, "%.3f", v);
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
