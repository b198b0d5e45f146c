/*
 * Shows a full-screen landscape WebView that a TV remote drives like a mouse. After each finished
 * page load it injects a script that draws a fixed-position pointer and defines window.__kc*
 * helper functions. dispatchKeyEvent turns D-pad, OK, menu, page and back keys into calls of those
 * helpers, into the help bar or into WebView history moves. The hint and help overlays sit above
 * the WebView in one FrameLayout. A static reference to the last resumed instance lets reload swap
 * the address without a new activity, and onNewIntent does the same for a new intent.
 */
package cc.mimetix.cast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 内置浏览器（遥控器版）：
 * 用遥控器当鼠标：方向键移动页面上的指针，OK/回车在指针位置点击，
 * 菜单键显示操作说明，返回键先退网页上一页，退到头再关窗口。
 */
public final class WebPageActivity extends Activity {

    /**
     * Intent extra key holding the address; both onCreate and onNewIntent read it.
     */
    public static final String EXTRA_URL = "url";

    /**
     * The instance that last reached onResume, until its onDestroy clears it. reload reads it from
     * any thread, hence volatile, and bails out once onDestroy has set that instance's web to null.
     */
    private static volatile WebPageActivity current;
    /** 是否处于前台。 */
    private static volatile boolean onTop = false;

    /** 浏览器是否正在前台（onResume~onPause 之间）。 */
    public static boolean isOnTop() { return onTop; }

    /**
     * 按本次要打开的 url 开关本地文件访问：只有本地网页（file://）才开启，其余一律关闭。
     * 仅在起始 url / reload / 新 intent 时切换，页面内部跳转（shouldOverrideUrlLoading）不改。
     */
    private static void applyFileAccess(WebView w, String url) {
        if (w == null) return;
        boolean localFile = url != null && url.startsWith("file://");
        // A failure here is only logged, so the load that follows still runs.
        try { w.getSettings().setAllowFileAccess(localFile); } catch (Throwable t) {
            L.w("WebPage", "切换本地文件访问失败（" + localFile + "）：" + t);
        }
    }

    /** 不关窗口，把当前网页切到新地址；内部切到主线程执行。 */
    public static void reload(final String url) {
        // Read the volatile field once, so the check and the posted runnable use the same instance
        // even if another one resumes meanwhile.
        final WebPageActivity a = current;
        // Addresses shorter than five characters are ignored, the same cut-off that onCreate and
        // onNewIntent apply with length > 4.
        if (a == null || url == null || url.length() < 5) return;
        a.runOnUiThread(new Runnable() { @Override public void run() {
            // Checked again on the UI thread because onDestroy may have cleared web after the
            // runnable was posted.
            if (a.web == null) return;
            // File access must be switched before loadUrl so the new address loads under its own
            // setting.
            applyFileAccess(a.web, url);
            a.showHint("正在打开网页…");
            try { a.web.loadUrl(url); } catch (Throwable ignored) {}
        }});
    }

    private WebView web;
    private TextView hint;
    private TextView help;
    /**
     * Main-looper handler used only to schedule hideHelpTask.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Per-instance flag so the help bar pops up by itself only after the first finished page;
     * later pages need the menu key.
     */
    private boolean helpShown = false;

    /**
     * current is set here rather than in onCreate, so reload targets whichever instance is in
     * front.
     */
    @Override protected void onResume() { super.onResume(); onTop = true; current = this; }
    @Override protected void onPause() { onTop = false; super.onPause(); }

