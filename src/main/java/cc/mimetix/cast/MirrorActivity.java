/*
 * Shows up to four mirrored phone streams in a full-screen landscape page, each drawn by
 * MirrorRender into the Surface of its own SurfaceView. A main-thread ticker runs reconcile every
 * 800 ms. Reconcile reads the active session ids, the layout and the surface count from
 * MirrorRender, binds or unbinds slots whose Surfaces exist, re-places views when the layout or
 * source sizes change, toggles the empty and waiting overlays, and starts or stops danmaku
 * polling. The SurfaceHolder callbacks fill the surfaces, ready and bound arrays that reconcile
 * reads, so binding always waits for a slot's Surface. Danmaku text is fetched on one worker
 * thread and animated over per-slot layers on the main thread, while remote-input mode sends
 * cursor input JSON to the phone.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 手机镜像画面的显示页（全屏、横屏、无标题栏、常亮）。
 *
 * MirrorRender 的解码器把画面直接输出到 SurfaceView 的 Surface 上。
 *
 * 支持最多 4 路同时显示（pip / grid），每路一个 SurfaceView，按当前布局排位。
 */
public final class MirrorActivity extends Activity {

    /**
     * Upper bound on simultaneous streams: every per-slot array is sized by it, and
     * MirrorRender.surfaceCount() is clamped to 1..MAX_SLOTS against it wherever it is read.
     */
    private static final int MAX_SLOTS = 4;

    /**
     * Written on the main thread in onResume and onPause, and volatile so isOnTop can be read from
     * other threads; being static, it reflects whichever instance last resumed or paused.
     */
    private static volatile boolean onTop = false;
    public static boolean isOnTop() { return onTop; }

    /* --------- 像素自检 ---------
     * API24+ 上每 5s 用 PixelCopy 从第一路画面抓 32x32 像素，
     * 记录平均亮度、暗像素占比和取样时间，供外部查询。 */
    private static volatile int probeLuma = -1;   // -1 表示还没取过；其余存 32x32 平均亮度 0..255
    /**
     * Static, so callers can read the last sample without a reference to the activity; the value
     * keeps its last sample after the activity is gone, until it is overwritten.
     */
    public static int probeLuma() { return probeLuma; }

    /* 暗像素（亮度 < 24）占比，百分数；-1 表示还没取过 */
    private static volatile int probeDark = -1;
    /**
     * Computed as dark count times 100 divided by 1024 with integer division, so it truncates;
     * e.g. 100 dark pixels give 9, not 10.
     */
    public static int probeDark() { return probeDark; }

    /** 上次取样的墙钟（System.currentTimeMillis）。 */
    private static volatile long probeAtMs = 0;
    /**
     * Stays 0 until the first successful copy; it is set in the same callback as probeLuma and
     * probeDark, so all three describe the same sample.
     */
    public static long probeAtMs() { return probeAtMs; }

    /* ---- 只在亮度变化或超过 30s 时才记日志，免刷屏 ---- */
    private long probeLastLogMs = 0;
    /**
     * Instance fields, so log throttling starts fresh for each activity; a line is written only
     * when the luma differs from probeLastLogged or more than 30 s have passed since
     * probeLastLogMs.
     */
    private int probeLastLogged = -1;

    /**
     * Set from the session extra in onCreate and onNewIntent, falling back to the first active
     * session id; it starts as an empty string, not null.
     */
    private String sessionId = "";

    /**
     * Compared with equals against "grid" and "pip" in applyLayout; any other value, "single"
     * included, gives every visible slot the whole screen.
     */
    private String layout = "single";     // "single" / "pip" / "grid"

    // 上次对账时的布局与各路源视频宽高；变化时重排，防止画面被拉伸
    private String geoKey = "";
    /**
     * Filled by makeView during buildRoot and cleared in onDestroy; applyLayout and probeOnce skip
     * null entries.
     */
    private final SurfaceView[] views = new SurfaceView[MAX_SLOTS];
    /**
     * surfaces and ready are written only by the SurfaceHolder callbacks and onDestroy; reconcile
     * binds a slot only when both say its Surface exists.
     */
    private final Surface[] surfaces = new Surface[MAX_SLOTS];
    /**
     * Session id currently attached to each slot, or null; it is set only after bindSurface's
     * reply contains an ok marker and is cleared whenever the slot is unbound.
     */
    private final String[] bound = new String[MAX_SLOTS];
    private final boolean[] ready = new boolean[MAX_SLOTS];
    /**
     * Main-looper handler for the ticker, the danmaku poll and the worker's results, so slot
     * arrays and views are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /* ---- 电视侧反控 ----
     *   false → 正常投屏，遥控器按键交给本页；
     *   true  → 反控模式：方向键移动光标、OK 点击、长按 OK 退出反控，连按两次返回退出镜像页。 */
    private boolean remoteInput = false;
    private RemoteCursorView cursor;
    private TextView remoteHint;
    private TextView remoteBtn;       // 右下角"反控手机"按钮（反控时隐藏）
    /**
     * Time of the previous BACK press in remote mode; a second press within 1500 ms of it closes
     * the page.
     */
    private long lastBackMs = 0;      // 连按返回的判定窗口

    /* ---- 动态弹幕：每路 6 条轨道防叠 ---- */
    private static final String DANMAKU_API =
            "/api/f/danmaku?act=list&since=";
    /**
     * The delay runs from when a poll round was scheduled, not from when its reply arrives; if the
     * previous request is still out, fetchDanmaku skips the round.
     */
    private static final int DANMAKU_POLL = 1200;   // 拉取间隔（毫秒）
    private static final int DANMAKU_TRACKS = 6;
    private final FrameLayout[] danmakuLayers = new FrameLayout[MAX_SLOTS];
    /**
     * Per slot, the track index where the next search for a free track begins, advanced
     * round-robin by pickDanmakuTrack.
     */
    private final int[] danmakuTrackCursor = new int[MAX_SLOTS];
    /**
     * Per slot and track, the wall-clock time at which that track may take a new scrolling item; 0
     * means free.
     */
    private final long[][] danmakuTrackFreeAt = new long[MAX_SLOTS][DANMAKU_TRACKS];
    /**
     * Sent as the since parameter and replaced by the seq field of each ok reply, so the next
     * request starts from the value the last reply reported.
     */
    private long danmakuSeq = 0;
    /**
     * True while one request is in flight; cleared on the main thread when the reply, or null, is
     * delivered, or when handing the task to the worker throws.
     */
    private boolean danmakuFetching = false;
    // onPause 时停抓，回前台后由对账重新启动
    private boolean danmakuPaused = false;
    /**
     * danmakuPaused is the lifecycle gate read by reconcile, while danmakuRunning says whether the
     * poll chain is currently scheduled.
     */
    private boolean danmakuRunning = false;

