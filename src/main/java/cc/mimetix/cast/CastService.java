/*
 * Keeps a local web console running and, when licensed and enabled, advertises the device over
 * SSDP and mDNS so phones can find it. onCreate builds one shared Core holding the address, name,
 * ports and service list, and starts the engines. After that, three main-thread Runnables take
 * over: a one-minute watchdog, a four-second cast-status poll and a backing-off probe for a native
 * renderer. restartEngines does the slow network work on a worker thread, then returns to the main
 * looper to restart engines; the restarting flag keeps at most one rebuild in flight. Every
 * notification uses one id, so each status update replaces the foreground notification rather than
 * adding another.
 */
package cc.mimetix.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 前台服务：启动并维护控制台、发现与 AirPlay 等引擎，负责保活、看门狗和通知。
 */
public class CastService extends Service {

    /**
     * Shared by startForeground and every notify call, so each update rewrites the single visible
     * notification.
     */
    private static final int NOTI_ID = 20261106;
    private static final String CHANNEL = "kongcast";

    /**
     * Set in onCreate only after the privacy check passes and cleared in onDestroy, so get()
     * returns null while the service is blocked or gone.
     */
    private static CastService inst;

    public static CastService get() { return inst; }

    private Core core;
    private Handler handler;
    /**
     * Set when onCreate stops before privacy consent; onDestroy reads it to skip scheduling a
     * relaunch alarm.
     */
    private volatile boolean privacyBlocked;
    /**
     * True from the moment restartEngines starts a rebuild until its main-thread step finishes;
     * the worker thread also clears it on its failure path, hence volatile.
     */
    private volatile boolean restarting;
    private Thread worker;

    // 看门狗状态：上次尝试拿回前台服务、上次授权复核与复核重试间隔
    private long fgsFixAt;
    /**
     * Starts at zero, so the first watchdog pass with an active license already counts as a day
     * overdue and rechecks.
     */
    private long lastRecheckAt;
    private long lastRecheckTryAt;
    /**
     * Backoff for rechecks once the stored check is stale: 60s, then 300s, then 900s (300×5=1500
     * is capped); reset to 60s once the check is fresh again.
     */
    private long recheckGapMs = 60_000L;

    // 上一次看到的投屏状态，变化时刷新通知
    private boolean lastCasting;

    // 原生渲染器的补探次数与上次确认存活的时间
    private int probeTries;
    /**
     * Last time the native renderer was confirmed; verifyNativeLater does nothing for 15 minutes
     * after this.
     */
    private long probeVerifiedAt;

