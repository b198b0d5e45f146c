/*
 * On any received broadcast, starts CastService when privacy is accepted, the license is active
 * and the master switch is on. A background thread then waits 3 seconds and asks CollabApi to
 * resume the last cast, logging only the result or the failure.
 */
package cc.mimetix.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cc.mimetix.cast.feature.CollabApi;

/**
 * 开机自启：收到广播 → 拉起投射服务。
 * 同意隐私 + 已激活 + 总开关开 才起。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            L.init(context);
            Prefs.init(context);
            L.i("Boot", "收到广播 " + (intent == null ? "" : String.valueOf(intent.getAction())));

            if (!PrivacyGate.isAccepted(context)) {
                L.i("Boot", "未同意隐私，不启动");
                return;
            }
            if (!License.isActive() || !Prefs.enabled()) {
                L.i("Boot", "未激活或已关闭，不启动");
                return;
            }

            Intent svc = new Intent(context, CastService.class);
            // Uses the same version split as AlarmReceiver.startServiceCompat, but without its
            // privacy recheck or startService fallback. A throw here lands in the outer catch and
            // skips the resume thread.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }

            // 开机续投：延迟 3 秒等服务起来再续投上次设备；独立线程，失败只记日志
            final Context app = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);   // 等 CastService 起稳
                        L.i("Boot", "开机续投结果：" + CollabApi.resumeLast(app));
                    } catch (Throwable t) {
                        L.w("Boot", "开机续投跳过：" + t);
                    }
                }
            }, "boot-resume").start();
        } catch (Throwable t) {
            L.e("Boot", "开机启动失败", t);
        }
    }
}
