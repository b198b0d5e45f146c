/*
 * Checks that each keep-alive path starts no service while the app is unlicensed, that the alarm
 * schedules a new one when fired, that the service notification's action stops a playing cast, and
 * that the overlay needs draw-over permission. Robolectric shadows stand in for AlarmManager,
 * JobScheduler, broadcasts and settings, and the main looper is idled by hand so posted work runs.
 * Playback keeps static state, so tearDown resets it after each test.
 */
package cc.mimetix.cast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

/** Keep-alive entries (self-heal, alarm, job, boot) start nothing unlicensed; the service's notification stops a cast; the overlay needs permission. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CastService> svc;
    private ActivityController<PlayerActivity> player;

    @After public void tearDown() {
        // The player is paused and stopped before it is destroyed, following the lifecycle order.
        if (player != null) player.pause().stop().destroy();
        if (svc != null) svc.destroy();
        Playback.reset();
    }

    @Test public void selfHealKeepsTheServiceAbsentWhileUnlicensed() {
        PrivacyGate.accept(app);
        // Idles the main looper 61 seconds of virtual time so work posted with a delay in that
        // span gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(CastService.get());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A rebuild still probing the network when the service goes starts no console after it. */
    @Test public void aRebuildThatOutlivesTheServiceStartsNothing() {
        ServiceController<CastService> c = AirPlayTest.startService();
        // The service is destroyed right after the rebuild begins; settle lets the rebuild finish
        // without it, and the console stays unset.
        c.get().restartEngines("test");
        c.destroy();
        AirPlayTest.settle();
        assertNull(Core.I.web);
    }

    @Test public void alarmJobAndBootStartNothingUnlicensedAndTheAlarmRearms() {
        PrivacyGate.accept(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        KeepAlive.scheduleAlarm(app);
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertTrue(a.allowWhileIdle);
        // The trigger is about 180 s ahead, with 5 s allowed for time spent in the test.
        assertEquals(180_000, a.triggerAtTime - System.currentTimeMillis(), 5_000);
        Intent tick = shadowOf(a.operation).getSavedIntent();
        assertEquals(KeepAlive.ACTION_TICK, tick.getAction());
        assertEquals(AlarmReceiver.class.getName(), tick.getComponent().getClassName());
        // Firing hands the tick to AlarmReceiver; after idling, exactly one alarm is scheduled and
        // it is not the fired one, so the receiver set a new one.
        alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(a, alarms.peekNextScheduledAlarm());

        KeepAlive.scheduleJob(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(20261106);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertEquals(KeepJobService.class.getName(), job.getService().getClassName());
        // onStartJob returning false tells JobScheduler no work continues, so the job ends at
        // once.
        assertFalse(Robolectric.buildService(KeepJobService.class).create().get().onStartJob(null));

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // A receiver for BOOT_COMPLETED is registered, yet sending it still starts no service.
        assertTrue(shadowOf(app).hasReceiverForIntent(boot));
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void notificationStopActionStopsTheCast() throws Exception {
        svc = AirPlayTest.startService();
        assertSame(svc.get(), CastService.get());
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20261106);
        // The title marks the app as not activated, and the first action is the stop button.
        assertEquals("星河-超级投屏助手 · 未激活", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("停止投屏", n.actions[0].title.toString());
        player = AirPlayTest.play(new Intent(app, PlayerActivity.class).setData(Uri.parse(AirPlayTest.VIDEO)));
        // The action's PendingIntent starts the service with stop_cast; Robolectric only records
        // that start, so the test delivers it by hand.
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop_cast", stop.getAction());
        // Flags 0 and start id 2, the service's second start command after the one in
        // startService.
        svc.withIntent(stop).startCommand(0, 2);
        assertTrue(player.get().isFinishing());
        assertEquals(Playback.STOPPED, Playback.state());
    }

    @Test public void overlayKeepAliveHangsOnlyWithOverlayPermission() {
        assertFalse(OverlayKeepAlive.isHostileHost());
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayKeepAlive.start(app));
        ShadowSettings.setCanDrawOverlays(true);
        try {
            assertTrue(OverlayKeepAlive.start(app));
            assertTrue(OverlayKeepAlive.isRunning());
        } finally {
            OverlayKeepAlive.stop();
            ShadowSettings.setCanDrawOverlays(false);
        }
        assertFalse(OverlayKeepAlive.isRunning());
    }
}
