package cc.mimetix.cast;

import static org.junit.Assert.*;

import android.content.Context;
import cc.mimetix.cast.feature.MediaApi;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MediaApi's playlist as the player walks it, with files uploaded through UploadApi. */
@RunWith(RobolectricTestRunner.class)
public class MediaApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Prefs keeps its first SharedPreferences in statics: start from this app's files, leave none behind. */
    @Before public void freshPrefs() throws Exception {
        dropPrefs();
        Prefs.init(ctx);
    }

    @After public void dropPrefs() throws Exception {
        for (String f : new String[] {"sp", "ctl"}) {
            Field fl = Prefs.class.getDeclaredField(f);
            fl.setAccessible(true);
            fl.set(null, null);
        }
        Playback.reset();
    }

    private JSONObject add(String name) throws Exception {
        byte[] mp3 = "ID3\u0003\0\0\0\0\0\0frames".getBytes("ISO-8859-1");
        String up = UploadApiTest.exchange(s -> UploadApi.receive(ctx, s, new ByteArrayInputStream(mp3),
                mp3.length, "name=" + name, "127.0.0.1", 8099, "127.0.0.1"));
        assertTrue(up, up.startsWith("HTTP/1.1 200"));
        return new JSONObject(MediaApi.handle(ctx, "GET", "/api/f/media/playlist", "act=add&name=" + name, null));
    }

    /** The second name is 115 characters: UploadApi keeps it whole, so MediaApi must find it too. */
    @Test public void thePlayerStepsThroughThePlaylistMediaApiBuilt() throws Exception {
        String longName = new String(new char[111]).replace('\0', 'x') + ".mp3";
        assertTrue(add("ep1.mp3").getBoolean("ok"));
        JSONObject r = add(longName);
        assertTrue(r.toString(), r.getBoolean("ok"));
        JSONArray pl = r.getJSONArray("playlist");
        // The player holds the absolute address /api/cast was given; the list keeps /media/ paths.
        String first = pl.getJSONObject(0).getString("abs_url");
        String second = pl.getJSONObject(1).getString("abs_url");
        Prefs.setCtlAutoNext(true);
        Playback.begin(first);
        assertEquals(second, Playback.nextUri());
        Playback.begin(second);
        assertEquals(first, Playback.stepUri(-1));
        assertEquals(0, Prefs.ctlCur());
    }
}
