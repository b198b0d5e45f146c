/*
 * Sets up the process: logging, the crash handler, Prefs, Keys and the version string. It then
 * runs a main-thread loop that restarts CastService every 30 seconds if the service is gone while
 * the license is active and the master switch is on.
 */
package cc.mimetix.cast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * 进程入口。负责：日志、崩溃兜底、配置、Keys 初始化，加载本机版本（K.VERSION），
 * 并在进程存活期间每 30 秒自检投射服务。
 */
public class App extends Application {

    /** 自检间隔 30 秒。 */
    private static final long TICK = 30_000L;

    @Override
    public void onCreate() {
        super.onCreate();
        L.init(this);
        Crash.install(this);     // 挂未捕获异常处理器：崩溃落盘到本机 crash 目录
        Prefs.init(this);
        Keys.install(this);
        K.loadVersion(this);     // 从系统读本机 versionName → K.VERSION

        // 进程存活时内部 30 秒 tick：服务不在则拉回
        final Handler handler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself after each watch, so the first check runs 30 seconds after
        // onCreate and then repeats for the life of the process.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                watch();
                handler.postDelayed(this, TICK);
            }
        }, TICK);
    }

    /** 单次自检：已激活 + 总开关开，但服务不在 → 拉回。 */
    private void watch() {
        try {
            CastService s = CastService.get();
            if (s != null) return;        // 服务在，无需操作
            if (!License.isActive() || !Prefs.enabled()) return;   // 未激活/总开关关 → 不做
            L.w("Guard", "服务已不在（进程仍在），自动拉回");
            AlarmReceiver.startServiceCompat(this);
        } catch (Throwable t) {
            L.w("Guard", "守护检查异常：" + t);
        }
    }
}
