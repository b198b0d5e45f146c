/*
 * Exercises License's local checks against records written straight into Prefs and its
 * SharedPreferences file. freshStores clears the static caches by reflection so each test reads a
 * fresh store, and record() writes a full record field by field. Tests then read isActive,
 * stateText and alertText, or pin which expiry strings map to which epoch milliseconds. The last
 * test launches a separate Java process from stubs/LicenseServer.java on port 18079, waits until
 * it accepts connections, and only then calls verify and silentRecheck.
 */
package cc.mimetix.cast;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * License's local rules refuse what the server did not sign: unsigned, tampered, expired, stale
 * and clock-rolled-back records; expiry forms and texts; the stand-in server refuses every code.
 * Prefs fields are set directly only to build records that must be refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * One day in milliseconds; the check and expiry times below are offsets from now in these
     * units.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences sp;
    /**
     * Server process for the last test only; it is null elsewhere, so tearDown destroys it only
     * when it was started.
     */
    private Process standIn;

    /** Prefs and License keep an earlier test's store in statics: point both at this test's. */
    @Before public void freshStores() throws Exception {
        setStatic(Prefs.class, "sp", null);
        setStatic(Prefs.class, "ctl", null);
        Prefs.init(app);
        setStatic(License.class, "appCtx", null);
        setStatic(License.class, "cachedSp", null);
        // These flags are reset as well, so state set by an earlier test does not carry over.
        for (String f : new String[] {"storeFailed", "sigWarned", "expWarned"}) setStatic(License.class, f, false);
        // The tests write lic_sig and lic_max_seen through this handle and expect License to see
        // those values.
        sp = app.getSharedPreferences("kongcast", 0);
    }

    @After public void tearDown() {
        if (standIn != null) standIn.destroy();
        // Clearing the file keeps one test's record out of the next.
        sp.edit().clear().commit();
    }

    @Test public void unsignedShortOrTamperedRecordsAreRefused() {
        long now = System.currentTimeMillis();
        // Neither record carries a server signature: the first also has a short code, and the
        // second has a made-up lic_sig. Both get the same record-error text.
        record("ABC123", now, now, "");
        assertFalse(License.isActive());
        assertEquals("授权信息异常，请重新输入卡密", License.stateText());
        record("ABCD1234EFGH", now, now, "");
        sp.edit().putString("lic_sig", "0123456789abcdef").commit();
        assertFalse(License.isActive());
        assertEquals("授权信息异常，请重新输入卡密", License.stateText());
        // Once the record is not activated, stateText reports that instead of a record error, and
        // no alert line is shown.
        Prefs.setActivated(false);
        assertEquals("未激活", License.stateText());
        assertEquals("", License.alertText());
    }

    @Test public void expiredStaleAndRolledBackRecordsStayRefusedOnceSigned() {
        long now = System.currentTimeMillis();
        record("ABCD1234EFGH", now, now, fmt(now - DAY));
        assertFalse(License.isActive());                       // signed now, still expired
        assertFalse(License.isActive());
        assertEquals("已过期", License.stateText());
        assertEquals("授权已过期，输入新卡密即可恢复投屏", License.alertText());
        Prefs.setExpiresAt(fmt(now + 300 * DAY));              // editing a signed field breaks the signature
        assertEquals("授权信息异常，请重新输入卡密", License.stateText());

        sp.edit().clear().commit();
        // Checked 31 days ago and installed 40 days ago; the repeated isActive call shows the
        // refusal holds on a second read.
        record("ABCD1234EFGH", now - 31 * DAY, now - 40 * DAY, "");
        assertFalse(License.isActive());                       // last server check over 30 days ago
        assertFalse(License.isActive());

        sp.edit().clear().commit();
        record("ABCD1234EFGH", now, now, fmt(now + 10 * DAY));
        sp.edit().putLong("lic_max_seen", now + 11 * DAY).commit();   // the clock once read 11 days later
        // The expiry is 10 days ahead but earlier than the largest time already seen, so the
        // record counts as expired.
        assertFalse(License.isActive());
        assertEquals("已过期", License.stateText());
        assertEquals("授权已过期，输入新卡密即可恢复投屏", License.alertText());
    }

    @Test public void expiryFormsParseAndAlertCountsWholeDays() throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // An 8-digit date means local midnight; 10 digits are read as seconds and 13 as
        // milliseconds, and both give the same instant.
        assertEquals(local.parse("2026-01-02 00:00:00").getTime(), License.parse("20260102"));
        assertEquals(1767225600000L, License.parse("1767225600"));
        assertEquals(1767225600000L, License.parse("1767225600000"));
        // The offset form and the slash form without seconds are each compared against the same
        // wall-clock time read in the local zone.
        assertEquals(local.parse("2026-01-02 03:04:05").getTime(), License.parse("2026-01-02T03:04:05.000+08:00"));
        assertEquals(local.parse("2026-01-02 03:04:00").getTime(), License.parse("2026/01/02 03:04"));
        // An out-of-range month and day, and non-date text, both give 0.
        assertEquals(0L, License.parse("2026-13-45"));
        assertEquals(0L, License.parse("soon"));

        long now = System.currentTimeMillis();
        Prefs.setActivated(true);
        // Three and a half days left is reported as 3 whole days. Half a day gives the due-today
        // line. Eight and a half days falls outside the alert window, so no line is shown.
        Prefs.setExpiresAt(fmt(now + 3 * DAY + DAY / 2));
        assertEquals("还剩 3 天到期，记得联系客服续费", License.alertText());
        Prefs.setExpiresAt(fmt(now + DAY / 2));
        assertEquals("今天到期，记得联系客服续费", License.alertText());
        Prefs.setExpiresAt(fmt(now + 8 * DAY + DAY / 2));
        assertEquals("", License.alertText());
        Prefs.setExpiresAt("soon");                            // unreadable: counts as expired, with no alert line
        assertTrue(License.isExpired());
        assertEquals("", License.alertText());
    }

    @Test public void standInRefusesACodeAndARecheckDropsAnUnsignedRecord() throws Exception {
        // Checks that verify points at the loopback port this test serves.
        assertEquals("http://127.0.0.1:18079/api/cast/verify", K.API_VERIFY);   // never a real server
        // Blank input, with the server not yet running, still yields the enter-code message.
        assertEquals("请输入卡密", License.verify(app, "  ").message);
        standIn = new ProcessBuilder("java", "stubs/LicenseServer.java", "18079").redirectErrorStream(true).start();
        waitForPort(18079);
        // The server answers 404 for this code. verify must report neither success nor offline,
        // store the server's message, and leave activation off and the code empty.
        License.Result r = License.verify(app, "abcd1234efgh");
        assertFalse(r.ok || r.offline);
        assertEquals(404, r.codeNum);
        assertEquals("卡密不存在", r.message);
        assertEquals("卡密不存在", Prefs.serverMessage());
        assertFalse(Prefs.activated());
        assertEquals("", Prefs.code());

        // Marks an unsigned record active, then lets the background recheck clear it; the loop
        // polls up to 100 times at 50 ms (5 s) before asserting.
        Prefs.setCode("ABCD1234EFGH");
        Prefs.setActivated(true);
        License.silentRecheck(app);
        for (int i = 0; i < 100 && Prefs.activated(); i++) Thread.sleep(50);
        assertFalse(Prefs.activated());
    }

    /**
     * Writes activation, code, check time, install time and expiry through the Prefs setters; it
     * never writes lic_sig.
     */
    private static void record(String code, long checkedAt, long installedAt, String expiresAt) {
        Prefs.setActivated(true);
        Prefs.setCode(code);
        Prefs.setCheckedAt(checkedAt);
        Prefs.setInstalledAt(installedAt);
        Prefs.setExpiresAt(expiresAt);
    }

    /**
     * Local wall-clock text in the same pattern that parse is shown to read back.
     */
    private static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    private static void waitForPort(int port) throws Exception {
        // Tries up to 200 connections 100 ms apart, about 20 s, for the server process to start
        // listening.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (IOException e) { Thread.sleep(100); }
        }
        fail("licence stand-in did not come up");
    }

    /**
     * Package-private; sets a private static field by reflection, and null clears it.
     */
    static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }
}
