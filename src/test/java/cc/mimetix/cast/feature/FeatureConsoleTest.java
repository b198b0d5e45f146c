/*
 * Drives the TV console's feature endpoints over HTTP under Robolectric and checks the JSON each
 * one returns, with one test per feature: APK install and delete from the inbox, phone-session
 * batch jobs, the clipboard, HTML extensions and the app launcher. Each test first sets up its
 * state (uploads, extension folders, a fake installed package, the install-permission flag). It
 * then walks the endpoint through success, refusal and unknown-action answers. Started activities
 * are read back from the started intent list, and later steps rely on earlier ones in the same
 * test, so their order matters.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cc.mimetix.cast.WebPageActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TV inbox APKs, phone-session batch, clipboard, extension packages and the TV app launcher. */
@RunWith(RobolectricTestRunner.class)
public class FeatureConsoleTest extends ConsoleCase {

    @Test public void appInstallListsHandsToInstallerAndDeletes() throws Exception {
        // Both uploads use the same APK bytes, so the list count is 2 and deleting one frees
        // exactly APK.length bytes.
        upload("game.apk", APK);
        upload("tool.apk", APK);
        JSONObject l = get("/api/f/appinstall");
        assertEquals(2, l.getInt("count"));
        assertTrue(l.getJSONArray("items").getJSONObject(0).getBoolean("valid"));
        // Robolectric's package manager starts without permission to install packages, so install
        // first answers with the prompt to allow installing unknown apps and starts nothing.
        assertEquals(false, get("/api/f/appinstall/state").get("can_install"));
        assertTrue(get("/api/f/appinstall?act=install&name=game.apk").getString("message").contains("安装未知应用"));
        // Granting the permission on the shadow package manager lets the next install go through
        // to the system installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject in = get("/api/f/appinstall?act=install&name=game.apk");
        assertTrue(in.toString(), in.getBoolean("needs_user_confirm"));
        // The last started intent is the installer's; it points at the APK through the app's
        // FileProvider authority and carries the package-archive MIME type.
        Intent it = started.get(started.size() - 1);
        assertEquals("content://cc.mimetix.cast.fileprovider/game.apk", it.getDataString());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals(APK.length, post("/api/f/appinstall/delete", "{\"name\":\"tool.apk\"}").getInt("freed"));
        // act=list on the base path gives the same list, and one APK is left after the delete.
        assertEquals(1, get("/api/f/appinstall?act=list").getInt("count"));
        // An empty name is refused before any file is looked up.
        assertTrue(get("/api/f/appinstall?act=install&name=").getString("message").startsWith("没填"));
        // The name decodes to ../x.apk, and a path that climbs out of the inbox is refused.
        assertFalse(get("/api/f/appinstall?act=delete&name=..%2Fx.apk").getBoolean("ok"));
    }

    @Test public void batchListsSessionsAndAnswersUnsupportedForPhoneJobs() throws Exception {
        upload("game.apk", APK);
        // With no phone sessions, install is reported as unavailable in the action map.
        assertFalse(get("/api/f/batch").getJSONObject("acts").getBoolean("install"));
        assertEquals(0, get("/api/f/batch/list").getInt("count"));
        // A comma list of two session ids gives one result per id, each marked unsupported. The
        // local APK is still checked and found valid.
        JSONObject in = get("/api/f/batch/install?name=game.apk&sessions=s1,s2");
        assertTrue(in.getBoolean("unsupported"));
        assertEquals(2, in.getInt("count"));
        assertTrue(in.getJSONArray("results").getJSONObject(1).getString("message").contains("s2"));
        assertTrue(in.getJSONObject("local").getBoolean("apk_valid"));
        // Every phone-side job answers ok together with unsupported rather than an error, whatever
        // parameters it is given.
        for (String act : new String[]{"apps", "push?name=a.mp4", "run?pkg=org.sample"}) {
            JSONObject r = get("/api/f/batch/" + act);
            assertTrue(act, r.getBoolean("ok") && r.getBoolean("unsupported"));
        }
        // An act outside the known set gets the unknown-action message.
        assertTrue(get("/api/f/batch?act=send").getString("message").startsWith("未知操作"));
    }