    /**
     * Window features and flags are set before setContentView, as requestWindowFeature requires;
     * then views are built, reconcile runs once, and the ticker and probe start. Any throwable is
     * caught, so the page stays open even if setup stopped partway.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            MirrorRender.setContext(getApplicationContext());

            Intent it = getIntent();
            if (it != null) {
                String s = it.getStringExtra("session");
                if (s != null) sessionId = s;
            }
            // 没 session：取当前第一路活动 session
            String[] ids = MirrorRender.activeSessionIds();
            // activeSessionIds may return null; an empty array keeps the length checks below
            // simple.
            if (ids == null) ids = new String[0];
            // A non-null session extra wins; without one, the first active id is taken, and with
            // no active session sessionId stays empty.
            if ((sessionId == null || sessionId.length() == 0) && ids.length > 0) {
                sessionId = ids[0];
            }
            layout = MirrorRender.currentLayout();

            // Must come before reconcile, which needs root, the per-slot views and the overlays
            // that buildRoot creates.
            setContentView(buildRoot());
            // 立刻对一次账
            reconcile();
            // 然后保持周期对账
            ui.postDelayed(ticker, TICK);
            // 像素自检（仅 API24+）
            startPixelProbe();
        } catch (Throwable t) {
            try { L.w("Mirror", "界面创建异常：" + t); } catch (Throwable ignore) {}
        }
    }

    /* ======================== 像素自检 ======================== */
    private void startPixelProbe() {
        // PixelCopy.request for a SurfaceView exists from API 24, so on older devices the probe
        // never runs and probeLuma stays -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        // probeHandler doubles as the running flag: a second start is ignored, and nulling it in
        // onDestroy stops probeTask from rescheduling.
        if (probeHandler != null) return;
        probeHandler = new Handler(Looper.getMainLooper());
        probeHandler.postDelayed(probeTask, 5000);
    }

