/*
 * Builds one device ID. The first call hashes several device signals with SHA-256 and keeps the
 * first 32 hex characters, then stores the result in Prefs and a static field. Later calls return
 * that stored value even if the signals change.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 稳定设备标识：多个设备信号混合取 SHA-256，截取前 32 位 hex，缓存进 Prefs 保持不变。
 */
public final class DeviceId {

    private static String cached;

    public static synchronized String get(Context ctx) {
        // Only a 32-character value counts as valid, in memory or in Prefs. Anything else triggers
        // a fresh derivation.
        if (cached != null && cached.length() == 32) return cached;
        String saved = Prefs.deviceIdRaw();
        if (saved != null && saved.length() == 32) { cached = saved; return saved; }

        // 汇集设备信号，能取到几个算几个
        StringBuilder seed = new StringBuilder();
        seed.append("lumacast|");
        try {
            String ssaid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            seed.append(ssaid == null ? "" : ssaid);
        } catch (Throwable ignored) {}
        seed.append('|').append(Build.SERIAL == null ? "" : Build.SERIAL);
        seed.append('|').append(Build.MODEL == null ? "" : Build.MODEL);
        seed.append('|').append(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        // A missing signal leaves an empty field between the separators, so the seed keeps the
        // same layout whatever is available.
        seed.append('|').append(mac(ctx));

        String full = U.sha256Hex(seed.toString());
        // A SHA-256 hex digest is 64 characters, so this keeps the first half, which is 128 bits.
        String did = full.length() > 32 ? full.substring(0, 32) : full;   // 取前 32 位 hex
        Prefs.setDeviceIdRaw(did);
        cached = did;
        return did;
    }

    /** 取 Wi-Fi mac（取不到返空串）。 */
    private static String mac(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo wi = wm.getConnectionInfo();
            return (wi == null || wi.getMacAddress() == null) ? "" : wi.getMacAddress();
        } catch (Throwable e) { return ""; }
    }
}
