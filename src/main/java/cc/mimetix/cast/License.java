/*
 * Decides whether the cast license is usable. verify posts the entered code and device details to
 * the license server, and on acceptance save stores the fields in Prefs and stamps checked_at and
 * a signature. isActive, stateText and alertText later judge expiry locally against a reference
 * time that never falls below the largest time already recorded. max_seen and the truncated
 * SHA-256 signature share one SharedPreferences file reached through store(), which is resolved
 * once and cached. persist must run after code, device id, expiry or checked_at change, or the
 * next sigOk mismatches and the license reads as inactive.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 授权管理：卡密校验、到期判断、联网复验。
 *
 * <p>到期判定点是 {@link #isExpiredAt(long)}：把 {@code expires_at} 解析成毫秒时间戳后
 * 与一个「参考时间」比较。参考时间防回拨：
 * <ul>
 *   <li>{@link #refTime} 取 {@code max(系统时间, 安装时间, 已记录的 max_seen)}，安装时间不低于 {@link #TIME_FLOOR}；</li>
 *   <li>卡密、设备号、到期时间、max_seen、checked_at 用 SHA-256 签名存到 {@code lic_sig}，
 *       {@link #isActive()} 验签失败直接判未激活。</li>
 * </ul>
 * 另外 {@link Prefs#checkedAt()} 距参考时间超过 30 天也判未激活。
 */
public final class License {

    /**
     * Written only by persist, in the same edit as lic_sig, so the stored pair always matches the
     * signature input.
     */
    private static final String KEY_MAX_SEEN = "lic_max_seen";   // 见过的最大参考时间
    private static final String KEY_SIG = "lic_sig";             // 授权字段签名

    /** 持久化步长（30 分钟）：参考时间比已存 max_seen 超出该值才重新落盘。 */
    private static final long MAX_SEEN_STEP = 1800000L;
    /** 时间地板 = 2020-01-01 UTC，安装时间低于它时按它算。 */
    private static final long TIME_FLOOR = 1577836800000L;
    private static final String PREFS_NAME = "kongcast";  // cachedSp 取自同一个 prefs 文件
    /** 签名盐。 */
    private static final String SALT = "license-salt-placeholder";

    /**
     * store() consults this only while cachedSp is still null, so a context injected after the
     * first successful lookup has no further effect.
     */
    private static Context appCtx;
    private static SharedPreferences cachedSp;   // 签名读写专用，来自 init 注入的 context 或反射拿 Prefs 的 sp
    private static boolean storeFailed;          // 反射也拿不到 → 自此不再尝试，防日志刷屏
    private static boolean sigWarned;            // 签名失败只记一次日志
    private static boolean expWarned;            // expires_at 解析失败只记一次日志

    /**
     * 注入 context，供签名读写取 SharedPreferences。
     * 不调时签名读写会从 {@link Prefs} 反射拿 sp。
     */
    public static void init(Context ctx) {
        if (ctx == null) return;
        try {
            // getApplicationContext can return null for some contexts, in which case the passed
            // context itself is kept.
            appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        } catch (Throwable t) {
            appCtx = ctx;
        }
    }

    /** 一次校验的结果。 */
    public static class Result {
        /** {@code true} = 通过（后台 code=0）；{@code false} = 校验失败。 */
        public boolean ok;
        /** 用户可读的说明文字——成功提示、失败原因、离线文案都走这里。 */
        public String message = "";
        /** 到期时间（空代表永久）。 */
        public String expiresAt = "";
        /** 剩余天数。 */
        public int daysLeft;
        /** 后台授权的最大设备数。 */
        public int maxDevices = 1;
        /** 网络异常时为 {@code true}。 */
        public boolean offline;
        /** 后台原始业务码（成功=0）；未拿到时为 -1。 */
        public int codeNum = -1;
    }

    // ===== 联网校验 =====