    // 指针注入脚本：在页面最顶层用 position:fixed 画一个箭头指针，方向键控制它的位置：
    //   移动指针（靠近顶/底时自动滚页），OK 在指针位置依次派发 mousedown/mouseup/click，
    //   已注入过的页面只重新显示指针。
    private static final String JS_CURSOR =
            "(function(){if(window.__kcReady){window.__kcShow();window.__kcPing&&window.__kcPing();return 'ready';}window.__kcReady=1;"
            + "var W=function(){return window.innerWidth||document.documentElement.clientWidth||1280;};"  // 视口实际宽
            + "var H=function(){return window.innerHeight||document.documentElement.clientHeight||720;};"  // 视口实际高
            + "var x=Math.round(W()/2),y=Math.round(H()/2);"
            + "var cur=document.createElement('div');cur.id='__kc_cursor';"
            + "cur.style.cssText='position:fixed;left:0;top:0;width:26px;height:26px;z-index:2147483647;pointer-events:none;display:none;will-change:transform;filter:drop-shadow(0 1px 2px rgba(0,0,0,.65))';"
            + "cur.innerHTML='<svg width=\"26\" height=\"26\" viewBox=\"0 0 24 24\"><path d=\"M4 2 L4 20 L9 15.2 L12 22 L15 20.6 L12 14 L19 14 Z\" fill=\"#FFFFFF\" stroke=\"#0B0F14\" stroke-width=\"1.6\"/></svg>';"
            + "function root(){return document.body||document.documentElement;}"
            + "function hit(){try{return document.elementFromPoint(x+6,y+6);}catch(e){return null;}}"
            + "function paint(){cur.style.transform='translate('+x+'px,'+y+'px)';"
            + "var e=hit();if(e){try{e.dispatchEvent(new MouseEvent('mousemove',{bubbles:true,clientX:x+6,clientY:y+6}));}catch(err){}}}"
            + "function clamp(){var w=W(),h=H();if(x<2)x=2;if(y<2)y=2;if(x>w-28)x=w-28;if(y>h-28)y=h-28;}"
            // 找可点目标：从光标点向上（最多 10 层）找 a/button/input/role 或 cursor:pointer 的祖先，
            // 找不到就用被点元素本身兜底。
            + "function clickable(e){var n=e,i=0;while(n&&i<10){var tag=(n.tagName||'').toLowerCase();"
            + "if(tag==='a'||tag==='button'||tag==='input'||tag==='select'||tag==='textarea'||tag==='summary'||tag==='label')return n;"
            + "if(n.getAttribute){var r=n.getAttribute('role');if(r==='button'||r==='link'||r==='tab'||r==='menuitem')return n;"
            + "if(n.getAttribute('onclick'))return n;}"
            + "try{if(getComputedStyle(n).cursor==='pointer')return n;}catch(err){}"
            + "n=n.parentElement;i++;}return e;}"
            // 移动：靠近页顶/页底时自动 scrollBy 继续滚；同步 mousemove 触发 hover
            + "window.__kcMove=function(dx,dy){x+=dx;y+=dy;clamp();if(!cur.parentNode)root().appendChild(cur);cur.style.display='block';"
            + "var h=H();if(y<36)window.scrollBy(0,-70);else if(y>h-56)window.scrollBy(0,70);paint();};"
            // 点击：找最像可点的祖先，依次派发 mousedown/mouseup/click；
            //       返回『节点 tag|文本摘要』给 App 端记日志。
            + "window.__kcClick=function(){var e=hit();if(!e)return '';var t=clickable(e);"
            + "try{if(t.focus)t.focus();}catch(err){}"
            + "var r=t.getBoundingClientRect();var cx=r.left+Math.min(r.width/2,24),cy=r.top+Math.min(r.height/2,16);"
            + "var o={bubbles:true,cancelable:true,view:window,clientX:cx,clientY:cy,button:0,detail:1};"
            + "try{t.dispatchEvent(new MouseEvent('mousedown',o));}catch(err){}"
            + "try{t.dispatchEvent(new MouseEvent('mouseup',o));}catch(err){}"
            + "try{t.dispatchEvent(new MouseEvent('click',o));}catch(err){}"
            + "var nm=(t.tagName||'').toUpperCase();var tx=(t.textContent||'').replace(/[\\s\\u00a0]+/g,' ').slice(0,40);"
            + "return nm+'|'+tx;};"
            // 翻页滚动
            + "window.__kcScroll=function(d){window.scrollBy(0,d);};"
            + "window.__kcTop=function(){window.scrollTo(0,0);};"
            + "window.__kcShow=function(){if(!cur.parentNode)root().appendChild(cur);cur.style.display='block';};"
            + "window.__kcHide=function(){cur.style.display='none';};"
            + "window.__kcCenter=function(){x=Math.round(W()/2);y=Math.round(H()/2);clamp();if(!cur.parentNode)root().appendChild(cur);cur.style.display='block';paint();};"
            + "window.__kcCenter();return 'ok';})()";

