/*
 * Plays a pushed media address full screen with the platform MediaPlayer on a SurfaceView, and
 * overlays bullet comments polled from a local HTTP endpoint. The address comes from the intent's
 * data, or from Playback.uri() when the intent has none, and playback only starts once a surface
 * exists: surfaceCreated or onNewIntent calls start(), otherwise pendingUri holds the address.
 * Remote keys and commands from other threads all end in exec on the main thread, through
 * doCommand. The main-thread Handler ui carries the 500 ms progress tick, the danmaku poll, the
 * stream hand-off timeout and the hint and bar timers. HLS/DASH addresses that fail or stall are
 * handed to an external player through a VIEW intent, and onDestroy drops every callback and
 * releases the player.
 */
package cc.mimetix.cast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生播放界面：用系统 {@link MediaPlayer} 播放手机推过来的地址，
 * 叠加本机弹幕，并把遥控器按键和手机下发的指令收敛到 {@link #doCommand}。
 *
 * <h3>遥控器映射</h3>
 * <ul>
 *   <li>OK / 播放暂停：播放⇄暂停</li>
 *   <li>左右：快退/快进 10 秒</li>
 *   <li>上：倍速加一档（0.5 0.75 1 1.25 1.5 2）；下：倍速减一档</li>
 *   <li>上一集 / 下一集、频道加减：切集</li>
 *   <li>BACK：停止并退出</li>
 * </ul>
 */
public class PlayerActivity extends Activity
        implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    // ---- 视图 ----
    private FrameLayout root;
    /**
     * The video surface is resized by layoutVideo, which rewrites its layout params so the picture
     * keeps its aspect ratio and is centred inside root.
     */
    private SurfaceView surface;
    /** 视频之上的弹幕层 */
    private FrameLayout danmakuLayer;
    private TextView bar;
    private TextView hint;
    // ---- 播放器 ----
    private MediaPlayer player;
    /** surface 还没好时先记着地址，等 surfaceCreated 来起播 */
    private String pendingUri = "";
    /**
     * True only between onPrepared and the next release(); most player commands check it because
     * calling start, seekTo or changing speed on an unprepared MediaPlayer is an illegal state.
     */
    private boolean prepared;
    /**
     * Set only in onDestroy; tick, danmakuPoll, handoffTimeout and the danmaku fetch result all
     * check it so nothing runs after teardown.
     */
    private boolean finishing;
    /**
     * Read once in onCreate. It decides whether surfaceDestroyed keeps a prepared player alive and
     * whether onPause pauses playback.
     */
    private boolean bgPlay;
    /** 遥控器键锁：true 时只认连按两次返回退出 */
    private boolean keysLocked;
    /** 上一次按返回键的时刻，键锁下用来认「连按两次」 */
    private long lastBackAt;
    /** onPause 时由本界面自己暂停的，onResume 要接着播 */
    private boolean autoPaused;
    /** 进后台时仍在播放（后台播放模式） */
    private boolean bgPlaying;
    /**
     * Stay 0 until onVideoSizeChanged reports real dimensions; layoutVideo treats a 0 here as
     * unknown and fills the whole surface area.
     */
    private int videoW, videoH;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread and can touch
     * views and player fields without locking; doCommand relies on this to move work onto that
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds per left/right press, so one press moves 10 seconds.
     */
    private static final int SEEK_STEP = 10000;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake while this window is shown, independent of the MediaPlayer
        // screen-on setting made later in start().
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // The surface is added to root first; FrameLayout draws children in order, so the danmaku
        // layer, hint and bar added afterwards sit above the video.
        surface = new SurfaceView(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Centre gravity matters because layoutVideo later shrinks width or height, and this
        // centring is what turns the smaller box into letterboxing.
        sp.gravity = Gravity.CENTER;
        root.addView(surface, sp);
        // ---- 弹幕层（不抢点击和焦点）----
        danmakuLayer = new FrameLayout(this);
        // The overlay refuses clicks and focus so D-pad and OK key events keep reaching the
        // activity's onKeyDown instead of a danmaku view.
        danmakuLayer.setClickable(false);
        danmakuLayer.setFocusable(false);
        danmakuLayer.setFocusableInTouchMode(false);
        root.addView(danmakuLayer, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
        // ---- 状态浮字 ----
        hint = new TextView(this);
        hint.setTextColor(0xE6FFFFFF);
        hint.setTextSize(20);
        hint.setGravity(Gravity.CENTER);
        // Stays hidden until hint() is given non-empty text.
        hint.setVisibility(View.GONE);
        root.addView(hint, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // ---- 底部信息条 ----
        bar = new TextView(this);
        bar.setTextColor(0xE6FFFFFF);
        bar.setTextSize(15);
        bar.setBackgroundColor(0x66000000);
        // These paddings are raw pixels, unlike the danmaku views, which convert through dp().
        bar.setPadding(36, 18, 36, 18);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The bar starts visible with no text. Only hideBar hides it, and only showBar schedules
        // hideBar, so until the first showBar the bar stays up and every tick redraws it.
        root.addView(bar, bp);

        setContentView(root);
        // The callback is registered after the views are set; surfaceCreated arrives later and is
        // what normally triggers start().
        surface.getHolder().addCallback(this);

        // 画面方向和键锁按保存的偏好恢复
        applyOrient(Prefs.ctlOrient());
        keysLocked = Prefs.ctlKeys();

        bgPlay = Prefs.bgPlayEnabled(this);

        Intent in = getIntent();
        // uriOf yields "" when the intent or its data is missing, which triggers the fallback
        // below.
        pendingUri = uriOf(in);
        // intent 没带地址就沿用当前播放的地址
        if (pendingUri.length() == 0) pendingUri = Playback.uri();
        // attach here is paired with detach in onDestroy.
        Playback.attach(this);
        // begin is only called with a non-empty address; the actual player is not created here but
        // in surfaceCreated once the surface exists.
        if (pendingUri.length() > 0) Playback.begin(pendingUri);
        L.i("Player", "打开播放界面 " + pendingUri);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see the newest push rather than the launching
        // intent.
        setIntent(intent);
        String uri = uriOf(intent);
        // A push without an address is ignored and whatever is playing continues.
        if (uri.length() == 0) return;
        if (uri.equals(pendingUri)) {
            // 同一地址再推一次：已就绪就从头重播，否则重新起播
            try {
                // Re-push of the current address: a prepared player is rewound and restarted
                // without rebuilding anything.
                if (player != null && prepared) {
                    player.seekTo(0); player.start();
                    Playback.report("PLAYING", 0, player.getDuration());
                    L.i("Player", "同一地址再次投屏，从头重播 " + uri);
                } else if (surface != null && surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                    L.i("Player", "同一地址再次投屏，重新起播 " + uri);
                    start(uri);
                } else {
                    pendingUri = uri; // 等 surface 建好再起播
                }
            } catch (Throwable ignore) {}
            return;
        }
        // A different address replaces pendingUri first so surfaceCreated picks it up if the
        // surface is not ready yet.
        pendingUri = uri;
        Playback.begin(uri);
        if (surface != null && surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
            start(uri);
        }
        // surface 还没好就先记着 pendingUri，等 surfaceCreated 起播
    }

    private String uriOf(Intent in) {
        // Example: an intent with no data gives "", so callers can test length() instead of null.
        return (in == null || in.getData() == null) ? "" : in.getData().toString();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // After a hand-off the surface is recreated when the user returns; the local player must
        // not restart, so only the explanation is shown again.
        if (handedOff) {
            hint("已交给电视自带的播放器播放。\n本界面不再控制进度和暂停，按返回可回到这里。");
            return;
        }
        // A prepared player only needs the new holder; if setDisplay throws, control falls through
        // and start() rebuilds the player.
        if (player != null && prepared) {
            // 播放中 surface 重建：把新 holder 绑回去；绑不上就重新起播
            try { player.setDisplay(holder); return; } catch (Throwable ignore) {}
        }
        // Without any address there is nothing to start, so the user only gets a message.
        if (pendingUri.length() > 0) {
            start(pendingUri);
        } else {
            hint("没有可播放的地址");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The surface's new size is fed to layoutVideo so the video box follows orientation or
        // window changes.
        layoutVideo(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 默认释放播放器；后台播放模式下只摘掉 surface，播放器继续跑
        if (bgPlay && prepared && player != null && !isFinishing()) {
            try { player.setDisplay(null); } catch (Throwable ignore) {}
            return;
        }
        release();
    }

    // ---- 起播 ----

    private boolean handoffTried;

    /** 先释放可能在跑的播放器再起播，免得并发两份 */
    private void start(String uri) {
        // pendingUri is updated before anything else because handOffToSystem and onError read the
        // address from it.
        pendingUri = uri == null ? "" : uri;
        // Releasing first drops the previous player and its pending handoffTimeout, and the flag
        // resets below keep callbacks meant for the old address from acting on the new one.
        release();
        prepared = false;
        autoPaused = false;
        videoW = videoH = 0;
        handoffTried = false;
        handedOff = false;
        // mediaKind is sniffed only from the URL text and decides whether the stream timeout and
        // hand-off paths apply.
        mediaKind = mediaKindOf(uri);
        // Bullet comments of the previous item are cleared, but danmakuSeq is not reset, so
        // polling continues from the last cursor.
        clearDanmaku();
        hint("正在连接…");

        // 地址看起来是 HEVC 而本机确认没有解码器：如实失败
        if (looksHevc(uri) && hevcDecodeSupport() == HEVC_NO) {
            L.w("Player", "地址判定为 HEVC，本机没有 video/hevc 解码器：" + uri);
            failHonest("这台电视不支持 HEVC 解码，请让手机改用 H.264 编码的片源");
            return;
        }

        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setScreenOnWhilePlaying(true);

            SurfaceHolder holder = surface.getHolder();
            // The display is attached before prepareAsync so decoded frames have a target as soon
            // as preparation finishes.
            player.setDisplay(holder);
            player.setDataSource(this, Uri.parse(uri));
            // prepareAsync returns at once; onPrepared or onError follows later, delivered on the
            // main looper because the player was created on the main thread.
            player.prepareAsync();
            L.i("Player", "起播 " + uri + "（" + (mediaKind.length() == 0 ? "普通地址" : mediaKind) + "）");
            // 流媒体的兜底定时器：到点没 prepared 就交给系统播放器（见 handoffTimeout）
            if (isStreamKind(mediaKind)) {
                // Only hls/dash addresses get the 12000 ms deadline; plain addresses wait for
                // onPrepared or onError indefinitely.
                ui.postDelayed(handoffTimeout, STREAM_START_TIMEOUT);
            }
        } catch (Throwable t) {
            L.e("Player", "起播失败", t);
            // 流媒体起播异常就交给电视自带播放器，普通地址直接失败
            if (isStreamKind(mediaKind) && !handoffTried) {
                handoffTried = true;
                handOffToSystem(mediaKind);
            } else fail("起播异常：" + t);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // prepared must be true before applySpeed, which refuses to act on an unprepared player.
        prepared = true;
        // Preparation succeeded in time, so the pending stream deadline is cancelled.
        ui.removeCallbacks(handoffTimeout);
        // 恢复之前设定的倍速和循环
        float sp = Playback.speed();
        // A non-1× speed kept by Playback is reapplied to the new player; on API below 23
        // applySpeed returns false and playback stays at 1×.
        if (sp != 1f) applySpeed(sp);
        // Looping follows the saved preference; a failure only logs and playback still starts.
        try { mp.setLooping(Prefs.ctlLoop()); }
        catch (Throwable t) { L.w("Player", "设循环失败：" + t); }
        try {
            // If start throws, fail() shows a message and schedules finish, and the tick and
            // danmaku loops are never started.
            mp.start();
        } catch (Throwable t) {
            fail("start 异常：" + t);
            return;
        }
        hint(null); // 盖掉「正在连接」
        // 主动报一次，不必等第一个 tick
        Playback.report("PLAYING", 0, mp.getDuration());
        // The video size may already be known here, so the box is recalculated against the
        // whole screen area, root.
        layoutVideo(root.getWidth(), root.getHeight());
        // ---- 进度轮询：回报状态、刷新控制条 ----
        ui.removeCallbacks(tick);
        ui.post(tick);
        // 弹幕轮询随起播开始
        ui.removeCallbacks(danmakuPoll);
        ui.post(danmakuPoll);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        // The reported size can be 0×0 before a video track is known; layoutVideo then keeps the
        // full surface size.
        videoW = w; videoH = h;
        layoutVideo(root.getWidth(), root.getHeight());
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Partial buffer progress is shown only while the bar is visible and after preparation;
        // 100% is ignored and the next tick overwrites the text with the play state within 500 ms.
        if (percent < 100 && prepared) {
            if (bar.getVisibility() == View.VISIBLE) drawBar("缓冲 " + percent + "%");
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end just show or hide the hint; returning false tells MediaPlayer
        // the info was not consumed.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            hint("缓冲中…");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            hint(null);
        }
        return false;
    }

    /**
     * Set only inside handOffToSystem's runnable after an external activity was launched, and
     * cleared by start().
     */
    private boolean handedOff;

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.w("Player", "播放错误 what=" + what + " extra=" + extra + " kind=" + mediaKind + " 地址=" + pendingUri);
        // Cancelling the deadline here keeps the error path and the timeout from both attempting a
        // hand-off.
        ui.removeCallbacks(handoffTimeout);
        // 已经交给外部播放器了，后续错误回调不再处理
        if (handedOff) return true;
        // 流媒体打不开：交给电视自带播放器
        if (isStreamKind(mediaKind)) {
            // handoffTried is also set by the timeout and by start()'s catch, so each start()
            // makes at most one hand-off attempt.
            if (handoffTried) return true;   // 只交一次
            handoffTried = true;
            L.i("Player", "系统 MediaPlayer 打不开 " + mediaKind + "，改交电视自带播放器");
            handOffToSystem(mediaKind);
            return true;
        }
        // 非网络类错误且地址像 HEVC：如实说是解码不支持
        if (extra != MediaPlayer.MEDIA_ERROR_IO
                && extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT
                && looksHevc(pendingUri)) {
            failHonest("这台电视不支持 HEVC 解码，请让手机改用 H.264 编码的片源");
            return true;
        }
        // Example: extra MEDIA_ERROR_UNSUPPORTED gives the unreachable-address message, while
        // MEDIA_ERROR_MALFORMED gives the codec message.
        fail(extra == MediaPlayer.MEDIA_ERROR_IO
                || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                ? "电视打不开这个视频地址（手机可能已经退出了投屏）"
                : "这个视频的编码电视解不了，换一个片源试试");
        // Returning true also keeps MediaPlayer from calling onCompletion after the error.
        return true; // 已处理，别再走系统默认弹窗
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 自然播完：报 STOPPED，有下一集就接着播，否则稍后退出
        Playback.report("STOPPED", 0, mp.getDuration());
        // With looping on, MediaPlayer does not call onCompletion, so this path only runs when
        // looping is off.
        final String next = pickNext();
        if (next.length() > 0 && !isFinishing()) {
            Playback.begin(next);
            hint("正在播下一集…");
            // start runs in a later message, after this callback returns, so the player that
            // delivered onCompletion is released outside its own callback.
            ui.post(new Runnable() {
                @Override public void run() { start(next); }
            });
        } else {
            hint("播放结束");
            // With nothing next, the screen closes after 1500 ms and onDestroy releases the
            // player.
            ui.postDelayed(new Runnable() {
                @Override public void run() { finish(); }
            }, 1500);
        }
    }

    /** 终局失败：提示、上报失败，稍后关闭界面（释放交给 onDestroy） */
    private void fail(String reason) {
        // The reason string goes only to Playback.fail; the screen shows this fixed text and
        // closes after 1200 ms.
        hint("这个片源本机播不了，正在换电视原生解码…");
        Playback.fail(reason);
        ui.postDelayed(new Runnable() {
            @Override public void run() { finish(); }
        }, 1200);
    }

    /**
     * 如实失败：把原因显示给用户并上报 STOPPED，界面留着不关。
     */
    private void failHonest(String reason) {
        // Unlike fail(), nothing is finished or released here; the message stays until the user
        // leaves with Back.
        L.w("Player", "如实失败（不转原生）：" + reason);
        hint(reason);
        Playback.report("STOPPED", 0, 0);
    }

    // ---- HLS / DASH 流媒体 ----

    /** 流媒体起播超时：这么久还没 prepared 就交给系统播放器 */
    private static final int STREAM_START_TIMEOUT = 12000;
    /** 当前地址的媒体类型（hls / dash / 空串），起播时嗅一次 */
    private String mediaKind = "";
    /** HEVC 解码能力的缓存：0=未知 1=有 2=没有 */
    private int hevcCodecState;
    private static final int HEVC_UNKNOWN = 0, HEVC_YES = 1, HEVC_NO = 2;

    /** 起播超时到点没 prepared → 交给系统播放器 */
    private final Runnable handoffTimeout = new Runnable() {
        @Override public void run() {
            // The guards cover a hand-off that already happened, a player that prepared in the
            // meantime and teardown; release() also removes this runnable when a new item starts.
            if (finishing || prepared || handedOff || handoffTried) return;
            if (!isStreamKind(mediaKind)) return; // 普通片源不受这个计时器管
            handoffTried = true;
            L.w("Player", mediaKind + " 起播超时（" + STREAM_START_TIMEOUT + "ms 未 prepared），改交系统播放器");
            handOffToSystem(mediaKind);
        }
    };

    /** 本机弹幕接口路径，since= 后接增量游标 */
    private static final String DANMAKU_API = "/api/f/danmaku?act=list&since=";
    /** 弹幕拉取间隔 */
    private static final int DANMAKU_POLL = 1200;

    private static boolean isStreamKind(String k) {
        // An empty mediaKind (plain address) returns false, so timeout and hand-off never apply to
        // it.
        return KIND_HLS.equals(k) || KIND_DASH.equals(k);
    }

    private static final String KIND_HLS = "hls", KIND_DASH = "dash";

    /** 按 URL 里的关键词嗅媒体类型，分不出就给空串 */
    private static String mediaKindOf(String uri) {
        // Matching is plain substring search over the whole URL, query included. Example:
        // "/live/index.M3U8?t=1" lowercases to contain "m3u8" and yields hls; "/v/manifest.mpd"
        // yields dash; "/v/a.mp4" yields "".
        if (uri == null || uri.length() == 0) return "";
        String lc = uri.toLowerCase(Locale.US);
        if (lc.contains("m3u8") || lc.contains(".m3u") || lc.contains("mpegurl"))
            return KIND_HLS;
        if (lc.contains(".mpd") || lc.contains("dash+xml")) return KIND_DASH;
        return "";
    }

    /** 本机是否有 HEVC 解码器；21 以下或枚举失败都按未知处理，有结论才缓存 */
    private int hevcDecodeSupport() {
        // A cached definite answer is returned directly; HEVC_UNKNOWN is never cached, so the next
        // call probes again.
        if (hevcCodecState != HEVC_UNKNOWN) return hevcCodecState;
        // Below API 21 the probe is skipped and the state stays unknown, which never blocks
        // playback.
        if (Build.VERSION.SDK_INT < 21) return HEVC_UNKNOWN;
        int state = HEVC_UNKNOWN;
        try {
            state = Api21Codec.hasHevcDecoder() ? HEVC_YES : HEVC_NO;
        } catch (Throwable t) {
            L.w("Player", "枚举 HEVC 解码器失败，按未知处理：" + t);
        }
        hevcCodecState = state;
        if (state != HEVC_UNKNOWN)
            L.i("Player", "HEVC 解码器探测结果：" + (state == HEVC_YES ? "有" : "没有"));
        return state;
    }

    /** 21+：枚举 MediaCodecList 找 video/hevc 解码器 */
    private static final class Api21Codec {
        /**
         * Encoders are skipped; the first decoder advertising video/hevc, compared
         * case-insensitively, returns true.
         */
        static boolean hasHevcDecoder() {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info == null || info.isEncoder()) continue;
                String[] types = info.getSupportedTypes();
                if (types == null) continue;
                for (String type : types)
                    if (type != null && android.media.MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type))
                        return true;
            }
            return false;
        }
    }

    /** 按 URL 里的字样判断是不是 HEVC */
    private static boolean looksHevc(String uri) {
        // Example: "/ep1_hevc.mp4" matches "hevc"; "/clip.265?sig=a" has its query stripped and
        // ends with ".265", so it matches; "/clip.2650" does not.
        if (uri == null || uri.length() == 0) return false;
        String lc = uri.toLowerCase(Locale.US);
        if (lc.contains("hevc") || lc.contains("h265") || lc.contains("h.265")
                || lc.contains("hvc1") || lc.contains("hev1")) return true;
        String path = lc;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith(".265");
    }

    /**
     * 把流媒体地址用 VIEW intent 交给电视自带的播放器，本界面放手。
     */
    private void handOffToSystem(final String kind) {
        // The address is captured now; the work is posted so it runs on the main thread after the
        // current callback returns.
        final String uri = pendingUri;
        if (uri == null || uri.length() == 0) return;
        ui.post(new Runnable() {
            @Override public void run() {
                // Re-checked inside the posted runnable because teardown or an earlier hand-off
                // may have happened in between.
                if (finishing || handedOff) return;
                boolean launched = false;
                Throwable lastErr = null;
                // 按顺序逐个 MIME 试，直到有界面能接
                String[] mimes = KIND_DASH.equals(kind)
                        ? new String[]{"application/dash+xml", "video/mp4"}
                        : new String[]{"application/x-mpegURL",
                                       "application/vnd.apple.mpegurl", "video/*"};
                for (int i = 0; i < mimes.length && !launched; i++) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse(uri), mimes[i]);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // 先查有没有能处理的界面再启动
                        if (getPackageManager().resolveActivity(viewIntent, 0) == null) {
                            L.i("Player", "没有界面声明可处理 " + mimes[i]);
                            continue;
                        }
                        startActivity(viewIntent);
                        launched = true;
                        L.i("Player", "已把 " + kind + " 地址交给外部播放器（" + mimes[i] + "）：" + uri);
                    } catch (ActivityNotFoundException e) { lastErr = e; }
                    catch (Throwable t) { lastErr = t; }
                }
                // When nothing launched, the user sees why and polling stops, but the local player
                // is not released and handedOff stays false.
                if (!launched) {
                    String why = KIND_DASH.equals(kind)
                            ? "这台电视没有能播 DASH 的播放器，请让手机改用 MP4 直链或先转码"
                            : "这台电视没有能播 HLS 的播放器，请让手机改用 MP4 直链或先转码";
                    L.w("Player", "降级失败，没有界面能接 " + kind + "："
                            + (lastErr == null ? "全部 MIME 均无处理者" : String.valueOf(lastErr)));
                    hint(why);
                    Playback.report("STOPPED", 0, 0);
                    ui.removeCallbacks(tick);
                    // 停掉弹幕轮询并清屏
                    ui.removeCallbacks(danmakuPoll);
                    clearDanmaku();
                    return;
                }
                // 交出去了：停掉轮询和弹幕，释放本机播放器
                handedOff = true;
                ui.removeCallbacks(tick);
                ui.removeCallbacks(danmakuPoll);
                ui.removeCallbacks(handoffTimeout);
                clearDanmaku();
                // After a successful hand-off only the external player plays; this screen reports
                // STATE_EXTERNAL and just waits for Back.
                release();
                hint("已交给电视自带的播放器播放。\n本界面不再控制进度和暂停，按返回可回到这里。");
                Playback.report(STATE_EXTERNAL, 0, 0);
            }
        });
    }

    // ---- 遥控器 ----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 键锁中：只认三秒内连按两次返回退出，其余键只提示
        if (keysLocked) {
            // Example: a Back press at 10000 ms stores lastBackAt; another at 12500 ms is 2500 ms
            // later and exits, one at 13500 ms only re-arms. Because lastBackAt starts at 0, the
            // first press after locking can never exit.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                long now = System.currentTimeMillis();
                if (now - lastBackAt < 3000) {
                    // 退出时顺带解锁，免得下次进来还锁着
                    keysLocked = false;
                    Prefs.setCtlKeys(false);
                    lastBackAt = 0;
                    // doCommand("stop") returns false without finishing when there is no player or
                    // after a hand-off, so finish() is called explicitly.
                    doCommand("stop", 0);
                    finish();
                    return true;
                }
                lastBackAt = now;
                hint("遥控器已锁。三秒内再按一次返回就退出");
                ui.removeCallbacks(clearHint);
                ui.postDelayed(clearHint, 2500);
                return true;
            }
            // Every other key is consumed while locked, so nothing reaches the default handling.
            hint("遥控器已锁（手机网页仍可控制）");
            ui.removeCallbacks(clearHint);
            ui.postDelayed(clearHint, 2000);
            return true;
        }
        // Unlisted keys, such as volume, fall through to the default Activity handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                doCommand("stop", 0);
                finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                stepSpeed(+1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                stepSpeed(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_STEP);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(SEEK_STEP);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                toggle();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                showBar();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchEpisode(+1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchEpisode(-1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                doCommand("play", 0);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                doCommand("pause", 0);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are swallowed too while locked, so no default key-up action runs.
        if (keysLocked) return true;
        return super.onKeyUp(keyCode, event);
    }

    // ---- 播放控制：本机键 + 手机下发的指令收敛到这条入口 ----

    private void toggle() {
        // isPlaying can throw on a player in an error state; the exception is swallowed and the
        // key does nothing.
        if (player == null) return;
        try {
            if (player.isPlaying()) doCommand("pause", 0);
            else doCommand("play", 0);
        } catch (Throwable ignore) {}
    }

    private void seekBy(int deltaMs) {
        if (player == null) return;
        // Only the lower bound is clamped here, the upper one in exec against the duration.
        // Example: at 4000 ms a left press gives -6000, sent as 0.
        int target = player.getCurrentPosition() + deltaMs;
        doCommand("seek", target < 0 ? 0 : target);
    }

    /** 切集：先看播放列表的上一集/下一集，往后切时再试同目录的下一个 */
    private void switchEpisode(int dir) {
        // Playback's list is tried first; only forward switching falls back to the next video in
        // the same folder.
        String uri = Playback.stepUri(dir);
        if (uri.length() == 0 && dir > 0) uri = nextInFolder();
        if (uri.length() == 0) {
            brief(dir > 0 ? "后面没有可播的了" : "已经是第一集了");
            return;
        }
        // The new address is registered before start() rebuilds the player for it.
        Playback.begin(uri);
        hint("换集中…");
        start(uri);
    }

    /** 亮出一句话，已就绪时 1.5 秒后隐藏 */
    private void brief(String msg) {
        // The hint is hidden after 1500 ms only when playback is prepared; while connecting the
        // message stays until another hint replaces it.
        hint(msg);
        ui.postDelayed(new Runnable() {
            @Override public void run() { if (prepared) hint(null); }
        }, 1500);
    }

    /**
     * 执行一条控制指令，返回是否真的执行到位。
     *
     * <p>在界面线程上直接执行；其他线程调用时转到界面线程，最多等 400ms，
     * 等不到就返回 false。</p>
     */
    boolean doCommand(final String cmd, final int argMs) {
        // Returns false once finishing, so late commands from other threads are refused.
        if (isFinishing()) return false;
        // On the main thread exec runs directly; other threads hand the work to ui and wait for it
        // below.
        if (Looper.myLooper() == Looper.getMainLooper()) return exec(cmd, argMs);
        // The lock and one-element arrays let the anonymous runnable hand its result back to this
        // waiting thread.
        final Object lock = new Object();
        final boolean[] res = {false};
        final boolean[] done = {false};
        boolean posted = ui.post(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try { ok = exec(cmd, argMs); } catch (Throwable t) {
                    L.w("Player", "指令 " + cmd + " 在界面线程抛异常：" + t);
                }
                synchronized (lock) { res[0] = ok; done[0] = true; lock.notifyAll(); }
            }
        });
        // post returns false when the main looper is quitting; the command is then reported as not
        // done.
        if (!posted) return false;
        synchronized (lock) {
            // Waiting against a deadline absorbs spurious wakeups while keeping the total wait
            // near 400 ms.
            long deadline = System.currentTimeMillis() + 400;
            while (!done[0]) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try { lock.wait(left); } catch (Throwable ignore) {}
            }
            if (!done[0])
                L.w("Player", "指令 " + cmd + " 等了 400ms 没跑完，如实回报未确认");
            // On timeout false is returned even though the queued runnable may still run later and
            // apply the command.
            return done[0] && res[0];
        }
    }

    private boolean exec(String cmd, int arg) {
        // 方向 / 键锁不碰播放器：先于 player 判空
        if ("orient".equals(cmd)) {
            // Example: arg 2 stores "portrait", 1 stores "landscape", anything else stores "auto",
            // which applyOrient renders as landscape.
            String want = arg == 2 ? "portrait"
                    : arg == 1 ? "landscape" : "auto";
            applyOrient(want);
            Prefs.setCtlOrient(want);
            hint(arg == 2 ? "画面方向：竖屏输出（整个画面转 90°）"
                    : "画面方向：横屏输出");
            ui.removeCallbacks(clearHint);
            ui.postDelayed(clearHint, 2000);
            showBar();
            return true;
        }
        if ("keys".equals(cmd)) {
            // Any non-zero arg locks the remote; the state is saved to Prefs as well.
            keysLocked = arg != 0;
            Prefs.setCtlKeys(keysLocked);
            hint(keysLocked ? "遥控器已锁：只留「连按两次返回」这一个出口"
                    : "遥控器已解锁");
            ui.removeCallbacks(clearHint);
            ui.postDelayed(clearHint, 2500);
            return true;
        }
        // 已交给外部播放器或没有播放器：播放类指令做不了
        if (handedOff) return false;
        if (player == null) return false;
        try {
            if ("loop".equals(cmd)) {
                boolean loop = arg != 0;
                player.setLooping(loop);
                Prefs.setCtlLoop(loop);
                hint(loop ? "单集循环：开" : "单集循环：关");
                ui.removeCallbacks(clearHint);
                ui.postDelayed(clearHint, 2000);
                showBar();
            } else if ("play".equals(cmd)) {
                // play and pause only touch the player when prepared, but state and position are
                // reported either way.
                if (prepared && !player.isPlaying()) player.start();
                Playback.report("PLAYING", player.getCurrentPosition(), player.getDuration());
                showBar();
            } else if ("pause".equals(cmd)) {
                if (prepared && player.isPlaying()) player.pause();
                Playback.report("PAUSED_PLAYBACK", player.getCurrentPosition(), player.getDuration());
                showBar();
            } else if ("stop".equals(cmd)) {
                // stop finishes the activity; the player itself is released in onDestroy.
                if (prepared) player.stop();
                Playback.report("STOPPED", 0, player.getDuration());
                finish();
            } else if ("seek".equals(cmd)) {
                if (prepared) {
                    int dur = player.getDuration();
                    // Example: duration 60000 and arg 75000 give 60000; arg -5 gives 0; with a
                    // duration of 0 or less, as live streams often report, arg is used unchanged.
                    int target = arg < 0 ? 0 : (dur > 0 && arg > dur ? dur : arg);
                    player.seekTo(target);
                    Playback.report(player.isPlaying()
                            ? "PLAYING" : "PAUSED_PLAYBACK", target, dur);
                }
                showBar();
            } else if ("speed".equals(cmd)) {
                // Speeds arrive in hundredths, so 125 becomes 1.25f.
                float speed = arg / 100f;
                // If isPlaying throws, the player is treated as playing so it is not paused
                // afterwards.
                boolean wasPlaying = true;
                try { wasPlaying = player.isPlaying(); } catch (Throwable ignore) {}
                // A refused speed change returns false before Prefs is touched; stepSpeed uses
                // that result to tell the user speed is unsupported.
                if (!applySpeed(speed)) return false;
                // 变速可能让暂停中的播放器开始播放，原来暂停就再停回去
                if (!wasPlaying) try { player.pause(); } catch (Throwable ignore) {}
                Prefs.setCtlSpeed(speed);
                Playback.report(wasPlaying ? "PLAYING" : "PAUSED_PLAYBACK",
                        player.getCurrentPosition(), player.getDuration());
                showBar();
            }
            return true;
        } catch (Throwable t) {
            L.w("Player", "指令 " + cmd + " 执行失败：" + t);
            return false;
        }
    }

    /** 6.0+ 才有 PlaybackParams.setSpeed；低版本返回 false */
    private boolean applySpeed(float speed) {
        // Needs a prepared player; onPrepared reapplies the stored speed later, which covers
        // changes requested while connecting.
        if (player == null || !prepared) return false;
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            Api23.setSpeed(player, speed);
            // Playback hears the new speed only after setPlaybackParams succeeded.
            Playback.reportSpeed(speed);
            return true;
        } catch (Throwable t) {
            L.w("Player", "设倍速失败（" + speed + "×）：" + t);
            return false;
        }
    }

    /** 23+ 变速 API 封装：隔成内部类，低版本不加载 PlaybackParams */
    private static final class Api23 {
        static void setSpeed(MediaPlayer mp, float speed) {
            PlaybackParams pp = new PlaybackParams();
            pp.setSpeed(speed);
            mp.setPlaybackParams(pp);
        }
    }

    /** 设置界面方向：portrait 为竖屏，其余为横屏 */
    private void applyOrient(String want) {
        // Everything except "portrait", including "auto", requests landscape.
        int o = "portrait".equals(want)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try {
            // The request is skipped when the orientation already matches.
            if (getRequestedOrientation() != o) setRequestedOrientation(o);
        } catch (Throwable t) {
            L.w("Player", "改画面方向失败（" + want + "）：" + t);
        }
    }

    private void stepSpeed(int dir) {
        // The current speed is located within 0.01 in SPEEDS; a speed not in the table starts from
        // index 2, which is 1×.
        float cur = Playback.speed();
        int idx = 2; // 1×
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - cur) < 0.01f) { idx = i; break; }
        }
        // Example: at 1.25× an up press moves index 3 to 4, sending doCommand("speed", 150); at 2×
        // another up press clamps to index 5 and reapplies 2×.
        int want = idx + dir;
        if (want < 0) want = 0;
        if (want >= SPEEDS.length) want = SPEEDS.length - 1;
        // Going through doCommand keeps remote keys on the same path as phone commands.
        boolean ok = doCommand("speed", Math.round(SPEEDS[want] * 100));
        // 做不了就亮一句话
        if (!ok) brief("这台电视的系统版本不支持倍速（需要 android 6 以上）");
        showBar();
    }

    /**
     * Kept in ascending order; index 2 must stay 1× because stepSpeed falls back to it.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    // ---- 循环与连播 ----

    /**
     * 下一集：有候补放候补，否则在开启自动连播时找同目录的下一个
     */
    private String pickNext() {
        // Playback's queued next item wins; the folder scan runs only when the auto-next
        // preference is on.
        String next = Playback.nextUri();
        if (next.length() > 0) return next;
        return Prefs.ctlAutoNext() ? nextInFolder() : "";
    }

    private static final String STATE_EXTERNAL = "EXTERNAL_PLAYER";

    /**
     * 按当前 /media/ 地址的文件名，在收件目录里找自然序排在后面的那个视频；
     * 找不到返回空串
     */
    private String nextInFolder() {
        // Example: ".../media/Ep%202.mp4?x=1" gives dir ending in "/media/" and name "Ep%202.mp4",
        // decoded to "Ep 2.mp4". If the inbox also holds "Ep 3.mp4", the result is dir plus
        // "Ep%203.mp4".
        String cur = Playback.uri();
        int marker = cur.indexOf("/media/");
        if (marker < 0) return "";
        String dir = cur.substring(0, marker + "/media/".length());
        String name = cur.substring(marker + "/media/".length());
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        try { name = Uri.decode(name); } catch (Throwable ignore) {}
        // Names containing a slash or backslash point into subfolders and are not searched.
        if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
            return "";
        String[] files = UploadApi.inbox(this).list();
        // With fewer than two files there cannot be a next one.
        if (files == null || files.length < 2) return "";
        // 只数视频文件
        ArrayList<String> vids = new ArrayList<>();
        for (int i = 0; i < files.length; i++) if (isVideo(files[i])) vids.add(files[i]);
        if (vids.size() < 2) return "";
        // 自然序，免得 第10话 排到 第2话 前面
        Collections.sort(vids, new Comparator<String>() {
            @Override public int compare(String a, String b) { return naturalCompare(a, b); }
        });
        // indexOf needs an exact, case-sensitive name match; a current file missing from the
        // inbox, or the last one, gives "".
        int at = vids.indexOf(name);
        if (at < 0 || at + 1 >= vids.size()) return "";
        String next = vids.get(at + 1);
        L.i("Player", "同目录连播：" + name + " → " + next);
        // Uri.encode re-encodes the file name, so spaces become %20 in the returned address.
        return dir + Uri.encode(next);
    }

    private static final String[] VIDEO_EXT = {
            "mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "flv", "wmv", "mpg", "mpeg"};

    /**
     * The extension is the text after the last dot, compared in lowercase; "a." and names without
     * a dot are rejected.
     */
    private static boolean isVideo(String file) {
        if (file == null) return false;
        int dot = file.lastIndexOf('.');
        if (dot < 0 || dot + 1 >= file.length()) return false;
        String ext = file.substring(dot + 1).toLowerCase(Locale.US);
        for (int i = 0; i < VIDEO_EXT.length; i++) if (VIDEO_EXT[i].equals(ext)) return true;
        return false;
    }

    /** 自然序：数字段按数值比（2 < 10），其余按字符 */
    private static int naturalCompare(String a, String b) {
        // Example: "ep2" against "ep10": "ep" matches, then the digit runs "2" and "10" have
        // lengths 1 and 2, so -1. Leading zeros are skipped but one digit is always kept, so "007"
        // compares as "7" and "000" as "0".
        int i = 0, j = 0, la = a.length(), lb = b.length();
        while (i < la && j < lb) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (ca >= '0' && ca <= '9' && cb >= '0' && cb <= '9') {
                int i2 = i; while (i2 < la && a.charAt(i2) >= '0' && a.charAt(i2) <= '9') i2++;
                int j2 = j; while (j2 < lb && b.charAt(j2) >= '0' && b.charAt(j2) <= '9') j2++;
                // 去前导零，先比长度——长的数大
                while (i < i2 - 1 && a.charAt(i) == '0') i++;
                while (j < j2 - 1 && b.charAt(j) == '0') j++;
                int la2 = i2 - i, lb2 = j2 - j;
                if (la2 != lb2) return la2 < lb2 ? -1 : 1;
                for (int k = 0; k < la2; k++) {
                    char x = a.charAt(i + k), y = b.charAt(j + k);
                    if (x != y) return x < y ? -1 : 1;
                }
                i = i2; j = j2;
            } else {
                if (ca != cb) return ca < cb ? -1 : 1;
                i++; j++;
            }
        }
        // When one string runs out, the leftover lengths decide: "ep1" against "ep1a" gives 0 - 1
        // = -1. "ep007" and "ep7" compare equal.
        return (la - i) - (lb - j);
    }

    // ---- UI ----

    /** 按视频宽高比在 surface 区域内等比居中；尺寸未知时用屏幕尺寸 */
    private void layoutVideo(int surfW, int surfH) {
        if (surface == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Before layout the surface reports 0, so the display size is used instead.
        int sw = surfW > 0 ? surfW : dm.widthPixels;
        int sh = surfH > 0 ? surfH : dm.heightPixels;
        if (sw <= 0 || sh <= 0) return;
        int w = sw, h = sh;
        if (videoW > 0 && videoH > 0) {
            int fitW, fitH;
            // Aspect ratios are compared by cross-multiplying in long to avoid int overflow.
            // Example: 1920×1080 video in 1280×1024 gives 1966080 > 1382400, so width fills and
            // height becomes 1280 × 1080 / 1920 = 720.
            if ((long) videoW * sh > (long) videoH * sw) {
                // 视频更宽：按宽铺满
                fitH = (int) ((long) sw * videoH / videoW);
                fitW = sw;
            } else {
                fitW = (int) ((long) sh * videoW / videoH);
                fitH = sh;
            }
            // A fitted size that rounds down to 0 keeps the full dimension instead.
            if (fitW > 0) w = fitW;
            if (fitH > 0) h = fitH;
        }
        // The cast holds because the surface was added to root, a FrameLayout, in onCreate.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    /**
     * An empty string hides the hint, same as null.
     */
    private final Runnable clearHint = new Runnable() {
        @Override public void run() { hint(""); }
    };

    /** @param msg null/空 = 隐藏 */
    private void hint(String msg) {
        if (hint == null) return;
        if (msg == null || msg.length() == 0) {
            hint.setVisibility(View.GONE);
        } else {
            hint.setText(msg);
            hint.setVisibility(View.VISIBLE);
        }
    }

    private final Runnable hideBar = new Runnable() {
        @Override public void run() { if (bar != null) bar.setVisibility(View.GONE); }
    };

    /**
     * The bar is redrawn immediately and hidden 4 s after the last call; each call restarts that
     * timer.
     */
    private void showBar() {
        if (bar == null) return;
        bar.setVisibility(View.VISIBLE);
        syncAndDraw();
        ui.removeCallbacks(hideBar);
        // 控制条 4 秒后隐藏
        ui.postDelayed(hideBar, 4000);
    }

    // ---- 播放状态轮询 ----

    private static final int TICK = 500;

    /**
     * Reschedules itself every 500 ms until finishing; onDestroy also clears it with all other
     * callbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (finishing) return;
            syncAndDraw();
            ui.postDelayed(this, TICK);
        }
    };

    /**
     * Nothing is reported until prepared; before that getDuration and the other calls may throw,
     * and the values fall back to 0 and not playing.
     */
    private void syncAndDraw() {
        if (player == null) return;
        if (handedOff) return;
        // 播放器可能短暂不可用——取不到的值按 0 / 未播放处理
        int pos = 0, dur = 0;
        boolean playing = false;
        try {
            pos = player.getCurrentPosition();
            dur = player.getDuration();
            playing = player.isPlaying();
        } catch (Throwable ignore) {}
        if (prepared) Playback.report(playing ? "PLAYING" : "PAUSED_PLAYBACK", pos, dur);
        // drawBar reads position and duration back from Playback, not from the local pos and dur.
        if (bar.getVisibility() == View.VISIBLE) drawBar(playing ? "播放中" : "已暂停");
    }

    private void drawBar(String stateTag) {
        if (bar == null) return;
        StringBuilder sb = new StringBuilder();
        // The title line is added only when Playback has a non-empty title.
        if (Playback.title().length() > 0) sb.append(Playback.title()).append('\n');
        sb.append(fmt(Playback.posMs())).append(" / ").append(fmt(Playback.durMs()))
                .append("   ·   ").append(stateTag);
        // 非 1× 时才显示倍速
        float sp = Playback.speed();
        if (sp != 1f) sb.append("   ·   ").append(fmtSpeed(sp)).append('×');
        sb.append("   ·   OK 暂停/继续   左右 快进退   上下 倍速   返回 退出");
        bar.setText(sb.toString());
    }

    private static String fmtSpeed(float s) {
        // Example: 2.0 prints "2", 1.25 prints "1.25", 0.5 prints "0.5".
        if (Math.abs(s - Math.round(s)) < 0.01f) return String.valueOf((int) s); // 1 不写 1.0
        return String.valueOf(s);
    }

    private static String fmt(int ms) {
        // Example: 0 or a negative duration shows "00:00"; 65000 ms shows "01:05"; 3725000 ms is
        // 3725 s and shows "1:02:05".
        if (ms <= 0) return "00:00";
        int s = ms / 1000;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int ss = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, ss)
                     : String.format("%02d:%02d", m, ss);
    }

    // ---- 弹幕 ----
    //
    // 定时从本机 8099 端口的弹幕接口增量拉取（since= 游标），
    // 滚动弹幕分轨道横向飞过，顶部 / 底部弹幕静显后淡出。

    private final ExecutorService danmakuWorker = Executors.newSingleThreadExecutor();
    /**
     * Incremental cursor taken from each response's "seq"; it survives start(), so a new episode
     * continues from the same point.
     */
    private long danmakuSeq;
    /**
     * Stops a new request from starting while the previous one is in flight, even when a fetch
     * outlasts the 1200 ms interval; it is cleared back on the UI thread.
     */
    private boolean danmakuFetching;
    /** 滚动弹幕的轨道数 */
    private static final int DANMAKU_TRACKS = 6;

    /**
     * Started by onPrepared and polling every 1200 ms, even while paused; whether items appear is
     * decided in applyDanmaku.
     */
    private final Runnable danmakuPoll = new Runnable() {
        @Override public void run() {
            if (finishing) return;
            fetchDanmaku();
            ui.postDelayed(this, DANMAKU_POLL);
        }
    };

    private void fetchDanmaku() {
        if (finishing || danmakuFetching) return;
        danmakuFetching = true;
        // Example: with danmakuSeq 42 the query ends in "since=42"; the cursor is read on the UI
        // thread before the work moves to the worker.
        final String url = "http://127.0.0.1:" + K.WEB_PORT + DANMAKU_API + danmakuSeq;
        try {
            // After stopDanmaku's shutdownNow, execute throws; the catch clears the in-flight
            // flag.
            danmakuWorker.execute(new Runnable() {
                @Override public void run() {
                    final String body = httpGetJson(url);
                    // The body is applied on the UI thread because applyDanmaku adds views and
                    // updates track state.
                    ui.post(new Runnable() {
                        @Override public void run() {
                            danmakuFetching = false;
                            if (finishing) return;
                            applyDanmaku(body);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            danmakuFetching = false;
        }
    }

    /** GET 一段 JSON，失败或非 200 返回 null */
    private static String httpGetJson(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Short connect and read timeouts keep one stuck request from stalling the single
            // worker for long.
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(2000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            // Reading stops once more than 65536 bytes arrived; a body cut there no longer parses
            // and applyDanmaku drops it.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                if (buf.size() > 65536) break; // 超过 64K 只取前面
            }
            try { in.close(); } catch (Throwable ignore) {}
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }

    private void applyDanmaku(String json) {
        // A failed fetch gives null, which leaves danmakuSeq unchanged so the next poll asks for
        // the same range.
        if (json == null || json.length() == 0) return;
        JSONObject o;
        try { o = new JSONObject(json); } catch (Throwable t) { return; }
        if (!o.optBoolean("ok", false)) return;
        // The cursor advances before the enabled, prepared and paused checks, so items arriving
        // while paused or preparing are skipped for good rather than shown later.
        long next = o.optLong("seq", danmakuSeq);
        danmakuSeq = next < 0 ? 0 : next;
        // When the service says bullet comments are off, anything on screen is cleared.
        if (!o.optBoolean("enabled", true)) { clearDanmaku(); return; }
        if (!prepared) return;
        if (o.optBoolean("paused", false)) return;
        JSONArray items = o.optJSONArray("items");
        int n = items == null ? 0 : items.length();
        if (n == 0) return;
        // 一次最多放最近的 30 条
        int from = n > 30 ? n - 30 : 0;
        for (int i = from; i < n; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String text = it.optString("text", "");
            if (text == null || text.length() == 0) continue;
            // Text longer than 120 characters is cut.
            if (text.length() > 120) text = text.substring(0, 120);
            int color = parseDanmakuColor(it.optString("color", "#FFFFFF"));
            int sizeSp = danmakuSize(it.optString("size", "normal"));
            // "top" and "bottom" show a static line; any other value, missing included, scrolls.
            String pos = it.optString("position", "scroll");
            if ("top".equals(pos)) {
                addStaticDanmaku(text, color, sizeSp, true);
            } else if ("bottom".equals(pos)) {
                addStaticDanmaku(text, color, sizeSp, false);
            } else {
                addScrollDanmaku(text, color, sizeSp, it.optString("speed", "normal"));
            }
        }
    }

    // ---- 弹幕渲染：横向滚动 + 静显 ----

    /** 每条轨道在哪个时刻之后空闲 */
    private final long[] danmakuTrackFreeAt = new long[DANMAKU_TRACKS];
    /**
     * Round-robin starting point for the next free-track search.
     */
    private int danmakuTrackCursor;

    private TextView newDanmakuView(String text, int color, int sizeSp) {
        // Returns null while the overlay is absent; callers then skip the item.
        if (danmakuLayer == null) return null;
        final TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sizeSp);
        // 半透明底，亮画面上也看得清
        tv.setBackgroundColor(0x66000000);
        tv.setPadding(dp(12), dp(3), dp(12), dp(3));
        tv.setShadowLayer(3, 0, 0, 0xCC000000);
        tv.setClickable(false);
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);
        return tv;
    }

    private void addScrollDanmaku(String text, int color, int sizeSp, String speedName) {
        final TextView tv = newDanmakuView(text, color, sizeSp);
        if (tv == null) return;
        long nowMs = System.currentTimeMillis();
        int track = pickDanmakuTrack(nowMs);
        // A track is reserved for 1500 ms regardless of text length or scroll speed.
        danmakuTrackFreeAt[track] = nowMs + 1500; // 占用一段时间，跟前一条拉开
        // Before layout the overlay is 0×0, so display size is used.
        int W = danmakuLayer.getWidth(), H = danmakuLayer.getHeight();
        if (W <= 0 || H <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            W = dm.widthPixels; H = dm.heightPixels;
        }
        // 轨道只铺在上面 70% 的高度里
        int usableH = (int) (H * 0.7f);
        int trackH = Math.max(dp(34), usableH / DANMAKU_TRACKS);
        int top = dp(6) + track * trackH;
        danmakuLayer.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // With no gravity the view's left is 0, so setX(W) puts it just past the right edge and
        // translationX is animated from there.
        tv.setX(W);
        tv.setY(top);
        // The text width plus dp(24), the two 12 dp side paddings, moves the whole view past the
        // left edge before it is removed.
        float endX = -tv.getPaint().measureText(text) - dp(24);
        // Example: slow takes 11000 ms, fast 6000 ms, anything else 8000 ms to cross; actual pixel
        // speed grows with screen and text width.
        long dur = "slow".equals(speedName) ? 11000 : "fast".equals(speedName) ? 6000 : 8000;
        tv.animate().translationX(endX)
                .setDuration(dur)
                .setInterpolator(new LinearInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        // Each scrolling view removes itself when its animation ends.
                        dropDanmaku(tv);
                    }
                })
                .start();
    }

    private void addStaticDanmaku(String text, int color, int sizeSp, boolean atTop) {
        final TextView tv = newDanmakuView(text, color, sizeSp);
        if (tv == null) return;
        int H = danmakuLayer.getHeight();
        if (H <= 0) H = getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Top lines sit at 10% of the height and bottom lines at 80%; static lines get no track,
        // so several can overlap.
        lp.topMargin = atTop ? (int)(H*0.1f) : (int)(H*0.8f);
        danmakuLayer.addView(tv, lp);
        // Held fully visible for 3000 ms, faded over 600 ms, then removed.
        tv.animate().alpha(0f).setStartDelay(3000).setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        dropDanmaku(tv);
                    }
                }).start();
    }

    /**
     * Example: cursor 2 with tracks 2 and 3 busy and 4 free returns 4 and moves the cursor to 5.
     * If all six are busy, the one with the earliest free time wins, ties going to the lowest
     * index.
     */
    private int pickDanmakuTrack(long nowMs) {
        // 优先找一条已经空闲的轨道；都占着就选最早空出来的那条
        for (int i = 0; i < DANMAKU_TRACKS; i++) {
            int t = (danmakuTrackCursor + i) % DANMAKU_TRACKS;
            if (danmakuTrackFreeAt[t] <= nowMs) { danmakuTrackCursor = (t + 1) % DANMAKU_TRACKS; return t; }
        }
        int best = 0;
        for (int i = 1; i < DANMAKU_TRACKS; i++) if (danmakuTrackFreeAt[i] < danmakuTrackFreeAt[best]) best = i;
        danmakuTrackCursor = (best + 1) % DANMAKU_TRACKS;
        return best;
    }

    private void dropDanmaku(final TextView tv) {
        if (danmakuLayer == null || tv == null) return;
        try { danmakuLayer.removeView(tv); } catch (Throwable ignore) {}
    }

    /** 清空所有弹幕并重置轨道 */
    private void clearDanmaku() {
        // Removes every bullet view and resets all tracks, so the next item starts on track 0.
        if (danmakuLayer != null) danmakuLayer.removeAllViews();
        for (int i = 0; i < DANMAKU_TRACKS; i++) danmakuTrackFreeAt[i] = 0;
        danmakuTrackCursor = 0;
    }

    /**
     * Called only from onDestroy; shutdownNow interrupts any fetch in flight and the executor
     * cannot be used again.
     */
    private void stopDanmaku() {
        // 停轮询、停后台线程、清屏
        ui.removeCallbacks(danmakuPoll);
        try { danmakuWorker.shutdownNow(); } catch (Throwable ignore) {}
        clearDanmaku();
    }

    /** #RRGGBB → 颜色整数；失败回白色 */
    private static int parseDanmakuColor(String c) {
        // Only values starting with '#' and at least four characters reach Color.parseColor;
        // anything else, or a parse failure, gives opaque white.
        if (c == null) return 0xFFFFFFFF;
        String s = c.trim();
        if (s.length() >= 4 && s.charAt(0) == '#') {
            try { return Color.parseColor(s); } catch (Throwable ignore) { return 0xFFFFFFFF; }
        }
        return 0xFFFFFFFF;
    }

    /**
     * Maps size names to sp: small 16, large 26, anything else 20.
     */
    private static int danmakuSize(String s) {
        if ("small".equals(s)) return 16;
        if ("large".equals(s)) return 26;
        return 20;
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density, rounded to the nearest pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ---- 释放与生命周期 ----

    private void release() {
        // Can run repeatedly: with no player it only clears prepared and cancels the stream
        // deadline. Exceptions from reset or release are swallowed and player is always nulled.
        prepared = false;
        ui.removeCallbacks(handoffTimeout);
        try {
            if (player != null) {
                player.reset();
                player.release();
            }
        } catch (Throwable ignore) {}
        player = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 正在退出就不管
        if (isFinishing()) return;
        if (!bgPlay) {
            // 默认：切后台就暂停，并回报 PAUSED
            try {
                // Only a playing player is paused, and autoPaused marks the pause as this screen's
                // own so onResume never restarts something the user paused.
                if (player != null && prepared && player.isPlaying()) {
                    player.pause();
                    autoPaused = true;
                    Playback.report("PAUSED_PLAYBACK",
                            player.getCurrentPosition(), player.getDuration());
                }
            } catch (Throwable ignore) {}
            return;
        }
        // 后台播放模式：不暂停，只记下进后台时仍在播
        try {
            // In background mode playback keeps running; bgPlaying only notes that it was playing
            // when the screen left.
            if (player != null && prepared && player.isPlaying()) bgPlaying = true;
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause 时自己暂停的：恢复播放并回报
        if (autoPaused && prepared && player != null) {
            autoPaused = false;
            bgPlaying = false;
            try {
                player.start();
                Playback.report("PLAYING",
                        player.getCurrentPosition(), player.getDuration());
            } catch (Throwable ignore) {}
            return;
        }
        // 后台一直在播的：回来时把真实状态回报一次
        if (bgPlaying) {
            bgPlaying = false;
            try {
                if (player != null && prepared) {
                    Playback.report(player.isPlaying()
                                    ? "PLAYING" : "PAUSED_PLAYBACK",
                            player.getCurrentPosition(), player.getDuration());
                }
            } catch (Throwable ignore) {}
        }
    }

    @Override
    protected void onDestroy() {
        // finishing is set first so a fetch result already queued on the worker, which checks it,
        // is dropped.
        finishing = true;
        // Removes every pending runnable, including tick, danmakuPoll, hideBar, clearHint and any
        // delayed finish.
        ui.removeCallbacksAndMessages(null);
        stopDanmaku();
        release();
        Playback.detach(this);
        // When Playback's state is STOPPED or TRANSITIONING, STOPPED is reported once more with
        // position and duration -1.
        if ("STOPPED".equals(Playback.state())
                || "TRANSITIONING".equals(Playback.state())) {
            Playback.report("STOPPED", -1, -1);
        }
        super.onDestroy();
    }
}
