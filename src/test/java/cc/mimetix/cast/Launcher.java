package cc.mimetix.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -Pstart test): runs the app under Robolectric as Android would. It creates App from
 * the manifest, launches ActivationActivity as the TV's home screen does, accepts the privacy prompt
 * (the one thing it does for the user), then idles the main looper in step with real time and starts
 * each activity and service the app asks Android to start, with the intent it was given (a singleTop
 * start reaches the live screen through onNewIntent, as on Android; a screen that finishes is destroyed
 * and the one beneath comes back). It runs until stopped. Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();   // back to front
        screens.add(Robolectric.buildActivity(ActivationActivity.class, home).setup());
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        if (privacy != null && privacy.isShowing()) privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("控制台 http://127.0.0.1:" + K.WEB_PORT + "/ （Ctrl-C 停止）");
        ShadowApplication sa = shadowOf(app);
        Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        int startId = 0;
        while (true) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent it;
            while ((it = sa.getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> sc = services.get(cls);
                if (sc != null && shadowOf(sc.get()).isStoppedBySelf()) sc.destroy();
                if (sc == null || shadowOf(sc.get()).isStoppedBySelf()) services.put(cls, sc = Robolectric.buildService(cls, it).create());
                sc.withIntent(it).startCommand(0, ++startId);
            }
            List<Intent> started = new ArrayList<>();
            while ((it = sa.getNextStartedActivity()) != null) started.add(0, it);   // handed back newest first; Android opens them oldest first
            while (!started.isEmpty()) {
                it = started.remove(0);
                // An implicit intent (system settings and the like) opens another app: nothing here runs it.
                if (it.getComponent() == null) { System.out.println("系统界面（不在本应用）：" + it); continue; }
                Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
                close(screens);
                ActivityController<? extends Activity> live = null, front = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                for (ActivityController<? extends Activity> c : screens) if (c.get().getClass() == cls) live = c;
                boolean singleTop = (it.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || app.getPackageManager().getActivityInfo(it.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
                if (live != null && singleTop && (live == front || (it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                    // The live screen gets the intent (CLEAR_TOP first closes the screens above it): pause, onNewIntent, resume.
                    for (ActivityController<? extends Activity> c : screens.subList(screens.indexOf(live) + 1, screens.size())) c.get().finish();
                    close(screens);
                    if (live.get().isResumed()) live.pause(); else live.restart();
                    live.newIntent(it).resume();
                } else {
                    // A new screen comes to the front; the one it covers is paused and stopped.
                    if (front != null && front.get().isResumed()) front.pause().stop();
                    screens.add(Robolectric.buildActivity(cls, it).setup());
                }
            }
            // A screen that finished itself goes away; the one it leaves in front restarts and resumes.
            close(screens);
            if (!screens.isEmpty() && !screens.get(screens.size() - 1).get().isResumed()) screens.get(screens.size() - 1).restart().resume();
        }
    }

    /** Pauses (if in front), stops and destroys each finishing screen and drops it from the stack, as Android does. */
    private static void close(List<ActivityController<? extends Activity>> screens) {
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (!c.get().isFinishing()) continue;
            screens.remove(c);
            if (c.get().isResumed()) c.pause().stop();
            c.destroy();
        }
    }
}