    /**
     * 联网校验卡密。通过时保存授权；被拒时只保存后台文案；网络异常时不改动本地授权，返回 offline。
     */
    public static Result verify(Context context, String code) {
        init(context);
        Result r = new Result();
        String c = U.upper(code);
        // Empty input is rejected before any network call and leaves the stored license untouched.
        if (c.length() == 0) {
            r.message = "请输入卡密";
            return r;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("code", c);
            body.put("device_id", DeviceId.get(context));
            body.put("device_name", U.deviceName(context));
            body.put("product", "cast");
            body.put("version", K.VERSION);
            // Any later failure, whether network, a non-JSON body or a JSON put, lands in the
            // catch and is reported as offline, so a malformed reply also keeps the stored
            // license.
            String resp = U.postJson(K.API_VERIFY, body.toString(), 12000);
            JSONObject jo = new JSONObject(resp);
            // A missing code field yields -1, which is not 0 and so counts as a rejection.
            int codeNum = jo.optInt("code", -1);
            String msg = U.str(jo, "message", "msg");
            JSONObject data = jo.optJSONObject("data");
            r.codeNum = codeNum;
            r.ok = codeNum == 0;
            r.message = msg.length() > 0 ? msg : (r.ok ? "激活成功" : "校验失败");
            if (data != null) {
                r.expiresAt = U.str(data, "expires_at", "expiresAt");
                // An absent days_left is kept as -1 to tell "unknown" from zero, and an absent
                // max_devices defaults to 1.
                r.daysLeft = data.has("days_left") ? data.optInt("days_left", 0) : -1;
                r.maxDevices = data.has("max_devices") ? data.optInt("max_devices", 1) : 1;
            }
            if (r.ok) {
                // Only an accepted result overwrites code, expiry and signature. A rejection
                // leaves activated as it was, and silentRecheck is what clears it.
                save(context, c, r);
            } else {
                // 业务码非 0：失败文案落盘，code 也进日志方便排查。
                Prefs.setServerMessage(r.message);
                L.w("License", "校验被拒：" + codeNum + " " + r.message);
            }
            return r;
        } catch (Throwable t) {
            // 不碰授权字段 → activated/sig 原样保留，离线继续跑。
            r.ok = false;
            r.offline = true;
            r.message = "连不上授权服务器，已进入离线模式（" + brief(t) + "）";
            L.w("License", "网络异常：" + t);
            return r;
        }
    }

    /** 把异常压成一句用户可读文本；截 60 字。 */
    private static String brief(Throwable t) {
        String m = t == null ? "" : String.valueOf(t.getMessage());
        // Example: a 75-character message keeps its first 60 characters, and an empty message
        // becomes the generic network text.
        if (m.length() > 60) m = m.substring(0, 60);
        return m.length() == 0 ? "网络异常" : m;
    }

    /** 保存校验通过的授权字段，并用参考时间重写 checked_at 与签名。 */
    private static void save(Context context, String code, Result r) {
        init(context);
        try {
            // The result is discarded and any error is swallowed, so saving continues even if the
            // device id lookup fails.
            DeviceId.get(context);
        } catch (Throwable ignore) {
        }
        Prefs.setCode(code);
        Prefs.setExpiresAt(r.expiresAt);
        Prefs.setDaysLeft(r.daysLeft);
        Prefs.setMaxDevices(r.maxDevices);
        Prefs.setActivated(true);
        // installedAt is set only once, on the first successful save, and later acts as a lower
        // bound in refTime.
        if (Prefs.installedAt() == 0L) Prefs.setInstalledAt(System.currentTimeMillis());
        // Using refTime instead of the raw clock keeps checked_at from being stamped earlier than
        // the largest time already seen.
        long now = refTime(maxSeenStored());
        Prefs.setCheckedAt(now);
        Prefs.setServerMessage(r.message);
        // This must follow all the setters above, because the signature is computed from the
        // values they just wrote.
        persist(now);
        L.i("License", "已保存授权 exp=" + r.expiresAt + " days=" + r.daysLeft + " maxSeen=" + now);
    }

    // ===== 状态查询 =====

