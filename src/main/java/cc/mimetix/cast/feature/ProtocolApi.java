/*
 * Serves three JSON endpoints under one path prefix. handle checks and strips the prefix, passes
 * the remaining name to dial, airplay or route, and turns any thrown error into an {"ok":false}
 * reply. dial lists and launches TV apps from a fixed package table. airplay either switches the
 * app's own receiver through Prefs and AirPlayReceiver, or probes the local status endpoint and
 * /info ports to grade built-in support. route sorts a content URL by scheme, extension, host and
 * signature parameters, then ranks four playback paths without any network access. The helpers at
 * the bottom read arguments (the query string wins over the JSON body), fetch short HTTP bodies
 * and build error JSON; every member is static and no mutable state is shared.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cc.mimetix.cast.AirPlayReceiver;
import cc.mimetix.cast.K;
import cc.mimetix.cast.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投屏协议能力：
 *  · /api/f/proto/dial   第三方大屏 App：只认固定包名，拉起到可启动入口，不点播
 *  · /api/f/proto/airplay AirPlay：开关本软件的接收端，探测电视自带接收端，说明媒体推送与镜像
 *  · /api/f/proto/route   地址路由：内容地址 → 推荐通路（纯逻辑，不联网）
 */
public class ProtocolApi {

    private static final String TAG = "Proto";
    /**
     * The trailing slash is part of the prefix, so after substring the endpoint name starts with
     * no leading slash and can be compared directly with "dial", "airplay" or "route".
     */
    private static final String PREFIX = "/api/f/proto/";

    // ----------- DIAL：固定包名兜底，同一款 App 多版本取第一个装了的 -----------
    private static final String[][] TV_APPS = {
            {"爱奇艺", "com.gitvdemo.video", "com.qiyi.video"},
            {"腾讯视频", "com.ktcp.video", "com.tencent.qqlive"},
            {"优酷", "com.cibn.tv", "com.youku.phone"},
            {"哔哩哔哩", "com.xiaodianshi.tv.assp", "tv.danmaku.bili"},
            {"YouTube", "com.google.android.youtube.tv", "com.google.android.youtube"},
            {"Netflix", "com.netflix.ninja", "com.netflix.mediaclient"},
            {"芒果TV", "com.hunantv.imgo.activity"},
            {"央视频", "com.cctv.cctv5"}
    };

    /**
     * A null return means this class does not handle the path; that covers both a foreign prefix
     * and an unknown endpoint name. The method argument is never read, so every HTTP verb reaches
     * the same code.
     */
    public static String handle(Context ctx, String method, String path,
                                String query, String body) {
        if (path == null || !path.startsWith(PREFIX)) return null;
        // Trailing slashes are removed in a loop after the prefix is stripped. For example,
        // "/api/f/proto/dial//" becomes "dial".
        String api = path.substring(PREFIX.length());
        while (api.endsWith("/")) api = api.substring(0, api.length() - 1);
        // Throwable is caught here, so JSON errors and the exceptions thrown by normalizeRouteUrl
        // reach the client as an error JSON carrying the shortened message from brief.
        try {
            if (api.equals("dial")) return dial(ctx, query, body);
            if (api.equals("airplay")) return airplay(ctx, query, body);
            if (api.equals("route")) return route(query, body);
        } catch (Throwable e) {
            Log.w(TAG, api + " 失败：" + e);
            return err("协议接口出错：" + brief(e));
        }
        // An unknown endpoint name falls through to null instead of an error, which lets the
        // caller keep looking for another handler.
        return null;
    }

    // ==================== DIAL ====================

    private static String dial(Context ctx, String query, String body) throws Exception {
        // bodyJson never returns null, so arg can read from the result even when the body is empty
        // or is not JSON.
        JSONObject b = bodyJson(body);
        String act = arg(query, b, "act");
        // When act is missing from both the query and the body, the request lists apps. A bare GET
        // of dial is therefore a list request.
        if (act.length() == 0) act = "list";
        if (act.equals("list")) return dialList(ctx);
        // "open" is treated as an alias of "launch". Both pkg and name are passed on, and
        // dialLaunch gives pkg priority.
        if (act.equals("launch") || act.equals("open"))
            return dialLaunch(ctx, arg(query, b, "pkg"), arg(query, b, "name"));
        return err("不认识的 act（list / launch）");
    }

