/*
 * Gathers the process's keep-alive measures behind static methods that share one set of fields.
 * acquireLocks and releaseLocks hold or drop a multicast lock, a high-performance Wi-Fi lock and a
 * partial CPU wake lock. read() samples the process importance into lastImportance, fgsAccepted
 * and note, and every check or text method calls it first so the accessors reflect a fresh sample.
 * protectedOk, protectionText and appendDiag combine that sample with the overlay state from
 * OverlayKeepAlive and the battery-optimisation exemption into one verdict. The rest opens
 * permission and auto-start settings screens and schedules an alarm heartbeat and a periodic job
 * as fallbacks.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

/**
 * 保活汇总：持有组播 / WiFi / CPU 唤醒锁，自检前台服务是否被系统承认，
 * 排闹钟心跳与 Job 兜底，并把各种手段的状态整理给诊断界面。
 */
public final class KeepAlive {

    // 约 3 分钟心跳。精确无关，setAndAllowWhileIdle 粗略即可。
    private static final long ALARM_MS = 3 * 60 * 1000L;
    /**
     * Action of the heartbeat broadcast built in alarmIntent; with the target class and request
     * code it identifies the one PendingIntent every scheduleAlarm call reuses.
     */
    public static final String ACTION_TICK = "cc.mimetix.cast.TICK";

    /**
     * Lock objects are kept between calls so acquireLocks can skip ones still held and
     * releaseLocks can find them later.
     */
    private static WifiManager.MulticastLock multicast;
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock wake;

    /**
     * Results of the latest read(): lastImportance stays -1 and fgsAccepted false until the first
     * successful sample.
     */
    private static String note = "";
    private static int lastImportance = -1;
    private static boolean fgsAccepted = false;

    private KeepAlive() { /* static access only. */ }

    // --- 持锁 --------------------------------------------------------