    /**
     * 当前是否「已激活且未到期」：需要卡密、有效签名、未过期，且 checked_at 距参考时间不超过 30 天。
     * 参考时间落盘间隔按 {@link #MAX_SEEN_STEP} 限频。
     */
    public static boolean isActive() {
        if (!Prefs.activated()) return false;
        if (Prefs.code().length() == 0) return false;
        long stored = maxSeenStored();
        String sig = sigStored();
        // A valid signature is exactly 16 hex characters. Any other length takes this branch,
        // including the empty string returned when store() is unavailable.
        if (sig.length() != 16) {
            // 没有签名：字段齐全的旧记录补签一次，否则按未激活处理。
            boolean legacy = Prefs.code().length() >= 8
                    && Prefs.checkedAt() > 0L && Prefs.installedAt() > 0L;
            if (!legacy) {
                if (!sigWarned) {
                    sigWarned = true;
                    L.w("License", "授权记录不完整，按未激活处理");
                }
                return false;
            }
            // Signs the current fields as they stand, so from the next call on the record goes
            // through sigOk like any other.
            long now0 = refTime(stored);
            persist(now0);
            L.i("License", "旧版授权记录，已补签一次");
            return !isExpiredAt(now0) && (now0 - Prefs.checkedAt()) <= 30L * 86400000L;
        }
        // Checked against the stored max_seen, not the new reference time, because that is the
        // value the signature was computed with.
        if (!sigOk(stored)) {
            if (!sigWarned) {
                sigWarned = true;
                L.w("License", "授权签名不匹配，按未激活处理（疑似直接改过配置）");
            }
            return false;
        }
        long now = refTime(stored);
        // Writes only when the reference time has moved more than 30 minutes past the stored
        // value. With stored 10:00, a call at 10:20 writes nothing and a call at 10:31 writes. A
        // stored value of 0 always writes.
        if (stored == 0L || (now - stored) > MAX_SEEN_STEP) persist(now);
        if (isExpiredAt(now)) return false;
        long checked = Prefs.checkedAt();
        if (checked <= 0L) return false;
        // 30L makes the product a long: 2,592,000,000 ms, which would overflow an int.
        return (now - checked) <= 30L * 86400000L;  // 30 天内必须校验过
    }

    /** 是否已过期（按参考时间）。 */
    public static boolean isExpired() {
        // Reads max_seen but never writes it back, unlike isActive.
        return isExpiredAt(refTime(maxSeenStored()));
    }

    /**
     * 把 {@code expires_at} 解析成时间戳后跟 {@code now} 比。字段为空视为永不过期；
     * 解析失败按已过期处理，只记一次日志。
     */
    private static boolean isExpiredAt(long now) {
        String raw = Prefs.expiresAt();
        String exp = (raw == null ? "" : raw).trim();
        if (exp.length() == 0) return false;
        long ex = parse(exp);
        // parse returns 0 both for unreadable text and for non-positive numbers, so both count as
        // expired here.
        if (ex <= 0L) {
            if (!expWarned) {
                expWarned = true;
                L.w("License", "expires_at 无法解析，按已过期处理：" + exp);
            }
            return true;
        }
        // Strictly greater, so the license is still valid at exactly the expiry millisecond.
        return now > ex;
    }

    /**
     * 解析到期时间，按本地时区。纯数字：8 位按 {@code yyyyMMdd}，不超过 10 位按秒，否则按毫秒；
     * 其余按日期格式严格解析。解析不了返回 0。
     */
    public static long parse(String s) {
        if (s == null) return 0L;
        String t = s.trim();
        if (t.length() == 0) return 0L;
        if (allDigits(t)) {
            // An 8-digit value resolves to local midnight at the start of that day.
            if (t.length() == 8) return parseWith("yyyyMMdd", t);
            try {
                long v = Long.parseLong(t);
                // A 10-digit value is seconds and gets multiplied by 1000, as does any shorter
                // one, while 13 digits are used as milliseconds. A value too long for a long
                // throws and returns 0.
                if (t.length() <= 10) v *= 1000L;
                return v > 0L ? v : 0L;
            } catch (Throwable ignore) {
                return 0L;
            }
        }
        // T separators and slashes become the space-and-dash form. Anything past 19 characters,
        // such as fractional seconds or a zone suffix, is cut, so the time is read as local.
        String u = t.replace('T', ' ').replace('/', '-');
        if (u.length() > 19) u = u.substring(0, 19);
        // Patterns run from longest to shortest. SimpleDateFormat.parse(String) accepts a matching
        // prefix, so a minutes-only timestamp fails the first pattern and matches the second.
        long off = parseWith("yyyy-MM-dd HH:mm:ss", u);
        if (off > 0L) return off;
        off = parseWith("yyyy-MM-dd HH:mm", u);
        if (off > 0L) return off;
        return parseWith("yyyy-MM-dd", u);
    }

