/*
 * Base for console feature tests. Before each test it re-arms Keys for the new application,
 * accepts the privacy gate, creates CastService, and fails fast if the console on 8099 is not
 * answering. http sends one request on a worker thread while the test thread acts as the system:
 * it idles the main looper, records every started intent in started, and builds and resumes those
 * aimed at this package through show. After each test, every shown activity and the service are
 * destroyed and the looper is idled once more. Subclasses read code for the status of the last
 * request.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import cc.mimetix.cast.AirPlayTest;
import cc.mimetix.cast.CastService;
import cc.mimetix.cast.Core;
import cc.mimetix.cast.Keys;
import cc.mimetix.cast.PrivacyGate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The console as CastService starts it, played from a phone over HTTP on 127.0.0.1:8099. While a
 * request runs, the test thread does what the launcher does: idles the main looper and starts each
 * activity the app asked for, with its intent.
 */
public abstract class ConsoleCase {

    /**
     * Upload bodies for subclasses; the PNG is decoded from base64 with flag 0, the default.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
    /**
     * Short bodies that open with their formats' header bytes and end in readable text; every
     * escape is below 128, so the default charset gives the same bytes.
     */
    static final byte[] MP3 = "ID3\3\0\0\0\0\0\0 tv song".getBytes();
    static final byte[] MP4 = "\0\0\0\30ftypisom\0\0\2\0 tv clip".getBytes();
    static final byte[] APK = "PK\3\4\24\0\0\0\10\0 tv app".getBytes();

    Application app;
    private ServiceController<CastService> svc;
    /**
     * Every intent started while a request ran, including those for other packages, which are
     * recorded but not shown.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Controllers of the activities show built, kept so stopConsole can destroy them.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    /**
     * Status of the last http call, set only when it returns.
     */
    int code;

    @Before public void startConsole() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Keys hooks the first Application of the process; each Robolectric test brings a new one.
        Field f = Keys.class.getDeclaredField("installed");
        f.setAccessible(true);
        // The field is static, so the receiver is null; clearing it lets install hook this test's
        // application.
        f.setBoolean(null, false);
        Keys.install(app);
        PrivacyGate.accept(app);
        svc = Robolectric.buildService(CastService.class).create();
        AirPlayTest.settle();   // its first rebuild must not land after destroy, in the next test
        // A console that is not alive means another process holds the port, and the test stops
        // here.
        assertTrue("port 8099 is held by another process", Core.I.web.alive());
    }

    @After public void stopConsole() {
        for (ActivityController<? extends Activity> c : shown) {
            // Errors are swallowed so one broken activity cannot skip the service destroy below.
            try { c.pause().stop().destroy(); } catch (Throwable ignored) {}
        }
        svc.destroy();
        // Runs work still queued on the main looper before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Resumes an activity with its intent, as the launcher does for every start the app asks for. */
    Activity show(Intent it) throws Exception {
        // The component's class must extend Activity; asSubclass throws otherwise.
        Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, it).setup();
        shown.add(c);
        return c.get();
    }

    JSONObject get(String path) throws Exception { return new JSONObject(http("GET", path, null)); }

    /**
     * The JSON string is sent as UTF-8 and the reply parsed as JSON.
     */
    JSONObject post(String path, String json) throws Exception { return new JSONObject(http("POST", path, json.getBytes("UTF-8"))); }

    void upload(String name, byte[] data) throws Exception {
        JSONObject r = new JSONObject(http("POST", "/api/upload?name=" + name, data));
        assertTrue(r.toString(), r.getBoolean("ok"));
    }

    /** One request from a background thread; the test thread plays the TV meanwhile. */
    String http(final String method, final String path, final byte[] body) throws Exception {
        // Slot 0 gets the status as an Integer; slot 1 gets the body, or the Throwable the worker
        // caught.
        final Object[] out = new Object[2];
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + path).openConnection();
                c.setRequestMethod(method);
                c.setReadTimeout(20000);
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream o = c.getOutputStream()) { o.write(body); }
                }
                out[0] = c.getResponseCode();
                InputStream in = (Integer) out[0] >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                in.transferTo(bo);
                out[1] = bo.toString("UTF-8");
            } catch (Throwable e) {
                out[1] = e;
            }
        });
        t.start();
        // The wait ends after 30 seconds even if the request is still running.
        long end = System.currentTimeMillis() + 30000;
        boolean last = false;
        while (!last && System.currentTimeMillis() < end) {
            // last is read before the round, so one full round still runs after the worker ends,
            // catching activities started at the very end of the request.
            last = !t.isAlive();
            shadowOf(Looper.getMainLooper()).idle();
            Intent it;
            // Drains every intent started so far, but builds only those aimed at this package.
            while ((it = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(it);
                ComponentName cn = it.getComponent();
                if (cn != null && cn.getPackageName().equals(app.getPackageName())) show(it);
            }
            // Waits up to 10 ms per round, so the looper is idled about every 10 ms while the
            // request runs.
            t.join(10);
        }
        // A worker failure is rethrown here with the path, so it fails the test on the test
        // thread.
        if (out[1] instanceof Throwable) throw new AssertionError(path, (Throwable) out[1]);
        code = (Integer) out[0];
        return (String) out[1];
    }
}
