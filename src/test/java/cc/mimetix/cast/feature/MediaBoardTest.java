/*
 * Exercises the inbox media endpoints, the shared whiteboard and the wallpaper through the
 * console's HTTP API. Uploaded PNG, MP3 and MP4 files make up the inbox. List, thumbnail, album,
 * privacy, audio, queue and playlist calls then read and reshape that set, and each call is
 * checked for its normal answer and for its refusal of a wrong type, index or name. The board test
 * runs one sequence of strokes, locks and page changes, so each count depends on the calls before
 * it.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import cc.mimetix.cast.PhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inbox media (list, thumbnails, album, privacy, audio, queue, playlist), the whiteboard, the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class MediaBoardTest extends ConsoleCase {

    @Test public void mediaListsByKindThumbsPreparesPlayDeletesAndRescans() throws Exception {
        upload("a.png", PNG);
        upload("b.png", PNG);
        upload("song.mp3", MP3);
        upload("clip.mp4", MP4);
        // Four uploads give a total of 4; videos is a per-kind array, and clip.mp4 is served under
        // /media/.
        JSONObject l = get("/api/f/media/list");
        assertEquals(4, l.getInt("total"));
        assertEquals("/media/clip.mp4", l.getJSONArray("videos").getJSONObject(0).getString("url"));
        // type=image keeps only the two PNGs.
        assertEquals(2, get("/api/f/media/list?type=image").getInt("count"));
        JSONObject th = get("/api/f/media/thumb?name=a.png");
        // The thumbnail comes back as a JPEG data URL whatever the source format, and it reports
        // the source size; the PNG fixture is 1 pixel wide.
        assertTrue(th.toString(), th.getString("data_url").startsWith("data:image/jpeg;base64,"));
        assertEquals(1, th.getInt("original_width"));
        // Thumbnails are made only for images.
        assertTrue(get("/api/f/media/thumb?name=song.mp3").getString("message").startsWith("只有图片"));
        JSONObject p = get("/api/f/media/play?name=clip.mp4");
        assertEquals("video", p.getString("type"));
        // Playback goes to the cast endpoint, with the file's absolute http URL as its url
        // parameter.
        assertTrue(p.getString("cast_url").startsWith("/api/cast?url=http"));
        assertTrue(post("/api/f/media/delete", "{\"name\":\"b.png\"}").getBoolean("ok"));
        // scan recounts after the delete: 4 − 1 = 3.
        assertEquals(3, get("/api/f/media/scan").getInt("total"));
        assertTrue(get("/api/f/media/play?name=b.png").getString("message").startsWith("电视上没有这个文件"));
        get("/api/f/media/rescan");
        // An unknown media path gets a 404 rather than a JSON error, and code holds the status of
        // the last request.
        assertEquals(404, code);
    }

    @Test public void albumStepsWithoutNativeRendererAndPrivacyHidesUnlistedPhotos() throws Exception {
        upload("a.png", PNG);
        upload("b.png", PNG);
        upload("song.mp3", MP3);
        // Only the two PNGs go into the album; the MP3 is skipped.
        JSONObject a = get("/api/f/media/album?act=set&interval=3&order=random");
        assertEquals(3, a.getInt("interval"));
        assertEquals(2, a.getInt("count"));
        JSONObject n = get("/api/f/media/album?act=next");
        // The test runtime has no native image renderer, so stepping reports that image 1 of 2 was
        // not cast and keeps the reason in last_cast.
        assertTrue(n.getString("message"), n.getString("message").startsWith("没投上第 1 / 2 张"));
        assertTrue(n.getString("last_cast").contains("原生图片渲染器"));
        // The only accepted intervals are 3, 5 or 10 seconds.
        assertTrue(get("/api/f/media/album?act=set&interval=4").getString("message").contains("3 / 5 / 10"));
        assertTrue(get("/api/f/media/privacy?act=on").getBoolean("enabled"));
        // With privacy on and an empty allow list, every image is hidden.
        assertEquals(0, get("/api/f/media/list?type=image").getInt("count"));
        assertEquals(1, get("/api/f/media/privacy?act=add&name=a.png").getInt("count"));
        assertEquals("a.png", get("/api/f/media/list?type=image").getJSONArray("items").getJSONObject(0).getString("name"));
        // Only images can be added to the privacy list.
        assertFalse(get("/api/f/media/privacy?act=add&name=song.mp3").getBoolean("ok"));
        assertFalse(get("/api/f/media/privacy?act=off").getBoolean("enabled"));
        // Turning privacy off shows both images again.
        assertEquals(2, get("/api/f/media/list?type=image").getInt("count"));
    }

    @Test public void audioQueueAndPlaylistHandOutCastUrls() throws Exception {
        upload("one.mp3", MP3);
        upload("two.mp3", MP3);
        upload("clip.mp4", MP4);
        // Only the two MP3s count as audio.
        assertEquals(2, get("/api/f/media/audio").getInt("count"));
        // Audio is ordered so that two.mp3 is at index 1.
        JSONObject pl = get("/api/f/media/audio?act=play&name=two.mp3&auto=0");
        assertEquals(1, pl.getInt("current_index"));
        assertTrue(pl.getJSONObject("item").getString("cast_url").endsWith("two.mp3"));
        // next from the last index wraps around to one.mp3.
        assertEquals("one.mp3", get("/api/f/media/audio?act=next&auto=0").getString("current"));
        // loop is not an accepted mode.
        assertFalse(get("/api/f/media/audio?act=mode&mode=loop").getBoolean("ok"));

        get("/api/f/media/batch?act=add&name=clip.mp4");
        // The queue takes any media kind, so the video and the song make 2.
        assertEquals(2, get("/api/f/media/batch?act=add&name=one.mp3").getInt("count"));
        // Index 5 is past the end of the two-item queue.
        assertFalse(get("/api/f/media/batch?act=remove&index=5").getBoolean("ok"));
        // next takes the head, clip.mp4, leaving one item.
        JSONObject nx = get("/api/f/media/batch?act=next");
        assertEquals("clip.mp4", nx.getJSONObject("item").getString("name"));
        assertEquals(1, nx.getInt("count"));
        String last = "";   // the queue casts through the console's own /api/cast, which is licence-gated
        // Polls up to 50 times, 100 ms apart (about 5 s), because the cast result arrives
        // asynchronously.
        for (int i = 0; i < 50 && !last.startsWith("未激活"); i++, Thread.sleep(100)) last = get("/api/f/media/batch").getString("last_cast");
        assertEquals("未激活：请先输入卡密", last);

        get("/api/f/media/playlist?act=add&name=one.mp3&title=First");
        // Without a title, the entry takes the file name minus its extension, which the sort check
        // reads as two.
        assertEquals(2, get("/api/f/media/playlist?act=add&name=two.mp3").getInt("count"));
        // Descending order puts two.mp3's entry ahead of First.
        JSONArray sorted = get("/api/f/media/playlist?act=sort&order=desc").getJSONArray("playlist");
        assertEquals("two", sorted.getJSONObject(0).getString("title"));
        // Moving index 1 to index 0 brings First back to the front.
        assertEquals("First", get("/api/f/media/playlist?act=move&from=1&to=0").getJSONArray("playlist").getJSONObject(0).getString("title"));
        // A video cannot go on the playlist.
        assertTrue(get("/api/f/media/playlist?act=add&name=clip.mp4").getString("message").startsWith("只能把音乐"));
        assertEquals(0, get("/api/f/media/playlist?act=clear").getInt("count"));   // Prefs outlives the test
    }

    @Test public void boardDrawsPagesLocksUndoesAndExportsToMedia() throws Exception {
        String b = "/api/f/board/";
        // Strokes are refused until the board is opened.
        assertTrue(get(b + "stroke?p=0.1,0.1;0.5,0.5").getString("message").startsWith("白板还没打开"));
        assertTrue(get(b + "open?act=on").getBoolean("on"));
        // In a GET, points are x,y pairs separated by semicolons, and by names the author.
        assertEquals(1, get(b + "stroke?p=0.1,0.1;0.5,0.5&by=A").getInt("strokes"));
        // The POST form takes a JSON array of points plus a colour and a width; width 99 is stored
        // capped at 24, as the list call shows.
        assertEquals(2, post(b + "stroke", "{\"p\":[[0.2,0.2],[0.3,0.3],[0.4,0.9]],\"color\":\"#f00\",\"width\":99}").getInt("strokes"));
        // A stroke needs at least two points.
        assertTrue(get(b + "stroke?p=0.1,0.1").getString("message").contains("两个点"));
        // since=1 lists the strokes after the first, so the first item returned is the POSTed one.
        JSONObject l = get(b + "list?since=1");
        assertEquals(24, l.getJSONArray("strokes").getJSONObject(0).getInt("w"));
        // A since past the stroke count (5 > 2) marks the client as stale.
        assertTrue(get(b + "list?since=5").getBoolean("stale"));
        assertTrue(get(b + "lock?act=on&by=A").getBoolean("locked"));
        // While A holds the lock, another author is refused with a message naming A, but A can
        // still draw, making 3.
        assertTrue(get(b + "stroke?p=0,0;1,1&by=B").getString("message").contains("锁给了「A」"));
        assertEquals(3, get(b + "stroke?p=0,0;1,1&by=A").getInt("strokes"));
        assertFalse(get(b + "lock?act=off").getBoolean("locked"));
        // undo drops the last stroke: 3 − 1 = 2.
        assertEquals(2, get(b + "undo").getInt("strokes"));
        // next opens page 2, and goto 9 is refused because there is no such page.
        assertEquals(2, get(b + "page?act=next").getInt("page"));
        assertFalse(get(b + "page?act=goto&n=9").getBoolean("ok"));
        // prev goes back to page 1 and its two strokes.
        assertEquals(2, get(b + "page?act=prev").getInt("strokes"));
        JSONObject ex = get(b + "export");
        String svg = http("GET", ex.getString("url"), null);
        assertEquals(200, code);
        // Splitting on "<polyline" gives one more piece than there are matches, so 3 pieces means
        // 2 polylines, the two strokes of page 1.
        assertEquals(2, svg.split("<polyline").length - 1);
        // clear needs confirm=yes.
        assertFalse(get(b + "clear").getBoolean("ok"));
        assertEquals(0, get(b + "clear?confirm=yes").getInt("strokes"));
        assertTrue(get(b + "erase").getString("message").startsWith("未知的白板接口"));
    }

    @Test public void wallpaperShowsFullScreenRecordsAndClears() throws Exception {
        upload("a.png", PNG);
        upload("song.mp3", MP3);
        JSONObject s = get("/api/f/wallpaper?name=a.png");
        // Setting the wallpaper both shows it full screen through PhotoActivity and persists the
        // choice.
        assertTrue(s.toString(), s.getBoolean("shown") && s.getBoolean("persisted"));
        assertEquals(PhotoActivity.class.getName(), started.get(0).getComponent().getClassName());
        JSONObject g = get("/api/f/wallpaper/get");
        assertEquals("a.png", g.getString("name"));
        assertTrue(g.getBoolean("showing_fullscreen"));
        // The wallpaper is also offered as a cast URL.
        assertTrue(g.getString("cast_url").startsWith("/api/cast?url="));
        assertTrue(get("/api/f/wallpaper?act=set&name=song.mp3").getString("message").startsWith("壁纸只能是图片"));
        // ../a.png is refused even though a.png exists.
        assertFalse(get("/api/f/wallpaper?act=show&name=..%2Fa.png").getBoolean("ok"));
        assertTrue(get("/api/f/wallpaper/clear").getBoolean("ok"));
        // After clear, no wallpaper is set.
        assertFalse(get("/api/f/wallpaper?act=state").getBoolean("set"));
    }
}
