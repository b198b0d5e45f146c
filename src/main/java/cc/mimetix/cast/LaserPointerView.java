/*
 * A full-screen, transparent overlay that draws a red laser dot at a normalized position (0..1 over
 * the whole view). LaserPointerApi mounts it on the front Activity's decor view and moves it. While
 * armed it takes the remote's keys: the D-pad moves the dot 3% of the width/height per press,
 * clamped to [0,1]; OK flashes it briefly; Back asks the listener to turn the pointer off. When not
 * armed every key goes to the default View handling.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

/**
 * 激光笔叠加层：整屏透明，置顶画一个红点；方向键移动、OK 闪一下、返回键关闭。
 */
public class LaserPointerView extends View {

    public interface Listener {
        /** 返回键 → 请求关闭激光笔 */
        void onRequestDisable();
    }

    /** 方向键每次移动（屏宽/高占比）。 */
    private static final float STEP = 0.03f;
    /** OK 键闪一下的时长。 */
    private static final long FLASH_MS = 250;

    private final Listener listener;
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 红点位置，整屏归一化。 */
    float x = 0.5f;
    float y = 0.5f;
    private volatile boolean armed = false;
    private long flashUntil = 0;

    public LaserPointerView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(0xFFFF2A2A);
        glow.setStyle(Paint.Style.FILL);
        glow.setColor(0x55FF2A2A);
    }

    /** 设置红点位置（0~1，超出钳制）。 */
    public void setPos(float nx, float ny) {
        x = clamp01(nx);
        y = clamp01(ny);
        invalidate();
    }

    public void setArmed(boolean on) {
        armed = on;
        setVisibility(on ? VISIBLE : GONE);
        if (on) requestFocus();
        else clearFocus();
        invalidate();
    }

    public boolean isArmed() { return armed; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!armed) return;
        float cx = x * getWidth();
        float cy = y * getHeight();
        float r = dp(8);
        // The flash doubles the glow for a moment.
        boolean flash = System.currentTimeMillis() < flashUntil;
        canvas.drawCircle(cx, cy, r * (flash ? 4f : 2f), glow);
        canvas.drawCircle(cx, cy, r, dot);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!armed) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  return move(-1, 0);
            case KeyEvent.KEYCODE_DPAD_RIGHT: return move(1, 0);
            case KeyEvent.KEYCODE_DPAD_UP:    return move(0, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:  return move(0, 1);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                flashUntil = System.currentTimeMillis() + FLASH_MS;
                invalidate();
                postInvalidateDelayed(FLASH_MS);
                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!armed) return super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On key-up, so the Activity never sees a lone Back release after the view is gone.
                if (listener != null) listener.onRequestDisable();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private boolean move(int dx, int dy) {
        x = clamp01(x + dx * STEP);
        y = clamp01(y + dy * STEP);
        invalidate();
        return true;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private float dp(int v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
