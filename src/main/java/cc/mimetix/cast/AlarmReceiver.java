/*
 * Handles each alarm heartbeat. If privacy consent and the license check pass, it restarts the
 * engines of a running CastService, or starts the service if it is not running. Every exit path,
 * including exceptions, schedules the next alarm through KeepAlive, so the heartbeat chain is
 * never left without a next alarm. startServiceCompat is also used by App's 30-second watch.
 */
package cc.mimetix.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 闹钟心跳接收器：服务在则重启引擎补宣告，服务不在则拉起投射服务。
 * 未同意隐私 / 未激活时不做任何事，但仍续排下一次心跳。
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Logging and Prefs are initialised first so the checks and log calls below can use
            // them.
            L.init(context);
            Prefs.init(context);
            if (!PrivacyGate.isAccepted(context)) {
                L.i("Alarm", "未同意隐私，不启动");
                // 隐私未同意也得续排下一次心跳，一旦用户同意即可重新激活
                KeepAlive.scheduleAlarm(context);
                return;
            }

            if (!License.isActive()) {
                L.i("Alarm", "心跳跳过：未激活");
                KeepAlive.scheduleAlarm(context);
                return;
            }

            boolean alive = (CastService.get() != null);
            L.i("Alarm", "心跳：服务" + (alive ? "在（补宣告）" : "不在（拉起）"));
            if (alive) {
                CastService.get().restartEngines("闹钟心跳");
            } else {
                // 服务不在 → 前台拉起（被系统拦则降级普通 startService）
                startServiceCompat(context);
            }
            // 续排下一次心跳
            KeepAlive.scheduleAlarm(context);
        } catch (Throwable t) {
            L.e("Alarm", "心跳异常", t);
            // Rescheduling is wrapped in its own try, so a second failure is swallowed instead of
            // escaping the receiver.
            try { KeepAlive.scheduleAlarm(context); } catch (Throwable ignored) {}
        }
    }

    /** 后台拉起投射服务：Android 8+ 走 startForegroundService，否则普通 startService。
     *  同意隐私才拉起。*/
    static void startServiceCompat(Context context) {
        if (!PrivacyGate.isAccepted(context)) {
            L.i("Alarm", "未同意隐私，不拉起服务");
            return;
        }
        Intent i = new Intent(context, CastService.class);
        try {
            // API 26 and above need startForegroundService for this start. If either call throws,
            // one plain startService retry is made and its failure is ignored.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i);
            else context.startService(i);
        } catch (Throwable t) {
            // 后台拉起被系统拦 → 降级普通 startService
            L.w("Alarm", "后台拉起服务被系统拦：" + t);
            try { context.startService(i); } catch (Throwable ignored) {}
        }
    }
}
