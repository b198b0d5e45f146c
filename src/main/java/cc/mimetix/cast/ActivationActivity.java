/*
 * Drives the activation screen of a TV cast app: the user types a card key, the key is verified on
 * a worker thread, and the result is mapped to a readable reason and next step. onCreate
 * initialises L, Prefs and License before anything else, binds the layout, appends three focusable
 * info cards, links every focusable control into a vertical focus ring and starts CastService.
 * refresh and refreshKeep are re-run on resume and after each verification to redraw the IP,
 * licence state, device code and keep-alive status. While a full-screen popup is open,
 * dispatchKeyEvent takes over the remote's keys, so overlay must stay in step with the view tree.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 激活页：输入卡密激活、显示后台常驻状态，
 * 并在内容区末尾补充三张可聚焦的大字说明卡片（试用说明 / 设备编号 / 购买卡密）。
 */
public class ActivationActivity extends Activity {

    /** 试用与到期说明卡片的正文 */
    private static final String TRIAL_TEXT =
            "· 首次激活后 30 天内，电视即使断网也能正常使用（离线宽限期）。\n"
            + "· 有效期内：手机投屏、DLNA 推送、网页控制台全部功能都能用。\n"
            + "· 到期后：本应用会停止向局域网宣告，手机的投屏列表里就搜不到这台电视了；"
            + "重新联网校验或续费后立刻恢复，不需要重装。\n"
            + "· 续费不用换设备：还在这台电视上输入新卡密即可覆盖。";

    /**
     * Bound once in onCreate from the layout; refresh, wireFocus and the key listeners assume
     * these are already set, so onCreate must finish binding before calling any of them.
     */
    private EditText etCode;
    private Button btnActivate;
    private Button btnKeep;
    private TextView tvIp;
    private TextView tvState;
    private TextView tvKeep;
    private TextView tvMsg;

    // 动态生成的可聚焦说明卡片：遥控器方向键能走到，OK 键弹出大字全文
    private LinearLayout cardTrial;
    private LinearLayout cardDevice;
    private LinearLayout cardBuy;
    private TextView tvDeviceCode;
    /**
     * Last value read by refreshDeviceCode, kept so the card click handlers can show it without
     * reading it again; empty until the first refresh.
     */
    private String lastDeviceCode = "";

    /**
     * Fixed ids are needed because wireFocus links views through setNextFocusUpId/DownId, and a
     * view created in code has no id of its own.
     */
    private static final int ID_CARD_TRIAL = 0xA001;
    private static final int ID_CARD_DEVICE = 0xA002;
    private static final int ID_CARD_BUY = 0xA003;
    /**
     * Non-null exactly while a popup is attached to the content root; dispatchKeyEvent,
     * onBackPressed and showBig use it as the "popup open" flag.
     */
    private View overlay;
    private ScrollView overlayScroll;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set before the verify thread starts and cleared on the UI thread, so repeated clicks cannot
     * start a second verification in parallel.
     */
    private boolean busy;
    private boolean askedBattery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 日志、配置和授权要最先初始化，后面的代码都依赖它们
        L.init(this);
        Prefs.init(this);
        License.init(this);

        // If the layout fails to inflate, the activity finishes and returns before any
        // findViewById, so no later step runs with null views.
        try {
            setContentView(R.layout.activity_activation);
        } catch (Throwable t) {
            L.e("Act", "布局加载失败", t);
            finish();
            return;
        }

        tvIp = (TextView) findViewById(R.id.tv_ip);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        tvState = (TextView) findViewById(R.id.tv_state);
        tvKeep = (TextView) findViewById(R.id.tv_keep);
        etCode = (EditText) findViewById(R.id.et_code);
        btnActivate = (Button) findViewById(R.id.btn_activate);
        btnKeep = (Button) findViewById(R.id.btn_keep);
        // Upper-case hint for the on-screen keyboard only; doActivate still normalises the text
        // through U.upper.
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etCode.setFocusable(true);
        etCode.setFocusableInTouchMode(true);