    @Test public void clipboardTakesPhoneTextAndGivesItBack() throws Exception {
        // The text decodes to two Chinese characters of three UTF-8 bytes each, so the reported
        // length is 2 × 3 = 6.
        assertEquals(6, get("/api/f/clipboard/set?text=%E4%BD%A0%E5%A5%BD").getInt("length"));
        assertEquals("你好", get("/api/f/clipboard/get").getString("text"));
        // Set and get work as path suffixes, as act values in a GET query and as fields in a POST
        // JSON body.
        assertTrue(post("/api/f/clipboard", "{\"act\":\"set\",\"text\":\"second line\"}").getBoolean("set"));
        assertEquals("second line", get("/api/f/clipboard?act=get").getString("text"));
        assertTrue(get("/api/f/clipboard?act=copy").getString("message").startsWith("未知操作"));
        // A write that the main thread reaches only after the phone was told it timed out is dropped.
        String[] late = new String[1];
        Thread t = new Thread(() -> {
            // The request runs on its own thread because the handler hands the write to the main
            // looper, which runs only when the test idles it.
            try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8099/api/f/clipboard/set?text=late").openStream()) {
                late[0] = new String(in.readAllBytes(), "UTF-8");
            } catch (Exception e) { late[0] = e.toString(); }
        });
        t.start();
        Thread.sleep(500);   // the request is posted to the main thread, which is busy
        // Moving Robolectric's clock past the handler's wait makes it answer with a timeout while
        // the posted write still sits unrun on the main looper.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1700));
        t.join(5000);
        // late holds the response body, or the exception text if the request failed, so a failure
        // shows up in the assertion message.
        assertTrue(late[0], late[0].contains("剪贴板操作超时"));
        // Running the queued write now must leave the earlier text in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second line", get("/api/f/clipboard?act=get").getString("text"));
    }

    @Test public void extListsLoadsIntoWebViewAndUnloads() throws Exception {
        // Extensions live in an exts folder under the app's external files dir, and pack writes
        // two of them there.
        File exts = new File(app.getExternalFilesDir(null), "exts");
        pack(exts, "clock", "webpage");
        pack(exts, "shell", "script");
        assertEquals(2, get("/api/f/ext/list").getInt("count"));
        // A webpage-type extension loads by opening its index.html in the in-app web page, which
        // is then on top.
        JSONObject l = get("/api/f/ext?act=load&name=clock");
        assertTrue(l.toString(), l.getString("url").endsWith("/exts/clock/index.html"));
        assertTrue(WebPageActivity.isOnTop());
        // The script-type extension is refused with the whitelist message.
        assertTrue(get("/api/f/ext?act=load&name=shell").getString("message").contains("白名单"));
        // ".." as a name is refused rather than resolving to the parent folder.
        assertFalse(get("/api/f/ext?act=load&name=..").getBoolean("ok"));
        assertTrue(get("/api/f/ext?act=open&name=clock").getString("message").startsWith("未知操作"));
        assertEquals(3, get("/api/f/ext/unload?name=clock").getInt("removed_files"));
        // After clock is unloaded, only shell is left.
        assertEquals(1, get("/api/f/ext/list").getInt("count"));
    }

    /**
     * Writes a minimal extension folder: a manifest with the name, version "1" and the given type,
     * plus a one-line index.html. The values go into the JSON unescaped, so names and types must
     * not contain quotes.
     */
    private static void pack(File exts, String name, String type) throws Exception {
        File d = new File(exts, name);
        d.mkdirs();
        Files.write(new File(d, "manifest.json").toPath(),
                ("{\"name\":\"" + name + "\",\"version\":\"1\",\"type\":\"" + type + "\"}").getBytes());
        Files.write(new File(d, "index.html").toPath(), "<p>tv</p>".getBytes());
    }

    @Test public void launcherListsSearchesOpensAndRemembers() throws Exception {
        // The package has no launcher activity, so search reports it as not launchable.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.sample.clock";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The fake package and the app itself make at least two entries.
        assertTrue(get("/api/f/launcher/list").getInt("count") >= 2);
        // keyword and q are both accepted as the search parameter.
        assertFalse(get("/api/f/launcher/search?keyword=sample.clock").getJSONArray("items").getJSONObject(0).getBoolean("launchable"));
        // The upper-case query still matches only the app's own package cc.mimetix.cast.
        JSONObject s = get("/api/f/launcher/search?q=MIMETIX");
        assertEquals(1, s.getInt("count"));
        assertTrue(s.getJSONArray("items").getJSONObject(0).getBoolean("launchable"));
        // Opening the app starts its launch entry, ActivationActivity, and records it as the most
        // recent.
        assertTrue(get("/api/f/launcher?act=open&pkg=cc.mimetix.cast").getBoolean("ok"));
        assertEquals("cc.mimetix.cast.ActivationActivity", started.get(0).getComponent().getClassName());
        assertEquals("cc.mimetix.cast", get("/api/f/launcher/recent").getJSONArray("items").getJSONObject(0).getString("package"));
        // A package with no launch intent gets the no-entry message.
        assertTrue(get("/api/f/launcher?act=open&pkg=org.sample.absent").getString("message").contains("没有可启动的入口"));
        assertTrue(get("/api/f/launcher?act=launch&pkg=cc.mimetix.cast").getString("message").startsWith("未知操作"));
        // %09 is a tab, and the echoed act shows it as a space: "la unch".
        assertTrue(get("/api/f/launcher?act=la%09unch").getString("message").startsWith("未知操作 act=la unch"));
    }
}