    /**
     * Column 0 of each TV_APPS row is the display name. Columns 1 and later are package alternates
     * in order of preference, and the first one that has a launch intent counts as installed.
     */
    private static String dialList(Context ctx) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        JSONArray items = new JSONArray();
        int installedN = 0;
        for (int i = 0; i < TV_APPS.length; i++) {
            String foundPkg = "";
            String label = "";
            // j starts at 1 so that the display name in column 0 is never probed as a package.
            for (int j = 1; j < TV_APPS[i].length; j++) {
                String p = TV_APPS[i][j];
                Intent probe = null;
                try {
                    // A null intent, whether from a missing package or from package visibility,
                    // and any thrown error are treated the same way: that package was not found.
                    probe = pm.getLaunchIntentForPackage(p);
                } catch (Throwable ignored) {
                }
                if (probe != null) {
                    foundPkg = p;
                    // The label comes from PackageManager when it can be read. Otherwise it falls
                    // back to the table's display name.
                    label = labelOf(pm, p, TV_APPS[i][0]);
                    break;
                }
            }
            JSONObject o = new JSONObject();
            o.put("name", TV_APPS[i][0]);
            o.put("installed", foundPkg.length() > 0);
            // When no alternate is found, pkg and launch_url fall back to the first alternate in
            // column 1, so the client still has a package it can try to launch.
            o.put("pkg", foundPkg.length() > 0 ? foundPkg : TV_APPS[i][1]);
            // packages lists every alternate in the row, joined with ", ", whether or not it was
            // found.
            o.put("packages", joinFrom(TV_APPS[i], 1));
            o.put("label", label.length() > 0 ? label : TV_APPS[i][0]);
            o.put("launch_url", "/api/f/proto/dial?act=launch&pkg="
                    + enc(foundPkg.length() > 0 ? foundPkg : TV_APPS[i][1]));
            // 包可见性受限时查不到不等于没装，所以每项都给启动路径
            o.put("try_anyway", true);
            if (foundPkg.length() > 0) installedN++;
            items.put(o);
        }
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("items", items);
        r.put("count", items.length());
        r.put("installed_count", installedN);
        // Android 11(API 30) 起，按包名查启动入口受包可见性约束
        r.put("visibility_limited", Build.VERSION.SDK_INT >= 30);
        r.put("launch_api", "/api/f/proto/dial?act=launch&pkg=包名");
        r.put("message", installedN > 0
                ? "清单里查到 " + installedN + " 个可启动的大屏应用"
                : "清单里没查到可启动入口（系统可能把已装应用藏起来了），可以直接点某项启动再试");
        r.put("note", "只按固定包名清单逐个查启动入口，不做全盘扫描。Android 11 起第三方应用默认看不到别的应用，"
                + "这里没列出来不等于一定没装：每项都带 launch_url，直接调 act=launch 用包名还能拉一次，能起来就说明装了。"
                + "列表和拉起都只是「打开应用」，不会替你选片播放。");
        r.put("confidence", "medium");
        return r.toString();
    }

    /**
     * The target is resolved in this order: an explicit pkg first, and otherwise a name matched
     * against the table. name is always set when pkg is non-empty, because displayNameOfPkg
     * returns the package itself when it has no table entry.
     */
    private static String dialLaunch(Context ctx, String pkgIn, String nameIn) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        String pkg = pkgIn == null ? "" : pkgIn.trim();
        String name = "";
        if (pkg.length() > 0) {
            name = displayNameOfPkg(pkg);
        } else if (nameIn != null && nameIn.trim().length() > 0) {
            String want = nameIn.trim();
            for (int i = 0; i < TV_APPS.length; i++) {
                String n = TV_APPS[i][0];
                // A match is a case-insensitive equal name, or a case-sensitive containment in
                // either direction. A query that is part of a table name matches, and so does
                // longer text that contains a whole table name. The first matching row wins.
                if (n.equalsIgnoreCase(want) || n.indexOf(want) >= 0 || want.indexOf(n) >= 0) {
                    // A name match always takes column 1 and does not check which alternate is
                    // installed. If that package is absent, every launch attempt fails even when
                    // column 2 is installed.
                    pkg = TV_APPS[i][1];
                    name = n;
                    break;
                }
            }
        }
        if (pkg.length() == 0) return err("要启动哪个应用？带 pkg（包名）或 name（应用名）");
        if (name.length() == 0) name = labelOf(pm, pkg, pkg);

        // 依次尝试：包管理器给的启动入口，再按包名隐式启动 LEANBACK_LAUNCHER，最后 LAUNCHER；
        // 只有 ActivityNotFound 才换下一条。
        String via = "";
        Throwable lastErr = null;
        // There are at most three attempts: the PackageManager launch intent when one is returned,
        // then two implicit intents scoped to the package. tn counts the filled slots.
        Intent[] tries = new Intent[3];
        String[] tryLabel = new String[3];
        int tn = 0;
        Intent launchIntent = null;
        try {
            // This holds whatever launch intent PackageManager returns, which need not be a
            // leanback one. Null or an exception just drops this attempt.
            launchIntent = pm.getLaunchIntentForPackage(pkg);
        } catch (Throwable e) { // 包可见性被系统挡了也算没查到
        }
        if (launchIntent != null) {
            tries[tn] = launchIntent;
            tryLabel[tn] = "getLaunchIntentForPackage";
            tn++;
        }
        Intent implicitLb = new Intent(Intent.ACTION_MAIN);
        implicitLb.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        implicitLb.setPackage(pkg);
        tries[tn] = implicitLb;
        tryLabel[tn] = "按包名隐式启动（MAIN/LEANBACK_LAUNCHER）";
        tn++;
        Intent implicitL = new Intent(Intent.ACTION_MAIN);
        implicitL.addCategory(Intent.CATEGORY_LAUNCHER);
        implicitL.setPackage(pkg);
        tryLabel[tn] = "按包名隐式启动（MAIN/LAUNCHER）";
        tries[tn] = implicitL;
        tn++;

        // The attempts run in order. FLAG_ACTIVITY_NEW_TASK is added because Android requires it
        // when an activity is started from a non-Activity Context. A success clears lastErr and
        // records its label in via.
        for (int i = 0; i < tn; i++) {
            Intent it = tries[i];
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(it);
                lastErr = null;
                via = tryLabel[i];
                break;
            } catch (Throwable e) {
                lastErr = e;
                via = tryLabel[i];
                // Only an exception whose class name contains ActivityNotFound moves on to the
                // next attempt. Any other failure, such as a security refusal, ends the loop at
                // once, and that error is the one reported.
                if (e.getClass().getName().indexOf("ActivityNotFound") < 0) break;
            }
        }
        // A non-null lastErr means every attempt ended in not-found, or some other error stopped
        // the loop. In both cases the caller gets the failure JSON instead of the success JSON.
        if (lastErr != null) return dialFail(name, pkg, lastErr);
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("launched", true);
        r.put("app", name);
        r.put("pkg", pkg);
        r.put("via", via);
        r.put("message", "已经在电视上打开 " + name);
        r.put("note", "这是本机直接拉起已装应用，不是远程 DIAL 协议：DIAL 需要电视厂商开放 56789 端口并信任调用方，"
                + "绝大多数电视没有。应用起来后还要在应用里自己选片，本接口不会替你点播。");
        r.put("confidence", "high");
        return r.toString();
    }

    /**
     * The failure is classified by exception class name, in the same way as the retry loop. A
     * not-found is described as "not installed", and any other error as a refused launch.
     */
    private static String dialFail(String name, String pkg, Throwable e) {
        try {
            String cls = e == null ? "" : e.getClass().getName();
            boolean notFound = cls.indexOf("ActivityNotFound") >= 0;
            JSONObject r = new JSONObject();
            r.put("ok", false);
            r.put("app", name);
            r.put("pkg", pkg);
            r.put("message", notFound ? "这台电视没装 " + name : "拉不起 " + name + "：" + brief(e));
            if (notFound) {
                r.put("reason", "包管理器里没有 " + pkg + " 的启动入口，按包名隐式启动也抛了 ActivityNotFoundException。"
                        + (Build.VERSION.SDK_INT >= 30
                        ? "Android 11 起第三方应用默认看不到别的应用，理论上存在「装了但被系统藏起来」；"
                        + "但连启动都失败，基本可以判定没装。"
                        : "系统里确实没有这个包。"));
            } else {
                r.put("reason", "系统拒绝了启动请求（" + brief(e) + "）。Android 14 起"
                        + "对后台启动界面有限制，电视端界面不在前台时会被拦；也可能这个包装了但没有可启动的界面。");
            }
            r.put("alternative", "用遥控器到电视自带的应用商店搜「" + name + "」安装；"
                    + "或者用手机上的同名 App 播放，点播放器右上角的「投屏 / TV」按钮走 DLNA，本软件能把画面接过来。");
            // Confidence is high only for a not-found below API 30, where package visibility
            // cannot hide an installed app. Every other case is medium.
            r.put("confidence", notFound && Build.VERSION.SDK_INT < 30 ? "high" : "medium");
            return r.toString();
        } catch (Throwable ignored) {
            // This is only reached if building the JSON itself throws. It falls back to the plain
            // error shape.
            return err("拉起失败：" + brief(e));
        }
    }

    /** 包名反查清单里的显示名；不在清单里就原样返回包名。 */
    private static String displayNameOfPkg(String pkg) {
        // This is a linear scan over every alternate column. It returns the display name of the
        // first row that lists pkg.
        for (int i = 0; i < TV_APPS.length; i++)
            for (int j = 1; j < TV_APPS[i].length; j++)
                if (TV_APPS[i][j].equals(pkg)) return TV_APPS[i][0];
        return pkg;
    }

    private static String labelOf(PackageManager pm, String pkg, String fallback) {
        try {
            // getApplicationInfo throws when the package is missing or hidden. That exception, and
            // a blank or null label, all fall back to the caller's fallback string.
            CharSequence l = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            String s = l == null ? "" : l.toString().trim();
            return s.length() > 0 ? s : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Joins the array from index from onward, putting ", " between items. For example,
     * {"X","a","b"} with from 1 gives "a, b", and a from past the end gives "".
     */
    private static String joinFrom(String[] arr, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < arr.length; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    // ==================== AirPlay ====================

    private static final int[] AIRPLAY_PORTS = {7000, 7001};

    /**
     * There are two modes. A non-empty act other than "status" is a write (on/off). An empty act
     * or "status" runs the read-only probe.
     */
    private static String airplay(Context ctx, String query, String body) {
        String act = "";
        JSONObject b = null;
        try {
            // If parsing fails, act is left empty, so a broken request falls into the read-only
            // probe and never into a write.
            b = bodyJson(body);
            act = arg(query, b, "act");
        } catch (Throwable e) {
            Log.w(TAG, "airplay 参数解析失败：" + e);
            act = "";
        }
        // 写操作：开关接收端
        if (act.length() > 0 && !act.equals("status")) {
            try {
                if (act.equals("on") || act.equals("enable")) {
                    // Port 0 is a sentinel meaning "keep the stored port".
                    int port = 0; // 0 = 不改，用当前设置
                    try {
                        // A missing or non-numeric port makes parseInt throw, which leaves 0, so
                        // the stored port is used.
                        port = Integer.parseInt(arg(query, b, "port"));
                    } catch (Throwable ignored) {
                    }
                    // The range check runs only for a non-zero port. For example, 80 is rejected
                    // and 0 passes untouched.
                    if (port != 0 && (port < 1024 || port > 65535))
                        return err("AirPlay 接收端口要在 1024 到 65535 之间，收到 " + port);
                    if (port == K.WEB_PORT) // 和本控制台同端口会顶掉控制台
                        return err("端口 " + port + " 已被 Web 控制台占用，AirPlay 请换一个独立端口");
                    // The flag and any new port are saved before start, because start is passed
                    // Prefs.airplayPort(). That value is then the freshly stored port when one was
                    // given.
                    Prefs.setAirplayOn(true);
                    if (port > 0) Prefs.setAirplayPort(port);
                    // ok is passed straight through from start. On failure, lastError is added
                    // both as a field and inside the message.
                    boolean ok = AirPlayReceiver.start(ctx, Prefs.airplayPort());
                    JSONObject r = new JSONObject();
                    r.put("ok", ok);
                    r.put("receiver", AirPlayReceiver.status());
                    if (!ok) {
                        r.put("error", AirPlayReceiver.lastError());
                        r.put("message", "AirPlay 接收端没起来：" + AirPlayReceiver.lastError()
                                + "（端口被占用或没有网络权限）；端口 " + Prefs.airplayPort());
                    }
                    return r.toString();
                }
                if (act.equals("off") || act.equals("disable")) {
                    // The off flag is saved before the receiver is stopped, and ok is always true,
                    // whatever stop did.
                    Prefs.setAirplayOn(false);
                    AirPlayReceiver.stop();
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("receiver", AirPlayReceiver.status());
                    return r.toString();
                }
                return err("不认识的 act（status / on / off）");
            } catch (Throwable e) {
                Log.w(TAG, "airplay 控制失败：" + e);
                return err("开关 AirPlay 接收端失败：" + brief(e));
            }
        }
        // 读操作：能力探测 + 官方路径说明
        try {
            // 先读本机控制台 /api/status 里 NativeProbe 的结论：
            // airplay_port > 0 ⇒ 原生支持；已探测但 =0 ⇒ 不支持；未获取 ⇒ 未知。
            JSONObject st = httpText("http://127.0.0.1:" + K.WEB_PORT + "/api/status", 2500);
            // js stays null unless the status call returned HTTP 200 with a body that parses as
            // JSON.
            JSONObject js = null;
            if (st.optInt("status", 0) == 200) {
                try {
                    js = new JSONObject(st.optString("text", ""));
                } catch (Throwable ignored) {
                }
            }
            // statusOk also requires "ok":true inside the body. Without it, native port and TV IP
            // are both ignored.
            boolean statusOk = js != null && js.optBoolean("ok", false);
            JSONObject native_ = statusOk ? js.optJSONObject("native") : null;
            // nport 0 is ambiguous on its own. Combined with statusOk, it means "probed and not
            // found"; without statusOk, it means "no data".
            int nport = native_ == null ? 0 : native_.optInt("airplay_port", 0);
            String nid = native_ == null ? "" : native_.optString("airplay_id", "");

            // 复核：应用层自己往本机回环与电视 IP 探一次 /info。
            String tvIp = statusOk ? js.optString("ip", "") : "";
            JSONArray evidence = new JSONArray();
            boolean foundLive = false;
            String liveUrl = "";
            String liveDeviceId = "";
            int probes = 0;
            int refused = 0;
            // Loopback is probed first and then the TV IP from the status reply. An empty IP is
            // skipped, so loopback is always probed.
            String[] hosts = {"127.0.0.1", tvIp};
            for (String host : hosts) {
                // Probing stops at the first live /info. evidence keeps every probe made,
                // including the failed ones.
                if (foundLive) break;
                if (host == null || host.length() == 0) continue;
                for (int p : AIRPLAY_PORTS) {
                    JSONObject item = probeAirplayInfo(host, p);
                    evidence.put(item);
                    probes++;
                    if (item.optBoolean("airplay", false)) {
                        foundLive = true;
                        liveUrl = item.optString("url", "");
                        liveDeviceId = item.optString("device_id", "");
                        break;
                    }
                    // refused counts only probes that failed with a connection refusal. Timeouts,
                    // other errors and non-matching replies are not counted.
                    if (item.optBoolean("refused", false)) refused++;
                }
            }

            String level, levelText, reason;
            // The grading is: a live /info or a positive nport means supported; otherwise a
            // healthy status reply means unsupported; otherwise unknown. For example, if the
            // status call fails and both loopback ports refuse, the result is unknown.
            if (foundLive || nport > 0) {
                level = "supported";
                levelText = "原生支持";
                reason = foundLive ? "本机 " + liveUrl
                        + " 的 /info 返回了 AirPlay 身份字段，说明电视固件自带接收端。"
                        : "本机控制台的 NativeProbe 已在端口 " + nport + " 探到 AirPlay 接收端。";
            } else if (statusOk && nport == 0) {
                level = "unsupported";
                levelText = "不支持";
                // Loopback is always probed and nothing was live on this branch, so probes is at
                // least 2. refused == probes means every port answered with a refusal.
                if (probes > 0 && refused == probes) {
                    reason = "本机控制台正常，但 NativeProbe 没探到接收端，7000/7001 两个端口的 /info 也都被拒绝，"
                            + "判定这台电视没有内置 AirPlay。";
                } else {
                    reason = "本机控制台正常，NativeProbe 没探到 AirPlay 接收端，判定这台电视没有内置 AirPlay。";
                }
            } else {
                level = "unknown";
                levelText = "探测不到";
                reason = "本机控制台 http://127.0.0.1:8099/api/status 没有正常回应（"
                        + (st.optString("error", "").length() > 0 ? st.optString("error", "") : "状态未知")
                        + "），而 AirPlay 可能只绑局域网地址，所以这次不能下结论。";
            }

            JSONObject j = new JSONObject();
            j.put("ok", true);
            // receive_supported reflects only whether this app's own receiver is running,
            // independent of the native level computed above.
            j.put("receive_supported", AirPlayReceiver.running());
            j.put("receiver", AirPlayReceiver.status());
            // 接收能力：本软件自己实现的接收端，iPhone 上点 AirPlay 就能用
            j.put("message", AirPlayReceiver.running()
                    ? "本软件自己是 AirPlay 接收端（端口 " + AirPlayReceiver.port()
                            + "，可收视频/照片推送）；屏幕镜像仍走这台电视的原生能力：" + levelText
                    : "本软件的 AirPlay 接收端没起来；这台电视的原生 AirPlay：" + levelText);
            j.put("reason", "视频推送、照片推送、播放/暂停/拖动/停止这几项是明文 HTTP 协议，"
                    + "我们自己实现了接收端（AirPlayReceiver），iPhone 上点 AirPlay 就能用。"
                    + "只做不了的是一件事：控制中心里的「屏幕镜像」——它走 FairPlay 加密信道，"
                    + "密钥交换需要苹果 MFi 芯片里的证书，应用层没有任何合法手段替代。"
                    + "另外 DRM 版权内容同理，key 在内容方的 license server 上。");
            j.put("alternative", "iPhone / iPad：控制中心 → 屏幕镜像 → 选电视名字；"
                    + "Mac：菜单栏控制中心 → 屏幕镜像。列表里出现电视，说明走的就是电视自带的接收端，"
                    + "比任何第三方 App 都稳。");
            j.put("confidence", "high");
            JSONObject n = new JSONObject();
            n.put("level", level);
            n.put("level_text", levelText);
            n.put("reason", reason);
            // The confidence is low for unknown. It is medium for unsupported when at least one
            // probe failed in a way other than refusal; for example, 4 probes with 3 refused and 1
            // timeout. In all other cases it is high.
            n.put("confidence", level.equals("unknown") ? "low"
                    : level.equals("unsupported") && probes > 0 && refused < probes ? "medium" : "high");
            n.put("airplay_port", nport);
            // The device id prefers the value read from a live /info and otherwise uses airplay_id
            // from the status reply, which may be empty.
            n.put("device_id", foundLive && liveDeviceId.length() > 0 ? liveDeviceId : nid);
            n.put("how", "先读本机 /api/status 里 NativeProbe 扫描到的 airplay_port，"
                    + "再自己往 127.0.0.1 与电视 IP 的 7000/7001 发一次 /info 复核；"
                    + "两处都不通才算不支持。没有改 NativeProbe。");
            n.put("evidence", evidence);
            n.put("status_ok", statusOk);
            j.put("native", n);
            // AirPlay 2 只展示可用性——由固件/授权决定，软件层没有开关可拨
            JSONObject a2 = new JSONObject();
            // available can only be "unknown" or "no", because the /info check cannot tell
            // versions apart. switchable is always false.
            a2.put("available", "supported".equals(level) ? "unknown" : "no");
            a2.put("available_text", "supported".equals(level)
                    ? "可能支持：原生接收端在线，但 /info 不暴露协议版本，无法断言是 AirPlay 2"
                    : "不可用：本机没探到原生接收端，AirPlay 2 无从谈起");
            a2.put("switchable", false);
            a2.put("note", "只展示可用性：AirPlay 2 的多房间与镜像由电视固件和苹果授权决定，"
                    + "应用层没有开关可拨，这里也不做假开关。");
            j.put("airplay2", a2);
            // 推送媒体地址：交给 /api/cast 让电视直接播
            JSONObject mp = new JSONObject();
            mp.put("supported", true);
            mp.put("kind", "把媒体地址交给电视直接播（不是 AirPlay 协议，效果等同）");
            mp.put("step1", "拿到那个视频的地址：HLS 是 .m3u8，普通视频是 .mp4");
            mp.put("step2", "GET /api/cast?url=<地址> —— 电视用系统播放器拉流，硬解、4K、HDR 该有的都有");
            mp.put("step3", "手上只有分享页（不是直链）时，先 GET /api/f/web/resolve?url=<分享页>，"
                    + "它会把页面里写着的 m3u8 / mp4 捞出来、逐条 HEAD 验活，再交给 /api/cast");
            mp.put("why_not_airplay", "真正的 AirPlay 推送，地址是由系统在受保护的信道里交给接收端的，"
                    + "还要过 FairPlay 的配对；我们是普通应用，接不到那条信道。但推送的效果取决于"
                    + "「接收端能不能拉到这个流」，不取决于协议本身 —— 所以对不带 DRM 的片源，这两条路看起来没有区别。");
            mp.put("works_when", "不带 DRM 的公开地址：自家 NAS、监控、直播源、网页里的 mp4/m3u8。"
                    + "iPhone 上「分享 → 拷贝链接」拿到的通常就是这种。");
            mp.put("not_work_when", "Netflix / Disney+ 这类：地址带一次性签名并经 FairPlay 加密，"
                    + "换任何非授权接收端都放不了，包括我们。这不是能力问题，是授权问题。");
            j.put("media_push", mp);
            // This text depends only on nport from the status reply, not on the app's own /info
            // probes.
            j.put("native_announce", nport > 0
                    ? "已探到电视自带的 AirPlay 接收端（端口 " + nport + "）。"
                            + "本软件会用同一个端口把这个服务也宣告一份，好处是 iOS 列表里更容易认出这台电视；"
                            + "实际接收仍由电视固件完成，我们不碰那个流。"
                    : "没有探到电视自带的接收端，所以不做任何 AirPlay 宣告 —— 宣告了却接不住，"
                            + "iPhone 会一直停在「连接中」，比不出现更糟。");
            return j.toString();
        } catch (Throwable e) {
            return err("AirPlay 探测失败：" + brief(e));
        }
    }

    /** 应用层直探一层 AirPlay /info（独立端口；不碰任何第三方进程）。
     *  /info 的 plist 可能是 XML 也可能退化成文本，两种都按字符串提关键字段。 */
    private static JSONObject probeAirplayInfo(String host, int port) {
        // The url, host and port fields are written first, so a caller can still tell which target
        // a failed probe belongs to. The fetch uses a 1200 ms timeout.
        JSONObject o = new JSONObject();
        try {
            String u = "http://" + host + ":" + port + "/info";
            o.put("url", u);
            o.put("host", host);
            o.put("port", port);
            JSONObject r = httpText(u, 1200);
            String text = r.optString("text", "");
            String low = text.toLowerCase(Locale.US);
            // A probe is positive only on HTTP 200 with at least one identity marker in the
            // lowercased body. A plain 200 page without the markers does not count.
            boolean airplay = r.optInt("status", 0) == 200
                    && (low.indexOf("deviceid") >= 0 || low.indexOf("features") >= 0
                    || low.indexOf("audiolatencies") >= 0 || low.indexOf("srcvers") >= 0);
            o.put("airplay", airplay);
            o.put("status", r.optInt("status", 0));
            o.put("error", r.optString("error", ""));
            // refused comes from httpText's error_kind, which is what lets the caller tell "all
            // refused" apart from timeouts.
            o.put("refused", "refused".equals(r.optString("error_kind", "")));
            // plistValue matches keys ignoring case, as detection above does, so "deviceID" is
            // found.
            o.put("device_id", plistValue(text, "deviceid"));
            o.put("model", plistValue(text, "model"));
        } catch (Throwable e) {
            try {
                o.put("airplay", false);
                o.put("error", brief(e));
            } catch (Throwable ignored) {
            }
        }
        return o;
    }

    /**
     * Two layouts are handled. The XML form takes the first <string> after <key>key</key>. The
     * text form takes the rest of the line after "key = ". For example, "deviceid = AA\nmodel = X"
     * with key deviceid gives "AA". Keys match ignoring case.
     */
    private static String plistValue(String text, String key) {
        if (text == null || text.length() == 0) return "";
        String low = text.toLowerCase(Locale.US);
        key = key.toLowerCase(Locale.US);
        int i = low.indexOf("<key>" + key + "</key>");
        if (i < 0) {
            int p = low.indexOf(key + " = ");
            if (p < 0) return "";
            int e = text.indexOf('\n', p);
            // Adding key.length() + 3 skips the key plus " = ". When there is no newline after it,
            // the value runs to the end of the text.
            String out = e > p ? text.substring(p + key.length() + 3, e) : text.substring(p + key.length() + 3);
            return out.trim();
        }
        int s = text.indexOf("<string>", i);
        if (s < 0) return "";
        s += "<string>".length();
        int e = text.indexOf("</string>", s);
        if (e < 0) return "";
        return text.substring(s, e).trim();
    }

    // ==================== 地址路由 ====================

    private static String route(String query, String body) throws Exception {
        // The url comes from the query or the JSON body. normalizeRouteUrl throws on empty input
        // or a rejected scheme, and handle turns that into an error reply.
        String raw = arg(query, bodyJson(body), "url");
        String url = normalizeRouteUrl(raw);
        // low is the whole lowercased URL, so the host and signature tests below also match text
        // in the path or query.
        String low = url.toLowerCase(Locale.US);
        String ext = extOf(url);
        String scheme = schemeOf(url);
        String kind;
        String kindText;
        String why;
        String confidence;
        JSONArray warnings = new JSONArray();

        // The order of checks decides the kind: scheme first, then share hosts and video sites,
        // then extensions, and signatures last. A video-site URL ending in .html is "site", not
        // "page", and a signed .mp4 is "video".
        if (scheme.equals("rtmp") || scheme.equals("rtmps")) {
            kind = "rtmp";
            kindText = "RTMP 推流地址";
            why = "rtmp:// 是推流协议不是 HTTP 文件，电视原生渲染器基本不支持，本机播放器也只在个别芯片上能解。";
            confidence = "high";
        } else if (isShareHost(low)) {
            kind = "netdisk";
            kindText = "网盘分享页";
            why = "域名落在网盘，路径像分享页：这是网页，直链要登录态换签名地址，投屏器拿不到。";
            confidence = "high";
            warnings.put("分享页需要登录态；本站不代登录、不解析、不猜提取码。");
        } else if (isVideoSite(low)) {
            kind = "site";
            kindText = "视频网站播放页";
            why = "域名是视频网站，地址是播放页而不是媒体文件：正片地址要登录、会员与 DRM 授权，应用层拿不到可投的流。";
            confidence = "high";
            warnings.put("不解析视频站、不破解 DRM、不绕过会员；请用 App 自带的投屏按钮。");
        } else if (ext.equals("m3u8") || low.indexOf(".m3u8") >= 0) {
            kind = "hls";
            kindText = "HLS 直播/点播清单";
            why = "扩展名或路径里带 m3u8，是 HLS 清单；电视原生渲染器与 MediaPlayer 大多支持。";
            confidence = "high";
            warnings.put("直播地址常带时效签名，过期会 403 或断流，要回来源重新取。");
        } else if (ext.equals("mpd")) {
            kind = "dash";
            kindText = "DASH 清单";
            why = "mpd 是 DASH 清单，只有部分新电视的渲染器与芯片支持，老电视失败率高。";
            confidence = "medium";
        } else if (isVideoExt(ext)) {
            kind = "video";
            kindText = "普通视频文件（" + ext + "）";
            why = "看起来是完整视频文件，扩展名 " + ext + "；能否出画面取决于编码，H.264 加 AAC 最稳。";
            confidence = "high";
        } else if (isHardExt(ext)) {
            kind = "video_hard";
            kindText = "冷门容器的视频（" + ext + "）";
            why = "扩展名 " + ext + " 不是 DLNA 渲染器常见的组合，电视不一定带这个解复用器，先本机播放器试更实际。";
            confidence = "medium";
        } else if (isAudioExt(ext)) {
            kind = "audio";
            kindText = "音频文件（" + ext + "）";
            why = "是音频文件，DLNA 渲染器普遍支持 mp3 与 aac，电视音响或屏幕都能出。";
            confidence = "high";
        } else if (isImageExt(ext)) {
            kind = "image";
            kindText = "图片（" + ext + "）";
            why = "是图片，DLNA 图片推送多数电视支持，但本机播放器只做音视频，不接图片。";
            confidence = "medium";
        } else if (isWebExt(ext)) {
            kind = "page";
            kindText = "网页（" + ext + "）";
            why = "这是 HTML 网页，播放器只吃媒体流，把网页交给它只会黑屏；只能用浏览器打开。";
            confidence = "high";
        } else if (hasSign(low)) {
            kind = "signed";
            kindText = "带签名的直链（没有扩展名）";
            why = "地址里带签名或时效参数，通常是没有扩展名的临时直链，先按媒体直接投，失败再换本机播放器。";
            confidence = "medium";
        } else {
            kind = "unknown";
            kindText = "看不准的内容地址";
            why = "没有扩展名也没有签名特征，无法从地址判断类型；先投一次最快，失败就用 /api/f/web/check 看 Content-Type。";
            confidence = "low";
        }

        // The order in which each branch adds paths is the ranking itself. Every branch adds all
        // four ids exactly once.
        JSONArray paths = new JSONArray();
        if (kind.equals("hls")) {
            addDmr(paths, "high", "m3u8 是 HLS 清单，电视原生渲染器大多直接吃，是最省事的一条");
            addPlayer(paths, "medium", "原生渲染器被占用或不应答时，本机 MediaPlayer 也能解 HLS");
            addBrowser(paths, "low", "浏览器打开清单多半只显示文本，除非装了 HLS 播放器");
            addDownload(paths, "none", "下到的是清单不是视频，分片还得逐个取，不推荐");
        } else if (kind.equals("dash")) {
            addDmr(paths, "medium", "MPD 只有部分新电视的渲染器支持，先试一次");
            addPlayer(paths, "medium", "本机 MediaPlayer 对 DASH 的支持看芯片，失败率不低");
            addBrowser(paths, "low", "浏览器没有 DASH 播放器就只剩一片空白");
            addDownload(paths, "none", "MPD 是清单，下载不到成片");
        } else if (kind.equals("video")) {
            addDmr(paths, "high", "mp4 加 H.264/AAC 是 DLNA 最通用的组合，成功率最高");
            addPlayer(paths, "high", "同样走 /api/cast，原生渲染器不应答时落到本机播放器");
            addBrowser(paths, "medium", "浏览器能边下边播，但只是小窗看，没有投屏意义");
            addDownload(paths, "low", "最稳但最慢，还要占手机空间");
        } else if (kind.equals("video_hard")) {
            addPlayer(paths, "medium", "冷门容器先在本机播放器试，能出画面再谈稳定投屏");
            addDmr(paths, "low", "原生渲染器通常只报 mp4 与 mpeg-ts，协商阶段就可能失败");
            addDownload(paths, "medium", "下载后用支持该格式的播放器看，或转码成 mp4 再投");
            addBrowser(paths, "low", "浏览器对 mkv/avi 支持很差，基本放不了");
        } else if (kind.equals("audio")) {
            addDmr(paths, "high", "DLNA 渲染器普遍支持 mp3 与 aac，音频最省事");
            addPlayer(paths, "high", "本机播放器同样能放，DMR 不应答时自动接手");
            addBrowser(paths, "medium", "浏览器能直接播放音频，但没有投屏按钮");
            addDownload(paths, "low", "下载没必要，直接播就行");
        } else if (kind.equals("image")) {
            addDmr(paths, "medium", "DLNA 图片推送多数电视支持，但不是所有渲染器都实现");
            addBrowser(paths, "medium", "浏览器看图最稳，只是画面在电脑或手机上");
            addDownload(paths, "low", "图片下载再传没必要，直接看更快");
            addPlayer(paths, "none", "本机播放器只做音视频，不接图片");
        } else if (kind.equals("page")) {
            addBrowser(paths, "high", "网页只能靠浏览器渲染，播放器拿到 HTML 只会黑屏");
            addDownload(paths, "low", "html 下下来也没意义，还得有浏览器打开");
            addDmr(paths, "none", "DMR 只收媒体流，收到网页会直接报错");
            addPlayer(paths, "none", "本机播放器不解析网页");
        } else if (kind.equals("netdisk")) {
            addBrowser(paths, "medium", "分享页本身是网页，能在浏览器里打开，但取流要登录，投不了");
            addDownload(paths, "low", "要登录态才能下载，本站不代登录");
            addDmr(paths, "none", "播放器拿不到带签名的直链，投上去只会 403 或黑屏");
            addPlayer(paths, "none", "同上，本机播放器也没有登录态");
        } else if (kind.equals("site")) {
            addBrowser(paths, "medium", "播放页能打开，正片能不能看取决于登录与会员，投屏器拿不到流");
            addDownload(paths, "low", "视频站不提供普通下载，DRM 内容下了也解不开");
            addDmr(paths, "none", "没有可投的媒体地址");
            addPlayer(paths, "none", "没有可投的媒体地址");
        } else if (kind.equals("rtmp")) {
            addDownload(paths, "medium", "只能先录下来或转成 http 的 flv/m3u8，再走投屏");
            addPlayer(paths, "low", "个别芯片的 MediaPlayer 支持 rtmp，但成功率很低");
            addBrowser(paths, "low", "浏览器不支持 rtmp，除非装 Flash 时代的插件");
            addDmr(paths, "none", "DLNA 渲染器基本不支持 RTMP");
        } else { // signed / unknown
            addDmr(paths, "medium", "可能是带签名的直链，先按媒体直接投，成本最低");
            addPlayer(paths, "medium", "DMR 不应答时用本机播放器再试一次，能排掉渲染器的问题");
            addBrowser(paths, "low", "浏览器只能看，投不到电视");
            addDownload(paths, "low", "前两条都失败再下载，最慢但最能确认文件本身有没有问题");
        }
        // rank is the 1-based position in paths, so the first path added gets rank 1.
        for (int i = 0; i < paths.length(); i++) {
            JSONObject o = paths.optJSONObject(i);
            if (o != null) o.put("rank", i + 1);
        }

        JSONArray evidence = new JSONArray();
        evidence.put("协议：" + scheme);
        evidence.put("扩展名：" + (ext.length() > 0 ? ext : "无"));
        if (isShareHost(low)) evidence.put("域名特征：命中网盘清单");
        if (isVideoSite(low)) evidence.put("域名特征：命中视频网站清单");
        if (hasSign(low)) evidence.put("参数特征：带签名或时效参数");
        // Every branch adds four paths, so top is never null here and recommended is the first
        // path's id.
        JSONObject top = paths.optJSONObject(0);
        String rec = top == null ? "" : top.optString("id", "");
        String recName = top == null ? "" : top.optString("name", "");

        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("url", url);
        r.put("kind", kind);
        r.put("kind_text", kindText);
        r.put("recommended", rec);
        r.put("paths", paths);
        r.put("why", why);
        r.put("evidence", evidence);
        r.put("warnings", warnings);
        // checked is always false, because this endpoint makes no network request.
        r.put("checked", false);
        r.put("confidence", confidence);
        r.put("cast_api", "/api/cast");
        // The normalized URL is percent-encoded so it can be embedded as a single query value.
        r.put("check_api", "/api/f/web/check?url=" + enc(url));
        r.put("message", "按地址判断建议走「" + recName + "」");
        r.put("note", "纯逻辑判断，没有联网：只看协议、扩展名、域名特征与签名参数。"
                + "真正能不能放，先用 /api/f/web/check 探一次（它看 Content-Type），"
                + "最终仍以投一次的结果为准。");
        return r.toString();
    }

    private static void addDmr(JSONArray a, String fit, String reason) throws Exception {
        a.put(routePath("dmr", "原生 DMR 转发（电视自带接收端）", fit, reason,
                "点「投到电视」，或直接 GET /api/cast?url=编码后的地址；电视原生渲染器先接。"));
    }

    private static void addPlayer(JSONArray a, String fit, String reason) throws Exception {
        a.put(routePath("player", "本机播放器（应用内 PlayerActivity）", fit, reason,
                "同样调 /api/cast，原生渲染器没应答时自动落到本机播放器。"));
    }

    private static void addBrowser(JSONArray a, String fit, String reason) throws Exception {
        a.put(routePath("browser", "浏览器直连", fit, reason,
                "电脑或手机浏览器打开 http://电视IP:8099/m 粘贴该网址；电视上已装浏览器也可以直接打开（本软件不内置浏览器）。"));
    }

    private static void addDownload(JSONArray a, String fit, String reason) throws Exception {
        a.put(routePath("download", "只能下载（下载或转码后再投）", fit, reason,
                "手机浏览器下载到本地，打开 http://电视IP:8099/m 用「传文件」上传，再点投。"));
    }

    /**
     * Builds one path entry. fit is one of high, medium, low or none, and the add helpers supply
     * the fixed id, name and how text.
     */
    private static JSONObject routePath(String id, String name, String fit,
                                        String reason, String how) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("fit", fit);
        o.put("reason", reason);
        o.put("how", how);
        return o;
    }

    /** 内容地址清洗：trim + 剥控制字符 + 无协议补 http://，协议不在白名单就报错。 */
    private static String normalizeRouteUrl(String raw) throws Exception {
        // CR, LF and tab are removed anywhere after the trim. A null input becomes "", and the
        // empty check then rejects it.
        String u = raw == null ? "" : raw.trim()
                .replace("\r", "").replace("\n", "").replace("\t", "");
        if (u.length() == 0) throw new Exception("要先给一个内容地址（url）");
        String low = u.toLowerCase(Locale.US);
        int m = u.indexOf("://");
        // A "://" inside the query of an address without scheme is not a scheme separator.
        if (m >= 0 && !u.substring(0, m).matches("[A-Za-z][A-Za-z0-9+.-]*")) m = -1;
        if (m >= 0) {
            String sch = u.substring(0, m).toLowerCase(Locale.US);
            if (!sch.equals("http") && !sch.equals("https")
                    && !sch.equals("rtmp") && !sch.equals("rtmps"))
                throw new Exception("只认 http/https/rtmp 地址，收到 " + sch + "://"
                        + "（" + u.substring(0, Math.min(12, u.length())) + "…）");
            // The scheme is rejoined with the untouched remainder, which starts at "://".
            return sch + u.substring(m); // 协议小写
        }
        if (low.startsWith("file:") || low.startsWith("javascript:") || low.startsWith("data:")
                || low.startsWith("content:") || low.startsWith("about:")
                || low.startsWith("vbscript:"))
            throw new Exception("这不是网络地址（" + u.substring(0, Math.min(12, u.length())) + "…）");
        return "http://" + u; // 没写协议：补 http 兜底
    }

    private static String schemeOf(String u) {
        int m = u == null ? -1 : u.indexOf("://");
        // m > 0 rejects an empty scheme such as "://x". After normalization a scheme is always
        // present.
        return m > 0 ? u.substring(0, m).toLowerCase(Locale.US) : "";
    }

    /** 从 URL 提扩展名：去查询串/片段，最后一段取 . 后面，超过 6 个字符不算。 */
    private static String extOf(String u) {
        if (u == null) return "";
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int h = u.indexOf('#');
        if (h >= 0) u = u.substring(0, h);
        int dot = u.lastIndexOf('.');
        int slash = u.lastIndexOf('/');
        if (dot < 0 || dot < slash || dot == u.length() - 1) return "";
        String ext = u.substring(dot + 1).toLowerCase(Locale.US);
        // Anything after the dot that is longer than six characters is not treated as an
        // extension, so it returns "".
        if (ext.length() > 6) return ""; // 太长不是扩展名
        return ext;
    }

    /**
     * The caller always passes the lowercased output of extOf, so this plain equals is enough.
     */
    private static boolean isVideoExt(String e) {
        return e.equals("mp4") || e.equals("m4v") || e.equals("mov")
                || e.equals("webm") || e.equals("ts") || e.equals("3gp");
    }

    private static boolean isHardExt(String e) {
        return e.equals("mkv") || e.equals("avi") || e.equals("flv") || e.equals("wmv")
                || e.equals("mpg") || e.equals("mpeg") || e.equals("rmvb") || e.equals("rm");
    }

    private static boolean isAudioExt(String e) {
        return e.equals("mp3") || e.equals("m4a") || e.equals("aac") || e.equals("flac")
                || e.equals("wav") || e.equals("ogg") || e.equals("opus");
    }

    private static boolean isImageExt(String e) {
        return e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("gif")
                || e.equals("bmp") || e.equals("webp");
    }

    private static boolean isWebExt(String e) {
        return e.equals("html") || e.equals("htm") || e.equals("php") || e.equals("asp")
                || e.equals("aspx") || e.equals("jsp") || e.equals("shtml") || e.equals("do");
    }

    /**
     * These are substring tests on the whole lowercased URL, so for example "access_token=" also
     * matches "token=".
     */
    private static boolean hasSign(String low) {
        return low.indexOf("sign=") >= 0 || low.indexOf("expires=") >= 0
                || low.indexOf("token=") >= 0 || low.indexOf("x-oss-") >= 0
                || low.indexOf("x-amz-") >= 0 || low.indexOf("ossaccesskeyid") >= 0;
    }

    /**
     * This matches anywhere in the URL, not only in the host, so a share domain that appears in a
     * query parameter also classifies the URL as netdisk.
     */
    private static boolean isShareHost(String low) {
        return low.indexOf("pan.baidu.com") >= 0 || low.indexOf("aliyundrive.com") >= 0
                || low.indexOf("alipan.com") >= 0 || low.indexOf("pan.quark.cn") >= 0
                || low.indexOf("123pan.") >= 0 || low.indexOf("lanzou") >= 0
                || low.indexOf("cloud.189.cn") >= 0 || low.indexOf("pan.xunlei.com") >= 0
                || low.indexOf("jianguoyun.com") >= 0;
    }

    private static boolean isVideoSite(String low) {
        return low.indexOf("bilibili.com") >= 0 || low.indexOf("iqiyi.com") >= 0
                || low.indexOf("v.qq.com") >= 0 || low.indexOf("youku.com") >= 0
                || low.indexOf("mgtv.com") >= 0 || low.indexOf("youtube.com") >= 0
                || low.indexOf("youtu.be") >= 0 || low.indexOf("netflix.com") >= 0
                || low.indexOf("douyin.com") >= 0 || low.indexOf("ixigua.com") >= 0
                || low.indexOf("miguvideo.com") >= 0 || low.indexOf("acfun.cn") >= 0
                || low.indexOf("vimeo.com") >= 0;
    }

    // ==================== 底座工具 ====================

    private static JSONObject httpText(String urlStr, int timeoutMs) {
        // Never throws. The result always has status (0 on failure), text, error and error_kind,
        // so callers can read the fields with opt* and no null checks.
        HttpURLConnection c = null;
        JSONObject o = new JSONObject();
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("GET");
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "KongCast/" + K.VERSION);
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            // Codes of 400 and above are read from the error stream, so the body of an error page
            // is still captured. That stream may be null, which leaves text empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[1024];
                int total = 0, n;
                // The body is capped at about 16 KB. The check runs before each read of up to 1024
                // bytes, so the last read can overshoot the limit by less than one buffer.
                while (total < 16384 && (n = is.read(buf, 0, buf.length)) > 0) {
                    bo.write(buf, 0, n);
                    total += n;
                }
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
            o.put("status", code);
            // The bytes are decoded as UTF-8. A multi-byte character cut off by the cap decodes as
            // a replacement character.
            o.put("text", new String(bo.toByteArray(), "UTF-8"));
            o.put("error", "");
            o.put("error_kind", ""); // refused / timeout / nohost / other
        } catch (Throwable e) {
            try {
                String ec = e.getClass().getName();
                String kind = "other";
                // The failure is classified by a substring of the class name: ConnectException
                // gives refused, SocketTimeout gives timeout, UnknownHost gives nohost, and
                // anything else gives other.
                if (ec.indexOf("ConnectException") >= 0) kind = "refused";
                else if (ec.indexOf("SocketTimeout") >= 0) kind = "timeout";
                else if (ec.indexOf("UnknownHost") >= 0) kind = "nohost";
                o.put("status", 0);
                o.put("text", "");
                o.put("error", brief(e));
                o.put("error_kind", kind);
            } catch (Throwable ignored) {
            }
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // failure.
            if (c != null) try {
                c.disconnect();
            } catch (Throwable ignored) {
            }
        }
        return o;
    }

    private static JSONObject bodyJson(String body) {
        // Only a body that starts with "{" is parsed. Arrays, plain text and invalid JSON all give
        // an empty object, never null.
        if (body == null || !body.trim().startsWith("{")) return new JSONObject();
        try {
            return new JSONObject(body);
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    /**
     * The query wins unless its decoded value is empty. For example, a query with "act=" and a
     * body with act "launch" returns "launch".
     */
    private static String arg(String query, JSONObject b, String name) {
        String v = qs(query, name);
        if (v.length() > 0) return v;
        return b != null ? b.optString(name, "") : "";
    }

    /**
     * Key matching ignores case and the first match wins. eq > 0 skips pairs with no key, such as
     * "=x". URLDecoder turns '+' into a space, and a malformed escape falls back to the raw value.
     */
    private static String qs(String query, String name) {
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).equalsIgnoreCase(name)) {
                try {
                    return URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8");
                } catch (Throwable e) {
                    return parts[i].substring(eq + 1);
                }
            }
        }
        return "";
    }

    private static String enc(String s) {
        try {
            // URLEncoder encodes a space as '+', which is replaced with %20 so the value also
            // reads correctly inside a path.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Throwable e) {
            return s;
        }
    }

    /**
     * Builds the common error shape. If JSON building throws, a fixed literal with the same two
     * fields is returned.
     */
    private static String err(String m) {
        try {
            return new JSONObject().put("ok", false).put("message", m == null ? "" : m).toString();
        } catch (Throwable e) {
            return "{\"ok\":false,\"message\":\"协议接口出错\"}";
        }
    }

    /**
     * The message is truncated to 120 characters. A null or empty message falls back to the
     * exception's toString.
     */
    private static String brief(Throwable e) {
        String m = e == null || e.getMessage() == null ? "" : e.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(e) : m;
    }
}