    /** 单个日期格式解析。{@code setLenient(false)} 防 {@code 2026-13-45} 这类日期被滚动接受。 */
    private static long parseWith(String pattern, String s) {
        try {
            // A fresh formatter on each call means no formatter state is shared between callers.
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            Date d = f.parse(s);
            return d == null ? 0L : d.getTime();
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    /** 纯数字判定。 */
    private static boolean allDigits(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** 给设置页展示的授权状态文案。 */
    public static String stateText() {
        if (!Prefs.activated()) return "未激活";
        long stored = maxSeenStored();
        // Unlike isActive, a record without a 16-character signature is reported as abnormal here
        // rather than re-signed.
        if (!sigOk(stored)) return "授权信息异常，请重新输入卡密";
        long now = refTime(stored);
        if (isExpiredAt(now)) return "已过期";
        if (Prefs.expiresAt().trim().length() == 0) return "已激活 · 永久有效";
        long ex = parse(Prefs.expiresAt());
        int left;
        if (ex > 0L) {
            long ms = ex - now;
            // Rounds partial days up: 36 hours left gives 1 + 1 = 2 days, and 1 ms left gives 1
            // day.
            left = ms > 0L ? (int) (ms / 86400000L) + 1 : 0;
        } else {
            left = Prefs.daysLeft();
            if (left < 0) left = 0;
        }
        return "已激活 · 剩余 " + left + " 天";
    }

    /**
     * 到期预警文案：已过期、今天到期或剩余 ≤ 7 天时返回提示行，否则空串。
     */
    public static String alertText() {
        try {
            if (!Prefs.activated()) return "";
            String exp = Prefs.expiresAt();
            if (exp == null || exp.trim().length() == 0) return "";
            long ex = parse(exp);
            if (ex <= 0L) return "";
            // Uses the reference time without checking the signature.
            long ms = ex - refTime(maxSeenStored());
            if (ms < 0L) return "授权已过期，输入新卡密即可恢复投屏";
            // Rounds down, unlike stateText: 36 hours gives 1 day, while 10 hours or exactly 0 ms
            // gives 0 and the "due today" text.
            long days = ms / 86400000L;
            if (days > 7L) return "";
            if (days <= 0L) return "今天到期，记得联系客服续费";
            return "还剩 " + days + " 天到期，记得联系客服续费";
        } catch (Throwable t) {
            return "";
        }
    }

    // ===== 复验 + 设备编号 =====

    /**
     * 静默复验：在后台线程里用已保存的卡密重调 {@link #verify}。
     * 离线时只记日志；被拒时停用授权并通知 {@link CastService#onLicenseLost(String)}。
     */
    public static void silentRecheck(Context ctx) {
        init(ctx);
        String code = Prefs.code();
        if (code.length() == 0) return;
        // verify makes a blocking HTTP call, hence the background thread. The code is read before
        // the thread starts.
        new Thread(() -> {
            Result r = verify(ctx, code);
            if (r.offline) {
                L.i("License", "静默复验跳过（离线）");
                return;
            }
            if (!r.ok) {
                // Only activated is cleared. Code and signature stay, so isActive fails at its
                // first check and a later successful verify restores it.
                Prefs.setActivated(false);
                L.w("License", "复验被拒，已停用授权：" + r.message);
                CastService svc = CastService.get();
                if (svc != null) {
                    svc.onLicenseLost(r.message);
                }
            }
        }, "license-recheck").start();
    }

    /**
     * 设备编号展示串（大写 + 4 字一组用 - 分隔）。优先取 {@link DeviceId}，为空时回退到 Prefs 缓存的 deviceIdRaw。
     */
    public static String deviceCode(Context context) {
        init(context);
        String raw;
        try {
            raw = DeviceId.get(context);
        } catch (Throwable t) {
            L.w("License", "取设备编号失败：" + t);
            raw = "";
        }
        if (raw.length() == 0) raw = Prefs.deviceIdRaw();
        return group(raw);
    }

    /** 无参版本：从 Prefs 取已缓存的 deviceIdRaw 分段展示。 */
    public static String deviceCode() {
        return group(Prefs.deviceIdRaw());
    }

    /**
     * 把原始 id 转成 4 字一组大写带 - 展示串。空串回空。
     */
    private static String group(String raw) {
        if (raw == null) return "";
        String t = raw.trim().toUpperCase(Locale.US);
        if (t.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            // Example: "abcd1234ef" becomes "ABCD-1234-EF".
            if (i > 0 && (i % 4) == 0) sb.append('-');
            sb.append(t.charAt(i));
        }
        return sb.toString();
    }

    // ===== 参考时间 + 签名 =====
    //
    // 参考时间 = max(系统时钟, installedAt（不低于 TIME_FLOOR）, max_seen)。
    // 签名字段固定顺序：
    //   SHA256(SALT|code|deviceIdRaw|expiresAt|max_seen|checked_at) 取前 16 位十六进制

    private static long refTime(long storedSeen) {
        // If the clock is set back below the stored max_seen, max_seen is returned instead, so
        // expiry and the 30-day window are measured from the later time.
        long sys = System.currentTimeMillis();
        long inst = Prefs.installedAt();
        // installedAt of 0 (never saved) is raised to the floor, so the result is never below it.
        if (inst < TIME_FLOOR) inst = TIME_FLOOR;
        long r = sys;
        if (storedSeen > r) r = storedSeen;
        if (inst > r) r = inst;
        return r;
    }

    private static long maxSeenStored() {
        SharedPreferences sp = store();
        // Without a store, max_seen reads as 0 and refTime falls back to the clock and install
        // time.
        if (sp == null) return 0L;
        try {
            return sp.getLong(KEY_MAX_SEEN, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static String sigStored() {
        SharedPreferences sp = store();
        if (sp == null) return "";
        try {
            String s = sp.getString(KEY_SIG, "");
            return s == null ? "" : s;
        } catch (Throwable t) {
            return "";
        }
    }

    /** 写入新的 max_seen，并根据当前授权字段重签。 */
    private static void persist(long now) {
        SharedPreferences sp = store();
        if (sp == null) return;
        String sig = sign(Prefs.code(), Prefs.deviceIdRaw(), Prefs.expiresAt(), now, Prefs.checkedAt());
        try {
            // Both keys go in one edit. apply() updates the in-memory values at once, so a
            // following sigOk sees the new pair.
            sp.edit().putLong(KEY_MAX_SEEN, now).putString(KEY_SIG, sig).apply();
        } catch (Throwable t) {
            L.w("License", "写授权签名失败：" + t);
        }
    }

    private static boolean sigOk(long storedSeen) {
        String stored = sigStored();
        if (stored.length() != 16) return false;
        String want = sign(Prefs.code(), Prefs.deviceIdRaw(), Prefs.expiresAt(), storedSeen, Prefs.checkedAt());
        // Case is ignored, so an upper-case stored hex string still matches.
        return want.length() == 16 && want.equalsIgnoreCase(stored);
    }

    private static String sign(String code, String deviceRaw, String expiresAt, long maxSeen, long checkedAt) {
        // Null fields are signed as empty strings. persist and sigOk both pass fields in this
        // order.
        String raw = SALT + "|"
                + (code == null ? "" : code) + "|"
                + (deviceRaw == null ? "" : deviceRaw) + "|"
                + (expiresAt == null ? "" : expiresAt) + "|"
                + maxSeen + "|"
                + checkedAt;
        String hex = U.sha256Hex(raw);
        // An unusable hash yields an empty string, which fails the 16-character check in sigOk.
        return (hex == null || hex.length() < 16) ? "" : hex.substring(0, 16);
    }

    /**
     * 拿签名用的 SharedPreferences。init 注入的 {@link #appCtx} 优先；取不到反射取 {@link Prefs} 私有 sp，
     * 都不行就置 {@link #storeFailed}，之后不再尝试。
     */
    private static SharedPreferences store() {
        SharedPreferences local = cachedSp;
        if (local != null) return local;
        if (storeFailed) return null;
        Context ctx = appCtx;
        if (ctx != null) {
            try {
                // Cached on first success, so later calls skip both lookups.
                SharedPreferences s = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                cachedSp = s;
                return s;
            } catch (Throwable ignore) {
            }
        }
        try {
            // Reads a static field named sp on Prefs (get(null)), so this path works only if Prefs
            // keeps its preferences there.
            Field f = Prefs.class.getDeclaredField("sp");
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof SharedPreferences) {
                cachedSp = (SharedPreferences) v;
                return cachedSp;
            }
        } catch (Throwable t) {
            L.w("License", "取不到授权存储，跳过签名校验：" + t);
        }
        // From here on max_seen reads 0, the signature reads empty and persist does nothing, so
        // isActive can pass only through the legacy branch.
        storeFailed = true;
        return null;
    }
}
