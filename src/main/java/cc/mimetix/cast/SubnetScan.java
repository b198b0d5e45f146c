/*
 * Keeps a map of outgoing probe targets (candidate broadcasts, hand-entered addresses and the own
 * subnet's broadcast), and records devices that actually answer an SSDP M-SEARCH. refresh()
 * rebuilds the targets, rescan() sends one probe to every target from allTargets(), and each
 * distinct reply address goes through markPeer(). markPeer() promotes the replying device's /24
 * broadcast to a hot, confirmed target. All public state methods synchronize on the instance, so a
 * rescan holds the lock for its whole send-and-listen window.
 */
package cc.mimetix.cast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 网段扫描：维护要发包的广播/直连目标，并用 SSDP 回包确认可达的异网段设备。
 * 可达判据：
 *   1. 本机所在网段与手填地址直接视为可达；
 *   2. 通用 SSDP M-SEARCH 收到回包的异网段设备所在 /24。
 */
public final class SubnetScan {

  /**
   * Per-address record of a replying device; firstSeen stays at the first reply time, while
   * lastSeen, subnet and localSubnet are rewritten on every reply.
   */
  public static final class Peer {
    public String ip = "";              // 回包来源 IP
    public String subnet = "";          // 它所在的 /24 网段前缀，如 192.168.0.0/24
    public long firstSeen;
    public long lastSeen;
    public boolean localSubnet;         // 是否本机所在网段（true 的不列为"异网段"）
  }

  /**
   * Snapshot returned by rescan(); peers holds copies, so changing them does not touch the
   * scanner's state.
   */
  public static final class ScanResult {
    public long at;
    public int probedSubnets;   // 这次探测了多少个目标
    public int hostCount;       // 真正收到回包的设备数
    public List<Peer> peers = new ArrayList<Peer>();
    public List<String> subnets = new ArrayList<String>(); // 回包里出现的不重复网段
    public String message = "";
  }

  /**
   * One probe target keyed by its address; hot or confirmed puts it in hotTargets(), and the
   * failure note removes it from allTargets().
   */
  private static final class Item {
    String bcast;        // 目标地址：候选广播地址、手填地址或已确认的异网段广播地址
    boolean hot;         // 属于本轮要发的目标
    boolean confirmed;   // 已确认可达（本机网段、手填或收到回包）
    int sendFails;
    long lastSend;
    String note = "";
  }

  /**
   * Insertion-ordered, so targets come out as candidates first, then manual entries, then the own
   * subnet or later confirmed subnets.
   */
  private final Map<String, Item> items = new LinkedHashMap<String, Item>();
  /**
   * Subnet labels only of non-local replies; its size is peerCount().
   */
  private final Set<String> peerSubnets = new LinkedHashSet<String>();
  private final Map<String, Peer> peerMap = new LinkedHashMap<String, Peer>();
  private String localIp = "";

  /** 按手机当前 IP 重建目标列表；手填列表里只收 IPv4 形式的地址。 */
  public synchronized void refresh(String localIp, String manualList) {
    // Every call discards all earlier targets, peers and confirmed subnets, so confirmations never
    // outlive a change of local IP.
    this.localIp = localIp;
    items.clear();
    peerMap.clear();
    peerSubnets.clear();
    for (String b : U.candidateBroadcasts(localIp)) {
      Item it = new Item();
      it.bcast = b;
      items.put(b, it);
    }
    if (manualList != null) {
      // Separators are ASCII or full-width commas and semicolons plus whitespace; a manual address
      // equal to an existing candidate promotes that entry instead of adding a duplicate.
      for (String tok : manualList.split("[,\uff0c;\uff1b\\s]+")) {
        String ip = tok.trim();
        if (ip.length() == 0 || !ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) continue;
        Item it = items.get(ip);
        if (it == null) {
          it = new Item();
          it.bcast = ip;
          items.put(ip, it);
        }
        it.hot = true;
        it.confirmed = true;
        it.note = "手填";
      }
    }
    // 本机所在网段默认已知可达，始终参与广播
    String own = U.broadcastOf(localIp, U.prefixOf(localIp));
    // Added last, so the own subnet is always hot and confirmed even when no candidate or manual
    // entry produced it.
    Item o = items.get(own);
    if (o == null) {
      o = new Item();
      o.bcast = own;
      items.put(own, o);
    }
    o.hot = true;
    o.confirmed = true;
    o.note = "本机网段";
  }