    /**
     * requestWindowFeature has to run before setContentView at the end of this method, or Android
     * throws. Window setup and intent reading share one try, so a failure there still leaves url
     * as "" and the view tree below is built in code.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "";
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Intent in = getIntent();
            // getStringExtra gives null when the extra is missing; the next statement turns that
            // into "" so later length checks need no null test.
            url = (in == null) ? "" : in.getStringExtra(EXTRA_URL);
        } catch (Throwable t) { L.w("WebPage", "窗口设置异常：" + t); }
        if (url == null) url = "";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        try {
            // If construction throws, web stays null; every later use checks for that, and
            // dispatchKeyEvent then falls back to default key handling.
            web = new WebView(this);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
            s.setLoadWithOverviewMode(true);
            // Wide viewport plus overview mode lays the page out at its own width and zooms out to
            // fit the screen.
            s.setUseWideViewPort(true);
            s.setDomStorageEnabled(true);
            s.setSupportMultipleWindows(false);
            // 不让网页用脚本自动开新窗口
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            // 允许 https 页面加载 http 的图片/视频
            if (Build.VERSION.SDK_INT >= 21) {
                // Any failure is ignored and the default mixed-content policy stays in place.
                try { s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); } catch (Throwable ignored) {}
            }
            // 仅当起始地址是本地网页（file://）时开启文件访问，见 applyFileAccess
            applyFileAccess(web, url);

            web.setWebViewClient(new WebViewClient() {
                // Returning false lets the WebView follow every link itself, so navigation stays
                // in this window and keeps the file-access setting chosen for the top-level
                // address.
                @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return false; }
                // Each finished load hides the hint and injects the pointer again, because a new
                // document loses the previous script and its window.__kc* functions.
                @Override public void onPageFinished(WebView v, String u) {
                    hideHint();
                    injectCursor();
                    // 首次进页时显示一次操作说明（之后菜单键再看），8 秒后自动收起
                    if (!helpShown) { helpShown = true; showHelp(); }
                }
                // 网页打不开时显示友好的错误页，不留白屏
                @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                    // code is one of the negative WebViewClient error codes that friendlyReason
                    // turns into text.
                    L.w("WebPage", "网页加载失败 code=" + code + " " + desc + " " + failingUrl);
                    showFriendlyError(v, code, desc, failingUrl);
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (cm != null && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                        L.w("WebPage", "网页脚本报错：" + cm.message() + " @" + cm.lineNumber());
                    // Returning true marks every message as handled; only ERROR-level ones are
                    // logged, the rest are dropped.
                    return true;
                }
                // 用提示条代替 JS 弹窗，并自动按「确定」
                @Override public boolean onJsAlert(WebView v, String u, String msg, JsResult r) {
                    showHint(msg == null ? "" : msg);
                    // Confirming releases the page script waiting on alert(), and returning true
                    // keeps the WebView from showing its own dialog.
                    r.confirm();
                    return true;
                }
                @Override public boolean onJsConfirm(WebView v, String u, String msg, JsResult r) {
                    // Always answers OK without showing anything, so the page carries on as if the
                    // user accepted.
                    r.confirm();
                    return true;
                }
            });
            // Added first so that hint and help, added later, are drawn on top of the page.
            root.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            L.w("WebPage", "WebView 初始化失败：" + t);
            // Posted, because the hint is only built below.
            ui.post(new Runnable() { @Override public void run() {
                showHint("这台电视的 WebView 不可用，网页投不上来（视频直链仍可投）");
            }});
        }

        hint = new TextView(this);
        hint.setTextColor(0xFFBBBBBB);
        hint.setTextSize(18);
        hint.setText("正在打开网页…");
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.leftMargin = 48; hl.topMargin = 36;
        root.addView(hint, hl);

        // 操作说明（菜单键呼出），8 秒后自动收起
        help = new TextView(this);
        help.setTextColor(0xFFFFFFFF);
        help.setTextSize(16);
        help.setBackgroundColor(0xCC0B0F14);
        help.setPadding(28, 16, 28, 16);
        help.setText("方向键移动指针 · OK 键点击 · 菜单键看说明 · 返回键上一页");
        // Starts hidden; showHelp shows it and hideHelpTask hides it again.
        help.setVisibility(View.GONE);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = 40;
        root.addView(help, hp);

        setContentView(root);
        // A load happens only with a WebView and an address of at least five characters; an empty
        // or short address shows a hint instead.
        if (web != null && url.length() > 4) {
            try { L.i("WebPage", "打开网页：" + url); web.loadUrl(url); }
            catch (Throwable t) { showHint("网页地址有问题：" + t); }
        } else if (url.length() <= 4) {
            showHint("没收到网页地址");
        }
    }

    /**
     * Turns the error codes from onReceivedError into a plain-language reason; any code not listed
     * gets the generic advice on the last line.
     */
    private static String friendlyReason(int code) {
        if (code == -2) return "找不到这台服务器。多半是网址打错了，或者电视当前没连上网。";
        if (code == -6) return "连不上对方。可能这个网站没开，或者电视和它不在同一个网络。";
        if (code == -8) return "等了太久没有响应。网速慢或对方太忙，可以回手机上再点一次。";
        if (code == -10) return "这个地址不是网页。想放视频请用视频直链（.mp4、.m3u8 这类）。";
        if (code == -12) return "地址格式不对，回手机上改成 http:// 或 https:// 开头再试。";
        return "可以回手机上核对一下地址，或者确认电视已经连上网。";
    }

