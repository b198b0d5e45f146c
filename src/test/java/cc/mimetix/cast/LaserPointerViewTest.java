/*
 * Drives LaserPointerView with paired down/up key events and checks the dot's position and the
 * listener callback. Keys are refused until setArmed(true). Arrows move the dot by 0.03 and clamp
 * it at 0 and 1. Centre is taken without calling the listener, and Back calls onRequestDisable
 * once.
 */
package cc.mimetix.cast;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote keys on the laser dot: 3% steps clamped to the screen, Back asks to turn it off. */
@RunWith(RobolectricTestRunner.class)
public class LaserPointerViewTest {

    @Test public void keysMoveClampAndBackRequestsDisableOnlyWhileArmed() {
        // Counter in a one-element array so the anonymous listener can increment it.
        final int[] disabled = {0};
        LaserPointerView v = new LaserPointerView(RuntimeEnvironment.getApplication(),
                new LaserPointerView.Listener() {
                    @Override public void onRequestDisable() { disabled[0]++; }
                });
        // The dot starts 0.01 from the right edge and 0.02 from the top, so one step right
        // (0.99+0.03) and one step up (0.02-0.03) both overshoot, and the clamp shows as exactly 1
        // and 0.
        v.setPos(0.99f, 0.02f);
        assertFalse(key(v, KeyEvent.KEYCODE_DPAD_RIGHT));
        v.setArmed(true);
        assertTrue(v.isFocusableInTouchMode());
        assertTrue(key(v, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(v, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1f, v.x, 0f);
        assertEquals(0f, v.y, 0f);
        assertTrue(key(v, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(key(v, KeyEvent.KEYCODE_DPAD_DOWN));
        // From the clamped (1, 0), left and down give 1-0.03 and 0+0.03; the tolerance absorbs
        // float rounding.
        assertEquals(0.97f, v.x, 1e-5f);
        assertEquals(0.03f, v.y, 1e-5f);
        assertTrue(key(v, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(0, disabled[0]);
        assertTrue(key(v, KeyEvent.KEYCODE_BACK));
        assertEquals(1, disabled[0]);
        // Disarming makes the view refuse keys again, and x keeps its last value.
        v.setArmed(false);
        assertFalse(key(v, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0.97f, v.x, 1e-5f);
    }

    /** Down then up, as a remote sends it; true when the view took the key. */
    private static boolean key(LaserPointerView v, int code) {
        boolean down = v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean up = v.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        // Both halves must be consumed; a view that took only the down event counts as refusing
        // the key.
        return down && up;
    }
}
