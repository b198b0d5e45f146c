/*
 * Serves the HTTP endpoints under /api/f/media/ for files in the upload inbox. These cover
 * listing, JPEG thumbnails, a server-driven photo carousel, album background music, a privacy
 * whitelist for photos, audio track selection, a stored batch cast queue, a wallpaper marker, a
 * front-end playlist and deletion. handle() routes each sub-path to one static method, which reads
 * parameters through arg()/intArg() (query first, then JSON body) and returns a JSON string.
 * Lasting state lives in one SharedPreferences file, except the playlist, which is kept in Prefs'
 * playback-control store so Playback steps through it. The queue, playlist and whitelist are JSON
 * arrays rewritten whole under LOCK, while carousel state is guarded by CAR_LOCK and driven by a
 * daemon Timer. Playback itself is requested by calling /api/cast over loopback on a single
 * background thread, so cast replies only show up in later responses.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cc.mimetix.cast.Core;
import cc.mimetix.cast.K;
import cc.mimetix.cast.L;
import cc.mimetix.cast.PhotoActivity;
import cc.mimetix.cast.Playback;
import cc.mimetix.cast.Prefs;
import cc.mimetix.cast.U;
import cc.mimetix.cast.UploadApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaApi {
    /**
     * Every routed path starts with this prefix; the text after it selects the handler in
     * handle().
     */
    private static final String PREFIX = "/api/f/media/";
    /**
     * Name of the single SharedPreferences file that holds every K_ key below.
     */
    private static final String SP = "kongcast_media";

    private static final String K_BATCH = "media_batch_queue";
    private static final String K_AUDIO_CUR = "media_audio_current";
    private static final String K_AUDIO_MODE = "media_audio_mode";
    private static final String K_WALLPAPER = "media_wallpaper";
    private static final String K_WALLPAPER_PATH = "media_wallpaper_path";
    private static final String K_INTERVAL = "album_interval";
    private static final String K_ORDER = "album_order";
    private static final String K_BGM_NAME = "album_bgm_name";
    private static final String K_BGM_ON = "album_bgm_on";
    private static final String K_PRIVACY_ON = "album_privacy_on";
    /**
     * Holds the privacy whitelist as a JSON array string of bare file names; read by readWhitelist
     * and rewritten whole by writeWhitelist.
     */
    private static final String K_CAST_WHITELIST = "album_cast_whitelist";

    private static final String DEF_AUDIO_MODE = "seq";
    private static final int DEF_INTERVAL = 5;
    private static final String DEF_ORDER = "seq";

    /**
     * Limits: list() returns at most 500 rows, the batch queue and the playlist hold at most 200
     * entries each, batch next skips at most 50 dead entries per call, and allFiles keeps only the
     * 2000 newest files.
     */
    private static final int MAX_ITEMS = 500;
    private static final int MAX_QUEUE = 200;
    private static final int MAX_SKIP = 50;
    private static final int MAX_FILES_SCAN = 2000;

    /**
     * Matched against the lower-cased text after the last dot; ALL_EXT is the union of the three
     * tables and is checked first in kindOf.
     */
    private static final String[] IMG_EXT = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};
    private static final String[] AUD_EXT = {"mp3", "m4a", "aac", "flac", "wav", "ogg", "opus"};
    private static final String[] VID_EXT = {"mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "flv", "wmv", "mpg",
            "mpeg"};
    private static final String[] ALL_EXT = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "mp3", "m4a", "aac", "flac",
            "wav", "ogg", "opus", "mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "flv", "wmv", "mpg", "mpeg"};

    // 服务端相册轮播状态
    private static final Object CAR_LOCK = new Object();
    /**
     * The carousel fields are volatile because the timer thread and HTTP handler threads read them
     * without taking CAR_LOCK, for example in album()'s status output; all writes happen under
     * CAR_LOCK.
     */
    private static volatile boolean carRunning;
    /**
     * Wall-clock milliseconds before which a timer tick does nothing; carAdvance pushes it one
     * interval ahead on every step.
     */
    private static volatile long carNextAt;
    private static volatile Timer carTimer;
    /**
     * Index of the last image cast in the current imageList order; -1 means nothing has been cast
     * yet, so the first step lands on 0 and album() reports index 0.
     */
    private static volatile int carPos = -1;
    private static volatile String carMsg = "";

    private MediaApi() {}

    /**
     * Returns null when the path is outside PREFIX or names no known sub-endpoint; otherwise it
     * always returns a JSON string. Trailing slashes are stripped first, so "/api/f/media/list//"
     * still reaches list(). Any Throwable from a handler is logged and turned into an ok=false
     * JSON through err(), with the exception text cut to 120 characters by brief().
     */
    public static String handle(Context ctx, String method, String path, String query, String body) {
        if (path == null || !path.startsWith(PREFIX)) return null;
        String sub = path.substring(PREFIX.length());
        while (sub.endsWith("/")) sub = sub.substring(0, sub.length() - 1);
        try {
            if (sub.equals("list")) return list(ctx, arg(query, body, "type"));
            if (sub.equals("thumb")) return thumb(ctx, arg(query, body, "name"));
            if (sub.equals("album")) return album(ctx, query, body);
            if (sub.equals("privacy")) return privacy(ctx, query, body);
            if (sub.equals("audio")) return audio(ctx, query, body);
            if (sub.equals("batch")) return batch(ctx, query, body);
            if (sub.equals("wallpaper")) return wallpaper(ctx, query, body);
            if (sub.equals("playlist")) return playlist(ctx, query, body);
            if (sub.equals("play")) return play(ctx, query, body);
            if (sub.equals("delete")) return delete(ctx, query, body);
            if (sub.equals("scan")) return scan(ctx);
            return null;
        } catch (Throwable e) {
            L.w("Media", sub + " 失败：" + e);
            return err("媒体接口出错：" + brief(e));
        }
    }

    // ===== 列表 =====

    private static String list(Context ctx, String typeRaw) throws Exception {
        // An unknown or empty type falls back to "all" through normType, so the response is never
        // empty just because the type is misspelled.
        String type = normType(typeRaw);
        File[] files = allFiles(ctx);
        String base = baseUrl(ctx);
        // 隐私模式开启时，图片只回报「可投相册」勾选过的，其余照片整张隐去
        boolean privacy = privacyOn(ctx);
        // The whitelist is read once per call; it stays null when privacy is off and is then never
        // consulted, because the privacy test short-circuits before inWhitelist.
        JSONArray wl = privacy ? readWhitelist(sp(ctx)) : null;
        JSONArray images = new JSONArray(), audios = new JSONArray(), videos = new JSONArray(), all = new JSONArray();
        int count = 0;
        boolean truncated = false;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String n = f.getName();
            String kind = kindOf(n);
            if (kind.length() == 0) continue;
            // 隐去的照片不算进条数上限
            if ("image".equals(kind) && privacy && !inWhitelist(wl, n)) continue;
            // Once 500 visible rows exist, further files still pass through the loop but only set
            // the truncation flag. Files arrive newest first from allFiles, so the 500 newest
            // survive.
            if (count >= MAX_ITEMS) { truncated = true; continue; }
            JSONObject row = item(f, kind, base);
            if ("image".equals(kind)) images.put(row);
            else if ("audio".equals(kind)) audios.put(row);
            else videos.put(row);
            all.put(row);
            count++;
        }
        // items is whichever array matches the requested type. count describes items, while total
        // counts visible rows of all kinds.
        JSONArray items = "all".equals(type) ? all : ("image".equals(type) ? images : ("audio".equals(type) ? audios : videos));
        JSONObject groups = new JSONObject();
        groups.put("image", images);
        groups.put("audio", audios);
        groups.put("video", videos);
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("type", type);
        r.put("groups", groups);
        r.put("images", images);
        r.put("audios", audios);
        r.put("videos", videos);
        r.put("all", all);
        r.put("items", items);
        r.put("count", items.length());
        r.put("total", all.length());
        r.put("truncated", truncated);
        r.put("max_items", MAX_ITEMS);
        r.put("scanned_at", System.currentTimeMillis());
        r.put("note", "url 是同源相对地址，可直接给 img/audio/video 标签；abs_url 是给 /api/cast 的绝对地址；thumb 是缩略图接口地址（返回 base64 JSON）。相册隐私模式开启时，images / all 里只含「可投相册」勾选过的照片（由 /api/f/media/privacy 管理）。");
        return r.toString();
    }

    /**
     * One listing row: url is a relative /media/ path with the name percent-encoded, abs_url
     * prefixes baseUrl so another device can fetch it, and thumb is filled only for images.
     */
    private static JSONObject item(File f, String kind, String base) throws Exception {
        String name = f.getName();
        String url = "/media/" + enc(name);
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("url", url);
        o.put("abs_url", base + url);
        o.put("size", f.length());
        o.put("mime", mime(name));
        o.put("type", kind);
        o.put("mtime", f.lastModified());
        o.put("title", titleOf(name));
        o.put("thumb", "image".equals(kind) ? "/api/f/media/thumb?name=" + enc(name) : "");
        return o;
    }

    // ===== 缩略图 =====

    // 不管原图什么格式都输出一张 JPEG，以 base64 / data_url 形式返回
    private static String thumb(Context ctx, String name) throws Exception {
        // cleanName strips every slash and backslash segment before the name is joined to the
        // inbox, so only a direct child of the inbox is opened.
        String n = cleanName(name);
        File f = new File(UploadApi.inbox(ctx), n);
        if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + n);
        if (!"image".equals(kindOf(n))) return err("只有图片才有缩略图：" + n);

        // 第一遍只读尺寸，不把像素读进内存
        BitmapFactory.Options ob = new BitmapFactory.Options();
        ob.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the call only fills outWidth/outHeight and returns no
        // bitmap; non-positive sizes mean the platform decoder could not read the file.
        BitmapFactory.decodeFile(f.getAbsolutePath(), ob);
        int w = ob.outWidth, h = ob.outHeight;
        if (w <= 0 || h <= 0) return err("这张图片读不出来，或电视不认这个格式：" + n);

        // 2 的幂级数缩放，两边都落到 320 以内，采样倍数最多 64
        int sample = 1;
        while ((w / sample > 320 || h / sample > 320) && sample < 64) sample *= 2;
        // The sampling loop doubles until both sides fit within 320 or the factor reaches 64. For
        // example, a 4000x3000 photo goes 1, 2, 4, 8, 16 and stops at 250x187. The actual decoded
        // width and height are reported separately from sample.
        BitmapFactory.Options oo = new BitmapFactory.Options();
        oo.inSampleSize = sample;
        oo.inPreferredConfig = Bitmap.Config.RGB_565;  // 缩略图不要 ARGB_8888，省一半内存
        Bitmap bmp = null;
        try {
            // Any Throwable during the full decode, OutOfMemoryError included, leaves bmp null and
            // turns into the error just below.
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), oo);
        } catch (Throwable t) {
            // OOM 也一样给到前端一句人话
        }
        if (bmp == null) return err("缩略图生成失败：" + n);

        int ow = bmp.getWidth(), oh = bmp.getHeight();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Always quality-80 JPEG whatever the source format; recycle in finally releases the
            // pixel memory even if compress throws.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        } finally {
            bmp.recycle();
        }
        byte[] jpg = bos.toByteArray();
        // NO_WRAP keeps the base64 on one line so it can be embedded directly in data_url.
        String b64 = Base64.encodeToString(jpg, Base64.NO_WRAP);
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("name", n);
        r.put("mime", "image/jpeg");
        r.put("encoding", "base64");
        r.put("base64", b64);
        r.put("data_url", "data:image/jpeg;base64," + b64);
        r.put("width", ow);
        r.put("height", oh);
        r.put("sample", sample);
        r.put("bytes", jpg.length);
        r.put("original_width", w);
        r.put("original_height", h);
        return r.toString();
    }

    // ===== 相册轮播 =====

    private static String album(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        SharedPreferences sp = sp(ctx);
        // Stored values are re-read on every call; a stored order other than seq or random falls
        // back to seq.
        int interval = sp.getInt(K_INTERVAL, DEF_INTERVAL);
        String order = sp.getString(K_ORDER, DEF_ORDER);
        if (!"seq".equals(order) && !"random".equals(order)) order = DEF_ORDER;

        String msg;
        // Both set and start validate and save interval and order. An invalid value returns an
        // error before anything is saved or started, and empty parameters keep the stored values.
        if ("set".equals(act) || "start".equals(act)) {
            String iv = arg(query, body, "interval");
            String od = arg(query, body, "order");
            if (iv.length() > 0) {
                // parseInt truncates decimals, so "5.0" is accepted as 5, while "4" or "abc"
                // (which gives -1) is rejected.
                int v = parseInt(iv, -1);
                if (v != 3 && v != 5 && v != 10) return err("轮播间隔只能是 3 / 5 / 10 秒");
                interval = v;
            }
            if (od.length() > 0) {
                if (!"seq".equals(od) && !"random".equals(od)) return err("播放顺序只能是 seq（顺序）/ random（随机）");
                order = od;
            }
            sp.edit().putInt(K_INTERVAL, interval).putString(K_ORDER, order).apply();
            msg = "已保存：每 " + interval + " 秒，" + ("random".equals(order) ? "随机" : "顺序") + "轮播";
        } else {
            msg = "相册轮播设置";
        }

        // start saves the settings first, then starts or re-times the carousel. If carAdvance
        // found no images it has already stopped it, carRunning is false, and carMsg carries the
        // explanation.
        if ("start".equals(act)) {
            carStart(ctx);
            msg = carRunning ? "轮播已开始：每 " + interval + " 秒由服务端自动换图" : carMsg;
        } else if ("stop".equals(act)) {
            carStop("轮播已停止");
            msg = "轮播已停止";
        } else if ("next".equals(act)) {
            // A manual next moves the same position counter the timer uses and works even when the
            // carousel is not running.
            msg = carAdvance(ctx.getApplicationContext(), true);
        } else if ("viewer".equals(act)) {
            // 电视上开本机看图界面
            msg = viewer(ctx, interval * 1000);
        } else if ("flip".equals(act)) {
            // 与遥控器左右键同一条路
            String dir = arg(query, body, "dir");
            // Passes -1 for dir=prev and +1 for anything else; a false return is reported as no
            // viewer being on screen.
            boolean ok = PhotoActivity.flip("prev".equals(dir) ? -1 : 1);
            msg = ok ? ("已切到" + ("prev".equals(dir) ? "上一张" : "下一张"))
                    : "电视上没有正在看的相册，先用 act=viewer 打开本机看图";
        } else if ("bgm".equals(act)) {
            // 相册背景音乐：维护开关+当前曲目，音频由 /api/cast 起播
            msg = albumBgm(ctx, query, body);
        } else if (act.length() > 0 && !"set".equals(act) && !"status".equals(act) && !"list".equals(act)) {
            // Only list, set, status and an empty act fall through to the status output; any other
            // act returns this error before the image list is built.
            return err("不认识的 act（list / set / start / stop / status / next / viewer / flip / bgm）");
        }

        // Every successful response, whatever act ran, ends with the current visible image list
        // and the carousel, viewer and music state. The list has the whitelist applied and can be
        // up to 3 seconds old through imageList's cache.
        List<File> imgs = imageList(ctx);
        String base = baseUrl(ctx);
        JSONArray items = new JSONArray();
        for (int i = 0; i < imgs.size(); i++) items.put(item(imgs.get(i), "image", base));

        JSONArray opts = new JSONArray();
        opts.put(3); opts.put(5); opts.put(10);
        JSONArray ords = new JSONArray();
        JSONObject os = new JSONObject(); os.put("key", "seq"); os.put("label", "顺序");
        JSONObject or = new JSONObject(); or.put("key", "random"); or.put("label", "随机");
        ords.put(os); ords.put(or);

        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("items", items);
        r.put("count", items.length());
        r.put("interval", interval);
        r.put("order", order);
        r.put("intervals", opts);
        r.put("orders", ords);
        r.put("running", carRunning);
        // carPos is 0-based with -1 for none, so index is 1-based with 0 meaning nothing has been
        // cast yet.
        r.put("index", carPos + 1);
        r.put("current", lastCastName);
        // Time left until the next timer step. It is clamped at 0 because the one-second tick can
        // run up to a second after carNextAt has passed.
        r.put("next_in_ms", carRunning ? Math.max(0, carNextAt - System.currentTimeMillis()) : 0);
        r.put("carousel_message", carMsg);
        r.put("last_cast", lastCastMsg);
        r.put("last_cast_at", lastCastAt);
        // 本机看图界面的状态（相册窗口是不是已经铺在电视上）
        int[] pos = PhotoActivity.position();
        JSONObject vw = new JSONObject();
        // position() returns null when no viewer is open; otherwise element 0 is the 0-based
        // current index and element 1 the total.
        vw.put("showing", pos != null);
        vw.put("index", pos == null ? 0 : pos[0] + 1);
        vw.put("total", pos == null ? 0 : pos[1]);
        vw.put("current", PhotoActivity.currentName());
        vw.put("auto", PhotoActivity.autoOn());
        vw.put("actions", "act=viewer 在电视上打开本机看图（自动轮播）；act=flip&dir=next|prev 翻页，与遥控器左右键同一条路；act=stop 只停服务端轮播，本机看图请用遥控器返回键关闭");
        r.put("viewer", vw);
        r.put("bgm", bgmState(ctx));
        JSONObject bgmActs = new JSONObject();
        bgmActs.put("on", "act=bgm&action=on&name=音乐文件名：开启并起播背景音乐（name 省略时用上次选的，仍没有就取第一首音乐）");
        bgmActs.put("off", "act=bgm&action=off：关闭背景音乐");
        bgmActs.put("switch", "act=bgm&action=switch&name=音乐文件名：切换到另一首并起播");
        bgmActs.put("status", "act=bgm&action=status：只查询背景音乐状态（默认）");
        r.put("bgm_actions", bgmActs);
        r.put("message", msg);
        r.put("note", "act=start 后由电视端定时器按 interval 逐张投 /api/cast，手机页面可以关掉。图片只有电视自带 DLNA 渲染器能显示；没有原生渲染器时本机播放器放不了静态图，这时电视上不会出现画面 —— /album 会照实回报，不会假装已在播。 背景音乐用 act=bgm&action=on/off/switch/status（name 指定曲目），复用 /audio 的起播链路。能力边界：背景音乐和图片轮播共用 /api/cast 这一条起播通道（电视端先试原生 DLNA 渲染器、再回落本机播放器，且全局只有一路播放状态），投音乐会抢占正在显示的图片，换图又会顶掉音乐，多数电视无法两者真正叠加；能否同时出画面和声音取决于电视自带渲染器是否支持混音/多实例，本接口如实回报、不假装已实现叠加。循环播放取决于电视端播放器是否支持单曲循环/自动接播，本模块只把音乐地址交给 /api/cast 起播一次（原生渲染器不回报播放结束）。关闭背景音乐走 /api/f/ctl/stop，会停掉当前这一路播放（共用通道），且需要授权激活。相册隐私模式由 /api/f/media/privacy 控制：开启后这里的 items/count 与轮播都只包含「可投相册」勾选过的照片，其余照片不显示也不参与轮播；隐私模式只是投屏侧可见性控制，不是系统级隐私保护，投出去的照片仍会出现在电视上。");
        return r.toString();
    }

    // 相册背景音乐：维护开关+当前曲目，真正起播复用 /api/cast。
    // 能力边界：和相册图片轮播共用 /api/cast 这一条起播通道，投音乐会抢占正在显示的图片，换图又会顶掉音乐。
    private static String albumBgm(Context ctx, String query, String body) throws Exception {
        // A missing action means status. On success the return value is only the message text that
        // album() places under message; the stored state itself is reported by bgmState.
        String action = arg(query, body, "action");
        if (action.length() == 0) action = "status";
        SharedPreferences sp = sp(ctx);
        String name = sp.getString(K_BGM_NAME, "");
        String msg;

        if ("off".equals(action)) {
            // off clears the stored switch and the in-memory playing flag, then queues a loopback
            // call to /api/f/ctl/stop on the media-cast thread.
            sp.edit().putBoolean(K_BGM_ON, false).apply();
            bgmPlaying = false;
            stopPlayback();
            msg = "背景音乐已关闭";
        } else if ("on".equals(action) || "switch".equals(action)) {
            // Track choice order: the name parameter if given, else the last saved name, else the
            // first audio file in audioList's case-insensitive name order.
            String pick = cleanName(arg(query, body, "name"));
            if (pick.length() != 0) name = pick;
            if (name.length() == 0) {
                List<File> audios = audioList(ctx);
                if (!audios.isEmpty()) name = audios.get(0).getName();
            }
            if (name.length() == 0) return err("电视上还没有音乐，先传几首上来再设背景音乐");
            File f = new File(UploadApi.inbox(ctx), name);
            if (!f.isFile()) return err("电视上没有这个文件：" + name);
            if (!"audio".equals(kindOf(name))) return err("背景音乐只能是音乐文件：" + name);
            // 交给 /api/cast 起播；回执记进 bgmMsg，不动相册的投递状态
            fireCast(ctx, castInfo(f, "audio", baseUrl(ctx)).optString("abs_url", ""), name, false);
            // Because track is false, the cast reply goes into bgmMsg and leaves
            // lastCastName/lastCastMsg, which describe carousel and batch casts, untouched. Name
            // and switch are saved right after the cast is queued; the cast itself runs later on
            // the media-cast thread.
            sp.edit().putString(K_BGM_NAME, name).putBoolean(K_BGM_ON, true).apply();
            // bgmPlaying lives only in memory. After a process restart, bgmState reports enabled
            // from the preference but playing=false until on or switch runs again.
            bgmPlaying = true;
            msg = ("switch".equals(action) ? "已切换背景音乐：" : "背景音乐已开启：") + titleOf(name);
        } else if ("status".equals(action)) {
            msg = "背景音乐状态";
        } else {
            return err("不认识的 action（on / off / switch / status）");
        }

        return msg;
    }

    /**
     * Combines the saved name and switch with the in-memory flag and the last reply. exists
     * appears only when a name is saved, and url/abs_url only when that file is still in the
     * inbox.
     */
    private static JSONObject bgmState(Context ctx) throws Exception {
        SharedPreferences sp = sp(ctx);
        String name = sp.getString(K_BGM_NAME, "");
        boolean on = sp.getBoolean(K_BGM_ON, false);
        JSONObject o = new JSONObject();
        o.put("enabled", on);
        o.put("name", name);
        o.put("title", titleOf(name));
        o.put("playing", on && bgmPlaying);
        o.put("message", bgmMsg);
        if (name.length() > 0) {
            boolean exists = new File(UploadApi.inbox(ctx), name).isFile();
            o.put("exists", exists);
            if (exists) {
                o.put("url", "/media/" + enc(name));
                o.put("abs_url", baseUrl(ctx) + "/media/" + enc(name));
            }
        }
        return o;
    }

    // ===== 相册隐私模式（投屏侧可见性控制） =====
    //
    // 开启后 list / album 轮播只包含加入「可投相册」白名单的照片，其余照片既不展示也不参与轮播。
    // 这不是系统级隐私，也不是访问控制：已经投出去的照片照样显示在电视上。
    // 开关与名单记在电视 SP 里，关掉本页也还在。
    private static String privacy(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        SharedPreferences sp = sp(ctx);
        boolean on = sp.getBoolean(K_PRIVACY_ON, false);
        String msg;
        // LOCK is shared by privacy(), batch(), playlist(), removeFromWhitelist() and
        // removeFromPlaylist(). Each read-parse-modify-write of a stored JSON array therefore
        // finishes before another begins, and a delete cannot interleave with an add here.
        synchronized (LOCK) {
            JSONArray wl = readWhitelist(sp);
            if (act.length() == 0 || "status".equals(act)) {
                msg = on ? "隐私模式已开启" : "隐私模式已关闭";
            } else if ("on".equals(act)) {
                // on and off change only the switch; the whitelist is kept, so turning privacy
                // back on restores the same selection.
                on = true;
                sp.edit().putBoolean(K_PRIVACY_ON, true).apply();
                msg = "隐私模式已开启：相册只显示「可投相册」里的照片";
            } else if ("off".equals(act)) {
                on = false;
                sp.edit().putBoolean(K_PRIVACY_ON, false).apply();
                msg = "隐私模式已关闭：相册恢复显示全部照片";
            } else if ("add".equals(act) || "remove".equals(act)) {
                String nm = arg(query, body, "name");
                if (nm.length() == 0) return err("要操作哪张照片？name 没填");
                String name = cleanName(nm);
                File f = new File(UploadApi.inbox(ctx), name);
                if (!f.isFile()) return err("电视上没有这个文件：" + name);
                // Both add and remove require the file to still exist as an image. Entries for
                // deleted files are dropped by delete() through removeFromWhitelist.
                if (!"image".equals(kindOf(name))) return err("「可投相册」只能放照片：" + name);
                if ("add".equals(act)) {
                    // Adding a name that is already present changes nothing but still reports
                    // success; the 200 cap is checked only for new names.
                    if (!inWhitelist(wl, name)) {
                        if (wl.length() >= 200) return err("可投相册已经满 200 张了");
                        wl.put(name);
                        writeWhitelist(sp, wl);
                    }
                    msg = "已加入可投相册：" + titleOf(name);
                } else {
                    // The array is rebuilt keeping every entry not equal to the name, so any
                    // duplicates of it disappear together.
                    JSONArray next = new JSONArray();
                    for (int i = 0; i < wl.length(); i++) {
                        String v = wl.optString(i, "");
                        if (!name.equals(v)) next.put(v);
                    }
                    wl = next;
                    writeWhitelist(sp, wl);
                    msg = "已移出可投相册：" + titleOf(name);
                }
            } else if ("clear".equals(act)) {
                wl = new JSONArray();
                writeWhitelist(sp, wl);
                msg = "可投相册已清空";
            } else {
                return err("不认识的 act（status / on / off / add / remove / clear）");
            }
            // 回显名单，文件已不在的标 exists=false
            JSONArray rows = new JSONArray();
            for (int i = 0; i < wl.length(); i++) {
                String nm = wl.optString(i, "");
                File f = new File(UploadApi.inbox(ctx), nm);
                JSONObject row = new JSONObject();
                row.put("name", nm);
                row.put("title", titleOf(nm));
                row.put("exists", f.isFile());
                row.put("thumb", "/api/f/media/thumb?name=" + enc(nm));
                rows.put(row);
            }
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("enabled", on);
            r.put("whitelist", rows);
            r.put("count", rows.length());
            r.put("message", msg);
            r.put("note", "这是「投屏侧可见性控制」：开启后相册列表只显示勾选加入「可投相册」的照片，其余照片不出现在列表里、也不会被轮播选中；关闭后恢复显示全部照片，已有的勾选会保留。边界说清楚：这不是系统级隐私保护，也不会阻止投出去的图片显示在电视上 —— 一旦点了投屏，那张照片照样会出现在电视屏幕上，本功能做不到把它从电视上撤掉。要彻底不被别人看见，请不要投那张照片。开关与名单记在电视上，关掉本页也还在；删除照片时会自动从可投相册移除。");
            return r.toString();
        }
    }

    /**
     * Read straight from SharedPreferences on each call; list() and imageListScan() both depend on
     * it.
     */
    private static boolean privacyOn(Context ctx) {
        return sp(ctx).getBoolean(K_PRIVACY_ON, false);
    }

    /**
     * Empty or unparsable stored text yields an empty array instead of an error, so a damaged
     * value acts like an empty whitelist.
     */
    private static JSONArray readWhitelist(SharedPreferences sp) {
        String raw = sp.getString(K_CAST_WHITELIST, "");
        if (raw.length() == 0) return new JSONArray();
        try { return new JSONArray(raw); } catch (Throwable t) { return new JSONArray(); }
    }

    private static void writeWhitelist(SharedPreferences sp, JSONArray wl) {
        sp.edit().putString(K_CAST_WHITELIST, wl.toString()).apply();
    }

    /**
     * Linear scan with exact, case-sensitive names; list() calls it once per image, so the cost
     * grows with images times whitelist length.
     */
    private static boolean inWhitelist(JSONArray wl, String name) {
        for (int i = 0; i < wl.length(); i++) if (name.equals(wl.optString(i, ""))) return true;
        return false;
    }

    // 删除照片时顺手把白名单里的同名项拿掉，免得列表上一直挂着个已经不存在的条目
    private static void removeFromWhitelist(Context ctx, String name) {
        SharedPreferences sp = sp(ctx);
        synchronized (LOCK) {
            JSONArray wl = readWhitelist(sp);
            JSONArray next = new JSONArray();
            boolean hit = false;
            for (int i = 0; i < wl.length(); i++) {
                String v = wl.optString(i, "");
                if (name.equals(v)) { hit = true; continue; }
                next.put(v);
            }
            // Writes only when an entry was actually dropped, so deleting a photo that was never
            // whitelisted causes no preference write.
            if (hit) writeWhitelist(sp, next);
        }
    }

    // 相册图片表：轮播每一步都要用，短 TTL 缓存，免得每次整目录扫一遍 inbox。
    // 删除 / 隐私变更后几秒内自愈，不追求精确。
    private static final Object IMG_CACHE_LOCK = new Object();
    /**
     * A 3-second lifetime; a cached list also keeps the privacy switch, whitelist and order as
     * they were at scan time.
     */
    private static final long IMG_CACHE_MS = 3000;
    private static List<File> imgCache = null;
    private static long imgCacheAt = 0;

    private static List<File> imageList(Context ctx) {
        synchronized (IMG_CACHE_LOCK) {
            long now = System.currentTimeMillis();
            // Callers always receive their own copy, so reordering or editing it cannot change the
            // cached list.
            if (imgCache != null && now - imgCacheAt < IMG_CACHE_MS) return new ArrayList<>(imgCache);
            List<File> fresh = imageListScan(ctx);
            imgCache = fresh;
            imgCacheAt = now;
            return new ArrayList<>(fresh);
        }
    }

    private static List<File> imageListScan(Context ctx) {
        File[] files = allFiles(ctx);
        boolean privacy = privacyOn(ctx);
        JSONArray wl = privacy ? readWhitelist(sp(ctx)) : null;
        List<File> img = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!"image".equals(kindOf(files[i].getName()))) continue;
            // 隐私模式：只有「可投相册」勾选过的照片才进轮播
            if (privacy && !inWhitelist(wl, files[i].getName())) continue;
            img.add(files[i]);
        }
        // Order is read from the preference at scan time, so album act=set takes effect on the
        // next rescan, at most IMG_CACHE_MS later.
        String order = sp(ctx).getString(K_ORDER, DEF_ORDER);
        if ("random".equals(order)) {
            // 随机但一天内稳定：种子取当前日序
            long day = System.currentTimeMillis() / (1000L * 60 * 60 * 24);
            // The seed is whole days since the epoch, counted in UTC. Every scan on the same UTC
            // day shuffles identically, which keeps carPos pointing into a consistent sequence;
            // the order changes after UTC midnight.
            Collections.shuffle(img, new Random(day));
        }
        return img;
    }

    /**
     * Uses the application context, so the timer task holds that context rather than the caller's.
     */
    private static void carStart(Context ctx) {
        Context app = ctx.getApplicationContext();
        synchronized (CAR_LOCK) {
            carMsg = "轮播已开始";
            if (carRunning) {
                // 已经在转了：下一张按当前间隔重新计时
                carNextAt = System.currentTimeMillis() + sp(app).getInt(K_INTERVAL, DEF_INTERVAL) * 1000L;
                return;
            }
            // Reset so the first step lands on image 0. A carNextAt of 0 lets any tick advance
            // until carAdvance sets a real deadline.
            carRunning = true;
            carPos = -1;
            carNextAt = 0;
            final Timer t = new Timer("media-carousel", true);
            // Ticks every second after a one-second delay and advances only once the deadline has
            // passed, so a new interval applies from the next step without rescheduling.
            // Exceptions are caught per tick because an uncaught one would end the Timer thread
            // for good; the daemon flag keeps the timer from holding the process open.
            t.scheduleAtFixedRate(new TimerTask() {
                @Override public void run() {
                    try {
                        if (!carRunning) return;
                        if (System.currentTimeMillis() < carNextAt) return;
                        carAdvance(app, false);
                    } catch (Throwable e) {
                        L.w("Media", "轮播一步失败：" + e);
                    }
                }
            }, 1000, 1000);
            // The Timer is kept so carStop can cancel it. The first carAdvance below runs after
            // CAR_LOCK is released and takes the lock itself; with no images it stops the carousel
            // it just started.
            carTimer = t;
        }
        // 第一张立刻出，不要干等一个间隔
        carAdvance(app, false);
    }

    // 在电视上开本机看图界面，遥控器可翻页；intervalMs <= 0 时按 SP 里的间隔
    private static String viewer(Context ctx, int intervalMs) {
        // Uses the same cached, privacy-filtered, ordered list as the carousel. With no images it
        // returns an explanation and leaves the carousel as it was.
        List<File> imgs = imageList(ctx);
        if (imgs.size() == 0) return privacyOn(ctx)
                ? "隐私模式开着，「可投相册」里一张图都没有；先关掉隐私模式或勾几张照片"
                : "相册里没有图片，先从 /m 页传几张上来";
        // 本机看图接手，先停服务端轮播
        carStop("已切到本机看图（遥控器可翻页）");
        String[] paths = new String[imgs.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = imgs.get(i).getAbsolutePath();
        // album() passes interval*1000, so the fallback to the stored interval applies only when a
        // non-positive value is passed in.
        int ms = intervalMs > 0 ? intervalMs : sp(ctx).getInt(K_INTERVAL, DEF_INTERVAL) * 1000;
        boolean ok = PhotoActivity.open(ctx.getApplicationContext(), paths, 0, ms, "album");
        if (!ok) return "看图界面起不来（电视可能禁止了后台启动界面），改用 act=next 逐张走 DLNA 渲染器";
        return "电视上已打开本机看图：" + paths.length + " 张，每 " + (ms / 1000) + " 秒自动换一张；遥控器左右键翻页、OK 暂停/继续、返回关闭";
    }

    /**
     * Clears the running flag, then cancels and drops the Timer under CAR_LOCK; the stored message
     * is what album() later shows as carousel_message, with a default for null.
     */
    private static void carStop(String message) {
        synchronized (CAR_LOCK) {
            carRunning = false;
            if (carTimer != null) { carTimer.cancel(); carTimer = null; }
            carMsg = message == null ? "轮播已停止" : message;
        }
    }

    // 轮播走一步：投下一张；没有原生渲染器时只记一条提示
    private static String carAdvance(Context ctx, boolean manual) {
        // CAR_LOCK is held for the whole step, so a timer tick and a manual next cannot both take
        // the same position.
        synchronized (CAR_LOCK) {
            List<File> imgs = imageList(ctx);
            if (imgs.isEmpty()) {
                carStop("相册里没有图片，轮播自动停止");
                return "相册里没有图片";
            }
            int n = imgs.size();
            // The modulo wraps past the end and also copes with a list that shrank: with carPos=7
            // and 5 images, the next position is 8 % 5 = 3. Starting from -1 the first step gives
            // 0.
            int pos = (carPos + 1) % n;
            if (pos < 0) pos = 0;
            carPos = pos;
            File f = imgs.get(pos);
            // The deadline is set before casting in both branches, so the carousel keeps stepping
            // even when nothing can be shown.
            carNextAt = System.currentTimeMillis() + sp(ctx).getInt(K_INTERVAL, DEF_INTERVAL) * 1000L;
            // Without a native renderer the step still advances the position but only records a
            // message and says so; lastCastName is not changed on this path.
            boolean cast = hasNativeRenderer();
            if (!cast) {
                lastCastMsg = "这台电视没有可用的原生图片渲染器，静态图片投不上去";
                lastCastAt = System.currentTimeMillis();
            } else {
                // fireCast only queues the loopback request; its reply reaches lastCastMsg later.
                fireCast(ctx, baseUrl(ctx) + "/media/" + enc(f.getName()), f.getName());
            }
            if (manual) carMsg = "手动切到第 " + (pos + 1) + " 张";
            return (cast ? "已投第 " : "没投上第 ") + (pos + 1) + " / " + n + " 张：" + titleOf(f.getName());
        }
    }

    // ===== 音频播放器管理 =====

    private static String audio(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        SharedPreferences sp = sp(ctx);
        // A stored mode outside seq/one/shuffle falls back to seq.
        String mode = sp.getString(K_AUDIO_MODE, DEF_AUDIO_MODE);
        if (!"seq".equals(mode) && !"one".equals(mode) && !"shuffle".equals(mode)) mode = DEF_AUDIO_MODE;

        // The track list is built once, before any act runs, and is reused for the response; it is
        // sorted by case-insensitive name.
        List<File> auds = audioList(ctx);
        String cur = sp.getString(K_AUDIO_CUR, "");
        String base = baseUrl(ctx);
        String msg;
        JSONObject casting = null;

        if ("mode".equals(act)) {
            String m = arg(query, body, "mode");
            if (!"seq".equals(m) && !"one".equals(m) && !"shuffle".equals(m)) return err("播放模式只能是 seq（顺序）/ one（单曲循环）/ shuffle（随机）");
            mode = m;
            sp.edit().putString(K_AUDIO_MODE, mode).apply();
            msg = "已切换为" + modeLabel(mode);
        } else if ("play".equals(act)) {
            String nm = arg(query, body, "name");
            if (nm.length() == 0) return err("要投哪一首？name 没填");
            String name = cleanName(nm);
            File f = new File(UploadApi.inbox(ctx), name);
            if (!f.isFile()) return err("电视上没有这个文件：" + name);
            if (!"audio".equals(kindOf(name))) return err("这不是音乐文件：" + name);
            // play saves the chosen track even with auto=0; the response item carries cast_url for
            // a front end that casts on its own.
            cur = name;
            sp.edit().putString(K_AUDIO_CUR, cur).apply();
            casting = castInfo(f, "audio", base);
            msg = "已选曲：" + titleOf(name);
            if (autoCast(query, body)) fireCast(ctx, casting.optString("abs_url", ""), name);
        } else if ("next".equals(act) || "prev".equals(act)) {
            if (auds.isEmpty()) return err("电视上还没有音乐，先传几首上来");
            int cp = indexOf(auds, cur);
            int n = auds.size();
            int idx;
            if (cp < 0) {
                idx = 0;    // 当前曲目不在列表里：不管下一首上一首，都从头放
            } else if ("shuffle".equals(mode)) {
                // With a single track, shuffle stays at index 0, because otherRandom needs at
                // least two tracks.
                idx = n == 1 ? 0 : otherRandom(cp, n);
            } else if ("one".equals(mode)) {
                idx = cp;   // 单曲循环：上一首/下一首都转回自己再播一遍
            } else {
                // Sequential wrap: with 3 tracks, prev from index 0 gives (0-1+3)%3 = 2, and next
                // from index 2 gives 0.
                idx = "prev".equals(act) ? (cp - 1 + n) % n : (cp + 1) % n;
            }
            cur = auds.get(idx).getName();
            sp.edit().putString(K_AUDIO_CUR, cur).apply();
            casting = castInfo(auds.get(idx), "audio", base);
            msg = ("prev".equals(act) ? "上一首：" : "下一首：") + titleOf(cur) + "（第 " + (idx + 1) + " / " + n + " 首）";
            if (autoCast(query, body)) fireCast(ctx, casting.optString("abs_url", ""), cur);
        } else if ("list".equals(act) || "state".equals(act) || act.length() == 0) {
            msg = "音乐列表";
        } else {
            return err("不认识的 act（list / play / next / prev / mode / state）");
        }

        JSONArray items = new JSONArray();
        for (int i = 0; i < auds.size(); i++) {
            JSONObject it = castInfo(auds.get(i), "audio", base);
            it.put("index", i);
            it.put("current", auds.get(i).getName().equals(cur));
            items.put(it);
        }
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("items", items);
        r.put("count", items.length());
        r.put("mode", mode);
        r.put("mode_label", modeLabel(mode));
        r.put("current", cur);
        r.put("current_index", indexOf(auds, cur));
        if (casting != null) r.put("item", casting);

        // 当前曲目的进度：只有它正在本机播的时候才有真数据，否则 playing=false
        JSONObject prog = new JSONObject();
        // Matched by suffix against Playback.uri(). Both sides are built with enc(), so "a b.mp3"
        // compares as "/media/a%20b.mp3"; any other current URI, or none, yields playing=false
        // with zeroed progress.
        String curPath = cur.length() > 0 ? "/media/" + enc(cur) : "";
        String playUri = Playback.uri();
        boolean playing = curPath.length() > 0 && playUri != null && playUri.endsWith(curPath);
        // State, position and duration are taken from Playback only when the local URI matches the
        // current track.
        prog.put("playing", playing && Playback.active());
        prog.put("state", playing ? Playback.state() : "UNKNOWN");
        prog.put("position_ms", playing ? Playback.posMs() : 0);
        prog.put("duration_ms", playing ? Playback.durMs() : 0);
        prog.put("source", playing ? "local" : "unknown");
        r.put("progress", prog);

        r.put("message", msg);
        r.put("note", "后端只选曲并交付地址（cast_url），不解码。auto=1（默认）会顺手调 /api/cast 起播，auto=0 只返回地址由前端自己投。进度只有本机播放器回报，原生渲染器投的不带进度。");
        return r.toString();
    }

    private static List<File> audioList(Context ctx) {
        // The selection-style exchange below places the smallest remaining name at position i each
        // round, O(n²) in the number of tracks.
        File[] files = allFiles(ctx);        // 已按修改时间降序
        List<File> aud = new ArrayList<>();
        for (int i = 0; i < files.length; i++) if ("audio".equals(kindOf(files[i].getName()))) aud.add(files[i]);
        // 按文件名排（忽略大小写），index 才稳定
        for (int i = 0; i < aud.size() - 1; i++)
            for (int j = i + 1; j < aud.size(); j++)
                if (aud.get(j).getName().compareToIgnoreCase(aud.get(i).getName()) < 0) {
                    // Swap only when the later name sorts strictly before the earlier one,
                    // ignoring case.
                    File t = aud.get(i); aud.set(i, aud.get(j)); aud.set(j, t);
                }
        return aud;
    }

    /**
     * Exact, case-sensitive match; -1 when the name is empty or not in the list.
     */
    private static int indexOf(List<File> lst, String name) {
        for (int i = 0; i < lst.size(); i++) if (lst.get(i).getName().equals(name)) return i;
        return -1;
    }

    // 在 [0, n) 里随机取一个不等于 cp 的下标
    private static int otherRandom(int cp, int n) {
        // Draws one of n-1 values and shifts those at or above cp up by one, so every index except
        // cp is equally likely. With cp=2 and n=5, r=0 and 1 stay, while r=2 and 3 become 3 and 4.
        // Needs n of at least 2, which the caller ensures.
        int r = new Random().nextInt(n - 1);
        return r >= cp ? r + 1 : r;
    }

    private static String modeLabel(String m) {
        if ("one".equals(m)) return "单曲循环";
        if ("shuffle".equals(m)) return "随机播放";
        return "顺序播放";
    }

    /**
     * Casting is on unless auto is 0, false or no (the words in any case); a missing parameter
     * means cast.
     */
    private static boolean autoCast(String query, String body) {
        String a = arg(query, body, "auto");
        return !("0".equals(a) || "false".equalsIgnoreCase(a) || "no".equalsIgnoreCase(a));
    }

    // ===== 批量投屏（多文件顺序播放） =====

    private static String batch(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        SharedPreferences sp = sp(ctx);
        String base = baseUrl(ctx);
        JSONObject r = new JSONObject();

        // As in privacy(), the read-modify-write of the stored queue runs entirely under LOCK.
        synchronized (LOCK) {
            JSONArray q = readQueue(sp);
            String msg;
            JSONObject passed = null;

            if ("add".equals(act)) {
                String nm = arg(query, body, "name");
                if (nm.length() == 0) return err("要加哪个文件？name 没填");
                String name = cleanName(nm);
                File f = new File(UploadApi.inbox(ctx), name);
                if (!f.isFile()) return err("电视上没有这个文件：" + name);
                String kind = kindOf(name);
                if (kind.length() == 0) return err("这个文件类型不能投屏：" + name);
                // Entries store only name, kind, title and time. URLs are rebuilt from baseUrl
                // whenever the queue is listed or cast, so a changed IP address is picked up.
                if (q.length() >= MAX_QUEUE) return err("队列已经满 " + MAX_QUEUE + " 条了，先清一下");
                JSONObject it = new JSONObject();
                it.put("name", name);
                it.put("type", kind);
                it.put("title", titleOf(name));
                it.put("added_at", System.currentTimeMillis());
                q.put(it);
                writeQueue(sp, q);
                msg = "已加入队列第 " + q.length() + " 个：" + titleOf(name);
            } else if ("remove".equals(act)) {
                int ix = intArg(query, body, "index", -1);
                if (ix < 0 || ix >= q.length()) return err("要删的队列序号不存在");
                // Removal is by 0-based position; the listed rows use 0-based index, while the
                // message shows the position 1-based.
                q = removeAt(q, ix);
                writeQueue(sp, q);
                msg = "已从队列删除第 " + (ix + 1) + " 个";
            } else if ("clear".equals(act)) {
                q = new JSONArray();
                writeQueue(sp, q);
                msg = "批量队列已清空";
            } else if ("next".equals(act)) {
                // 一次只取一个能投的，失效的跳过（最多 MAX_SKIP 个）
                int skipped = 0;
                while (q.length() > 0) {
                    JSONObject head = q.optJSONObject(0);
                    // Each head is removed before it is checked, so dead entries leave the stored
                    // queue. For example, [gone1, gone2, ok.mp4] casts ok.mp4 after two skips and
                    // leaves an empty queue. After 50 skips the loop stops and the remaining
                    // entries wait for the next call.
                    q = removeAt(q, 0);
                    String name = head == null ? "" : head.optString("name", "");
                    String kind = kindOf(name);
                    File f = new File(UploadApi.inbox(ctx), name);
                    if (name.length() == 0 || kind.length() == 0 || !f.isFile()) { skipped++; if (skipped >= MAX_SKIP) break; continue; }
                    passed = castInfo(f, kind, base);
                    passed.put("title", head.optString("title", titleOf(name)));
                    break;
                }
                // Written back even when nothing castable was found, so the skipped entries are
                // gone either way.
                writeQueue(sp, q);
                if (passed == null) {
                    return err("队列里没有还能投的文件了" + (skipped > 0 ? "（跳过了 " + skipped + " 个已被删除的）" : ""));
                }
                // Uses the tracking form, so batch casts appear in lastCastName/lastCastMsg like
                // carousel casts.
                fireCast(ctx, passed.optString("abs_url", ""), passed.optString("name", ""));
                msg = "已按顺序投出：" + passed.optString("title", "")
                        + (q.length() > 0 ? "，还剩 " + q.length() + " 个" : "，队列已空");
            } else if ("list".equals(act) || act.length() == 0) {
                msg = "批量队列";
            } else {
                return err("不认识的 act（list / add / next / remove / clear）");
            }

            // Rows are rebuilt from the stored names; non-object entries are skipped, index stays
            // the array position, and exists tells whether the file is still in the inbox.
            JSONArray items = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject it = q.optJSONObject(i);
                if (it == null) continue;
                String name = it.optString("name", "");
                File f = new File(UploadApi.inbox(ctx), name);
                JSONObject row = new JSONObject();
                row.put("index", i);
                row.put("name", name);
                row.put("title", it.optString("title", titleOf(name)));
                row.put("type", kindOf(name));
                row.put("exists", f.isFile());
                if (f.isFile()) {
                    row.put("url", "/media/" + enc(name));
                    row.put("abs_url", base + "/media/" + enc(name));
                }
                items.put(row);
            }
            r.put("ok", true);
            r.put("queue", items);
            r.put("count", items.length());
            if (passed != null) r.put("item", passed);
            r.put("last_cast", lastCastMsg);
            r.put("message", msg);
            r.put("note", "队列存在独立 SP 里（键 media_batch_queue），重启应用后还在；act=next 一次交一个给 /api/cast，投完再调一次即可。不自动连播是故意的：原生渲染器不回报播放结束，盲连会在片头就跳下一集。");
        }
        return r.toString();
    }

    // ===== 背景图（壁纸） =====

    private static String wallpaper(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        SharedPreferences sp = sp(ctx);
        String cur = sp.getString(K_WALLPAPER, "");
        String base = baseUrl(ctx);
        String msg;

        // set stores both the bare name and the absolute path; wallpaperPath reads the path key,
        // while this response reads the name key.
        if ("set".equals(act)) {
            String nm = arg(query, body, "name");
            if (nm.length() == 0) return err("要拿哪张图当壁纸？name 没填");
            String name = cleanName(nm);
            File f = new File(UploadApi.inbox(ctx), name);
            if (!f.isFile()) return err("电视上没有这个文件：" + name);
            if (!"image".equals(kindOf(name))) return err("壁纸只能是图片：" + name);
            cur = name;
            sp.edit().putString(K_WALLPAPER, cur).putString(K_WALLPAPER_PATH, f.getAbsolutePath()).apply();
            msg = "已标记为壁纸：" + titleOf(name);
        } else if ("clear".equals(act)) {
            cur = "";
            sp.edit().remove(K_WALLPAPER).remove(K_WALLPAPER_PATH).apply();
            msg = "壁纸标记已清除";
        } else if ("get".equals(act) || act.length() == 0) {
            msg = "当前壁纸";
        } else {
            return err("不认识的 act（set / get / clear）");
        }

        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("set", cur.length() > 0);
        r.put("name", cur);
        // path is empty when the stored file is gone, even though name and set still report a
        // wallpaper.
        r.put("path", wallpaperPath(ctx));
        if (cur.length() > 0) {
            File f = new File(UploadApi.inbox(ctx), cur);
            r.put("exists", f.isFile());
            r.put("title", titleOf(cur));
            r.put("mime", mime(cur));
            r.put("url", "/media/" + enc(cur));
            r.put("thumb", "/api/f/media/thumb?name=" + enc(cur));
            if (f.isFile()) {
                r.put("abs_url", base + "/media/" + enc(cur));
                r.put("cast_url", "/api/cast?url=" + enc(base + "/media/" + enc(cur)));
            }
        }
        r.put("message", msg);
        // Both path_persisted and applied simply follow whether a name is stored.
        r.put("path_persisted", cur.length() > 0);
        r.put("applied", cur.length() > 0);
        r.put("applied_in", "tv.html 首页背景（loadWallpaper 轮询本端点后铺到 body）");
        r.put("reason", cur.length() == 0 ? "当前没有设置壁纸" : "已铺到电视首页背景；控制台网页每轮加载都会重新读一次");
        r.put("effective_when", "控制台首页刷新后立即可见（设置当场生效，无需重启）");
        r.put("alternative", cur.length() > 0 ? "/api/cast?url=" + enc(base + "/media/" + enc(cur)) : "");
        r.put("note", "壁纸只作用于本应用的首页背景，不去改系统桌面（应用没申请 SET_WALLPAPER 权限，多数电视桌面也不支持这样做）。若想让图片占满全屏常驻，改走 /api/cast 投图片，但能否常驻取决于电视自带的图片 / DLNA 渲染器，渲染器一退出画面就没了。");
        return r.toString();
    }

    // 壁纸文件的本机路径；没设置或文件已不在时返回空串
    public static String wallpaperPath(Context ctx) {
        // Public and null-tolerant: returns "" for a null context, no stored path, a path that is
        // no longer a file, or any exception.
        if (ctx == null) return "";
        try {
            String p = sp(ctx).getString(K_WALLPAPER_PATH, "");
            if (p.length() == 0) return "";
            return new File(p).isFile() ? p : "";
        } catch (Throwable t) { return ""; }
    }

    // ===== 前端音频播放列表 =====

    private static String playlist(Context ctx, String query, String body) throws Exception {
        String act = arg(query, body, "act");
        String base = baseUrl(ctx);
        JSONObject r = new JSONObject();
        String msg;

        // Playlist edits run under LOCK; the playlist is written back on every successful call,
        // including a plain list.
        synchronized (LOCK) {
            JSONArray pl = readPlaylist();

            if ("add".equals(act)) {
                // An empty name reaches the existence check as "file", because cleanName never
                // returns an empty string.
                String name = cleanName(arg(query, body, "name"));
                File f = new File(UploadApi.inbox(ctx), name);
                if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + name);
                if (!"audio".equals(kindOf(name))) return err("只能把音乐加进播放列表：" + name);
                if (pl.length() >= MAX_QUEUE) return err("播放列表已经满 " + MAX_QUEUE + " 首了，先清一下");
                // The title defaults to the name without its extension; entries keep the relative
                // and absolute URLs built at the time they were added.
                String title = arg(query, body, "title");
                if (title.length() == 0) title = titleOf(name);
                JSONObject it = new JSONObject();
                it.put("name", name);
                it.put("url", "/media/" + enc(name));
                it.put("abs_url", base + "/media/" + enc(name));
                it.put("title", title);
                pl.put(it);
                msg = "已加入播放列表：" + title;
            } else if ("remove".equals(act)) {
                int ix = intArg(query, body, "index", -1);
                if (ix < 0 || ix >= pl.length()) return err("要删的序号不存在");
                pl = removeAt(pl, ix);
                msg = "已删除第 " + (ix + 1) + " 首";
            } else if ("clear".equals(act)) {
                pl = new JSONArray();
                msg = "播放列表已清空";
            } else if ("sort".equals(act)) {
                String order = arg(query, body, "order");
                // Any order value other than desc (in any case) sorts ascending; titles are
                // compared case-sensitively with String.compareTo.
                boolean desc = "desc".equalsIgnoreCase(order);
                pl = sortByTitle(pl, desc);
                msg = "已按标题" + (desc ? "倒序" : "顺序") + "排列";
            } else if ("move".equals(act)) {
                int from = intArg(query, body, "from", -1);
                int to = intArg(query, body, "to", -1);
                // Both indexes refer to the list before the move. For example, [A,B,C,D] with from
                // 0 and to 2 removes A to give [B,C,D], then inserts at 2 to give [B,C,A,D].
                if (from < 0 || from >= pl.length() || to < 0 || to >= pl.length()) return err("from / to 序号不存在");
                JSONObject item = pl.optJSONObject(from);
                pl = removeAt(pl, from);
                pl = insertAt(pl, to, item);
                msg = "已调整顺序";
            } else if ("list".equals(act) || act.length() == 0) {
                msg = "音乐播放列表";
            } else {
                return err("不认识的 act（list / add / remove / clear / sort / move）");
            }

            writePlaylist(pl);
            r.put("ok", true);
            r.put("playlist", pl);
            r.put("count", pl.length());
            r.put("message", msg);
        }
        return r.toString();
    }

    // ===== 投屏起播 =====

    private static String play(Context ctx, String query, String body) throws Exception {
        // Only prepares URLs and never casts; the front end has to call cast_url itself.
        String name = cleanName(arg(query, body, "name"));
        File f = new File(UploadApi.inbox(ctx), name);
        if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + name);
        String kind = kindOf(name);
        if (kind.length() == 0) return err("这个文件类型不能投屏：" + name);
        String url = "/media/" + enc(name);
        String abs = baseUrl(ctx) + url;
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("name", name);
        r.put("type", kind);
        r.put("mime", mime(name));
        r.put("title", titleOf(name));
        r.put("url", url);
        r.put("abs_url", abs);
        r.put("cast_api", "/api/cast");
        r.put("cast_url", "/api/cast?url=" + enc(abs));
        r.put("message", "地址已备好，请前端调用 /api/cast 把它投到电视");
        if ("image".equals(kind)) {
            r.put("note", "图片也走 /api/cast：WebServer.didl 已把图片标成 imageItem.photo，只有电视自带的 DLNA 渲染器能显示静态图。若这台电视没有原生渲染器，/api/cast 会回落到 PlayerActivity，而它是 MediaPlayer+SurfaceView，放不了静态图片 —— 那种情况下电视上不会出现画面。要连着放用 /api/f/media/album?act=start，由电视端定时器推进，不用一直开着手机页面。");
        } else if ("audio".equals(kind)) {
            r.put("note", "音乐复用 /api/cast：castApi 先试电视原生 DLNA 渲染器（audioItem.musicTrack），没应答再落到本机 MediaPlayer；/media/ 支持 Range，进度拖动正常。");
        } else {
            r.put("note", "视频复用 /api/cast：先试原生渲染器，没应答再落到本机 MediaPlayer；/media/ 支持 Range 206，可拖动进度。");
        }
        return r.toString();
    }

    // ===== 删除 =====

    private static String delete(Context ctx, String query, String body) throws Exception {
        String name = cleanName(arg(query, body, "name"));
        // docpage_ / docsplit_ 开头的文档页文件，扩展名不是媒体类型也允许删
        boolean docImg = name.startsWith("docpage_") || name.startsWith("docsplit_");
        if (kindOf(name).length() == 0 && !docImg) return err("这不是媒体文件，不能用媒体删除接口删：" + name);
        File f = new File(UploadApi.inbox(ctx), name);
        if (!f.exists() || !f.isFile()) return err("电视上没有这个文件：" + name);
        // If the file cannot be deleted, nothing else changes. After a successful delete, the
        // playlist and whitelist entries with the same name are removed below, while batch queue
        // entries stay and batch act=next skips them.
        if (!f.delete()) return err("删不掉这个文件，可能正被播放器占用，等一下再试");
        // 顺手把播放列表里的同名项一起清掉，免得留一条打不开的死歌
        removeFromPlaylist(ctx, name);
        // 白名单里的同名项也一起清掉，不留指向不存在文件的记录
        removeFromWhitelist(ctx, name);
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("name", name);
        r.put("message", "已删除：" + name);
        return r.toString();
    }

    // ===== 重新扫描 =====

    private static String scan(Context ctx) throws Exception {
        // Counts within the 2000 newest regular files; total also includes files whose extension
        // matches no media kind.
        File[] files = allFiles(ctx);
        int images = 0, audios = 0, videos = 0;
        for (int i = 0; i < files.length; i++) {
            String kind = kindOf(files[i].getName());
            if ("image".equals(kind)) images++;
            else if ("audio".equals(kind)) audios++;
            else if ("video".equals(kind)) videos++;
        }
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("total", files.length);
        r.put("image", images);
        r.put("audio", audios);
        r.put("video", videos);
        r.put("scanned_at", System.currentTimeMillis());
        r.put("message", "重新扫描完成：共 " + files.length + " 个文件（图片 " + images + " / 音乐 " + audios + " / 视频 " + videos + "）");
        r.put("note", "本模块没有后台常驻扫描服务，list / album / scan 都是实时读一次 inbox，所以手机刚传完文件立刻就能看到；这里的『重新扫描』只是刷新一下前端。");
        return r.toString();
    }

    // 队列、播放列表、白名单读写共用的锁
    private static final Object LOCK = new Object();

    // ===== 投屏侧的投递（复用 /api/cast） =====

    // 投屏信息：abs_url 带完整的 ip:端口
    private static JSONObject castInfo(File f, String kind, String base) throws Exception {
        // Like item(), but adds cast_api and cast_url; cast_url is /api/cast with the absolute URL
        // percent-encoded once more as its url parameter.
        String name = f.getName();
        String url = "/media/" + enc(name);
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("title", titleOf(name));
        o.put("type", kind);
        o.put("mime", mime(name));
        o.put("size", f.length());
        o.put("url", url);
        o.put("abs_url", base + url);
        o.put("cast_api", "/api/cast");
        o.put("cast_url", "/api/cast?url=" + enc(base + url));
        return o;
    }

    // 投递在后台线程里做，回执要到下一次查询时才看得到
    private static volatile String lastCastMsg = "";
    /**
     * Written on the media-cast thread and read by handler threads; lastCastName alone is set at
     * once by the calling thread.
     */
    private static volatile long lastCastAt = 0;
    private static volatile String lastCastName = "";

    private static void fireCast(final Context ctx, final String absUrl, final String name) {
        // The two-argument form records the cast as carousel, batch or audio state.
        fireCast(ctx, absUrl, name, true);
    }

    // track=false（背景音乐）时回执记进 bgmMsg，不改 lastCastName / lastCastMsg
    private static void fireCast(final Context ctx, final String absUrl, final String name, final boolean track) {
        // A null context or empty URL does nothing at all, not even updating lastCastName.
        if (ctx == null || absUrl == null || absUrl.length() == 0) return;
        if (track) lastCastName = name == null ? "" : name;
        // exec() has a single thread, so queued casts run in submission order and a slow /api/cast
        // call delays the next one.
        exec().execute(new Runnable() {
            @Override public void run() {
                // The request goes over loopback to /api/cast on the port from webPort(). The
                // reply's message field becomes the stored receipt; with no message (timeout,
                // error status, non-JSON) the fallback text is stored instead.
                String resp = httpGet("http://127.0.0.1:" + webPort() + "/api/cast?url=" + enc(absUrl));
                String m = jsonMessage(resp);
                if (m.length() == 0) m = "已发出，电视没有回执";
                if (track) {
                    lastCastMsg = m;
                    lastCastAt = System.currentTimeMillis();
                } else {
                    bgmMsg = m;
                }
                L.i("Media", "交给起播路径：" + absUrl + " → " + m);
            }
        });
    }

    // ===== 相册背景音乐状态 =====
    // 持久状态走 K_BGM_NAME / K_BGM_ON 两个 SP 键（name + 开关）
    private static volatile boolean bgmPlaying = false;
    /**
     * Last reply text for background music, written on the media-cast thread by fireCast with
     * track=false or by stopPlayback.
     */
    private static volatile String bgmMsg = "";

    private static void stopPlayback() {
        try {
            // Queued on the same single thread as the casts, so a stop sent after a music cast
            // reaches /api/f/ctl/stop after that cast.
            exec().execute(new Runnable() {
                @Override public void run() {
                    String resp = httpGet("http://127.0.0.1:" + webPort() + "/api/f/ctl/stop");
                    bgmMsg = jsonMessage(resp);
                    if (bgmMsg.length() == 0) bgmMsg = "已发出停止指令";
                    L.i("Media", "背景音乐停止：" + bgmMsg);
                }
            });
        } catch (Throwable e) {
            L.w("Media", "停止背景音乐失败：" + e);
        }
    }

    // 回环调用本机 web 端口，取不到时用 8099
    private static int webPort() {
        // Core.I may be null or carry no port; the port then defaults to 8099, the same default
        // baseUrl uses.
        Core c = Core.I;
        return (c != null && c.webPort > 0) ? c.webPort : K.WEB_PORT;
    }

    // 电视有没有原生渲染器：没有的话 /api/cast 只会回落到本机 MediaPlayer，放不了静态图
    private static boolean hasNativeRenderer() {
        try {
            Core c = Core.I;
            // All three must hold: the native renderer preference, a Core instance, and a
            // non-empty dmrControl. Any exception counts as no renderer.
            return Prefs.nativeDmr() && c != null && c.dmrControl != null && c.dmrControl.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== 小工具：内部自调用 =====

    private static volatile ExecutorService EXEC;
    private static synchronized ExecutorService exec() {
        // Created lazily inside a synchronized method so concurrent first callers share one
        // executor; its single daemon thread is never shut down.
        if (EXEC == null) EXEC = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "media-cast");
                t.setDaemon(true);
                return t;
            }
        });
        return EXEC;
    }

    // 自调用 HTTP，响应体最多读约 32KB
    private static String httpGet(String urlStr) {
        HttpURLConnection c = null;
        try {
            // Connect timeout 3 s and read timeout 5 s; for status 400 or above the body is read
            // from the error stream so its JSON message stays available.
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            c.setRequestMethod("GET");
            InputStream in;
            if (c.getResponseCode() >= 400) in = c.getErrorStream();
            else in = c.getInputStream();
            if (in == null) return "";
            // The size check comes after each read and before each write, so the collected body
            // can pass 32768 bytes by less than one 1024-byte buffer before reading stops.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 32768) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            // Any failure, such as a refused connection, a timeout or a bad URL, returns "", which
            // callers treat as no reply.
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // 从 /api/cast 的回执里抠 message 字段；回执就是个 JSON 串
    private static String jsonMessage(String resp) {
        // Empty input or unparsable JSON returns "" instead of throwing.
        if (resp == null || resp.length() == 0) return "";
        try { return new JSONObject(resp).optString("message", ""); }
        catch (Throwable t) { return ""; }
    }

    // ===== 小工具：inbox / 分类 / 格式映射 =====

    private static File[] allFiles(Context ctx) {
        // A null result from listFiles (missing or unreadable directory) becomes an empty array,
        // so every caller can loop without a null check.
        File[] files = UploadApi.inbox(ctx).listFiles();
        if (files == null) return new File[0];
        // 只要普通文件，目录一律不要
        List<File> out = new ArrayList<>();
        for (int i = 0; i < files.length; i++) if (files[i].isFile()) out.add(files[i]);
        int total = out.size();
        File[] arr = new File[total];
        for (int i = 0; i < out.size(); i++) arr[i] = out.get(i);
        // 按修改时间降序：最新传上来的最先看到
        final HashMap<File, Long> mtimes = new HashMap<>(arr.length * 2);
        // Modification times are read once into a map so the comparator sees fixed values; a file
        // touched during the sort cannot make comparisons inconsistent.
        for (int i = 0; i < arr.length; i++) mtimes.put(arr[i], arr[i].lastModified());
        Arrays.sort(arr, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long ta = mtimes.get(a) == null ? 0 : mtimes.get(a);
                long tb = mtimes.get(b) == null ? 0 : mtimes.get(b);
                // Newer files come first; equal times compare as 0, and Arrays.sort on objects
                // keeps their listing order.
                return ta == tb ? 0 : (ta < tb ? 1 : -1);
            }
        });
        // 文件太多时只返回最近的一部分，不删文件
        if (total > MAX_FILES_SCAN) {
            // Truncation happens after sorting, so the 2000 newest are kept; older files remain on
            // disk but do not appear in list, album, audio or scan.
            File[] latest = new File[MAX_FILES_SCAN];
            System.arraycopy(arr, 0, latest, 0, MAX_FILES_SCAN);
            L.w("Media", "inbox 文件数 " + total + " 超过上限 " + MAX_FILES_SCAN + "，只返回最近的部分");
            return latest;
        }
        return arr;
    }

    private static String kindOf(String name) {
        // Case-insensitive through ext(): "Photo.JPG" is an image, while names with no dot, a
        // trailing dot or an unlisted extension give "" and count as not media.
        String e = ext(name);
        if (!inExt(e, ALL_EXT)) return "";
        if (inExt(e, IMG_EXT)) return "image";
        if (inExt(e, AUD_EXT)) return "audio";
        if (inExt(e, VID_EXT)) return "video";
        return "";
    }

    private static boolean inExt(String e, String[] set) {
        for (int i = 0; i < set.length; i++) if (set[i].equals(e)) return true;
        return false;
    }

    private static String normType(String t) {
        if ("image".equals(t) || "audio".equals(t) || "video".equals(t)) return t;
        return "all";
    }

    private static String baseUrl(Context ctx) {
        String ip = "";
        int port = K.WEB_PORT;
        Core c = Core.I;
        if (c != null) {
            ip = c.ip;
            if (c.webPort > 0) port = c.webPort;
        }
        if (ip == null || ip.length() == 0 || "0.0.0.0".equals(ip)) ip = U.localIpv4();
        if (ip == null || ip.length() == 0 || "0.0.0.0".equals(ip)) ip = "127.0.0.1";
        return "http://" + ip + ":" + port;
    }

    private static SharedPreferences sp(Context ctx) {
        // Always goes through the application context, so every caller gets the same preferences
        // object whatever context it holds.
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // ===== 小工具：播放列表 / 队列 JSON =====

    private static JSONArray readPlaylist() {
        // Empty or damaged stored text reads as an empty playlist rather than an error; readQueue
        // below behaves the same for the batch queue.
        String s = Prefs.ctlPlaylistJson();
        if (s.length() == 0) return new JSONArray();
        try { return new JSONArray(s); } catch (Throwable t) { return new JSONArray(); }
    }

    private static void writePlaylist(JSONArray a) {
        Prefs.setCtlPlaylistJson(a.toString());
    }

    private static JSONArray readQueue(SharedPreferences sp) {
        String s = sp.getString(K_BATCH, "");
        if (s.length() == 0) return new JSONArray();
        try { return new JSONArray(s); } catch (Throwable t) { return new JSONArray(); }
    }

    private static void writeQueue(SharedPreferences sp, JSONArray a) {
        sp.edit().putString(K_BATCH, a.toString()).apply();
    }

    private static JSONArray removeAt(JSONArray a, int ix) throws Exception {
        // Builds a new array without position ix; an out-of-range index copies every element
        // unchanged.
        JSONArray n = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (i != ix) n.put(a.opt(i));
        return n;
    }

    private static JSONArray insertAt(JSONArray a, int to, JSONObject it) throws Exception {
        // Loops one past the end, so a target equal to the length appends; a null item inserts
        // nothing.
        JSONArray n = new JSONArray();
        for (int i = 0; i <= a.length(); i++) {
            if (i == to && it != null) n.put(it);
            if (i < a.length()) n.put(a.opt(i));
        }
        return n;
    }

    private static JSONArray sortByTitle(JSONArray a, boolean desc) throws Exception {
        // Exchange sort: after round i, the smallest title (the largest when desc) sits at i.
        // Entries that are not objects come out as empty objects.
        int n = a.length();
        JSONObject[] arr = new JSONObject[n];
        for (int i = 0; i < n; i++) arr[i] = a.optJSONObject(i);
        for (int i = 0; i < n - 1; i++)
            for (int j = i + 1; j < n; j++) {
                String ta = arr[i] == null ? "" : arr[i].optString("title", "");
                String tb = arr[j] == null ? "" : arr[j].optString("title", "");
                int cmp = ta.compareTo(tb);
                if (desc) cmp = -cmp;
                if (cmp > 0) { JSONObject t = arr[i]; arr[i] = arr[j]; arr[j] = t; }
            }
        JSONArray out = new JSONArray();
        for (int i = 0; i < n; i++) out.put(arr[i] == null ? new JSONObject() : arr[i]);
        return out;
    }

    private static void removeFromPlaylist(Context ctx, String name) {
        synchronized (LOCK) {
            JSONArray pl = readPlaylist();
            JSONArray n = new JSONArray();
            for (int i = 0; i < pl.length(); i++) {
                JSONObject it = pl.optJSONObject(i);
                if (it != null && name.equals(it.optString("name", ""))) continue;
                n.put(pl.opt(i));
            }
            if (n.length() != pl.length()) writePlaylist(n);
        }
    }

    // ===== 小工具：文件名 / MIME =====

    // 防路径穿越的净名：取最后一段 + 去控制字符/文件系统敏感字符 + 去前导点 + 长度上限
    private static String cleanName(String raw) {
        // Backslashes become slashes and only the text after the last slash is kept, so
        // "../../a.jpg" and "dir\\a.jpg" both reduce to "a.jpg".
        String n = raw == null ? "" : raw.replace('\\', '/');
        int cut = n.lastIndexOf('/');
        if (cut >= 0) n = n.substring(cut + 1);
        // Control characters are dropped and : * ? " < > | become underscores. After trimming,
        // leading dots are removed, so ".hidden.png" becomes "hidden.png" and ".." ends up empty
        // and then "file".
        n = n.replaceAll("[\\x00-\\x1f]", "");
        n = n.replaceAll("[:*?\"<>|]", "_");
        n = n.trim();
        while (n.startsWith(".")) n = n.substring(1);
        // Over 120 characters (UploadApi's bound), the stem is cut to leave room for the extension.
        // With "jpg", room is 120-4 = 116, giving 116 characters plus ".jpg", exactly 120. Room never
        // drops below 8.
        if (n.length() > 120) {
            String e = ext(n);
            int room = 120 - (e.length() + 1);
            if (room < 8) room = 8;
            String base = n.substring(0, Math.min(room, n.length()));
            n = base + (e.length() > 0 ? "." + e : "");
        }
        return n.length() == 0 ? "file" : n;
    }

    private static String ext(String name) {
        // Returns the lower-cased text after the last dot, using Locale.US so the case mapping
        // does not depend on the device locale; "" when there is no dot or the dot is last.
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String mime(String name) {
        String e = ext(name);
        if (e.equals("mp4") || e.equals("m4v")) return "video/mp4";
        if (e.equals("mkv")) return "video/x-matroska";
        if (e.equals("webm")) return "video/webm";
        if (e.equals("ts")) return "video/mp2t";
        if (e.equals("avi")) return "video/x-msvideo";
        if (e.equals("mov")) return "video/quicktime";
        if (e.equals("flv")) return "video/x-flv";
        if (e.equals("wmv")) return "video/x-ms-wmv";
        if (e.startsWith("mpg") || e.equals("mpeg")) return "video/mpeg";
        if (e.equals("mp3")) return "audio/mpeg";
        if (e.equals("m4a")) return "audio/mp4";
        if (e.equals("aac")) return "audio/aac";
        if (e.equals("flac")) return "audio/flac";
        if (e.equals("wav")) return "audio/wav";
        if (e.equals("ogg") || e.equals("opus")) return "audio/ogg";
        if (e.equals("jpg") || e.equals("jpeg")) return "image/jpeg";
        if (e.equals("png")) return "image/png";
        if (e.equals("gif")) return "image/gif";
        if (e.equals("webp")) return "image/webp";
        if (e.equals("bmp")) return "image/bmp";
        return "application/octet-stream";
    }

    private static String titleOf(String name) {
        // "a.b.mp3" gives "a.b"; a name whose only dot is at index 0, such as ".mp3", keeps the
        // whole name.
        int dot = name.lastIndexOf('.');
        String t = dot > 0 ? name.substring(0, dot) : name;
        return t.length() == 0 ? name : t;
    }

    private static String enc(String s) {
        // URLEncoder applies form encoding, which turns spaces into "+"; replacing that with %20
        // makes the result usable in a URL path, so "a b.mp3" becomes "a%20b.mp3".
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Throwable t) { return s; }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Throwable t) { return s; }
    }

    // ===== 小工具：参数读取 =====

    private static String qs(String query, String key) {
        // The key is matched ignoring case and the first match wins. Pieces with no '=' or an
        // empty key are skipped, and the value is URL-decoded, so a "+" turns into a space.
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq <= 0) continue;
            if (p.substring(0, eq).equalsIgnoreCase(key)) return dec(p.substring(eq + 1));
        }
        return "";
    }

    private static JSONObject bodyJson(String body) {
        // Only a body whose trimmed text starts with "{" is parsed; anything else, or a parse
        // failure, yields an empty object.
        if (body != null && body.trim().startsWith("{")) {
            try { return new JSONObject(body); } catch (Throwable ignored) {}
        }
        return new JSONObject();
    }

    private static String arg(String query, String body, String key) {
        // The query string wins; an empty query value falls through to the body's JSON field, and
        // a missing key yields "".
        String q = qs(query, key);
        if (q.length() > 0) return q;
        return bodyJson(body).optString(key, "");
    }

    private static int intArg(String query, String body, String key, int fallback) {
        // A query value goes through parseInt. A body number is read directly, and a non-numeric
        // body value is re-parsed from its string form before falling back.
        String q = qs(query, key);
        if (q.length() > 0) return parseInt(q, fallback);
        JSONObject j = bodyJson(body);
        if (j.has(key)) {
            try { return j.getInt(key); } catch (Throwable t) { return parseInt(j.optString(key, ""), fallback); }
        }
        return fallback;
    }

    private static int parseInt(String s, int fallback) {
        // Parses as a double and truncates toward zero, so "2.9" gives 2 and "-0.5" gives 0, while
        // "1e12" saturates at Integer.MAX_VALUE. Null, blank or non-numeric text returns the
        // fallback.
        try { return (int) Double.parseDouble(s.trim()); } catch (Throwable t) { return fallback; }
    }

    private static String err(String msg) {
        try {
            // The failure shape every handler shares: ok=false plus message. The literal string
            // below is used only if building the JSON throws.
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("message", msg == null ? "" : msg);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"message\":\"媒体接口出错\"}";
        }
    }

    private static String brief(Throwable t) {
        // The message is cut to 120 characters; an empty message falls back to the exception's
        // toString.
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