    /**
     * Escapes &, < and > so the description and failing URL appear as text in the error HTML; & is
     * replaced first so the entities added afterwards are not escaped twice, and null becomes "".
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** 网页打不开时，铺一页大字说明，不露浏览器默认报错 */
    private void showFriendlyError(WebView v, int code, String desc, String failingUrl) {
        if (v == null) return;
        String html = "<html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                + "<body style='margin:0;background:#0B0F14;color:#E8EDF3;font-family:sans-serif;padding:56px'>"
                + "<div style='font-size:40px;font-weight:bold;margin-bottom:26px'>这个网页打不开</div>"
                + "<div style='font-size:24px;color:#C8D3E0;margin-bottom:20px'>" + esc(friendlyReason(code)) + "</div>"
                + "<div style='font-size:19px;color:#8FA2B6;margin-bottom:6px'>地址</div>"
                + "<div style='font-size:19px;color:#6E8095;word-break:break-all'>" + esc(failingUrl) + "</div>"
                + "<div style='font-size:17px;color:#4E5D6E;margin-top:26px'>技术原因："
                + esc(desc) + "（" + code + "）</div></body></html>";
        try {
            // Replaces the WebView's default error page with this HTML; if the load throws, the
            // hint bar shows the raw description instead.
            v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (Throwable t) {
            showHint("这个网页打不开：" + desc);
        }
    }

    /**
     * runOnUiThread runs the body at once on the main thread and queues it otherwise, so any
     * caller may use this; the null check covers calls made before hint is created.
     */
    private void showHint(final String t) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (hint != null) { hint.setText(t); hint.setVisibility(View.VISIBLE); }
        }});
    }
    /**
     * Same threading rule as showHint; onPageFinished calls it on every finished load.
     */
    private void hideHint() {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (hint != null) hint.setVisibility(View.GONE);
        }});
    }

    /**
     * Called when an intent reaches the running instance; a missing extra, an address of four
     * characters or fewer, or no WebView leaves the current page untouched.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String u = (intent == null) ? null : intent.getStringExtra(EXTRA_URL);
            if (u != null && u.length() > 4 && web != null) {
                applyFileAccess(web, u);
                showHint("正在打开网页…");
                web.loadUrl(u);
            }
        } catch (Throwable ignored) {}
    }

    /** 把指针脚本注入当前页。页面换了指针会丢，onPageFinished 重新注入并归中。 */
    private void injectCursor() {
        // window.__kcReady guards the script: injecting again into the same document only re-shows
        // the pointer, while the first run defines the helpers and centres it. Pointer x,y are
        // viewport coordinates that clamp keeps within 2..width-28 and 2..height-28, e.g. x
        // 2..1252 and y 2..692 in a 1280x720 viewport. Hit tests use the point 6 px right of and
        // below x,y. The null callback discards the returned 'ready' or 'ok'.
        if (web == null) return;
        try { web.evaluateJavascript(JS_CURSOR, null); }
        catch (Throwable t) { L.w("WebPage", "注入指针脚本失败：" + t); }
    }

    /**
     * Fire-and-forget call for the key handlers; each call string first tests that its helper
     * exists, so keys pressed before injection do nothing instead of raising an error in the page.
     */
    private void js(String code) {
        if (web == null) return;
        try { web.evaluateJavascript(code, null); } catch (Throwable ignored) {}
    }

    /** 在指针落点点击；点中输入框时弹出软键盘。 */
    private void clickAtCursor() {
        if (web == null) return;
        try {
            // __kcClick climbs up to 10 ancestors looking for a link or form tag, a clickable
            // role, an onclick attribute or cursor:pointer, and falls back to the element hit. It
            // focuses that target and fires mousedown, mouseup and click at most 24 px right and
            // 16 px down into its box: a 200x40 button at left 100, top 50 gets clientX 124,
            // clientY 66.
            web.evaluateJavascript("window.__kcClick?window.__kcClick():''",
                new ValueCallback<String>() {
                    // evaluateJavascript passes back the JSON encoding of the return value, so a
                    // hit arrives as "\"A|Home\"" and a miss as "\"\"".
                    @Override public void onReceiveValue(String tag) {
                        if (tag == null) return;
                        // 结果形如「TAG|文本摘要」，去掉 JSON 引号后记日志
                        tag = tag.replace("\"", "");
                        // The script upper-cases the tag name, so this prefix test catches form
                        // fields. Focus moves to the WebView before showSoftInput because the
                        // keyboard attaches to the focused view.
                        if (tag.startsWith("INPUT") || tag.startsWith("TEXTAREA") || tag.startsWith("SELECT")) {
                            try {
                                InputMethodManager im =
                                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (im != null && web != null) {
                                    web.requestFocus();
                                    im.showSoftInput(web, 0);
                                }
                            } catch (Throwable ignored) {}
                        }
                        L.i("WebPage", "指针点击命中：" + tag);
                    }
                });
        } catch (Throwable t) { L.w("WebPage", "指针点击失败：" + t); }
    }

    /**
     * Removing the pending hide first means another menu press restarts the 8-second timer instead
     * of an older post closing the bar early.
     */
    private void showHelp() {
        if (help == null) return;
        help.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideHelpTask);
        ui.postDelayed(hideHelpTask, 8000);
    }
    /**
     * A single instance is shared by showHelp and onDestroy so that removeCallbacks can cancel
     * exactly what was posted.
     */
    private final Runnable hideHelpTask = new Runnable() {
        @Override public void run() { if (help != null) help.setVisibility(View.GONE); }
    };

    /**
     * Only key-down events are intercepted; key-up events, keys not listed below, and every key
     * when there is no WebView go to the default handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (web == null) return super.dispatchKeyEvent(e);
        int k = e.getKeyCode();
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 按屏幕尺寸取指针步长
            int stepX = Math.max(16, dm.widthPixels / 34);
            int stepY = Math.max(12, dm.heightPixels / 30);
            // 长按连发时步长减半，移动更细
            if (e.getRepeatCount() > 0) { stepX = Math.max(8, stepX / 2); stepY = Math.max(6, stepY / 2); }
            // The sign is written before the number, giving e.g. __kcMove(-56,0); __kcMove clamps
            // the pointer and scrolls the page by 70 px when it is within 36 px of the top or 56
            // px of the bottom.
            if (k == KeyEvent.KEYCODE_DPAD_LEFT)   { js("window.__kcMove&&window.__kcMove(-" + stepX + ",0)"); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT)  { js("window.__kcMove&&window.__kcMove(" + stepX + ",0)"); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_UP)     { js("window.__kcMove&&window.__kcMove(0,-" + stepY + ")"); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN)   { js("window.__kcMove&&window.__kcMove(0," + stepY + ")"); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_NUMPAD_ENTER || k == KeyEvent.KEYCODE_BUTTON_A) {
                clickAtCursor(); return true;
            }
            if (k == KeyEvent.KEYCODE_MENU) { showHelp(); return true; }
            // 手动翻页：若遥控器有 PAGE_UP/DOWN 或 CHANNEL 键就用，否则靠方向键自然滚页
            if (k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP)
                { js("window.__kcScroll&&window.__kcScroll(-" + dm.heightPixels * 4 / 5 + ")"); return true; }
            // Page keys scroll by four fifths of the screen height in integer arithmetic, 864 px
            // on a 1080-pixel screen; the up keys pass the negative distance.
            if (k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN)
                { js("window.__kcScroll&&window.__kcScroll(" + dm.heightPixels * 4 / 5 + ")"); return true; }
            if (k == KeyEvent.KEYCODE_BACK) {
                // 先退网页上一页；退到头再关窗口
                try {
                    // goBack is asynchronous, so __kcCenter runs on the document still showing;
                    // the page that loads afterwards gets its pointer from onPageFinished.
                    if (web.canGoBack()) { web.goBack(); js("window.__kcCenter&&window.__kcCenter()"); showHint("返回上一页…"); return true; }
                } catch (Throwable ignored) {}
                // Back closes the activity when there is no history, or when the history check
                // throws.
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    @Override protected void onDestroy() {
        // Cancels a pending hide so it does not fire after the activity is gone.
        ui.removeCallbacks(hideHelpTask);
        try {
            if (web != null) {
                // 隐藏指针，清空页面后销毁 WebView
                js("window.__kcHide&&window.__kcHide()");
                web.loadUrl("about:blank");
                web.destroy();
                web = null;
            }
        } catch (Throwable ignored) {}
        if (current == this) current = null;
        super.onDestroy();
    }
}