    /** 每分钟检查一次前台服务、引擎存活和授权复核。 */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try {
                if (core != null) {
                    // Re-claims the foreground state at most once per two minutes, so a lasting
                    // demotion doesn't start a new claim on every one-minute tick.
                    if (!KeepAlive.fgsAccepted() && System.currentTimeMillis() - fgsFixAt > 120_000L) {
                        fgsFixAt = System.currentTimeMillis();
                        L.w("WD", "前台服务不在，尝试重新拿回");
                        onForegroundChecked();
                    }
                    // Re-armed on every pass so the relaunch alarm stays scheduled while the
                    // process lives.
                    KeepAlive.scheduleAlarm(CastService.this);
                    verifyNativeLater();
                    long now = System.currentTimeMillis();
                    // 86_400_000 ms is 24 hours; lastRecheckTryAt moves too, so the stale-check
                    // branch below sees a gap of 0 and doesn't recheck again in the same pass.
                    if (License.isActive() && now - lastRecheckAt > 86_400_000L) {
                        lastRecheckAt = now;
                        lastRecheckTryAt = now;
                        License.silentRecheck(CastService.this);
                    }
                    boolean running = License.isActive() && Prefs.enabled();
                    // The console must always be alive; SSDP and mDNS count only while running.
                    // Example: licensed but paused gives running false, so only web is checked and
                    // the stopped discovery pair is still healthy.
                    boolean healthy = core.web != null && core.web.alive()
                            && (!running || (core.ssdp != null && core.ssdp.alive()
                                    && core.mdns != null && core.mdns.alive()));
                    if (!healthy) {
                        L.w("WD", "发现引擎掉线，自动重启");
                        // A rebuild already in flight makes this call a no-op, so a slow rebuild
                        // is never stacked.
                        restartEngines("看门狗自恢复");
                    }
                    if (running) {
                        long checkNow = System.currentTimeMillis();
                        // 43_200_000 ms is 12 hours. A check younger than that resets the backoff;
                        // an older one retries whenever recheckGapMs has passed since the last
                        // try.
                        if (checkNow - Prefs.checkedAt() <= 43_200_000L) {
                            recheckGapMs = 60_000L;
                        } else if (checkNow - lastRecheckTryAt >= recheckGapMs) {
                            // 复核过期：逐次拉长重试间隔，最长 15 分钟
                            lastRecheckTryAt = checkNow;
                            License.silentRecheck(CastService.this);
                            recheckGapMs = Math.min(recheckGapMs * 5L, 900_000L);
                        }
                        // Rewritten every minute, so a new License.alertText shows up without any
                        // state change.
                        noti("运行中", runNote());
                    }
                }
            } catch (Throwable e) {
                L.e("WD", "看门狗异常", e);
            }
            // Outside the try, so an exception in any check still leaves the loop scheduled.
            handler.postDelayed(this, K.WATCHDOG_MS);
        }
    };

    /** 定期查看投屏状态，变化时刷新通知。 */
    private final Runnable castStatusTick = new Runnable() {
        @Override public void run() {
            try {
                // The notification embeds the casting state when built, so it is rebuilt only on a
                // change; lastCasting starts false, so a cast already active on the first tick
                // also triggers a refresh.
                boolean casting = Playback.active();
                if (casting != lastCasting) {
                    lastCasting = casting;
                    if (License.isActive() && Prefs.enabled()) refreshCastNotification();
                }
            } catch (Throwable ignored) {}
            // Re-posts itself every four seconds; onDestroy removes it along with every other
            // pending callback.
            if (handler != null) handler.postDelayed(this, 4_000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // 先开日志，让隐私判定这一步也有据可查
        L.init(this);
        if (!PrivacyGate.isAccepted(this)) {
            // 未同意隐私时不跑任何网络逻辑
            L.i("Service", "未同意隐私，拒绝启动服务");
            privacyBlocked = true;
            // Returning here leaves core, handler and inst unset; onStartCommand then sees core
            // null.
            stopSelf();
            return;
        }
        inst = this;
        Prefs.init(this);
        handler = new Handler(Looper.getMainLooper());
        L.i("Service", "onCreate v" + K.VERSION);
        KeepAlive.acquireLocks(this);
        startForegroundSafely();
        buildCore();
        // Runs once with the Core as first built, so the console and any discovery are up at once;
        // the restart below probes on a worker thread and runs startEngines again.
        startEngines();
        // 启动时探测一次原生接收端并据此重建广播
        restartEngines("启动探测原生渲染器");
        // 没探到时按递增间隔继续补探
        scheduleProbeRetry();
        // 稍后检查前台服务是否真正生效
        handler.postDelayed(new Runnable() {
            @Override public void run() { onForegroundChecked(); }
        }, 1500);
        // Watchdog first fires after 5s, then every 60s; cast polling every 4s.
        handler.postDelayed(watchdog, 5_000);
        handler.postDelayed(castStatusTick, 4_000);
        KeepAlive.scheduleAlarm(this);
        KeepAlive.scheduleJob(this);
        // 服务启动时静默复核一次授权
        License.silentRecheck(this);
    }

    /**
     * 检查前台服务，如果被系统降级就重新声明一次；
     * 仍拿不回时依次尝试电池白名单、透明窗保活，最后提示用户设置。
     */
    private void onForegroundChecked() {
        if (KeepAlive.checkForeground(this)) {
            L.i("Service", "前台服务已生效，系统不会冻结本进程");
            return;
        }
        L.w("Service", "前台服务被降级，重新声明一次");
        // The recheck below waits 900 ms so this repeated claim has time to take effect before any
        // fallback is tried.
        startForegroundSafely();
        // 稍后再确认一次
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (KeepAlive.checkForeground(CastService.this)) {
                    L.i("Service", "前台服务已重新拿回");
                    return;
                }
                // Fallback order: foreground again, then battery whitelist, then overlay window,
                // then a settings notification; the first one that holds ends the chain.
                if (KeepAlive.batteryWhitelisted(CastService.this)) {
                    L.i("Service", "前台服务被降级，"
                            + "但已在电池优化白名单内，可长期后台常驻");
                    return;
                }
                // 前台服务被拒绝时，改用悬浮透明窗保活
                if (!OverlayKeepAlive.isHostileHost()
                        && KeepAlive.canOverlay(CastService.this)
                        && OverlayKeepAlive.start(CastService.this)) {
                    L.i("Service", "已启用透明窗保活（前台服务被系统拒绝）");
                    return;
                }
                // Reached when the overlay could not be used; isHostileHost decides which setting
                // the notification asks the user for.
                if (OverlayKeepAlive.isHostileHost()) {
                    // 这类设备会杀掉持有悬浮窗的应用，只能靠电池白名单
                    L.w("Service", "这台电视会击杀持有悬浮窗的应用，"
                            + "必须加入电池优化白名单");
                    noti("需要一步设置", "请在电视上把「超级投屏助手」设为允许后台运行 / 忽略电池优化");
                } else {
                    L.w("Service", "系统拒绝前台服务且没有悬浮窗权限："
                            + "进程可能被冻结");
                    noti("需要一步设置", "请在电视上打开应用，开启「后台运行 / 电池优化白名单」");
                }
            }
        }, 900);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // core is null only when onCreate stopped for missing privacy consent; START_NOT_STICKY
        // keeps the system from recreating the service.
        if (core == null) return START_NOT_STICKY;
        if (intent != null) {
            String action = intent.getAction();
            // "restart" forces a full rebuild; "stop_cast" comes from the action button built in
            // buildNotification.
            if ("restart".equals(action)) {
                restartEngines("外部请求");
            } else if ("stop_cast".equals(action)) {
                // 通知栏"停止投屏"按钮：只停当前播放，不动发现服务
                try { Playback.command("stop", 0); } catch (Throwable ignored) {}
                // Rebuilt at once so the status line changes without waiting for castStatusTick.
                refreshCastNotification();
            }
        }
        // START_STICKY asks the system to recreate the service after the process is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        L.i("Service", "onDestroy");
        // Removing all handler callbacks further down also ends the watchdog, cast polling and
        // probe retries.
        stopEngines();
        OverlayKeepAlive.stop();
        KeepAlive.releaseLocks();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        inst = null;
        // 仍应运行时靠 Alarm 把服务重新拉起
        if (!privacyBlocked && License.isActive() && Prefs.enabled()) {
            KeepAlive.scheduleAlarm(this);
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void buildCore() {
        Core c = new Core();
        c.ip = U.localIpv4();
        c.name = U.deviceName(this);
        // 首启把系统当前的名称锁进 lockedName
        if (Prefs.deviceName().isEmpty() && Prefs.lockedName().isEmpty()) {
            String tvName = U.tvSystemName(this);
            if (!tvName.isEmpty()) Prefs.setLockedName(tvName);
        }
        c.model = Build.MODEL != null ? Build.MODEL : "AndroidTV";
        // Fixed console port; it is also the _dial._tcp port and the address shown in
        // notifications.
        c.webPort = K.WEB_PORT;
        c.startedAt = System.currentTimeMillis();
        // The UDN is derived from DeviceId, so it is the same across restarts as long as
        // DeviceId.get returns the same id.
        c.udn = uuidFrom(DeviceId.get(this));

        c.scan = new SubnetScan();
        c.scan.refresh(c.ip, Prefs.extraSubnets());

        Core.I = c;
        core = c;

        // AirPlay 接收端按开关拉起
        if (Prefs.airplayOn()) {
            AirPlayReceiver.start(this, Prefs.airplayPort());
        }
        // Called after the receiver start, so AirPlayReceiver.running() can already be true when
        // the _airplay entry is chosen.
        buildServices(c);
        L.i("Service", "本机 " + c.ip + " 名称 " + c.name
                + " 服务 " + c.services.size() + " 个");
    }

    /** 重新构建对外广播的那批发现服务。 */
    private void buildServices(Core c) {
        // The new set is filled in a local list and swapped in at the end under the list's lock,
        // so a reader holding that lock sees the old or the new set, never a half-filled one.
        List<Core.Svc> list = new ArrayList<>();
        String domain = c.hostLabel() + ".local";
        // 已有原生 AirPlay 时，自己的接收端让位
        if (c.airplayPort > 0 && AirPlayReceiver.running()) {
            L.i("Service", "发现原生 AirPlay（端口 " + c.airplayPort + "），自己的接收端让位");
            AirPlayReceiver.stop();
        }
        // _airplay._tcp：原生给完整参数；没原生才宣告自己的接收端
        if (c.airplayPort > 0) {
            Core.Svc svc = new Core.Svc();
            svc.type = "_airplay._tcp.local";
            svc.instance = c.name + "._airplay._tcp.local";
            svc.host = domain; svc.port = c.airplayPort; svc.ip = c.ip;
            svc.nativeSvc = true;
            svc.txt.add("deviceid=" + c.airplayDeviceId);
            // Empty native values fall back to fixed defaults, and model falls back to c.model.
            svc.txt.add("features=" + (!c.airplayFeatures.isEmpty()
                    ? c.airplayFeatures : "0x445F7A7,0x1C340"));
            svc.txt.add("model=" + (!c.airplayModel.isEmpty()
                    ? c.airplayModel : c.model));
            svc.txt.add("srcvers=" + (!c.airplaySrcvers.isEmpty()
                    ? c.airplaySrcvers : "220.68"));
            svc.txt.add("flags=0x4"); svc.txt.add("vv=2");
            list.add(svc);

            // 原生 AirPlay 同时宣告 _raop 音频服务
            Core.Svc raop = new Core.Svc();
            raop.type = "_raop._tcp.local";
            // _raop instance names take the form deviceid@name.
            raop.instance = c.airplayDeviceId + "@" + c.name + "._raop._tcp.local";
            raop.host = domain; raop.port = c.airplayPort; raop.ip = c.ip;
            raop.nativeSvc = true;
            raop.txt.add("ch=2"); raop.txt.add("cn=0,1,2,3"); raop.txt.add("et=0,3,5");
            raop.txt.add("sv=false"); raop.txt.add("da=true"); raop.txt.add("sr=44100");
            raop.txt.add("ss=16"); raop.txt.add("pw=false"); raop.txt.add("vn=65537");
            raop.txt.add("tp=UDP"); raop.txt.add("md=0,1,2"); raop.txt.add("sm=false");
            raop.txt.add("ek=1");
            list.add(raop);
        } else if (AirPlayReceiver.running()) {
            // 宣告自建接收端；deviceid 优先用已知的，否则取 AirPlayReceiver 的稳定 id
            Core.Svc svc = new Core.Svc();
            svc.type = "_airplay._tcp.local";
            svc.instance = c.name + "._airplay._tcp.local";
            svc.host = domain; svc.port = AirPlayReceiver.port(); svc.ip = c.ip;
            svc.nativeSvc = false;
            String devId = c.airplayDeviceId;
            // A null or empty known id falls back to the receiver's own id.
            if (devId == null || devId.isEmpty()) devId = AirPlayReceiver.deviceId(this);
            svc.txt.add("deviceid=" + devId);
            svc.txt.add("features=0x5A7FFFF7,0x0");
            svc.txt.add("model=AppleTV3,2"); svc.txt.add("srcvers=220.68");
            svc.txt.add("flags=0x4"); svc.txt.add("vv=2");
            list.add(svc);
            L.i("Service", "宣告自建 AirPlay 接收端：端口 " + AirPlayReceiver.port());
        }
        // _dial._tcp：指向本机控制台端口的 /dd.xml
        Core.Svc svc = new Core.Svc();
        svc.type = "_dial._tcp.local";
        svc.instance = c.name + "._dial._tcp.local";
        svc.host = domain; svc.port = c.webPort; svc.ip = c.ip;
        svc.nativeSvc = false;
        svc.txt.add("txtvers=1");
        svc.txt.add("path=/dd.xml");
        list.add(svc);

        synchronized (c.services) {
            c.services.clear();
            c.services.addAll(list);
        }
    }

    /** 从设备 id 里捏一个稳定的 UUID。 */
    private String uuidFrom(String id) {
        // Uses the first 32 chars when id has at least 32, otherwise a fixed 32-char string, so
        // every null or short id maps to the same UUID.
        String hex = id != null && id.length() >= 32 ? id.substring(0, 32)
                : "0123456789abcdef0123456789abcdef";
        char[] h = hex.toCharArray();
        // Index 12 becomes version digit 4 and index 16 the variant digit. For example, 'c' (12)
        // gives 12&3=0 → '8', 'f' gives 3 → 'b', and a non-hex char gives '8'.
        h[12] = '4';
        int digit = Character.digit(h[16], 16);
        h[16] = "89ab".charAt(digit < 0 ? 0 : digit & 3);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.length; i++) {
            // Dashes before indices 8, 12, 16 and 20 give the 8-4-4-4-12 layout, 36 chars in all.
            if (i == 8 || i == 12 || i == 16 || i == 20) sb.append('-');
            sb.append(h[i]);
        }
        return sb.toString();
    }

    /**
     * 按授权与开关启动各引擎：控制台总是启动，
     * 发现服务只在已激活且 {@link Prefs#enabled()} 开启时运行。
     */
    private void startEngines() {
        // Runs first in every branch, so the activation console stays reachable while unlicensed
        // or paused.
        ensureWeb();
        if (!License.isActive()) {
            L.w("Service", "未激活，仅开启控制台 http://" + core.ip + ":" + core.webPort);
            // Needed because startEngines runs again after every restart, when discovery may
            // already be up.
            stopDiscovery();
            noti("未激活", "手机浏览器打开 " + core.ip + ":" + core.webPort + " 输入卡密即可激活");
            return;
        }
        if (!Prefs.enabled()) {
            L.w("Service", "投屏服务已手动关闭，仅保留控制台");
            stopDiscovery();
            noti("已暂停", "手机打开 " + core.ip + ":" + core.webPort + " 可重新开启");
            return;
        }
        // Keeps live engines and replaces only missing or dead ones.
        startDiscovery();
        noti("运行中", runNote());
    }

    private String runNote() {
        String note = "手机投屏可直接搜索「" + core.name + "」· 控制台 " + core.ip + ":" + core.webPort;
        String alert = License.alertText();
        // The license alert is appended only when it is non-empty.
        if (!alert.isEmpty()) note += " · " + alert;
        return note;
    }

    /** 确保控制台 Web 服务在运行，并顺带拉起镜像 WebSocket。 */
    private void ensureWeb() {
        // A live console is kept as is. A dead one is stopped, errors ignored, and replaced, and
        // only then is MirrorWs.ensure called.
        if (core.web != null && core.web.alive()) return;
        try { if (core.web != null) core.web.stop(); } catch (Throwable ignored) {}
        core.web = new WebServer(this, core);
        core.web.start();
        try { MirrorWs.ensure(this); } catch (Throwable ignored) {}
    }

    private void startDiscovery() {
        // Each engine is checked on its own, so a dead mDNS is replaced without restarting a
        // healthy SSDP.
        if (core.ssdp == null || !core.ssdp.alive()) {
            try { if (core.ssdp != null) core.ssdp.stop(); } catch (Throwable ignored) {}
            core.ssdp = new Ssdp(core);
            core.ssdp.start(this);
        }
        if (core.mdns == null || !core.mdns.alive()) {
            try { if (core.mdns != null) core.mdns.stop(); } catch (Throwable ignored) {}
            core.mdns = new Mdns(core);
            core.mdns.start(this);
        }
    }

    private void stopDiscovery() {
        if (core == null) return;
        try { if (core.ssdp != null) core.ssdp.stop(); } catch (Throwable ignored) {}
        try { if (core.mdns != null) core.mdns.stop(); } catch (Throwable ignored) {}
        // Nulled so the watchdog and startDiscovery treat them as absent and build new ones.
        core.ssdp = null;
        core.mdns = null;
    }

    private void stopEngines() {
        // These two don't touch core, so they run before the null check.
        try { MirrorWs.shutdown(); } catch (Throwable ignored) {}
        try { AirPlayReceiver.stop(); } catch (Throwable ignored) {}
        if (core == null) return;
        stopDiscovery();
        try { if (core.web != null) core.web.stop(); } catch (Throwable ignored) {}
        core.web = null;
    }

    /**
     * 在后台线程里刷新 IP、重新探测原生渲染器并重建广播，
     * 完成后回到主线程按授权与开关重启引擎。重启进行中时忽略新的请求。
     */
    public void restartEngines(String reason) {
        // Requests that arrive during a rebuild are dropped, not queued; probeTick and the
        // watchdog ask again on later ticks.
        if (restarting) {
            L.i("Service", "重启进行中，忽略：" + reason);
            return;
        }
        restarting = true;
        L.i("Service", "重启引擎：" + reason);
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                boolean nativeOk = false;
                try {
                    // 刷新本机 IP，再重新探测原生渲染器并重建服务
                    core.ip = U.localIpv4();
                    core.scan.refresh(core.ip, Prefs.extraSubnets());
                    NativeProbe.run(CastService.this, core);
                    buildServices(core);
                    // 本轮探到原生渲染器才算成功
                    nativeOk = core.dmrPort > 0;
                    if (core.ssdp != null) core.ssdp.announceNow();
                } catch (Throwable e) {
                    L.e("Service", "重建身份失败", e);
                }
                try {
                    final boolean nativeFound = nativeOk;
                    // The main-thread step runs startEngines while the service lives, even after a
                    // failed rebuild, and restarting is cleared only after it.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            try {
                                if (nativeFound) {
                                    // 探到了就重置补探计数
                                    probeTries = 0;
                                    // Resetting puts scheduleProbeRetry back at 5s and starts the
                                    // 15-minute verify window now.
                                    probeVerifiedAt = System.currentTimeMillis();
                                }
                                // A service destroyed while the worker ran starts nothing.
                                if (inst == CastService.this) startEngines();
                            } catch (Throwable e) {
                                L.e("Service", "重启引擎失败", e);
                            }
                            restarting = false;
                        }
                    });
                } catch (Throwable e) {
                    // If posting fails, the flag is cleared here so later restarts are not blocked
                    // for good.
                    restarting = false;
                }
            }
        }, "kongcast-restart");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * 原生渲染器补探：还没探到（端口为 0）就重启引擎重新探测，
     * 之后只要仍未探到就按 scheduleProbeRetry 的节奏再预约一轮。
     */
    private final Runnable probeTick = new Runnable() {
        @Override public void run() {
            try {
                // The finally block also runs on these early returns, so the tick is re-posted as
                // long as the port is still 0.
                if (core == null || !Prefs.nativeDmr()) return;
                if (core.dmrPort > 0) return; // 已探到
                probeTries++;
                L.i("Probe", "还没探到电视自带投屏接收端，第 " + probeTries + " 次补探");
                // The rebuild runs on another thread, so dmrPort is usually still 0 in the finally
                // below; the next tick returns early if the port was found by then.
                restartEngines("补探原生渲染器");
            } catch (Throwable e) {
                L.e("Probe", "补探异常", e);
            } finally {
                // 没探到再预约一轮补探
                if (core != null && core.dmrPort == 0) scheduleProbeRetry();
            }
        }
    };

    /** 把 probeTick 按 probeTries 递增延迟重新预约（5s、15s、45s、120s、300s，之后每 10 分钟）。 */
    private void scheduleProbeRetry() {
        long delay;
        // onCreate schedules with probeTries 0 and the first tick raises it to 1, so the first two
        // waits are both 5s, then 15s, 45s and so on.
        if (probeTries <= 1) delay = 5_000L;
        else if (probeTries == 2) delay = 15_000L;
        else if (probeTries == 3) delay = 45_000L;
        else if (probeTries == 4) delay = 120_000L;
        else if (probeTries == 5) delay = 300_000L;
        else delay = 600_000L; // 之后每 10 分钟补一次
        // removeCallbacks first, so at most one probeTick is pending even when several paths
        // schedule it.
        try { handler.removeCallbacks(probeTick); handler.postDelayed(probeTick, delay); } catch (Throwable ignored) {}
    }

    /**
     * 已探到原生渲染器时，最多每 15 分钟在后台确认一次它还活着；
     * 不在了就清掉端口并重新探测。
     */
    private void verifyNativeLater() {
        // Called by the watchdog every minute, but acts only when a native port is known and 15
        // minutes have passed.
        if (core == null || !Prefs.nativeDmr() || core.dmrPort == 0) return;
        if (System.currentTimeMillis() - probeVerifiedAt < 900_000L) return;
        // Stamped before the thread starts, so the next watchdog passes don't launch duplicate
        // checks while this one runs.
        probeVerifiedAt = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // The liveness check runs off the main thread; a live renderer needs nothing more.
                boolean live = NativeProbe.alive(core);
                if (live) return;
                // 回到主线程清掉原生端口并重新探测
                try {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            L.w("Probe", "电视自带接收端不见了，重新探测");
                            // Clearing the port makes probeTick treat the renderer as missing, and
                            // the probeTries reset puts retries back at 5s.
                            core.dmrPort = 0; core.dmrLocation = "";
                            probeTries = 0;
                            restartEngines("原生渲染器掉线");
                            scheduleProbeRetry();
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }, "kongcast-verify");
        t.setDaemon(true);
        t.start();
    }

    public void onLicenseLost(String reason) {
        L.w("Service", "授权失效：" + reason);
        // Discovery stops, but the console is kept up or restarted so a new key can be entered.
        stopDiscovery();
        ensureWeb();
        noti("授权已失效", reason != null ? reason : "请重新输入卡密");
    }

    private void refreshCastNotification() {
        // Skipped while unlicensed or paused, so the status text set for those states is not
        // replaced by the running one.
        if (License.isActive() && Prefs.enabled()) noti("运行中", runNote());
    }

    private void startForegroundSafely() {
        try {
            Notification n = buildNotification("运行中", "投屏发现服务已启动");
            // API 34+ declares the special-use type, 29 to 33 data-sync, and older versions no
            // type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTI_ID, n);
            }
        } catch (Throwable e) {
            // 部分电视拒绝前台服务，不能因此让服务起不来
            L.e("Service", "startForeground 失败（部分电视不允许前台服务）", e);
        }
    }

    private void noti(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // notify with NOTI_ID replaces the content of the foreground notification in place.
            if (nm != null) nm.notify(NOTI_ID, buildNotification(title, text));
        } catch (Throwable ignored) {}
    }

    private Notification buildNotification(String title, String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once, on API 26+, at IMPORTANCE_MIN with no badge,
            // lights or vibration.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "投屏服务",
                        NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                ch.enableLights(false);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Intent open = new Intent(this, ActivationActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Read when the notification is built, which is why castStatusTick rebuilds it whenever
        // this state changes.
        String status = Playback.active() ? "正在投屏" : "空闲";
        Intent stop = new Intent(this, CastService.class);
        stop.setAction("stop_cast");
        // Request code 1 and a service target keep the stop action apart from the open intent with
        // code 0.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        b.setContentTitle("星河-超级投屏助手 · " + title)
                .setContentText("投屏状态：" + status + " · " + text)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setOngoing(true)
                .setContentIntent(pi)
                // IMPORTANCE_MIN + PRIORITY_MIN：只在通知栏保留一行，不弹横幅
                .setPriority(Notification.PRIORITY_MIN)
                .addAction(android.R.drawable.ic_media_pause, "停止投屏", stopPi);
        return b.build();
    }
}
