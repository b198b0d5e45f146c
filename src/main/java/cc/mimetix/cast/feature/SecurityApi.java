/*
 * The PIN rule for peers on the LAN. With Prefs.requirePin() off every peer is allowed. With it on,
 * a peer is allowed once it has given the right PIN (Prefs.pin()) at the web console, which calls
 * givePin; the trusted addresses are kept in memory only, so a restart asks again. MirrorWs asks
 * allowed() before it serves a peer (loopback never gets here).
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.L;
import cc.mimetix.cast.Prefs;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 安全规则：开了「需要 PIN」时，只有在控制台输对过 PIN 的设备（按 IP）才放行。
 */
public final class SecurityApi {

    /** 输对过 PIN 的来源 IP（只在内存里）。 */
    private static final Set<String> TRUSTED = Collections.synchronizedSet(new HashSet<String>());

    private SecurityApi() {
    }

    /** 这个来源 IP 能不能用本机服务。 */
    public static boolean allowed(Context ctx, String ip) {
        if (ctx != null) Prefs.init(ctx);
        if (!Prefs.requirePin()) return true;
        return TRUSTED.contains(norm(ip));
    }

    /** 控制台输入 PIN：对了（或根本不要 PIN）就记下这个 IP 并返回 true。 */
    public static boolean givePin(Context ctx, String ip, String pin) {
        if (ctx != null) Prefs.init(ctx);
        boolean ok = !Prefs.requirePin() || matches(pin, Prefs.pin());
        if (ok) TRUSTED.add(norm(ip));
        else L.w("Security", "PIN 不对，未放行：" + ip);
        return ok;
    }

    private static boolean matches(String given, String pin) {
        // An empty PIN never matches, so a switch turned on before a PIN is set locks peers out.
        if (given == null || given.length() == 0 || pin == null || pin.length() == 0) return false;
        try {
            return MessageDigest.isEqual(given.getBytes("UTF-8"), pin.getBytes("UTF-8"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** IPv4 映射的 IPv6（::ffff:a.b.c.d）按 IPv4 记，免得两个端口看到的写法不同。 */
    private static String norm(String ip) {
        String s = ip == null ? "" : ip.trim().toLowerCase(java.util.Locale.US);
        return s.startsWith("::ffff:") && s.indexOf('.') > 0 ? s.substring(7) : s;
    }
}
