/*
 * Stores the app's settings in two private SharedPreferences files. The main file holds licence
 * state, device identity, feature switches, the AirPlay port, names, the PIN and cached network
 * info. A second file holds playback-control settings. p() and ctlSp() only return the fields that
 * init fills, so init must run before any accessor except the bg-play pair, which falls back to
 * opening the main file itself. Getters supply the defaults. Setters write asynchronously through
 * apply(), and most of them map a null string to "" so the getters return "" instead of null.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private static final String NAME = "kongcast";
    private static SharedPreferences sp;

    public static synchronized void init(Context ctx) {
        // Uses the application context so no Activity is retained. Because of the null checks, a
        // second init call keeps the instances from the first call, and synchronized stops two
        // threads from creating them at once.
        if (sp == null) sp = ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (ctl == null) ctl = ctx.getApplicationContext().getSharedPreferences(CTL, Context.MODE_PRIVATE);
    }

    /**
     * Does not create anything lazily: this returns whatever init stored.
     */
    private static SharedPreferences p() { return sp; }

    // 激活码
    public static String code()                    { return p().getString("code", ""); }
    /**
     * A null code is stored as "", so after clearing it code() gives "" just as it does when
     * nothing was ever saved.
     */
    public static void setCode(String v)           { p().edit().putString("code", v == null ? "" : v).apply(); }

    // 到期时间与上次校验时间
    public static String expiresAt()               { return p().getString("expires_at", ""); }
    public static void setExpiresAt(String v)      { p().edit().putString("expires_at", v == null ? "" : v).apply(); }
    /**
     * Returns 0 when no check has ever been recorded; the value is stored exactly as the caller
     * passes it.
     */
    public static long checkedAt()                 { return p().getLong("checked_at", 0); }
    public static void setCheckedAt(long v)        { p().edit().putLong("checked_at", v).apply(); }

    // —— 授权状态
    public static boolean activated()
        { return p().getBoolean("activated", false); }
    public static void setActivated(boolean v)
        { p().edit().putBoolean("activated", v).apply(); }
    public static int daysLeft()
        { return p().getInt("days_left", 0); }
    public static void setDaysLeft(int v)
        { p().edit().putInt("days_left", v).apply(); }
    public static int maxDevices()
        { return p().getInt("max_devices", 1); }
    public static void setMaxDevices(int v)
        { p().edit().putInt("max_devices", v).apply(); }
    public static String serverMessage()
        { return p().getString("srv_msg", ""); }
    public static void setServerMessage(String v)
        { p().edit().putString("srv_msg", v == null ? "" : v).apply(); }
    // 设备标识原始值
    public static String deviceIdRaw()
        { return p().getString("device_id", ""); }
    public static void setDeviceIdRaw(String v)
        { p().edit().putString("device_id", v == null ? "" : v).apply(); }

    // 开关
    public static boolean enabled()                { return p().getBoolean("enabled", true); }
    public static void setEnabled(boolean v)       { p().edit().putBoolean("enabled", v).apply(); }
    public static boolean crossSubnet()            { return p().getBoolean("cross_subnet", true); }
    public static void setCrossSubnet(boolean v)   { p().edit().putBoolean("cross_subnet", v).apply(); }
    public static boolean nativeDmr()              { return p().getBoolean("native_dmr", true); }
    public static void setNativeDmr(boolean v)     { p().edit().putBoolean("native_dmr", v).apply(); }
    /**
     * Kept as one raw string; this class does not parse or validate it.
     */
    public static String extraSubnets()            { return p().getString("extra_subnets", ""); }
    public static void setExtraSubnets(String v)   { p().edit().putString("extra_subnets", v == null ? "" : v).apply(); }
    public static boolean remoteInput()            { return p().getBoolean("remote_input", false); }
    public static void setRemoteInput(boolean v)   { p().edit().putBoolean("remote_input", v).apply(); }

    // PC Agent 地址
    public static String pcAgent()                 { return p().getString("pc_agent_url", ""); }
    /**
     * Trimmed before saving, so leading or trailing whitespace is never stored.
     */
    public static void setPcAgent(String v)        { p().edit().putString("pc_agent_url", v == null ? "" : v.trim()).apply(); }

    // AirPlay
    public static boolean airplayOn()              { return p().getBoolean("airplay_on", true); }
    public static void setAirplayOn(boolean v)     { p().edit().putBoolean("airplay_on", v).apply(); }
    /**
     * Any stored value of 0 or below, including the unset default, falls back to 7011. For
     * example, after setAirplayPort(-5) this returns 7011, because the setter stores any int
     * unchanged.
     */
    public static int airplayPort()                { int v = p().getInt("airplay_port", 0); return v <= 0 ? AirPlayReceiver.DEFAULT_PORT : v; }
    public static void setAirplayPort(int v)       { p().edit().putInt("airplay_port", v).apply(); }

    // 设备名
    public static String deviceName()              { return p().getString("device_name", ""); }
    /**
     * Names are trimmed before saving. The PIN below is stored exactly as given.
     */
    public static void setDeviceName(String v)     { p().edit().putString("device_name", v == null ? "" : v.trim()).apply(); }
    public static String lockedName()              { return p().getString("locked_name", ""); }
    public static void setLockedName(String v)     { p().edit().putString("locked_name", v == null ? "" : v.trim()).apply(); }

    // PIN
    public static boolean requirePin()             { return p().getBoolean("require_pin", false); }
    public static void setRequirePin(boolean v)    { p().edit().putBoolean("require_pin", v).apply(); }
    public static String pin()                     { return p().getString("pin", ""); }
    public static void setPin(String v)            { p().edit().putString("pin", v == null ? "" : v).apply(); }

    public static boolean askedLocation()          { return p().getBoolean("asked_loc", false); }
    public static void setAskedLocation(boolean v) { p().edit().putBoolean("asked_loc", v).apply(); }
    public static String cachedSsid()              { return p().getString("cached_ssid", ""); }
    public static String cachedSsidKey()           { return p().getString("cached_ssid_key", ""); }
    /**
     * Both keys go through one editor and one apply(), so the SSID and its key are always written
     * together.
     */
    public static void setCachedSsid(String ssid, String key) {
        p().edit().putString("cached_ssid", ssid == null ? "" : ssid)
           .putString("cached_ssid_key", key == null ? "" : key).apply();
    }

    /**
     * Returns "warn" when no level has been saved.
     */
    public static String logLevel()                { return p().getString("log_level", "warn"); }
    public static void setLogLevel(String v)       { p().edit().putString("log_level", v).apply(); }

    /**
     * Returns 0 when no install time has been recorded.
     */
    public static long installedAt()               { return p().getLong("installed_at", 0); }
    public static void setInstalledAt(long v)      { p().edit().putLong("installed_at", v).apply(); }

    // —— 播控设置（独立的偏好文件）
    private static final String CTL = "kongcast_ctl";
    /**
     * Declared here but assigned in init, next to the main file.
     */
    private static SharedPreferences ctl;
    private static SharedPreferences ctlSp() { return ctl; }

    // 播控倍速（解析失败时为 1）
    public static float ctlSpeed() {
        // The speed is stored as a string, with "1" as the default.
        String v = ctlSp().getString("speed", "1");
        // Any parse failure returns 1, and a parsed value is clamped, so a stored "10" reads as 4.
        try { return clampSpeed(Float.parseFloat(v)); }
        catch (Throwable e) { return 1f; }
    }
    // 播控自动连播
    public static boolean ctlAutoNext() {
        return ctlSp().getBoolean("auto_next", false);
    }
    // 播控默认解码，空值视为 auto
    public static String ctlDecoder() {
        String v = ctlSp().getString("ctl_decoder", "auto");
        // An empty stored value is treated the same as a missing one and reads as "auto".
        return (v == null || v.length() == 0) ? "auto" : v;
    }
    // 持久化倍速，范围钳制到 [0.25,4.0]；整数形式存 "1" 而非 "1.0"
    public static void setCtlSpeed(float s) {
        float c = clampSpeed(s);
        // Whole numbers are saved without a fraction. For example, 2.0 is saved as "2", 1.5 as
        // "1.5", and 0.1 is clamped first and saved as "0.25".
        String v = (c == (int) c) ? String.valueOf((int) c) : String.valueOf(c);
        ctlSp().edit().putString("speed", v).apply();
    }
    private static float clampSpeed(float s) {
        if (s < 0.25f) return 0.25f;
        if (s > 4f) return 4f;
        return s;
    }
    public static void setCtlAutoNext(boolean v)
        { ctlSp().edit().putBoolean("auto_next", v).apply(); }
    /**
     * Returns "" when no playlist has been stored.
     */
    public static String ctlPlaylistJson()         { return ctlSp().getString("playlist", ""); }
    public static void setCtlPlaylistJson(String v) { ctlSp().edit().putString("playlist", v == null ? "" : v).apply(); }
    // 当前播放索引，默认 -1
    public static int ctlCur()                     { return ctlSp().getInt("cur", -1); }
    public static void setCtlCur(int v)            { ctlSp().edit().putInt("cur", v).apply(); }
    // 播控方向：portrait / landscape / auto
    public static String ctlOrient() {
        String v = ctlSp().getString("ctl_orient", "auto");
        return (v == null || v.length() == 0) ? "auto" : v;
    }
    public static void setCtlOrient(String v) {
        // Any value other than "portrait" or "landscape", null included, is saved as "auto".
        if (!"portrait".equals(v) && !"landscape".equals(v)) v = "auto";
        ctlSp().edit().putString("ctl_orient", v).apply();
    }
    // 播控单片循环
    public static boolean ctlLoop() {
        return ctlSp().getBoolean("ctl_loop", false);
    }
    public static void setCtlLoop(boolean v) {
        ctlSp().edit().putBoolean("ctl_loop", v).apply();
    }
    // 播控按键开关
    public static boolean ctlKeys() {
        return ctlSp().getBoolean("ctl_keys", false);
    }
    public static void setCtlKeys(boolean v) {
        ctlSp().edit().putBoolean("ctl_keys", v).apply();
    }

    // 后台播放（默认关闭）；未 init 时直接读偏好文件
    public static boolean bgPlayEnabled(Context ctx) {
        // Stored in the main file under "bg_play", not in the playback-control file.
        return prefsOf(ctx).getBoolean("bg_play", false);
    }
    public static void setBgPlayEnabled(Context ctx, boolean v) {
        prefsOf(ctx).edit().putBoolean("bg_play", v).apply();
    }
    /**
     * If init has not run, this opens the same main file by name, so values read or written here
     * match what init would load.
     */
    private static SharedPreferences prefsOf(Context ctx) {
        if (sp != null) return sp;
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
