/*
 * Holds global constants: the product name and log tag, the runtime version string, server
 * endpoints, multicast discovery addresses and ports, the web port and timing intervals.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 投屏引擎全局配置。
 */
public final class K {

    // ---------- 版本 / 产品 ----------
    public static final String PRODUCT = "cast";
    public static final String TAG = "LumaCast";
    // 默认值仅给"读不到系统版本"兜底用；运行中由 loadVersion 用真实 versionName 覆盖
    public static volatile String VERSION = "1.0";

    /** 从系统读本机版本号（versionName）。读不到→保留默认 "1.0"。 */
    public static void loadVersion(Context ctx) {
        if (ctx == null) return;
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // An empty or missing versionName keeps the previous value.
            if (pi != null && pi.versionName != null && pi.versionName.length() > 0) VERSION = pi.versionName;
        } catch (Throwable ignored) {}
    }

    // ---------- 授权端点（系统属性 cast.api.verify 可改指向，如本机的替身服务） ----------
    public static final String API_VERIFY  = System.getProperty("cast.api.verify", "https://admin.vendor.example/api/cast/verify");

    // ---------- 版本检查端点（系统属性 cast.api.version 可改指向） ----------
    public static final String API_VERSION = System.getProperty("cast.api.version", "https://admin.vendor.example/api/cast/version");

    /** 30 天宽限。 */
    public static final long GRACE_MS = 30L * 24 * 3600 * 1000;

    // ---------- 广播参数 ----------
    public static final String MDNS_HOST = "224.0.0.251";
    /**
     * These are the standard mDNS and SSDP multicast group and port pairs.
     */
    public static final int    MDNS_PORT = 5353;
    public static final String SSDP_HOST = "239.255.255.250";
    public static final int    SSDP_PORT = 1900;

    // ---------- Web 服务端口 ----------
    public static final int    WEB_PORT  = 8099;

    // ---------- 心跳 + watchdog ----------
    public static final long WATCHDOG_MS = 60_000L;

    /** 快宣告轮次间隔 3 秒。 */
    public static final long ANNOUNCE_FAST_MS = 3_000L;
    /** 慢扫间隔 300 秒（5 分钟）。 */
    public static final long ANNOUNCE_SWEEP_MS = 300_000L;
}