        tvMsg.setTextSize(17f);
        tvMsg.setLineSpacing(dp(5), 1f);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doActivate(); }
        });
        btnKeep.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stepKeepAlive(); }
        });

        // 输入框上按方向键：下 → 激活按钮，上 → 绕回最后一张卡片
        etCode.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down is handled, so each press moves focus once; the matching
                // key-up falls through to the default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    btnActivate.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // cardBuy stays null when buildExtraUi found no column, but the key is still
                    // consumed, so UP on the input box then does nothing.
                    if (cardBuy != null) cardBuy.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // The cards must exist before wireFocus runs, or they would be left out of the focus ring.
        buildExtraUi();
        wireFocus();

        if (!PrivacyGate.isAccepted(this)) askPrivacy();   // 首次启动先征得隐私同意
        askNotification();   // Android 13+ 通知权限
        askLocationOnce();   // 读取 WiFi 名称需要定位授权，只申请一次

        // refresh fills the state text and may copy the saved key into the input box, which
        // autoVerifySaved then overwrites with the same value.
        refresh();
        ensureService();
        etCode.requestFocus();
        autoVerifySaved();   // 启动时重新校验已保存的卡密
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        if (PrivacyGate.isAccepted(this)) {
            // The WiFi name is cached on every resume, but only once privacy has been accepted.
            WebServer.cacheSsidNow(this);
        } else {
            L.i("Act", "未同意隐私，不读取 WiFi 名称");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a popup open, confirm and back close it, up and down scroll it, left and right are
        // swallowed, and any other key passes through.
        if (overlay != null) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Both the down and up events are consumed, but only the up closes the popup, so
                // the down of the same press cannot reach the button behind it.
                if (event.getAction() == KeyEvent.ACTION_UP) closeOverlay();
                return true; // 弹层打开期间吞掉确认/返回，不穿透到背后页面
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (code == KeyEvent.KEYCODE_DPAD_UP) { scrollOverlay(-1); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) { scrollOverlay(1); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true; // 弹层打开期间左右键不能让焦点跑到背景上
                }
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (overlay != null) { closeOverlay(); return; }
        super.onBackPressed();
    }

    private void refresh() {
        String ip = U.localIpv4();
        // The port is fixed in the text; an empty string from U.localIpv4 is taken to mean no
        // network.
        tvIp.setText(ip.isEmpty() ? "未连接网络" : ip + ":" + K.WEB_PORT);

        refreshDeviceCode();

        // Active licences relabel the button "re-activate"; otherwise the server message, if any,
        // is appended to the state text.
        if (License.isActive()) {
            tvState.setText(getString(R.string.act_running) + " · " + License.stateText());
            btnActivate.setText("重新激活");
        } else {
            String msg = Prefs.serverMessage();
            tvState.setText("状态：" + License.stateText()
                    + (msg.length() > 0 ? " · " + msg : ""));
            btnActivate.setText(getString(R.string.act_btn));
            // 输入框为空时回显已保存的卡密
            String saved = Prefs.code();
            // The saved key is copied in only when the box is empty, so text the user is still
            // typing is never overwritten.
            if (etCode.getText().length() == 0 && saved.length() > 0) {
                etCode.setText(saved);
            }
        }
        refreshKeep();
    }

    private void refreshDeviceCode() {
        if (tvDeviceCode == null) return;
        String d = License.deviceCode(this);
        lastDeviceCode = d;
        if (d.isEmpty()) {
            tvDeviceCode.setText("读取中…");
        } else if (d.length() > 20) {
            // 大字显示：分两行，跳过第 20 个字符
            tvDeviceCode.setText(d.substring(0, 19) + "\n" + d.substring(20));
        } else {
            tvDeviceCode.setText(d);
        }
    }

    /**
     * Picks one status line in priority order: accepted foreground service, then a running overlay
     * window on a non-hostile host, then one of three warnings chosen by hostile host and battery
     * whitelist.
     */
    private void refreshKeep() {
        KeepAlive.refresh();
        boolean fgs = KeepAlive.fgsAccepted();
        boolean batteryOk = KeepAlive.batteryWhitelisted(this);
        boolean hostile = OverlayKeepAlive.isHostileHost();
        boolean ov = KeepAlive.canOverlay(this);
        StringBuilder sb = new StringBuilder();
        if (fgs) {
            sb.append("后台常驻：前台服务已生效，系统不会冻结本应用");
        } else if (!hostile && ov && OverlayKeepAlive.isRunning()) {
            sb.append("后台常驻：透明窗保活已生效，进程不会被冻结");
        } else {
            if (hostile && batteryOk) {
                sb.append("后台常驻：前台服务被系统降级。已在电池优化白名单里，系统清理会少一些，"
                        + "但这类电视仍可能在退到后台约 1 分钟后冻结应用（冻结期间手机搜不到电视）。"
                        + "建议到电视设置里把本应用加入「后台运行 / 自启动」白名单");
            } else if (hostile) {
                sb.append("后台常驻：未就绪 —— 这台电视会拒掉普通应用的前台服务，"
                        + "必须把本应用加入「电池优化白名单」，并到电视设置里允许「后台运行 / 自启动」");
            } else {
                sb.append("后台常驻：未就绪 —— 需要开启「忽略电池优化」，否则几分钟后会被系统冻结、"
                        + "手机又搜不到电视");
            }
        }
        sb.append("\n电池优化：").append(batteryOk ? "已豁免" : "未豁免");
        tvKeep.setText(sb.toString());
        // 已就绪时藏起【一键开启后台常驻权限】按钮
        btnKeep.setVisibility(KeepAlive.protectedOk(this) ? View.GONE : View.VISIBLE);
        wireFocus(); // 按钮显隐变化后重新连焦点环
    }

    /** 保活是否已就绪（判定交给 KeepAlive） */
    private boolean keepReady() {
        return KeepAlive.protectedOk(this);
    }

    /**
     * "一键开启后台常驻权限"按钮每按一次引导一步：
     *  1. 未忽略电池优化 → 弹系统授权框
     *  2. 有厂商自启动入口 → 直接打开
     *  3. 前台服务被拒且没有悬浮窗权限 → 申请悬浮窗权限
     *  4. 其余给出去电视设置里逐项开权限的文字指引
     */
    private void stepKeepAlive() {
        try {
            // Each press advances only the first step that still applies and returns; a user who
            // has granted the battery exemption moves on to auto-start on the next press, and so
            // on.
            if (!KeepAlive.batteryWhitelisted(this)) {
                tvMsg.setText("请允许「忽略电池优化 / 允许后台运行」，这是这类电视上唯一能长期常驻的设置");
                KeepAlive.requestBatteryWhitelist(this);
                return;
            }
            if (KeepAlive.openAutoStart(this)) {
                tvMsg.setText("已打开自启动设置，请把「超级投屏助手」设为允许（开机后自动后台运行）");
                return;
            }
            boolean hostile = OverlayKeepAlive.isHostileHost();
            // The overlay permission is requested only on a non-hostile host where the foreground
            // service was refused and the permission is still missing.
            if (!hostile && !KeepAlive.fgsAccepted() && !KeepAlive.canOverlay(this)) {
                tvMsg.setText("前台服务被本机拒绝，请打开「显示在其他应用上层 / 悬浮窗」作为补充保活");
                KeepAlive.requestOverlay(this);
                return;
            }
            tvMsg.setText("请到电视设置 → 应用管理 → 超级投屏助手，把「自启动 / 后台运行 / 电池优化」都设为允许");
        }
        catch (Throwable t) {
            L.w("Act", "引导保活失败：" + t);
        }
    }

    private void doActivate() {
        if (busy) return;
        // Checks run in order: empty, then shorter than 8 characters; only a key that passes both
        // reaches the network.
        String code = U.upper(etCode.getText().toString());
        if (code.length() == 0) {
            tvMsg.setText(wrap("卡密是空的", "下一步：用方向键回到上面的输入框，输入卡密后再按确定。"));
            return;
        }
        if (code.length() < 8) {
            tvMsg.setText(wrap("卡密格式不对",
                    "卡密形如 DEMOKEY-XXXX-XXXX-XXXX-XXXX（DEMOKEY 加 4 组、"
                    + "每组 4 位，中间用横线隔开）。下一步：回输入框把整串输完，再按确定。"));
            return;
        }
        // busy and the button label are set before the thread starts; both are reset only in the
        // posted UI callback.
        busy = true;
        btnActivate.setText("校验中…");
        tvMsg.setText("正在校验…（大约 2~5 秒）");
        new Thread(new Runnable() {
            @Override public void run() {
                // License.verify runs off the main thread, and the result is posted back to ui
                // because every view change below must happen on the main looper.
                final License.Result res = License.verify(ActivationActivity.this, code);
                ui.post(new Runnable() {
                    @Override public void run() {
                        busy = false;
                        if (res.ok) {
                            // The engines are restarted or the service started before refresh, so
                            // the redrawn state reflects the new licence.
                            applyLicenseChange();
                            refresh();
                            if (keepReady()) {
                                tvMsg.setText("激活成功 · " + License.stateText() + "，即将转入后台运行");
                                // 保活已就绪才自动关闭页面
                                ui.postDelayed(new Runnable() {
                                    @Override public void run() { finish(); }
                                }, 2500);
                            } else {
                                tvMsg.setText("激活成功。还差最后一步：点下面「一键开启后台常驻权限」，"
                                        + "否则电视会把应用冻结，手机会又搜不到电视");
                                btnKeep.requestFocus();
                            }
                        } else {
                            // 先刷顶部状态区再报错，免得状态区和提示内容不一致
                            refresh();
                            tvMsg.setText(explain(res));
                            btnActivate.requestFocus(); // 焦点停在激活按钮上，按确定即可重试
                        }
                    }
                });
            }
        }, "activate").start();
    }

    /** 启动时自动重验一次已存卡密，只做一次。 */
    private boolean autoTried;
    /**
     * Runs at most once per activity instance and only when a key is saved and the local licence
     * is not active, so an already active TV makes no network call at start.
     */
    private void autoVerifySaved() {
        if (autoTried) return;
        String saved = Prefs.code();
        if (saved.length() == 0) return;
        if (License.isActive()) return; // 本地授权仍有效，不用联网
        autoTried = true;
        etCode.setText(saved);
        // doActivate reads the key from the input box, which is why the saved key is written into
        // it first.
        doActivate();
    }

    /** 把激活失败的结果按服务器原文归类，翻译成原因和下一步操作。 */
    private String explain(License.Result res) {
        // A null result and an offline result are handled before any message text is read, so
        // network failures are never reported as a bad key.
        if (res == null) return wrap("校验失败", "下一步：按确定重试一次。");
        if (res.offline) {
            return wrap("网络不通（不是卡密填错）",
                    "电视没有连上授权服务器。下一步：确认电视已连上 WiFi（电视设置 → 网络），"
                    + "插网线的检查网线；然后按确定重新校验。已经激活过的电视断网也能继续用 30 天，"
                    + "不影响投屏。");
        }
        // The message is trimmed and lower-cased with Locale.US, so English keywords match in any
        // case; Chinese keywords are unaffected.
        String m = res.message == null ? "" : res.message.trim();
        String low = m.toLowerCase(Locale.US);
        // Categories are tested in a fixed order and the first match wins: a message such as
        // "device expired" is reported as expired, not as a device limit.
        if (hit(low, "过期", "到期", "expired", "expire")) {
            return wrap("卡密已过期",
                    "下一步：联系蓝鲸客服续费，续费后在电视上输入同一张卡密即可，不需要换设备、也不用重新绑定。");
        }
        if (hit(low, "设备", "绑定", "超限", "上限", "device", "bound", "limit")) {
            return wrap("设备数已达上限",
                    "这张卡密已经绑定了别的电视。下一步：换电视请先联系客服解绑旧设备"
                    + "（把下面这台电视的设备编号发给客服），解绑后再按确定重试；也可以再买一张卡密。");
        }
        if (hit(low, "不存在", "未找到", "没有找到", "查询不到", "无效",
                "失效", "not found", "no such", "unknown", "invalid")) {
            return wrap("卡密不存在或已失效",
                    "服务器里查不到这串卡密。下一步：整串核对一遍（别漏掉开头 DEMOKEY，"
                    + "0 和 O、1 和 I 最容易看错）；确实没抄错就把设备编号发给蓝鲸客服查。");
        }
        if (hit(low, "格式", "长度", "位数", "format")) {
            return wrap("卡密格式不对",
                    "卡密形如 DEMOKEY-XXXX-XXXX-XXXX-XXXX，中间有横线。"
                    + "下一步：用方向键回到输入框逐位核对（0 和 O、1 和 I 最容易错），改完按确定。");
        }
        if (hit(low, "停用", "禁用", "封禁", "冻结", "退款", "disabled", "banned", "blocked")) {
            return wrap("卡密已被停用",
                    "这张卡密被后台停用了（可能已退款或判定异常）。"
                    + "下一步：联系客服核实，把设备编号和购买时间一起发过去。");
        }
        // Unmatched messages are shown verbatim; the error code is appended only when codeNum is
        // positive, e.g. "bad request（错误码 12）".
        if (m.length() == 0) m = "服务器没有返回原因";
        return wrap("激活失败",
                "服务器提示：" + (res.codeNum > 0 ? m + "（错误码 " + res.codeNum + "）" : m)
                + "\n下一步：先按确定重试一次；还是不行就把这句话和设备编号拍照发给客服"
                + "（客服入口在页面最下面的「购买卡密」一栏）。");
    }

    /**
     * Plain substring search; null or empty keywords are skipped so they cannot match every
     * message.
     */
    private boolean hit(String low, String... kws) {
        for (int i = 0; i < kws.length; i++) {
            if (kws[i] != null && kws[i].length() > 0 && low.indexOf(kws[i]) >= 0) return true;
        }
        return false;
    }

    /**
     * Produces the bracketed title on its own line followed by the body, the format used by every
     * message on this page.
     */
    private String wrap(String flag, String text) {
        return "【" + flag + "】\n" + text;
    }

    /** 拉起投屏服务；未同意隐私时不拉起 */
    private void ensureService() {
        if (!PrivacyGate.isAccepted(this)) {
            L.i("Act", "未同意隐私，不拉起服务");
            return;
        }
        try {
            Intent it = new Intent(this, CastService.class);
            // From API level 26 the service must be started with startForegroundService; any
            // exception is logged and not rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it);
            } else {
                startService(it);
            }
        } catch (Throwable t) {
            L.e("Act", "启动服务失败", t);
        }
    }

    /** 隐私确认：同意后记下、申请权限并拉起服务；不同意则一切保持关闭。 */
    private void askPrivacy() {
        new AlertDialog.Builder(this)
                .setTitle("隐私说明")
                .setMessage("投屏需要在局域网内开启服务端口，并读取本机 IP、WiFi 名称和设备编号，"
                        + "让手机能发现这台电视、完成卡密激活。同意后开启投屏服务；不同意则不开启任何网络功能。")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        PrivacyGate.accept(ActivationActivity.this);
                        askNotification();
                        askLocationOnce();
                        ensureService();
                        refresh();
                    }
                })
                .setNegativeButton("不同意", null)
                .show();
    }

    /** 激活状态变了 → 服务在运行就重启引擎，否则拉起服务。 */
    private void applyLicenseChange() {
        // A running service keeps its process and only restarts its engines; if no instance exists
        // the service is started, subject to the privacy check.
        CastService svc = CastService.get();
        if (svc != null) svc.restartEngines("激活状态变化");
        else ensureService();
    }

    // =========================================================================
    //  动态可聚焦大字卡片
    // =========================================================================

    /** 在内容区主栏末尾追加三张说明卡片 */
    private void buildExtraUi() {
        // If the layout does not have the expected nesting, no cards are built and the card fields
        // stay null; refreshDeviceCode and wireFocus check for null.
        LinearLayout column = contentColumn();
        if (column == null) {
            L.w("Act", "找不到内容容器，跳过补充卡片");
            return;
        }

        cardTrial = makeCard(ID_CARD_TRIAL, "试用与到期说明");
        cardTrial.addView(bodyText(TRIAL_TEXT, 16));
        cardTrial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showBig("试用与到期说明", TRIAL_TEXT, 26); }
        });
        column.addView(cardTrial);

        // A stored maximum of zero or less is shown as 1, e.g. Prefs.maxDevices() returning 0
        // displays "上限 1 台".
        int maxDevices = Prefs.maxDevices();
        int limit = maxDevices <= 0 ? 1 : maxDevices;
        cardDevice = makeCard(ID_CARD_DEVICE, "这台电视的设备编号");
        tvDeviceCode = new TextView(this);
        tvDeviceCode.setTextSize(24);
        tvDeviceCode.setTextColor(0xFF3E9BE8);
        tvDeviceCode.setTypeface(null, Typeface.BOLD);
        tvDeviceCode.setPadding(0, dp(10), 0, dp(10));
        tvDeviceCode.setText("读取中…");
        cardDevice.addView(tvDeviceCode);
        cardDevice.addView(bodyText("联系客服时请提供这个编号（拍照发给客服最省事，电视上没法复制）。", 16));
        cardDevice.addView(bodyText("每张卡密默认只绑定 1 台设备（当前上限 " + limit
                + " 台）。换电视必须先联系客服解绑旧设备，否则会提示「设备数超限」。", 16));
        cardDevice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the cached lastDeviceCode at click time, so the popup shows the value from
                // the latest refresh, or a "still loading" line.
                showBig("这台电视的设备编号",
                        (lastDeviceCode.length() == 0 ? "读取中，请稍后再试" : lastDeviceCode)
                        + "\n\n把这串编号拍照或抄给客服，客服就能查到你的卡密和解绑。", 40);
            }
        });
        column.addView(cardDevice);

        cardBuy = makeCard(ID_CARD_BUY, "没有卡密 / 要续费");
        cardBuy.addView(bodyText("这张电视需要一张卡密才能被别人搜到并投屏。一张卡密绑定一台电视，永久有效。", 16));
        cardBuy.addView(bodyText("需要卡密、续费、或者换电视要解绑，都找客服：", 16));
        TextView support = new TextView(this);
        support.setText(getString(R.string.act_support));
        support.setTextSize(30);
        support.setTextColor(0xFF3E9BE8);
        support.setTypeface(null, Typeface.BOLD);
        support.setPadding(0, dp(6), 0, dp(10));
        cardBuy.addView(support);
        cardBuy.addView(bodyText("电视上不能扫码也不能打字，用手机拍下这一屏，在手机浏览器里打开上面这个地址；"
                + "把下面那串设备编号一起发给客服，客服就能直接给你发卡或解绑旧电视。", 16));
        cardBuy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showBig("找客服要卡密",
                        getString(R.string.act_support)
                        + "\n\n这台电视的设备编号：\n"
                        + (lastDeviceCode.length() == 0 ? "读取中，请稍后" : lastDeviceCode)
                        + "\n\n把这一屏拍照发给客服，说明「要一张投屏卡密」或「换电视要解绑」，"
                        + "客服处理完回到上一页按确定就能激活。", 36);
            }
        });
        column.addView(cardBuy);
    }

    /** 取内容区的主栏：content → 第一个子容器 → 其第一个子 LinearLayout。拿不到就返回 null。 */
    private LinearLayout contentColumn() {
        // Walks content root → first child → its first child and returns it only if it is a
        // LinearLayout; any missing level returns null instead of throwing.
        View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return null;
        ViewGroup root = (ViewGroup) content;
        if (root.getChildCount() == 0) return null;
        View child = root.getChildAt(0);
        if (!(child instanceof ViewGroup)) return null;
        ViewGroup scroll = (ViewGroup) child;
        if (scroll.getChildCount() == 0) return null;
        View column = scroll.getChildAt(0);
        return column instanceof LinearLayout ? (LinearLayout) column : null;
    }

    /** 造一张带标题的可聚焦卡片 */
    private LinearLayout makeCard(int id, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setId(id);
        card.setOrientation(LinearLayout.VERTICAL);
        // Cards start in the unfocused background; the focus listener swaps it each time focus
        // enters or leaves.
        card.setBackgroundDrawable(cardBackground(false));
        int pad = dp(24);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(20);
        card.setLayoutParams(lp);
        card.setFocusable(true);
        card.setClickable(true);
        // A new drawable is built on every focus change, so the focused and normal backgrounds
        // never share one instance.
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundDrawable(cardBackground(hasFocus));
            }
        });
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(20);
        t.setTextColor(0xFF1B2A3A);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 0, 0, dp(8));
        card.addView(t);
        return card;
    }

    private TextView bodyText(String text, int sp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(0xFF5B6B7C);
        t.setLineSpacing(dp(5), 1f);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private Drawable cardBackground(boolean focused) {
        // The unfocused state uses the layout's card drawable; only the focused state is drawn in
        // code.
        if (!focused) return getResources().getDrawable(R.drawable.bg_card);
        // 焦点态：圆角浅底 + 描边，让焦点位置一眼可见
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFFEAF4FF);
        d.setCornerRadius(dp(16));
        d.setStroke(dp(3), 0xFF3E9BE8);
        return d;
    }

    /** 全屏半透明弹层显示大字标题和正文；已有弹层时不再打开。 */
    private void showBig(String title, String body, int bodySp) {
        View content = findViewById(android.R.id.content);
        // Does nothing if a popup is already open, so a repeated click cannot stack two popups.
        if (!(content instanceof ViewGroup) || overlay != null) return;
        ViewGroup root = (ViewGroup) content;
        FrameLayout bg = new FrameLayout(this);
        bg.setBackgroundColor(0xF20A1420);
        // The background itself takes focus so confirm and back keys land on the popup rather than
        // on the card behind it.
        bg.setFocusable(true);
        bg.setFocusableInTouchMode(true);
        bg.setClickable(true);
        bg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeOverlay(); }
        });
        ScrollView sv = new ScrollView(this);  // 正文长时可滚动；方向键由 dispatchKeyEvent 转成滚动
        sv.setVerticalScrollBarEnabled(false);
        sv.setFocusable(false);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(72), dp(56), dp(72), dp(56));
        TextView t1 = new TextView(this);
        t1.setText(title);
        t1.setTextSize(22);
        t1.setTextColor(0xFF7FC4FF);
        t1.setTypeface(null, Typeface.BOLD);
        TextView t2 = new TextView(this);
        t2.setText(body);
        t2.setTextSize(bodySp);
        t2.setTextColor(0xFFFFFFFF);
        t2.setLineSpacing(dp(8), 1f);
        t2.setPadding(0, dp(24), 0, dp(24));
        TextView t3 = new TextView(this);
        t3.setText("按【确定】或【返回】关闭");
        t3.setTextSize(16);
        t3.setTextColor(0xFF8FA3B6);
        card.addView(t1);
        card.addView(t2);
        card.addView(t3);
        sv.addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bg.addView(sv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(bg, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both fields are set together; closeOverlay clears them together, and scrollOverlay
        // relies on overlayScroll being null when closed.
        overlay = bg;
        overlayScroll = sv;
        bg.requestFocus();
    }

    /**
     * Removes the popup from the content root, clears both fields, and sends focus to the activate
     * button rather than the card that opened it.
     */
    private void closeOverlay() {
        if (overlay == null) return;
        View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) ((ViewGroup) content).removeView(overlay);
        overlay = null;
        overlayScroll = null;
        if (btnActivate != null) btnActivate.requestFocus(); // 关闭后焦点退回主按钮
    }

    /** 弹层正文按方向滚动一段 */
    private void scrollOverlay(int dir) {
        if (overlayScroll == null) return;
        // Each UP/DOWN press scrolls 160 dp; dir is -1 for up and 1 for down.
        overlayScroll.smoothScrollBy(0, dir * dp(160));
    }

    /** 把输入框、按钮和卡片连成上下循环的焦点环，左右键原地不动。 */
    private void wireFocus() {
        // Only visible views join the ring, so a hidden keep-alive button is skipped and the ring
        // closes over the gap.
        List<View> list = new ArrayList<View>();
        if (etCode != null) list.add(etCode);
        if (btnActivate != null) list.add(btnActivate);
        if (btnKeep != null && btnKeep.getVisibility() == View.VISIBLE) list.add(btnKeep);
        if (cardTrial != null) list.add(cardTrial);
        if (cardDevice != null) list.add(cardDevice);
        if (cardBuy != null) list.add(cardBuy);
        int n = list.size();
        if (n == 0) return;
        // 没有 id 的 View 无法被 nextFocus 引用，跳过
        for (int i = 0; i < n; i++) {
            View v = list.get(i);
            if (v.getId() == View.NO_ID) continue;
            // Example with five members (input, button, three cards): the input's up goes to the
            // last card and the last card's down goes to the input.
            View prev = list.get((i - 1 + n) % n);
            View next = list.get((i + 1) % n);
            v.setFocusable(true);
            v.setNextFocusUpId(prev.getId());
            v.setNextFocusDownId(next.getId());
            // Left and right point back at the view itself, so horizontal keys never move focus.
            v.setNextFocusLeftId(v.getId());
            v.setNextFocusRightId(v.getId());
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: dp(24) at density 2.0 gives 48.5, truncated to 48.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Android 13+ 申请通知权限；未同意隐私时不申请 */
    private void askNotification() {
        if (!PrivacyGate.isAccepted(this)) {
            L.i("Act", "未同意隐私，不申请通知权限");
            return;
        }
        try {
            // The notification permission is requested only on API 33 and higher when it is not
            // yet granted; errors are ignored.
            if (Build.VERSION.SDK_INT >= 33) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            }
        } catch (Throwable ignore) {}
    }

    /** 读取 WiFi 名称需要定位授权；同意隐私后只申请一次，拒绝不影响投屏。 */
    private void askLocationOnce() {
        if (!PrivacyGate.isAccepted(this)) {
            L.i("Act", "未同意隐私，不申请定位权限");
            return;
        }
        try {
            if (Prefs.askedLocation()) return;
            // The flag is saved before the version and permission checks, so the request is tried
            // at most once even if the dialog is dismissed or the call throws.
            Prefs.setAskedLocation(true); // 先记下，无论弹窗结果如何都不再自动打扰
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return; // 已有权限，不再申请
            }
            // Fine and coarse location are requested together in one dialog under request code 2.
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, 2);
        } catch (Throwable t) {
            L.w("Act", "申请定位权限失败（不影响投屏）：" + t);
        }
    }
}