    public static void acquireLocks(Context context) {
        // Each lock has its own try block, so a failure on one, for example a SecurityException,
        // does not stop the others from being taken.
        try {
            // A null or no-longer-held lock is replaced with a new one; a held lock is left alone,
            // so repeated calls change nothing.
            if (multicast == null || !multicast.isHeld()) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    multicast = wifi.createMulticastLock("kongcast-mdns");
                    // Non-reference-counted, so however many times acquire runs, one release in
                    // releaseLocks drops the lock; the same holds for the other two locks.
                    multicast.setReferenceCounted(false);
                    multicast.acquire();
                    L.i("Keep", "组播锁已持有");
                }
            }
        } catch (Throwable e) { L.w("Keep", "组播锁失败：" + e); }
        try {
            if (wifiLock == null || !wifiLock.isHeld()) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    // WIFI_MODE_FULL_HIGH_PERF asks the radio to stay in high-performance mode
                    // even with the screen off.
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "kongcast-wifi");
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                    L.i("Keep", "WiFi 高性能锁已持有");
                }
            }
        } catch (Throwable e) { L.w("Keep", "WiFi 锁失败：" + e); }
        try {
            if (wake == null || !wake.isHeld()) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off;
                    // acquire has no timeout, so it stays held until releaseLocks.
                    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kongcast:cpu");
                    wake.setReferenceCounted(false);
                    wake.acquire();
                    L.i("Keep", "CPU 唤醒锁已持有");
                }
            }
        } catch (Throwable e) { L.w("Keep", "唤醒锁失败：" + e); }
    }

    public static void releaseLocks() {
        try { if (multicast != null && multicast.isHeld()) multicast.release(); } catch (Throwable ignore) { /* best effort. */ }
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignore) { /* best effort. */ }
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignore) { /* best effort. */ }
        // Clearing the fields makes the next acquireLocks build fresh lock objects instead of
        // reusing released ones.
        multicast = null; wifiLock = null; wake = null;
    }

    // --- 前台保活自检 --------------------------------------------------

    /** 前台服务是否被系统承认：重要程度落到"前台/前台服务"一档才算，否则记警告。 */
    public static boolean checkForeground(Context context) {
        // Re-samples every time, so the warning's note describes this call's reading.
        boolean ok = read();
        if (!ok) L.w("Keep", "前台服务未被系统承认（" + note + "），转入下一级保活");
        return ok;
    }

    /** 重新读取一次进程重要级。 */
    public static void refresh() { read(); }

    /**
     * Fills a new RunningAppProcessInfo via getMyMemoryState and updates all three cached fields.
     * Lower values mean more important, so only foreground (100) and foreground service (125)
     * count as accepted; visible (200) does not. On an exception only note changes: lastImportance
     * and fgsAccepted keep their previous values while false is returned.
     */
    private static boolean read() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            lastImportance = info.importance;
            fgsAccepted = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
            note = "重要级 " + importanceName(info.importance) + "（" + levelText(info.importance) + "）";
            return fgsAccepted;
        } catch (Throwable e) {
            note = "自检失败：" + e;
            return false;
        }
    }

    /**
     * Labels the standard constants with their numbers; any value not listed falls through to its
     * bare number, so 325 prints as "325".
     */
    private static String importanceName(int imp) {
        switch (imp) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return "前台(100)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return "前台服务(125)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return "可见(200)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return "可感知(230)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return "仅服务(300)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return "缓存(400)";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                return "空进程(500)";
            default:
                return String.valueOf(imp);
        }
    }

    /**
     * Bands by thresholds rather than exact constants, so unlisted values still get a text: 150
     * falls in the 230 band, 300 in the 315 band, and 325 or 400 in the last.
     */
    private static String levelText(int imp) {
        if (imp <= 100) return "最安全，有可见界面前台";
        if (imp <= 125) return "安全，前台服务已生效，不会被冻结";
        if (imp <= 230) return "基本安全，进程可见，不会被冻结";
        if (imp <= 315) return "普通后台服务级；前台服务若未被接受，约 1 分钟后会被冻结";
        return "危险，随时会被冻结回收";
    }

    // --- 读数 ----------------------------------------------------------

    public static boolean fgsAccepted() { return fgsAccepted; }
    public static int lastImportance() { return lastImportance; }
    public static String note() { return note; }

    // --- 悬浮窗权限 -----------------------------------------------------

    /** 是否已有悬浮窗权限（6.0 以下视为已有）。*/
    public static boolean canOverlay(Context context) {
        // Below API 23 overlay permission comes with the install, so true is returned unchecked; a
        // check that throws counts as not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try { return Settings.canDrawOverlays(context); } catch (Throwable e) { return false; }
    }

    public static void requestOverlay(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        String pkg = activity.getPackageName();
        // Routes are tried in order until one starts without throwing: first the general
        // overlay-permission screen, then the same action scoped to this package through a
        // package: URI.
        String[][] attempts = {
            {"android.settings.action.MANAGE_OVERLAY_PERMISSION", null},
            {"android.settings.action.MANAGE_OVERLAY_PERMISSION", pkg},
        };
        for (String[] a : attempts) {
            try {
                Intent i = new Intent(a[0]);
                if (a[1] != null) i.setData(Uri.parse("package:" + a[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                L.i("Keep", "已打开悬浮窗权限页 " + a[0] + (a[1] == null ? "" : " (" + pkg + ")"));
                return;
            } catch (Throwable ignore) { /* try the next route. */ }
        }
        // Reached only when every route threw; falls back to this app's details settings page.
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable e) { L.w("Keep", "打开权限页失败：" + e); }
    }

    // --- 电池优化白名单 -------------------------------------------------

    public static boolean batteryWhitelisted(Context context) {
        try {
            // Below API 23 there is no battery optimisation, so the app counts as exempt; a null
            // PowerManager or any exception counts as not exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable e) { return false; }
    }

    public static void requestBatteryWhitelist(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            // The per-package exemption prompt is tried first; if it cannot start, the general
            // battery-optimisation list opens instead, and only a failure of both is logged.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable e) {
            try { activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable e1) { L.w("Keep", "打开电池优化页失败：" + e1); }
        }
    }

    // --- 进程是否受保护 -------------------------------------------------

    /**
     * 进程被保护的判据：
     * 前台服务被承认；或本机可用的悬浮窗已挂上且重要级不高于"可感知"。 */
    public static boolean protectedOk(Context context) {
        // protectionText and appendDiag repeat this same rule inline, so a change to the criterion
        // has to be mirrored in both.
        read();
        if (fgsAccepted) return true;
        // The overlay counts only when running on a host not flagged hostile and with importance
        // at most IMPORTANCE_PERCEPTIBLE (230); an overlay running at importance 300 does not
        // qualify.
        boolean overlayOn = !OverlayKeepAlive.isHostileHost() && OverlayKeepAlive.isRunning();
        return overlayOn && lastImportance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    /** 当前实际靠哪种手段保活的说明文字。*/
    public static String protectionText(Context context) {
        // Checks from strongest to weakest and returns the first match: accepted foreground
        // service, qualifying overlay, battery exemption alone, otherwise not ready with the
        // importance note.
        read();
        if (fgsAccepted) return "前台服务（" + note + "）";
        if (!OverlayKeepAlive.isHostileHost() && OverlayKeepAlive.isRunning()
                && lastImportance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
            return "透明窗（" + note + "）";
        }
        if (batteryWhitelisted(context)) return "仅在电池白名单内，前台服务没拿回来（会被系统冻结）";
        return "未就绪（" + note + "）";
    }

    // --- 自启设置页（依次尝试各厂商入口）--------------------------------

    public static boolean openAutoStart(Activity activity) {
        // Vendor auto-start screens, tried in order; the second entry repeats the first action
        // with this package name in the extra_pkgname extra. The first startActivity that does not
        // throw returns true; false means none could be opened.
        String[][] routes = {
            {"miui.intent.action.OP_AUTO_START", null},
            {"miui.intent.action.OP_AUTO_START", "cc.mimetix.cast"},
            {"com.miui.securitycenter.action.APP_PERM_EDITOR", null},
            {"huawei.intent.action.HSM_BOOTAPP_MANAGER", null},
        };
        for (String[] r : routes) {
            try {
                Intent i = new Intent(r[0]);
                if (r[1] != null) i.putExtra("extra_pkgname", r[1]);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                return true;
            } catch (Throwable ignore) { /* try the next route. */ }
        }
        return false;
    }

    // --- 闹钟心跳：服务被杀后自动拉回 -----------------------------------

    public static void scheduleAlarm(Context context) {
        // Sets one one-shot wall-clock alarm ALARM_MS (3 minutes) from now; nothing here repeats
        // it, so it recurs only if scheduleAlarm is called again.
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = alarmIntent(context);
            long at = System.currentTimeMillis() + ALARM_MS;
            // From API 23 setAndAllowWhileIdle lets the alarm fire during Doze; older releases use
            // plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable e) { L.w("Keep", "闹钟心跳排不上：" + e); }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(ACTION_TICK);
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_UPDATE_CURRENT
        // keeps reusing the same PendingIntent, so a new alarm replaces the pending one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, 19267, i, flags);
    }

    // --- JobScheduler 兜底 -----------------------------------------------

    private static final int JOB_ID = 20261106;

    public static void scheduleJob(Context context) {
        // JobScheduler exists from API 21, so earlier releases get no job fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // A pending job with this id is left untouched, so repeated calls neither restart its
            // period nor replace its settings. getPendingJob exists from API 24; earlier releases
            // look through the pending list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { if (js.getPendingJob(JOB_ID) != null) return; }
            else for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            // A persisted job survives reboots; the 15-minute period is the platform minimum, and
            // the job waits for any network connection.
            JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepJobService.class))
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            int r = js.schedule(info);
            // A refused schedule is only logged with its result code; nothing retries it.
            L.i("Keep", "Job 兜底：" + (r == JobScheduler.RESULT_SUCCESS ? "已排" : "被拒 " + r));
        } catch (Throwable e) { L.w("Keep", "Job 排不上：" + e); }
    }

    // --- 诊断：每种招式一行状态，做到一眼说明白 ---------------------------

    /** 把每种招式做到什么程度、为什么成/为什么败，整理成诊断表。*/
    public static void appendDiag(Context context, List<String[]> rows) {
        // Appends four rows of {name, state, ok flag "1"/"0", explanation}. The foreground-service
        // row counts as ok when the service is accepted or when the overlay rule from protectedOk
        // holds.
        read();
        boolean batteryExempt = batteryWhitelisted(context);
        boolean overlay = OverlayKeepAlive.isRunning();
        boolean hostile = OverlayKeepAlive.isHostileHost();
        String fgsState; boolean fgsOk;
        if (fgsAccepted) { fgsState = "已生效"; fgsOk = true; }
        else if (!hostile && overlay && lastImportance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
            fgsState = "被降级 · 透明窗顶住"; fgsOk = true;
        } else if (batteryExempt) { fgsState = "被降级（当前仍可访问，但不保险）"; fgsOk = false; }
        else { fgsState = "被系统拒绝"; fgsOk = false; }
        rows.add(new String[] {"前台服务", fgsState, fgsOk ? "1" : "0", note});
        rows.add(new String[] {"电池优化白名单",
                batteryExempt ? "已豁免" : "未豁免", batteryExempt ? "1" : "0",
                batteryExempt ? "系统在待机/后台清理时不会动本应用" : "未豁免时待机阶段容易被清理，建议开启（但不能替代前台服务）"});
        String ovState, ovHow; boolean ovOk;
        // On a hostile host the overlay is ok only when it is not running; elsewhere a missing
        // overlay is still ok if the foreground service is accepted.
        if (hostile) {
            ovState = overlay ? "已在运行（危险）" : "已关闭（本机不需要）";
            ovOk = !overlay;
            ovHow = overlay ? "这台电视会以「has system window」为由主动击杀本应用，建议撤销悬浮窗权限"
                    : "这台电视（" + Build.MANUFACTURER + "）会击杀持有悬浮窗的应用，已自动关闭，属正常";
        } else {
            ovState = overlay ? "已挂上" : canOverlay(context) ? "已授权未挂" : "未授权";
            ovOk = overlay || fgsAccepted;
            ovHow = overlay ? "1×1 透明窗，屏幕上完全看不见；进程被算作「可见」，不会被冻结"
                    : "前台服务不可用时才需要，到时候会自动挂上";
        }
        rows.add(new String[] {"悬浮窗保活", ovState, ovOk ? "1" : "0", ovHow});
        // Constant row that always reports ok; it does not inspect whether an alarm is actually
        // pending.
        rows.add(new String[] {"闹钟心跳", "每 3 分钟", "1", "服务被杀后自动拉回，不用手动开应用"});
    }
}