  /** 回包带来一个设备的 IP -> 真实证据。本机同网段设备不增加路由可达性。 */
  public synchronized void markPeer(String ip) {
    // Replies from the local address itself never count as a peer.
    if (ip == null || ip.length() == 0 || ip.equals(localIp)) return;
    String prefix = U.subnetPrefix(ip);
    if (prefix.length() == 0) return;
    long now = System.currentTimeMillis();
    Peer p = peerMap.get(ip);
    if (p == null) {
      p = new Peer();
      p.ip = ip;
      p.firstSeen = now;
      peerMap.put(ip, p);
    }
    p.lastSeen = now;
    // The subnet label is the prefix followed by "0/24" and the broadcast target is the prefix
    // followed by "255"; both come from the same prefix, so they always agree.
    p.subnet = prefix + "0/24";
    p.localSubnet = prefix.equals(U.subnetPrefix(localIp));
    // 真实收到回包的异网段设备：把它所在网段的广播地址写入可达目标
    if (!p.localSubnet) {
      String bcast = prefix + "255";
      Item it = items.get(bcast);
      if (it == null) {
        it = new Item();
        it.bcast = bcast;
        items.put(bcast, it);
      }
      it.hot = true;
      it.confirmed = true;
      it.note = "已确认可达";
      peerSubnets.add(prefix + "0/24");
    }
  }

  /** 记录一次发包结果：发包失败累计到一定次数就不再列入全部目标。 */
  public synchronized void markResult(String bcast, boolean ok) {
    // Only known targets are updated; an unknown address is ignored.
    Item it = items.get(bcast);
    if (it == null) return;
    it.lastSend = System.currentTimeMillis();
    // Success clears the failure streak but leaves any failure note, which only refresh() removes.
    if (ok) { it.sendFails = 0; return; }
    // The note is set on the seventh failure in a row (count > 6), and only for plain candidates;
    // hot or confirmed targets keep sending and stay in both lists.
    it.sendFails++;
    // 累计超过 6 次发包失败且未确认可达 -> 标记为发送失败
    if (it.sendFails > 6 && !it.confirmed && !it.hot) it.note = "发送失败";
  }

  /** 本轮该发到的目标：本机网段 + 已确认可达的异网段 + 手填的。 */
  public synchronized List<String> hotTargets() {
    List<String> r = new ArrayList<String>();
    for (Item it : items.values()) {
      // Keeps the same test as summary(), so the hot count shown there matches this list's size.
      if (it.hot || it.confirmed) r.add(it.bcast);
    }
    return r;
  }

  /** 全部目标，跳过已标记为发送失败的。 */
  public synchronized List<String> allTargets() {
    List<String> r = new ArrayList<String>();
    for (Item it : items.values()) {
      if ("发送失败".equals(it.note)) continue;
      r.add(it.bcast);
    }
    return r;
  }

  /** 已确认的异网段数量。 */
  public synchronized int peerCount() { return peerSubnets.size(); }

  /** 人类可读摘要：本机网段、目标网段、匹配到的异网段数和对端数量。 */
  public synchronized String summary() {
    int total = 0, hot = 0;
    for (Item it : items.values()) {
      total++;
      if (it.hot || it.confirmed) hot++;
    }
    return "本机 " + localIp + " · 目标网段 " + hot + "/" + total
        + " · 已确认异网段 " + peerSubnets.size() + " 个 · 已知对端 " + peerMap.size() + " 台";
  }

  /** 已确认可达的异网段前缀，如 ["192.168.0.0/24"]。 */
  public synchronized List<String> peers() { return new ArrayList<String>(peerSubnets); }

  /** 真实回包中观察到的异网段设备 IP。 */
  public synchronized List<String> knownPeerIps() {
    List<String> r = new ArrayList<String>();
    for (Peer p : peerMap.values()) {
      // Same-subnet replies stay in peerMap for the summary count but are left out here.
      if (!p.localSubnet) r.add(p.ip);
    }
    return r;
  }

  public synchronized List<Peer> peerDetails() {
    List<Peer> r = new ArrayList<Peer>();
    for (Peer p : peerMap.values()) r.add(copy(p));
    return r;
  }

