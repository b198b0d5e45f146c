/*
 * Holds the shared engine state as one mutable singleton in I: engine references, local address
 * and names, ports, DMR and AirPlay announcement values, the service list shown on the web page,
 * and diagnostic counters. Fields are plain public members that other classes read and write
 * directly. The volatile ones give other threads the latest write without a lock. The services
 * list is meant to be accessed while synchronized on the list itself, as snapshotServices does.
 */
package cc.mimetix.cast;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 投屏引擎核心单例：能力位 + 端口 + 本机标识 + 服务列表。
 */
public final class Core {

    public static Core I;

    // ---- 引擎 ----
    public Mdns mdns;
    public SubnetScan scan;
    public Ssdp ssdp;
    public WebServer web;

    // ---- 本机网络 ----
    public String ip = "0.0.0.0";
    public volatile String name = "光影投屏";
    public volatile String tvName = "";
    public String model = "";
    public String udn = "";

    // ---- 端口 ----
    public int webPort = K.WEB_PORT;
    public int castPort;
    public int dmrPort;
    public int airplayPort;
    public String dmrLocation = "";
    public String dmrUdn = "";
    public String dmrName = "";
    public volatile String dmrControl = "";
    public volatile String dmrRc = "";

    // ---- AirPlay 宣告用的本机值 ----
    public String airplayDeviceId = "";
    public String airplayFeatures = "";
    public String airplayModel = "";
    public String airplaySrcvers = "";

    // ---- Web 显示 ----
    public long startedAt = 0;
    public final List<Svc> services = new ArrayList<Svc>();

    // ---- 诊断计数 ----
    public volatile int ssdpHits;
    public volatile int mdnsHits;
    public volatile int crossSubnetPeers;
    public boolean castNative;
    public volatile String lastPeer = "";
    public volatile long lastHitAt = 0;
    public volatile int announceRounds;

    /**
     * 稳定本机名：LumaCast-尾号。尾号取 SERIAL 后 4 位，取不到则用 name+ip 的哈希；
     * 只留字母数字，最多 6 位，为空时用 "tv"。
     */
    public String hostLabel() {
        String serial = "";
        try { serial = Build.SERIAL; } catch (Throwable ignored) {}
        String tail;
        // Example: SERIAL "ABC12345" gives tail "2345" and the label "LumaCast-2345". A null,
        // "unknown" (what Android 8 and later give apps) or shorter serial falls back to the hash
        // of name plus ip, so that label changes whenever name or ip changes. The hex form of that
        // hash, up to 8 digits, is cut to its last 6, so "1a2b3c4d" becomes "2b3c4d".
        if (serial != null && serial.length() >= 4 && !Build.UNKNOWN.equals(serial)) {
            tail = serial.substring(Math.max(0, serial.length() - 4));
        } else {
            String base = name + ip;
            tail = Integer.toHexString(base.hashCode());
        }
        tail = tail.replaceAll("[^0-9a-zA-Z]", "");          // 只留字母数字
        if (tail.length() > 6) tail = tail.substring(tail.length() - 6);
        if (tail.length() == 0) tail = "tv";
        return "LumaCast-" + tail;
    }

    // ---- 服务列表条目 ----
    public static class Svc {
        public String type = "";
        public String instance = "";
        public String host = "";
        public int port;
        public String ip = "";
        public List<String> txt = new ArrayList<String>();
        public boolean enabled = true;
        public boolean nativeSvc = false;

        public Svc copy() {
            Svc c = new Svc();
            c.type = type; c.instance = instance; c.host = host; c.port = port; c.ip = ip;
            c.enabled = enabled; c.nativeSvc = nativeSvc;
            // txt gets a new list so a copy's entries can be edited without touching the original.
            // The other fields are strings or primitives.
            c.txt = new ArrayList<String>(txt);
            return c;
        }
    }

    public List<Svc> snapshotServices() {
        // Copies every entry while holding the list's lock, so callers get a consistent snapshot
        // they can read or change without further locking.
        synchronized (services) {
            List<Svc> out = new ArrayList<Svc>();
            for (Svc s : services) out.add(s.copy());
            return out;
        }
    }
}
