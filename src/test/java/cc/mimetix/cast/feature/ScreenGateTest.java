/*
 * Tests the screen-side console features on a TV that is not activated. Danmaku, the laser pointer
 * and screenshots answer reads but refuse every write with the licence message. OCR falls back to
 * saving the front activity's frame with no text, and the web page opens full screen and is reused
 * on the next open. The refused helper holds the gate check, so every refused path is asserted the
 * same way.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import android.content.Intent;

import cc.mimetix.cast.ActivationActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen-side jobs: danmaku, laser and screenshots behind the licence, OCR's saved frame, the web page. */
@RunWith(RobolectricTestRunner.class)
public class ScreenGateTest extends ConsoleCase {

    /**
     * Asserts that both ok and activated are false and that the message is exactly the unactivated
     * text, using the path as the failure label.
     */
    private void refused(String path) throws Exception {
        JSONObject r = get(path);
        assertFalse(path, r.getBoolean("ok") || r.getBoolean("activated"));
        assertEquals(path, "这台电视还没激活，请先在电视上输入卡密", r.getString("message"));
    }

    @Test public void danmakuListsAndStateWorkUnlicensedWritersAnswerTheGate() throws Exception {
        JSONObject l = get("/api/f/danmaku?since=0");
        assertTrue(l.getBoolean("enabled"));
        assertEquals(0, l.getJSONArray("items").length());
        assertEquals(300, get("/api/f/danmaku/state").getInt("max"));
        refused("/api/f/danmaku/send?text=hi");
        // Every switch action is a write, so all five hit the gate.
        for (String a : new String[]{"on", "off", "pause", "resume", "clear"}) refused("/api/f/danmaku?act=" + a);
        assertTrue(get("/api/f/danmaku/shout").getString("message").startsWith("不认识的弹幕接口"));
    }

    @Test public void laserStateAndOffAnswerOnAndMoveAnswerTheGate() throws Exception {
        assertFalse(get("/api/f/laser").getBoolean("enabled"));
        refused("/api/f/laser/on?x=0.2&y=0.3");
        refused("/api/f/laser?act=move&x=0.9");
        // Turning the laser off is allowed without a licence.
        JSONObject off = get("/api/f/laser/off");
        assertTrue(off.getBoolean("ok") && !off.getBoolean("enabled"));
        assertTrue(get("/api/f/laser/blink").getString("message").startsWith("不认识的激光笔接口"));
    }

    @Test public void shotListsAndStatesUnderBothNamesCaptureAnswersTheGate() throws Exception {
        // shot and tvshot reach the same feature, and state reports PixelCopy support.
        assertTrue(get("/api/f/shot/state").getBoolean("pixelcopy"));
        assertEquals(0, get("/api/f/tvshot/list").getJSONArray("shots").length());
        refused("/api/f/shot");
        refused("/api/f/tvshot?act=cap");
        assertTrue(get("/api/f/shot/zoom").getString("message").startsWith("不认识的截图接口"));
    }

    @Test public void ocrSavesTheFrontScreenWithoutTextAndNotesItOnTheClipboard() throws Exception {
        assertFalse(get("/api/f/ocr").getBoolean("available"));
        // An activity has to be in front for the capture to have a decor view to grab.
        show(new Intent(app, ActivationActivity.class));
        JSONObject s = get("/api/f/ocr/screen");
        // No OCR engine is available, so the result is degraded: the frame is saved from the
        // activity's decor view and text is null.
        assertTrue(s.toString(), s.getBoolean("ok") && s.getBoolean("degraded"));
        assertTrue(s.isNull("text"));
        assertEquals("activity_decor", s.getString("capture_source"));
        assertTrue(new File(s.getString("saved_path")).length() > 0);
        JSONObject c = get("/api/f/ocr?act=clipboard");
        assertTrue(c.getBoolean("clipboard_written"));
        // act=clipboard puts the saved file's path into the TV clipboard.
        assertTrue(get("/api/f/clipboard/get").getString("text").contains(c.getString("saved_path")));
        assertTrue(get("/api/f/ocr/read").getString("message").startsWith("未知操作"));
    }

    @Test public void webpageOpensFullScreenThenReloadsInPlace() throws Exception {
        assertFalse(get("/api/f/webpage").getBoolean("showing"));
        // A URL without a scheme is opened as http.
        JSONObject o = get("/api/f/webpage?url=127.0.0.1:8099/m");
        assertTrue(o.toString(), o.getBoolean("opened") && !o.getBoolean("reused"));
        assertEquals("http://127.0.0.1:8099/m", started.get(0).getStringExtra("url"));
        JSONObject r = post("/api/f/webpage/open", "{\"url\":\"http://127.0.0.1:8099/\"}");
        // A second open while the page is showing reloads that same page instead of starting
        // another.
        assertTrue(r.getBoolean("reused"));
        assertTrue(get("/api/f/webpage/status").getBoolean("showing"));
        // A javascript: URL is refused as not being a web address.
        assertTrue(get("/api/f/webpage?act=open&url=javascript:alert(1)").getString("message").startsWith("这不是网页网址"));
        JSONObject inner = get("/api/f/webpage?act=open&url=127.0.0.1:8099/go%3Fto%3Dhttp%3A%2F%2Fb.example%2F");
        assertTrue(inner.toString(), inner.getBoolean("ok"));
        // close answers with ok false.
        assertFalse(get("/api/f/webpage?act=close").getBoolean("ok"));
    }
}