    private void probeOnce() {
        if (probeHandler == null) return;
        final SurfaceView v = views[0];
        // Only slot 0 is sampled; a hidden view or one smaller than 16 px is skipped until the
        // next 5 s round.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v.getWidth() < 16 || v.getHeight() < 16) return;
        // The 32x32 bitmap is created once and reused; PixelCopy scales the whole surface into it,
        // so every sample covers part of the frame.
        if (probeBmp == null) probeBmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(v, probeBmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override public void onPixelCopyFinished(int result) {
                    // A failed copy leaves the previous probe values unchanged.
                    if (result != PixelCopy.SUCCESS) {
                        L.i("Mirror", "像素自检失败 result=" + result + "（Surface 尚未就绪，不影响播放）");
                        return;
                    }
                    int[] px = new int[32 * 32];
                    probeBmp.getPixels(px, 0, 32, 0, 0, 32, 32);
                    long sum = 0;
                    int dark = 0;
                    for (int k = 0; k < px.length; k++) {
                        int c = px[k];
                        // 按 BT.601 权重算亮度
                        int y = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                        sum += y;
                        if (y < 24) dark++;
                    }
                    // Integer mean over 1024 samples, so luma is also 0..255.
                    int luma = (int) (sum / px.length);
                    int darkPct = dark * 100 / px.length;
                    probeLuma = luma;
                    probeDark = darkPct;
                    probeAtMs = System.currentTimeMillis();
                    long now = System.currentTimeMillis();
                    // Example: the same luma every 5 s logs only about every 35 s, the first round
                    // after 30 s have passed; any change of luma logs at once.
                    if (probeLastLogged != luma || now - probeLastLogMs > 30000) {
                        probeLastLogged = luma;
                        probeLastLogMs = now;
                        // The message marks an average below 8 as a black frame and anything else
                        // as a frame on screen.
                        L.i("Mirror", "像素自检 平均亮度=" + luma + " 暗像素=" + darkPct
                                + "% 取样=32x32 画面=" + v.getWidth() + "x" + v.getHeight()
                                + (luma < 8 ? "（黑帧：解码器有输出但像素全黑）" : "（画面已上屏）"));
                    }
                }
            }, probeHandler);
        } catch (Throwable t) {
            L.i("Mirror", "像素自检异常：" + t);
        }
    }
    /**
     * Reschedules itself every 5 s while probeHandler is set; throwables from probeOnce are
     * swallowed so one bad round does not end the loop.
     */
    private final Runnable probeTask = new Runnable() {
        @Override public void run() {
            try { probeOnce(); } catch (Throwable ignore) {}
            if (probeHandler != null) probeHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Main-looper handler that schedules probeTask and receives the PixelCopy results, so the
     * callback runs on the main thread.
     */
    private Handler probeHandler;
    private Bitmap probeBmp;

    /* 周期对账：新 session 出现就绑上，消失了就解绑，并回读当前布局。 */
    private static final long TICK = 800;
    /* 已连上手机但迟迟没有画面时的等待提示 */
    private View waitingBox;
    private TextView waitingSub;
    /**
     * Wall-clock time when reconcile first saw an active session since the last time it saw none;
     * 0 means none is pending, and the 4 s wait is measured from here.
     */
    private long firstSeenAt = 0;

    /**
     * Reverses onPause: marks the page on top, allows danmaku again, reconciles at once and
     * restarts the ticker, and re-arms the cursor in remote mode.
     */
    @Override protected void onResume() {
        super.onResume();
        onTop = true;
        danmakuPaused = false;
        // 服务没在运行就重新拉起
        try {
            // When CastService reports no instance, AlarmReceiver.startServiceCompat is called;
            // any throwable is ignored so resume continues.
            if (CastService.get() == null) {
                AlarmReceiver.startServiceCompat(this);
            }
        } catch (Throwable ignore) {}
        try { reconcile(); } catch (Throwable ignore) {}
        // onCreate already posted the ticker before the first onResume; removing it first keeps a
        // single ticker chain.
        ui.removeCallbacks(ticker);
        ui.postDelayed(ticker, TICK);
        // 反控态下重新启用光标
        try {
            if (remoteInput && cursor != null) {
                cursor.setArmed(true);
                placeCursor();
            }
        } catch (Throwable ignore) {}
    }

    /* 窗口获得焦点后再认领一次：反控态启用光标，否则让按钮拿焦点。 */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        try {
            if (remoteInput && cursor != null) {
                cursor.setArmed(true);
                placeCursor();
            } else if (remoteBtn != null) {
                // Outside remote mode the on-screen button takes focus, so the remote's OK key can
                // press it.
                remoteBtn.requestFocus();
            }
        } catch (Throwable ignore) {}
    }

    @Override protected void onPause() {
        super.onPause();
        onTop = false;
        // 切走时停弹幕拉取
        danmakuPaused = true;
        // Stops scheduling further polls; a request already on the worker still delivers its reply
        // through applyDanmaku.
        stopDanmakuPolling();
        // No binding changes happen while the page is in the background; onResume restarts the
        // ticker, and reconcile then restarts danmaku polling.
        ui.removeCallbacks(ticker);
    }

    /* 再次被拉起时更新 session 并立刻重新对账 */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent != null) {
                String s = intent.getStringExtra("session");
                // Unlike onCreate, an empty extra does not replace the current sessionId.
                if (s != null && s.length() > 0) sessionId = s;
            }
            if (sessionId == null || sessionId.length() == 0) {
                String[] ids = MirrorRender.activeSessionIds();
                if (ids != null && ids.length > 0) sessionId = ids[0];
            }
        } catch (Throwable ignore) {}
        try { reconcile(); } catch (Throwable ignore) {}
    }

    /* ======================== UI ======================== */

    private FrameLayout root;

    /**
     * Child order sets the first stacking: four SurfaceViews, four danmaku layers, waitingBox, the
     * empty box, then cursor, hint and button; applyLayout later restacks with bringToFront.
     */
    private ViewGroup buildRoot() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        /* 每路一个 SurfaceView，尺寸由 applyLayout 按当前布局排定。 */
        for (int i = 0; i < MAX_SLOTS; i++) {
            SurfaceView sv = makeView(i);
            // 1x1 placeholder; applyLayout overwrites width, height and margins, and its cast of
            // getLayoutParams to FrameLayout.LayoutParams holds because root is a FrameLayout.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
            root.addView(sv, lp);
        }

        /* 每路独立的弹幕层 */
        for (int i = 0; i < MAX_SLOTS; i++) {
            FrameLayout danmakuLayer = new FrameLayout(this);
            // 裁掉越界的弹幕，不爬到别路
            danmakuLayer.setClipChildren(true);
            danmakuLayer.setClipToPadding(true);
            // 弹幕层不接点击和焦点
            danmakuLayer.setClickable(false);
            danmakuLayer.setFocusable(false);
            danmakuLayer.setFocusableInTouchMode(false);
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(1, 1);
            root.addView(danmakuLayer, dlp);
            danmakuLayers[i] = danmakuLayer;
        }

        // 按默认布局排一遍
        applyLayout();

        // 空状态提示（没有活动 session 时显示）
        root.addView(buildEmptyHint(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 反控层
        buildRemoteInputLayer();

        return root;
    }

    /** 反控层：光标、左上角提示条、右下角"反控手机"按钮。初始状态取自 Prefs。 */
    private void buildRemoteInputLayer() {
        final int cursorSize = dp(44);
        // The listener returns whether sendInput reached at least one connection;
        // onRequestDisable, raised on a long OK press, leaves remote mode and saves that choice.
        cursor = new RemoteCursorView(this, new RemoteCursorView.Listener() {
            @Override public boolean onInput(String json) {
                return sendInput(json);
            }
            @Override public void onRequestDisable() {
                // 长按 OK 退出反控
                applyRemoteInputState(false, true);
                toast("已退出反控，遥控器恢复操作电视");
            }
        });
        // Fixed 44 dp square; the range it moves in is given separately by placeCursor from root's
        // size.
        root.addView(cursor, new FrameLayout.LayoutParams(cursorSize, cursorSize));

        // 左上角提示条（仅在反控时显示）
        remoteHint = new TextView(this);
        remoteHint.setText("反控中 · 方向键移动 · OK 点击 · 返回发给手机 · 长按 OK 退出");
        remoteHint.setTextColor(0xFFE8EDF3);
        remoteHint.setTextSize(15);
        remoteHint.setPadding(dp(10), dp(6), dp(10), dp(6));
        remoteHint.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams rhLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rhLp.gravity = Gravity.TOP | Gravity.LEFT;
        rhLp.leftMargin = dp(18);
        rhLp.topMargin = dp(14);
        root.addView(remoteHint, rhLp);

        // 右下角"反控手机"按钮
        remoteBtn = new TextView(this);
        remoteBtn.setText("反控手机");
        remoteBtn.setTextColor(0xFFFFFFFF);
        remoteBtn.setTextSize(16);
        remoteBtn.setGravity(Gravity.CENTER);
        remoteBtn.setPadding(dp(18), dp(10), dp(18), dp(10));
        remoteBtn.setBackgroundColor(0xCC2C3E50);
        remoteBtn.setFocusable(true);
        remoteBtn.setFocusableInTouchMode(true);
        remoteBtn.setClickable(true);
        remoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Enabling from the button is persisted, so the next page opens in remote mode.
                applyRemoteInputState(true, true);
                toast("电视遥控反控手机：已开启（方向键移动，OK 点击，长按 OK 退出）");
            }
        });
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnLp.rightMargin = dp(24);
        btnLp.bottomMargin = dp(24);
        root.addView(remoteBtn, btnLp);

        boolean init = false;
        try { init = Prefs.remoteInput(); } catch (Throwable ignore) {}
        try { MirrorRender.setPcAgent(Prefs.pcAgent()); } catch (Throwable ignore) {}
        // The saved mode is applied with persist false, so restoring it does not write it back; if
        // Prefs throws, the page starts outside remote mode.
        applyRemoteInputState(init, false);
    }

    /** 切换反控态的统一入口；persist 为 true 时写入 Prefs。 */
    private void applyRemoteInputState(boolean on, boolean persist) {
        // Keeps button, cursor and hint consistent with remoteInput: on hides and unfocuses the
        // button, arms and places the cursor and shows the hint; off reverses that and gives the
        // button focus again.
        remoteInput = on;
        if (persist) { try { Prefs.setRemoteInput(on); } catch (Throwable ignore) {} }
        if (remoteBtn != null) {
            remoteBtn.setVisibility(on ? View.GONE : View.VISIBLE);
            if (on) remoteBtn.clearFocus();
        }
        if (cursor != null) {
            cursor.setArmed(on);
            if (on) placeCursor();
        }
        if (remoteHint != null) remoteHint.setVisibility(on ? View.VISIBLE : View.GONE);
        if (!on && remoteBtn != null) remoteBtn.requestFocus();
        try {
            View f = getCurrentFocus();
            L.i("Mirror", "反控状态=" + on + " 当前焦点=" + (f == null ? "无" : f.getClass().getSimpleName()));
        } catch (Throwable ignore) {}
    }

    /* 按键：先交给激光笔；反控态下连按两次返回退出镜像页，其余交给系统默认处理。 */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // LaserPointerApi sees every key first and may consume it; remaining keys, single BACK
        // presses included, go to the default dispatch and so to the focused view and onKeyDown.
        if (cc.mimetix.cast.feature.LaserPointerApi.dispatchKeyEvent(this, event)) return true;
        // 反控态记录按键，便于排查按键是否送到本页
        if (remoteInput) {
            try {
                View f = getCurrentFocus();
                L.i("Mirror", "镜像页按键 keyCode=" + event.getKeyCode() + " action=" + event.getAction() + " 焦点=" + (f == null ? "无" : f.getClass().getSimpleName()));
            } catch (Throwable ignore) {}
        }
        // Only ACTION_DOWN counts, so each press counts once. Example: presses at 0 ms and 1200 ms
        // close the page; at 0 and 1600 ms the second just restarts the window from 1600.
        if (remoteInput && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();
            if (now - lastBackMs < 1500) {
                // 1.5 秒内第二次返回 → 退出反控并关闭本页
                applyRemoteInputState(false, false);
                toast("已退出镜像页");
                finish();
                return true;
            }
            lastBackMs = now;
        }
        return super.dispatchKeyEvent(event);
    }

    /* 按根布局尺寸重算光标活动范围 */
    private void placeCursor() {
        // Passes root's current size, which is 0x0 before the first layout pass; onResume and
        // onWindowFocusChanged call it again later.
        if (cursor != null && root != null) cursor.place(root.getWidth(), root.getHeight());
    }

    /* 把反控指令下发给手机；返回是否至少写出到一条连接。 */
    private boolean sendInput(String json) {
        try {
            int sent = MirrorRender.sendInput("", json);
            try { L.i("Mirror", "镜像页反控下发 → " + MirrorRender.targetLabel() + " " + json + " → 写出连接数=" + sent + " sid=" + sessionId); } catch (Throwable ignore) {}
            // Zero or a negative count means nothing was written: the user is told the phone is
            // not connected and the cursor listener gets false.
            if (sent <= 0) {
                toast("手机没有连着，反控指令发不出去");
                return false;
            }
            return true;
        } catch (Throwable th) {
            toast("反控发送失败：" + th.getClass().getSimpleName());
            return false;
        }
    }

    /* 通用轻提示 */
    private void toast(String msg) {
        // Throwables are swallowed so a toast failure never breaks the key or click handler that
        // called it.
        try { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignore) {}
    }

    /* "等待手机投屏"的空提示；顺带建好等待画面的提示层 */
    private View buildEmptyHint() {
        // Also creates waitingBox and adds it to root directly; the caller adds the returned box
        // afterwards, so the empty box starts above it.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFF000000);

        TextView t1 = new TextView(this);
        t1.setText("等待手机投屏");
        t1.setTextColor(0xFFE8EDF3);
        t1.setTextSize(34);
        t1.setGravity(Gravity.CENTER);
        box.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText("请在手机上打开「孔爱投屏」，选择「手机镜像」");
        t2.setTextColor(0xFF9FB0C4);
        t2.setTextSize(20);
        t2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l2.topMargin = 26;
        box.addView(t2, l2);

        TextView t3 = new TextView(this);
        t3.setText("电视已就绪 · 按返回键可退出");
        t3.setTextColor(0xFF64748B);
        t3.setTextSize(17);
        t3.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l3.topMargin = 44;
        box.addView(t3, l3);

        emptyHint = t1;
        box.setTag("empty");
        // emptyBox is the view reconcile shows when there are no active sessions and hides
        // otherwise.
        emptyBox = box;

        // 已连上手机、正在等画面的提示
        waitingBox = buildWaitingHint();
        waitingBox.setVisibility(View.GONE);
        root.addView(waitingBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return box;
    }
    private TextView emptyHint;
    private View emptyBox;

    /** "已连上、正在等画面"——有会话但还没收到帧时显示 */
    private View buildWaitingHint() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Translucent background, so a stale frame behind it stays faintly visible.
        box.setBackgroundColor(0xE6000000);   // 半透明

        TextView t1 = new TextView(this);
        t1.setText("已连上手机，正在等画面…");
        t1.setTextColor(0xFFFFFFFF);
        t1.setTextSize(30);
        t1.setGravity(Gravity.CENTER);
        box.addView(t1);

        // Left empty here; reconcile fills it with the elapsed seconds while the hint is shown.
        waitingSub = new TextView(this);
        waitingSub.setText("");
        waitingSub.setTextColor(0xFF9FB0C4);
        waitingSub.setTextSize(18);
        waitingSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.topMargin = 22;
        box.addView(waitingSub, l);
        return box;
    }

    /** 某路会话已收到的帧数；读不到时为 0 */
    private static long framesOf(String sid) {
        // Parses MirrorRender.status as JSON and reads its frames field; a null, empty or
        // unparsable status, or a missing field, counts as 0 frames.
        try {
            String st = MirrorRender.status(sid);
            if (st == null || st.length() == 0) return 0;
            org.json.JSONObject o = new org.json.JSONObject(st);
            return o.optLong("frames", 0);
        } catch (Throwable t) { return 0; }
    }

    /* 重算当前布局下每路 slot 的可见性与几何。
     * 源视频宽高已知时按比例排进槽位格：全屏且横向、比例与屏幕相近时等比放大铺满，
     * 其余情况等比缩放完整放进槽位格并居中；宽高未知时铺满槽位格。 */
    private void applyLayout() {
        if (root == null) return;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // Slots at or above the clamped count are hidden and their danmaku layers emptied.
        int count = MirrorRender.surfaceCount();
        if (count < 1) count = 1;
        if (count > MAX_SLOTS) count = MAX_SLOTS;

        /* pip：slot 0 占满，其余在右下角缩小。grid：2x2。single/其它：全屏。 */
        for (int i = 0; i < MAX_SLOTS; i++) {
            SurfaceView sv = views[i];
            if (sv == null) continue;
            if (i >= count) {
                sv.setVisibility(View.GONE);
                // 弹幕层跟着隐藏
                if (i < danmakuLayers.length && danmakuLayers[i] != null) {
                    danmakuLayers[i].setVisibility(View.GONE);
                    danmakuLayers[i].removeAllViews();
                }
                continue;
            }
            sv.setVisibility(View.VISIBLE);
            // 槽位格及其左上角
            int bx = 0, by = 0, bw = screenW, bh = screenH;
            if ("grid".equals(layout)) {
                // Example on 1920x1080: gw=960, gh=540; slot 3 has i%2=1 and i/2=1, so its box is
                // 960x540 at (960,540).
                int gw = screenW / 2, gh = screenH / 2;
                bx = (i % 2) * gw; by = (i / 2) * gh; bw = gw; bh = gh;
            } else if ("pip".equals(layout)) {
                if (i == 0) {
                    bx = 0; by = 0; bw = screenW; bh = screenH;
                } else {
                    // Example on 1920x1080: a 480x270 box at (1416,786); every slot above 0 gets
                    // this same corner box.
                    int pw = screenW / 4, ph = screenH / 4;
                    bx = screenW - pw - 24; by = screenH - ph - 24; bw = pw; bh = ph;
                }
            }
            // Default geometry fills the box; it stays so when the slot is unbound or the source
            // size is unknown or not positive.
            int sw = bw, sh = bh, lm = bx, tm = by;
            int[] wh = null;
            try {
                String slotSid = bound[i];
                if (slotSid != null) wh = MirrorRender.sizeOf(slotSid);
            } catch (Throwable ignore) {
            }
            if (wh != null && wh[0] > 0 && wh[1] > 0) {
                boolean isFullFrame = (bw == screenW && bh == screenH && bx == 0 && by == 0);
                float boxRatio = (float) bw / bh;
                // Example: 1920x1080 screen, source 1600x720. Ratios 2.222 and 1.778 differ by
                // 0.444, within 0.889, so scale = max(1.2, 1.5) = 1.5, giving 2400x1080 at
                // lm=-240, i.e. 240 px cropped each side. A portrait source always takes the fit
                // branch.
                if (isFullFrame && wh[0] >= wh[1]
                        && Math.abs((float) wh[0] / wh[1] - boxRatio) <= boxRatio * 0.5f) {
                    // 等比放大到铺满，超出部分被裁掉
                    float scale = Math.max((float) bw / wh[0], (float) bh / wh[1]);
                    sw = Math.round(wh[0] * scale);
                    sh = Math.round(wh[1] * scale);
                } else {
                    // 等比缩放完整放进槽位格，留黑边
                    if ((long) wh[1] * bw <= (long) wh[0] * bh) {
                        sh = (int) ((long) bw * wh[1] / wh[0]);
                        sw = bw;
                    } else {
                        sw = (int) ((long) bh * wh[0] / wh[1]);
                        sh = bh;
                    }
                }
                // Keeps an extreme ratio from giving a zero-size view.
                if (sw < 1) sw = 1;
                if (sh < 1) sh = 1;
                lm = (bw - sw) / 2 + bx;
                tm = (bh - sh) / 2 + by;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sv.getLayoutParams();
            lp.width = sw; lp.height = sh;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = lm;
            lp.topMargin = tm;
            sv.setLayoutParams(lp);
            // pip 小窗盖在大画上面
            sv.bringToFront();
            // 弹幕层铺满整个槽位格
            if (i < danmakuLayers.length && danmakuLayers[i] != null) {
                FrameLayout.LayoutParams dlp = (FrameLayout.LayoutParams) danmakuLayers[i].getLayoutParams();
                // The layer covers the whole slot box, not just the scaled video, so danmaku can
                // cross letterbox bars but no further.
                dlp.width = bw; dlp.height = bh;
                dlp.gravity = Gravity.TOP | Gravity.LEFT;
                dlp.leftMargin = bx; dlp.topMargin = by;
                danmakuLayers[i].setLayoutParams(dlp);
                danmakuLayers[i].setVisibility(View.VISIBLE);
            }
        }
        // 弹幕层在画面之上，提示与反控层再在其上
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (danmakuLayers[i] != null && danmakuLayers[i].getVisibility() == View.VISIBLE) {
                danmakuLayers[i].bringToFront();
            }
        }
        if (waitingBox != null && waitingBox.getVisibility() == View.VISIBLE) waitingBox.bringToFront();
        if (emptyBox != null && emptyBox.getVisibility() == View.VISIBLE) emptyBox.bringToFront();
        if (cursor != null) cursor.bringToFront();
        if (remoteHint != null) remoteHint.bringToFront();
        if (remoteBtn != null) remoteBtn.bringToFront();
    }

    private SurfaceView makeView(int slot) {
        SurfaceView sv = new SurfaceView(this);
        sv.setBackgroundColor(0xFF000000);
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surfaces[slot] = holder.getSurface();
                ready[slot] = true;
                // 新建的 Surface 还没绑，对账时会接上
                bound[slot] = null;
            }
            // Refreshes the Surface reference but keeps bound, so a size change alone causes no
            // rebinding.
            @Override public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
                surfaces[slot] = holder.getSurface();
                ready[slot] = true;
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // The session is unbound while bound still names it, before the slot's references
                // are dropped.
                if (bound[slot] != null) {
                    MirrorRender.bindSurface(bound[slot], slot, null);
                }
                bound[slot] = null;
                ready[slot] = false;
                surfaces[slot] = null;
            }
        });
        views[slot] = sv;
        return sv;
    }

    /* ======================== 对账 ======================== */

    private final Runnable ticker = new Runnable() {
        // Reschedules whether or not reconcile throws, so one failing round does not end the 800
        // ms loop; onPause and onDestroy end it by removing the callback.
        @Override public void run() {
            try { reconcile(); } catch (Throwable t) {
                try { L.w("Mirror", "对账异常：" + t); } catch (Throwable ignore) {}
            }
            ui.postDelayed(this, TICK);
        }
    };

    /* 对账：session 状态 → slot 绑定 + 布局 + 提示 + 弹幕拉取 */
    private void reconcile() {
        // 布局变化
        String l = MirrorRender.currentLayout();
        // A layout change re-places views at once, before the binding pass, using the current
        // bound entries.
        if (!l.equals(layout)) { layout = l; applyLayout(); }

        String[] active = MirrorRender.activeSessionIds();
        if (active == null) active = new String[0];

        // 空提示显隐
        if (emptyBox != null) {
            boolean empty = (active == null || active.length == 0);
            int v = empty ? View.VISIBLE : View.GONE;
            if (emptyBox.getVisibility() != v) {
                emptyBox.setVisibility(v);
                // When it reappears it is raised above the slot views and layers.
                if (empty) emptyBox.bringToFront();
            }
        }

        /* "已连上、正在等画面"提示：有活动 session 但超过 4 秒各路帧数之和仍为 0 时显示；
         * 一有帧就隐藏。 */
        if (waitingBox != null) {
            boolean noSession = (active == null || active.length == 0);
            if (noSession) {
                firstSeenAt = 0;
                if (waitingBox.getVisibility() != View.GONE) waitingBox.setVisibility(View.GONE);
            } else {
                long now = System.currentTimeMillis();
                // Example, with ticks counted from the first one that sees a session: frames stay
                // 0, at 4000 ms waited is not above 4000, so the hint appears on the 4800 ms tick.
                if (firstSeenAt == 0) firstSeenAt = now;
                long total = 0;
                for (int i = 0; i < active.length; i++) total += framesOf(active[i]);
                long waited = now - firstSeenAt;
                boolean showIt = (total == 0) && (waited > 4000);
                int v = showIt ? View.VISIBLE : View.GONE;
                if (waitingBox.getVisibility() != v) waitingBox.setVisibility(v);
                // 带上已等待的秒数
                if (showIt) {
                    waitingSub.setText("已经等了 " + (waited / 1000) + " 秒，电视这边一个画面都没收到。\n"
                            + "请回手机看一眼：录屏授权有没有点「立即开始」，以及手机上有没有弹出失败提示。");
                    waitingBox.bringToFront();
                }
            }
        }

        int count = MirrorRender.surfaceCount();
        if (count < 1) count = 1;
        if (count > MAX_SLOTS) count = MAX_SLOTS;

        boolean changed = false;
        for (int i = 0; i < MAX_SLOTS; i++) {
            String want = null;
            // Slot i takes the i-th active id within the clamped count; with 3 ids and count 2,
            // slot 2 gets none and is unbound if it held a session.
            if (i < count && i < active.length) want = active[i];

            // A slot without a Surface is left as it is; a later tick binds it after
            // surfaceCreated.
            if (!ready[i] || surfaces[i] == null) continue;   // 等 Surface 建好再绑
            if (want == null) {
                if (bound[i] != null) {
                    MirrorRender.bindSurface(bound[i], i, null);
                    bound[i] = null;
                }
                continue;
            }
            // session 没变、且引擎里对应 slot 还在 → 不重绑
            if (want.equals(bound[i]) && MirrorRender.hasSlot(want)) continue;

            // session 变了 或 引擎里的 slot 没了 → 重绑
            if (bound[i] != null) MirrorRender.bindSurface(bound[i], i, null);
            bound[i] = null;
            String r = MirrorRender.bindSurface(want, i, surfaces[i]);
            // Success is detected by finding the text "ok":true in the returned string; any other
            // reply, or null, leaves bound null so the next tick tries again.
            if (r != null && r.indexOf("\"ok\":true") >= 0) {
                bound[i] = want;
                changed = true;
            }
        }

        // 布局与各路源宽高组成指纹；变了就重排
        StringBuilder sb = new StringBuilder(l);
        for (int i = 0; i < MAX_SLOTS; i++) {
            int[] wh = null;
            try { wh = (bound[i] == null) ? null : MirrorRender.sizeOf(bound[i]); } catch (Throwable t) {}
            sb.append('|').append(wh == null ? 0 : wh[0]).append('x').append(wh == null ? 0 : wh[1]);
        }
        String geo = sb.toString();
        if (!geo.equals(geoKey)) { geoKey = geo; changed = true; }

        /* 有已绑定的 slot 且未暂停时才拉弹幕 */
        boolean anyBound = false;
        for (int i = 0; i < MAX_SLOTS; i++) { if (bound[i] != null) { anyBound = true; break; } }
        // Polling runs only with at least one bound slot and the page not paused; start and stop
        // are both harmless to repeat every tick.
        if (anyBound && !danmakuPaused) startDanmakuPolling();
        else stopDanmakuPolling();

        // Runs at most once per tick, after the binding pass, so it sees the sizes of sessions
        // bound in this round.
        if (changed) applyLayout();
    }

    /* ======================== 动态弹幕 ========================
     * 每路 SurfaceView 的同槽位上盖一个透明 FrameLayout；每条弹幕是一个 TextView，
     * 动画结束即移除。 */

    private void startDanmakuPolling() {
        // Repeated calls do nothing while running; the first poll is posted at once rather than
        // after 1200 ms.
        if (danmakuRunning) return;
        danmakuRunning = true;
        ui.removeCallbacks(danmakuPoll);
        ui.post(danmakuPoll);   // 启动即抓一次
    }

    private void stopDanmakuPolling() {
        danmakuRunning = false;
        ui.removeCallbacks(danmakuPoll);
    }

    private final Runnable danmakuPoll = new Runnable() {
        @Override public void run() {
            // The flag check stops a poll that was already dequeued when polling stopped.
            if (!danmakuRunning) return;
            fetchDanmaku();
            ui.postDelayed(this, DANMAKU_POLL);
        }
    };

    /* 后台线程从本机接口拉一次弹幕，回主线程解析与显示。 */
    private void fetchDanmaku() {
        // Skipped while a request is out or the activity is finishing; the next scheduled poll
        // tries again.
        if (danmakuFetching || isFinishing()) return;
        danmakuFetching = true;
        final String url = "http://127.0.0.1:" + K.WEB_PORT + DANMAKU_API + danmakuSeq;
        try {
            // The request runs on danmakuWorker and the reply is posted back to ui, where the flag
            // is cleared and applyDanmaku runs, so all danmaku state stays on the main thread.
            danmakuWorker.execute(new Runnable() {
                @Override public void run() {
                    final String body = httpGetJson(url);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            danmakuFetching = false;
                            if (isFinishing()) return;
                            applyDanmaku(body);
                        }
                    });
                }
            });
        } catch (Throwable t) { danmakuFetching = false; }
    }

    /**
     * One thread, so requests run one at a time in order; shut down by stopDanmaku.
     */
    private final java.util.concurrent.ExecutorService danmakuWorker =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /* 轻量 GET：短超时，非 200 或出错返回 null。 */
    private static String httpGetJson(String url) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(2000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // Only status 200 is read; any other code and any exception give null, which
            // applyDanmaku ignores.
            if (conn.getResponseCode() != 200) return null;
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[2048]; int n;
            // Reads in 2 KB chunks and stops once the buffer passes 64 KB, so the body can be up
            // to one chunk over that size; a cut body fails to parse and the round is dropped.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > 64 * 1024) break;   // 超过 64KB 就不再读
            }
            try { in.close(); } catch (Throwable ignore) {}
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnects in finally, so the connection is released on the null-returning paths
            // too.
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} }
        }
    }

    private void applyDanmaku(String body) {
        if (body == null || body.length() == 0) return;
        org.json.JSONObject o;
        try { o = new org.json.JSONObject(body); } catch (Throwable t) { return; }
        // A reply without ok true is ignored whole, leaving danmakuSeq unchanged.
        if (!o.optBoolean("ok", false)) return;
        long next = o.optLong("seq", danmakuSeq);
        // A missing seq keeps the current value; a negative one resets to 0.
        danmakuSeq = (next < 0) ? 0 : next;
        // Disabled clears every layer and track timer at once.
        if (!o.optBoolean("enabled", true)) { clearDanmaku(); return; }
        if (o.optBoolean("paused", false)) return;   // 暂停：只推进 seq 不播
        org.json.JSONArray items = o.optJSONArray("items");
        int n = (items == null) ? 0 : items.length();
        if (n == 0) return;
        // 单次最多显示最近 30 条
        int start = (n > 30) ? n - 30 : 0;
        for (int i = start; i < n; i++) {
            org.json.JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String txt = it.optString("text", "");
            if (txt == null || txt.length() == 0) continue;
            if (txt.length() > 120) txt = txt.substring(0, 120);
            int color = parseDanmakuColor(it.optString("color", "#FFFFFF"));
            int size = danmakuSize(it.optString("size", "normal"));
            String mode = it.optString("position", "scroll");
            String speed = it.optString("speed", "normal");
            // 每个已绑定且可见的 slot 都显示一份
            for (int s = 0; s < MAX_SLOTS; s++) {
                FrameLayout layer = danmakuLayers[s];
                if (layer == null || bound[s] == null) continue;
                if (layer.getVisibility() != View.VISIBLE) continue;
                if ("top".equals(mode)) addStaticDanmaku(layer, s, txt, color, size, true);
                else if ("bottom".equals(mode)) addStaticDanmaku(layer, s, txt, color, size, false);
                else addScrollDanmaku(layer, s, txt, color, size, speed);
            }
        }
    }

    private TextView newDanmakuView(String txt, int color, int size) {
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setTextColor(color);
        // setTextSize takes sp, so the 16, 20 and 26 sizes follow the system font scale.
        tv.setTextSize(size);
        tv.setBackgroundColor(0x66000000);
        tv.setPadding(dp(12), dp(3), dp(12), dp(3));
        tv.setShadowLayer(3, 0, 0, 0xCC000000);
        // 不抢焦点、不接点击
        tv.setClickable(false);
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);
        return tv;
    }

    private void addScrollDanmaku(final FrameLayout layer, int slot,
                                  String txt, int color, int size, String speed) {
        final TextView tv = newDanmakuView(txt, color, size);
        /* 挑一条空闲轨道；全忙时取最早空出的那条 */
        long nowMs = System.currentTimeMillis();
        int track = pickDanmakuTrack(slot, nowMs);
        // Reserved for 1.5 s from now, whatever the text width or speed.
        danmakuTrackFreeAt[slot][track] = nowMs + 1500;   // 占道 1.5s
        int W = layer.getWidth(), H = layer.getHeight();
        // An unmeasured layer reports size 0, so the display size is used instead.
        if (W <= 0 || H <= 0) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            W = dm.widthPixels; H = dm.heightPixels;
        }
        // 轨道在上方 70% 高度内均分，每条至少 34dp
        int th = Math.max(dp(34), (int) (H * 0.7f / DANMAKU_TRACKS));
        int y = track * th + dp(6);
        layer.addView(tv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // setX sets translationX, so the animation moves it from W to -tw: it enters just past the
        // right edge and ends just clear of the left, tw adding the 24 dp padding to the text
        // width.
        tv.setX(W);
        tv.setY(y);
        float tw = tv.getPaint().measureText(txt) + dp(24);
        // Each speed name maps to a fixed crossing time, 8 s for any other value, so on a wider
        // layer the text moves more pixels per second.
        long duration = "slow".equals(speed) ? 11000 : "fast".equals(speed) ? 6000 : 8000;
        tv.animate().translationX(-tw).setDuration(duration)
                .setInterpolator(new LinearInterpolator())
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(android.animation.Animator a) {
                        dropDanmaku(tv);
                    }
                }).start();
    }

    /**
     * Static items use no tracks; a top or bottom item is centred horizontally at a fixed height.
     */
    private void addStaticDanmaku(FrameLayout layer, int slot,
                                  String txt, int color, int size, boolean top) {
        final TextView tv = newDanmakuView(txt, color, size);
        int H = layer.getHeight();
        if (H <= 0) H = getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Example: H=540 places top items at 54 px and bottom items at 432 px.
        lp.topMargin = (int) (H * (top ? 0.1f : 0.8f));
        layer.addView(tv, lp);
        // Stays opaque for 3 s, fades over 0.6 s, then removes itself.
        tv.animate().alpha(0f).setStartDelay(3000).setDuration(600)
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(android.animation.Animator a) {
                        dropDanmaku(tv);
                    }
                }).start();
    }

    /**
     * Searches round-robin from the slot's cursor for a track whose free time has passed and sets
     * the cursor one past it; if all six are busy it takes the earliest to free, lowest index on
     * ties. Example: cursor 4, tracks 4 and 5 busy, 0 free: returns 0, cursor becomes 1.
     */
    private int pickDanmakuTrack(int slot, long nowMs) {
        for (int k = 0; k < DANMAKU_TRACKS; k++) {
            int t = (danmakuTrackCursor[slot] + k) % DANMAKU_TRACKS;
            if (danmakuTrackFreeAt[slot][t] <= nowMs) {
                danmakuTrackCursor[slot] = (t + 1) % DANMAKU_TRACKS;
                return t;
            }
        }
        int best = 0;   // 全忙：取最早空出的那条
        for (int k = 1; k < DANMAKU_TRACKS; k++) {
            if (danmakuTrackFreeAt[slot][k] < danmakuTrackFreeAt[slot][best]) best = k;
        }
        danmakuTrackCursor[slot] = (best + 1) % DANMAKU_TRACKS;
        return best;
    }

    /**
     * Tolerates a view already detached, as after clearDanmaku removed all children before its
     * animation ended.
     */
    private void dropDanmaku(TextView tv) {
        if (tv == null) return;
        try {
            ViewGroup p = (ViewGroup) tv.getParent();
            if (p != null) p.removeView(tv);
        } catch (Throwable ignore) {}
    }

    /**
     * Also resets track timers and cursors, so new items start again from track 0.
     */
    private void clearDanmaku() {
        for (int s = 0; s < MAX_SLOTS; s++) {
            if (danmakuLayers[s] != null) danmakuLayers[s].removeAllViews();
            for (int t = 0; t < DANMAKU_TRACKS; t++) danmakuTrackFreeAt[s][t] = 0;
            danmakuTrackCursor[s] = 0;
        }
    }

    /**
     * Called only from onDestroy; after shutdownNow the worker takes no further tasks, so this
     * cannot be undone for this instance.
     */
    private void stopDanmaku() {
        danmakuRunning = false;
        ui.removeCallbacks(danmakuPoll);
        try { danmakuWorker.shutdownNow(); } catch (Throwable ignore) {}
        clearDanmaku();
    }

    /* "#RRGGBB"/"#AARRGGBB" → int；无法解析时为白色 */
    private static int parseDanmakuColor(String c) {
        // Null, text not starting with '#', or text shorter than 4 chars gives opaque white;
        // Color.parseColor throws IllegalArgumentException on an unknown format, which also gives
        // white.
        if (c == null) return 0xFFFFFFFF;
        c = c.trim();
        if (c.length() < 4 || c.charAt(0) != '#') return 0xFFFFFFFF;
        try { return android.graphics.Color.parseColor(c); }
        catch (Throwable t) { return 0xFFFFFFFF; }
    }

    /* 三档字号：small 16 / normal 20 / large 26 */
    private static int danmakuSize(String s) {
        if ("small".equals(s)) return 16;
        if ("large".equals(s)) return 26;
        // Any other value, a missing field included, gives the normal size.
        return 20;
    }

    /**
     * Rounds dp times density; e.g. 44 dp at density 1.5 gives 66 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /* ======================== 生命周期 ======================== */

    /* MENU 键切换反控开关 */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first MENU down toggles, key repeats from holding it are passed on; keys reach
        // here through the default dispatch only when no view consumed them.
        if (keyCode != KeyEvent.KEYCODE_MENU || event.getRepeatCount() != 0) return super.onKeyDown(keyCode, event);
        boolean next = !remoteInput;
        // Toggling from MENU is persisted, like the on-screen button.
        applyRemoteInputState(next, true);
        try { L.i("Mirror", "镜像页 MENU 切换反控=" + next + " sid=" + sessionId); } catch (Throwable ignore) {}
        toast(next ? "电视遥控反控手机：已开启（方向键移动，OK 点击）"
                   : "电视遥控反控手机：已关闭，遥控器恢复操作电视");
        return true;
    }
        /**
         * Stops the ticker, the probe and danmaku, then unbinds every slot that still names a
         * session, so no session stays bound to a Surface owned by this page.
         */
        @Override protected void onDestroy() {
        try {
            ui.removeCallbacks(ticker);
            if (probeHandler != null) { probeHandler.removeCallbacks(probeTask); probeHandler = null; }
            stopDanmaku();
            // 解绑本页绑定过的 slot
            for (int i = 0; i < MAX_SLOTS; i++) {
                if (bound[i] != null) MirrorRender.bindSurface(bound[i], i, null);
                bound[i] = null;
                ready[i] = false;
                surfaces[i] = null;
                views[i] = null;
            }
        } catch (Throwable t) {
            try { L.w("Mirror", "界面销毁异常：" + t); } catch (Throwable ignore) {}
        }
        // Reached even if cleanup throws, since the try wraps only the cleanup.
        super.onDestroy();
    }
}