  /**
   * 真实扫描：向全部目标发通用 SSDP M-SEARCH，在约 1.2 秒内收集回包；
   * 只有回包的设备才会被记为对端。
   */
  public synchronized ScanResult rescan() {
    ScanResult res = new ScanResult();
    res.at = System.currentTimeMillis();
    // Targets already noted as failing are not probed; their results are not fed back through
    // markResult here.
    List<String> targets = allTargets();
    res.probedSubnets = targets.size();

    DatagramSocket rx = null;
    Set<String> seenIps = new LinkedHashSet<String>();
    Throwable failed = null;
    try {
      // An ephemeral port is used for both sending and receiving, so replies addressed back to the
      // sender land on this socket.
      rx = new DatagramSocket(0);
      rx.setBroadcast(true);
      // The short timeout lets the receive loop wake up and re-check the 1.2 s deadline instead of
      // blocking past it.
      rx.setSoTimeout(250);

      // The same request bytes go to every target on port 1900; the MX of 1 asks responders to
      // reply within about a second, inside the listening window.
      byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n")
          .getBytes("UTF-8");
      for (int i = 0; i < targets.size(); i++) {
        send(rx, req, targets.get(i), K.SSDP_PORT);
      }

      long deadline = System.currentTimeMillis() + 1200;
      byte[] buf = new byte[2048];
      while (System.currentTimeMillis() < deadline) {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
          rx.receive(p);
        } catch (SocketTimeoutException e) {
          continue;
        }
        // Only the reply's source address is used; the payload in buf is never read.
        if (p.getAddress() == null) continue;
        String ip = p.getAddress().getHostAddress();
        // seenIps makes each address count once per scan even if it answers several times.
        if (!validPeerIp(ip) || seenIps.contains(ip)) continue;
        seenIps.add(ip);
        Ssdp.markPeer(ip);
        // markPeer is synchronized on this instance too; Java locks are reentrant, so the call
        // works while rescan already holds the lock.
        markPeer(ip);
      }
    } catch (Throwable e) {
      failed = e;
      L.w("SubnetScan", "真实扫描异常：" + e);
    } finally {
      if (rx != null) try { rx.close(); } catch (Throwable e) {}
    }

    // Results are built after the socket closes, from copies, in first-reply order; subnets keeps
    // each label once.
    for (String ip : seenIps) {
      Peer p = copy(peerMap.get(ip));
      if (p == null) continue;
      res.peers.add(p);
      if (!res.subnets.contains(p.subnet)) res.subnets.add(p.subnet);
    }
    res.hostCount = res.peers.size();
    res.message = failed != null && res.hostCount == 0
        ? "扫描没能进行：" + failed
        : res.hostCount == 0
        ? "没收到任何回包：当前网络里没有回应 SSDP 探测的设备（或组播/定向广播被隔离）。这不代表网络不通，只代表没有能被这样发现的投屏端。"
        : "真实收到 " + res.hostCount + " 台设备的回包，分布在 " + res.subnets.size() + " 个网段。";
    L.i("SubnetScan", "真实扫描：探测 " + res.probedSubnets
        + " 个网段，回包 " + res.hostCount + " 台");
    return res;
  }

  private boolean validPeerIp(String ip) {
    if (!Ssdp.isIpv4(ip)) return false;
    // Loopback, zero-prefixed and ".255" broadcast-looking sources are rejected before the octet
    // parse.
    if (ip.equals(localIp) || ip.startsWith("127.") || ip.startsWith("0.")) return false;
    if (ip.endsWith(".255")) return false;
    int first;
    try { first = Integer.parseInt(ip.split("\\.")[0]); }
    catch (Throwable e) { return false; }
    // First octet 224 and up covers multicast and reserved ranges.
    if (first >= 224) return false; // 组播/保留地址不是单播投屏端
    // Replies coming from any of this device's own interfaces are not peers either.
    for (Ssdp.Nic n : Ssdp.localNics()) {
      if (n.ip.equals(ip)) return false;
    }
    return true;
  }

  private static Peer copy(Peer p) {
    if (p == null) return null;
    Peer c = new Peer();
    c.ip = p.ip;
    c.subnet = p.subnet;
    c.firstSeen = p.firstSeen;
    c.lastSeen = p.lastSeen;
    c.localSubnet = p.localSubnet;
    return c;
  }

  /** 向某地址发 UDP 包。返回是否发出。 */
  public static boolean send(DatagramSocket sock, byte[] data, String host, int port) {
    try {
      // Resolution or send failures of any kind are folded into a false return, so one bad target
      // does not stop the send loop.
      InetAddress addr = InetAddress.getByName(host);
      sock.send(new DatagramPacket(data, data.length, addr, port));
      return true;
    } catch (Throwable t) {
      return false;
    }
  }
}
