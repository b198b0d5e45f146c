/*
 * Serves a small local HTTP-style API for scene features: scene presets, an ordered classroom
 * queue, step-based usage hints, an SDK version report, a built-in changelog and usage counters.
 * The router calls handle, which returns JSON text, or null when the path is not one of these
 * routes. handle trims the path down to one sub-route name and sends it to a handler. Each handler
 * reads its act and parameters through arg and keeps its state in one private SharedPreferences
 * file. Only the preset "set" action reaches beyond that file, through Playback and Prefs. Every
 * failure is turned into an {"ok":false} reply.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cc.mimetix.cast.L;
import cc.mimetix.cast.Playback;
import cc.mimetix.cast.Prefs;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 场景模式：按使用场景给出一组默认建议——能真下发的项立刻下发，下发不了的项在
 * 返回里写清"为什么做不到"。能真下发的是本应用自己的按键锁、画面方向、
 * 单集循环与自动连播。预设选择、统计、课堂队列、引导进度一律落本机
 * SharedPreferences（kongcast_scene）。
 * 路由根（handler 靠它匹配）：
 *   /api/f/scene
 *   - /api/f/scene/preset      场景预设：list / get / set
 *   - /api/f/scene/classroom   课堂排队模式：按给定顺序一条条排，只报当前与下一个
 *   - /api/f/scene/guide       使用引导：首次配 / 二次配 / 熟练后按步数出文案
 *   - /api/f/scene/minversion  本机 Android 版本与电视接收端最低要求的对照
 *   - /api/f/scene/changelog   静态更新记录 list / latest，不联网检查
 *   - /api/f/scene/stats       本机使用统计 hit / 不传，只存本机
 * act/参数同时读 query 与 JSON body。任一异常返回 {"ok":false,"message":"..."}，
 * 不向外抛。
 */
public final class SceneApi {

    /**
     * Holds only static members and is never instantiated.
     */
    private SceneApi() {}

    /**
     * The trailing slash is part of the match, so a bare "/api/f/scene" does not start with PREFIX
     * and handle returns null for it.
     */
    private static final String PREFIX = "/api/f/scene/";
    /**
     * One private preferences file shared by every sub-route below; the keys that follow are its
     * only entries.
     */
    private static final String SP = "kongcast_scene";

    // 本机记的预设与统计
    private static final String K_PRESET = "scene_preset";
    /**
     * Holds the fmt string ("yyyy-MM-dd HH:mm" in the device time zone), not milliseconds, so it
     * is returned as-is and never parsed back.
     */
    private static final String K_PRESET_AT = "scene_preset_applied_at";
    /**
     * The queue is kept as the text of a JSON array, the pointer as an int and the start time as a
     * fmt string; start writes all three together and stop removes all three together.
     */
    private static final String K_CLASS_QUEUE = "scene_classroom_queue";
    private static final String K_CLASS_INDEX = "scene_classroom_index";
    private static final String K_CLASS_AT = "scene_classroom_started_at";
    /**
     * Guide progress is clamped to 0..9 when written, but the guide text only tells apart 0, 1 and
     * 2 or more.
     */
    private static final String K_GUIDE_STEP = "scene_guide_step";
    /**
     * The counters are stored as longs, and FIRST and LAST are raw epoch milliseconds that are
     * formatted only when read; all four must keep using getLong/putLong.
     */
    private static final String K_STAT_BOOT = "scene_stat_boot";
    private static final String K_STAT_CAST = "scene_stat_cast";
    private static final String K_STAT_FIRST = "scene_stat_first";
    private static final String K_STAT_LAST = "scene_stat_last";

    // 构建常量：电视接收端（TV）与本体（Phone）的最低 SDK，编译期常量、离线可读
    private static final int MIN_SDK_TV = 14;
    /**
     * Only MIN_SDK_TV is used in the reason text; this value and TARGET_SDK are just echoed back
     * by minVersion.
     */
    private static final int MIN_SDK_PHONE = 17;
    private static final int TARGET_SDK = 34;

    // 场景预设：id 与中文名
    private static final String[] PRESET_IDS = {"home", "classroom", "hotel", "car", "fitness", "ktv"};
    /**
     * Parallel to PRESET_IDS: the same index gives an id, its label and its description. Adding a
     * preset means adding to all three arrays, and to the id branches in applyPreset,
     * presetSettings and presetLimits, where an id with no branch falls into the default case.
     */
    private static final String[] PRESET_LABELS = {"家庭", "课堂", "酒店", "车载", "健身", "KTV"};
    /**
     * Must keep the same length and order as PRESET_IDS, because preset reads it with the index
     * indexOf finds there.
     */
    private static final String[] PRESET_DESCS = {
            "默认档，什么都不干预，适合家里日常看剧",
            "按老师给的顺序排课件，限制误触、不自动切集",
            "无人操作一段时间回待机，进房即用、少让人改设置",
            "画面压低亮度与对比，横屏固定，断网后提示重连",
            "大字号、循环播放，适合边练边看",
            "弹幕开、轮流上屏、麦克风提示，适合多人一起唱"};

    /**
     * 静态更新记录，最新在前。随包写死，不联网检查。
     */
    private static final String[][] CHANGELOG = {
            {"1.0.0", "2026-11-09", "新增场景模式（课堂/酒店/车载/健身/KTV/家庭）与本机使用统计；接入体检与画质记录接口；课堂队列支持按给定顺序排队"},
            {"0.9.0", "2026-10-20", "新增逐跳网络体检与网段冲突提示；投屏失败时给出下一步动作"},
            {"0.8.0", "2026-09-28", "新增画质与解码偏好记录、片源探测；明确原流透传不走转码"},
            {"0.7.0", "2026-09-05", "优先直连电视自带接收端；跨网段改为单播补宣告"},
            {"0.6.0", "2026-08-12", "授权支持离线宽限；补齐卡密输入与状态提示"},
            {"0.5.0", "2026-07-20", "首个可用版本：设备发现、原生投屏与网页控制台"},
    };

    /** 命中前缀就返回 JSON 串；不属于本模块返回 null 让路由继续找别人。 */
    public static String handle(Context ctx, String verb, String path, String q, String body) {
        // A null path or a path outside this module gives null, so the caller's router goes on to
        // other handlers.
        if (path == null || !path.startsWith(PREFIX)) return null;
        // A query left on the path is moved into q. For example, path
        // "/api/f/scene/preset?act=get" with q "x=1" becomes path "/api/f/scene/preset" and q
        // "x=1&act=get". qs returns the first match, so an explicit q value wins over the one from
        // the path.
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            String tail = path.substring(queryStart + 1);
            path = path.substring(0, queryStart);
            q = (q == null || q.length() == 0) ? tail : q + "&" + tail;
        }
        // Trailing slashes are stripped and only the first segment is kept, so
        // "/api/f/scene/preset/extra/" routes to "preset".
        String sub = path.substring(PREFIX.length());
        while (sub.length() > 0 && sub.charAt(sub.length() - 1) == '/') {
            sub = sub.substring(0, sub.length() - 1);
        }
        int slash = sub.indexOf('/');
        if (slash >= 0) sub = sub.substring(0, slash);
        // Throwable is caught, not just Exception, so JSON, preference or Playback errors never
        // reach the router; the caller always gets JSON text or null.
        try {
            if (sub.equals("preset")) return preset(ctx, q, body);
            if (sub.equals("classroom")) return classroom(ctx, q, body);
            if (sub.equals("guide")) return guide(ctx, q, body);
            if (sub.equals("minversion")) return minVersion(ctx);
            if (sub.equals("changelog")) return changelog(ctx, q, body);
            if (sub.equals("stats")) return stats(ctx, q, body);
            return null;   // 前缀命中但子路径没认领，让路由继续找
        } catch (Throwable t) {
            // brief cuts the message to 120 characters, and err escapes it before building the
            // JSON by hand.
            return err("场景接口出错：" + brief(t));
        }
    }

    // ---------------- 场景预设 ----------------

    private static String preset(Context ctx, String q, String body) throws Exception {
        // With no act, preset lists. "get" describes the current preset. "set" stores an id,
        // pushes what it can and reports what could not be applied.
        SharedPreferences sp = sp(ctx);
        JSONObject jb = bodyJson(body);
        String act = lower(arg(q, jb, body, "act"));
        if (act.length() == 0) {
            act = "list";
        }
        // A stored id that is no longer in PRESET_IDS falls back to "home", so curIdx is always a
        // valid index into the label and description arrays.
        String cur = sp.getString(K_PRESET, "home");
        if (indexOf(PRESET_IDS, cur) < 0) {
            cur = "home";
        }
        int curIdx = indexOf(PRESET_IDS, cur);

        if (act.equals("list")) {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "preset");
            out.put("current", cur);
            out.put("current_label", PRESET_LABELS[curIdx]);
            out.put("presets", presetArray());
            out.put("note", NOTE_RECORD);
            return out.toString();
        }

        if (act.equals("get")) {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "preset");
            out.put("current", cur);
            out.put("label", PRESET_LABELS[curIdx]);
            out.put("desc", PRESET_DESCS[curIdx]);
            out.put("settings", presetSettings(cur));
            out.put("limits", presetLimits(cur));
            out.put("applied_at", sp.getString(K_PRESET_AT, ""));
            out.put("options", presetArray());
            out.put("note", NOTE_RECORD);
            return out.toString();
        }

        if (act.equals("set")) {
            // Ids are lowercased before lookup, so "Classroom" or " KTV " match, because indexOf
            // compares exactly.
            String id = lower(arg(q, jb, body, "id"));
            if (id.length() == 0) {
                return err("请给 id，可选：" + join(PRESET_IDS));
            }
            int idx = indexOf(PRESET_IDS, id);
            if (idx < 0) {
                return err("不认识的场景：" + id + "，可选：" + join(PRESET_IDS));
            }
            // One timestamp is taken and used both for the stored applied-at value and for the
            // returned applied_at, so the two always match.
            String now = fmt(System.currentTimeMillis());
            // 先记下所选场景与选场景时间，再真下发本场景能下发的项
            sp.edit().putString(K_PRESET, id).putString(K_PRESET_AT, now).apply();
            // applyPreset runs after the id is stored. If it throws partway, the new id stays
            // recorded and handle returns an error reply.
            JSONObject applied = applyPreset(id);
            // home and ktv never add items, so applied is false and the second effective_when text
            // is used. classroom always has at least one item, because pushAutoNext never skips.
            boolean didApply = applied.optInt("count", 0) > 0;
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "preset");
            out.put("current", id);
            out.put("label", PRESET_LABELS[idx]);
            out.put("desc", PRESET_DESCS[idx]);
            out.put("applied", didApply);
            out.put("applied_count", applied.optInt("count", 0));
            // These are the arrays applyPreset built. items lists what took effect now and skipped
            // lists what was deferred or cannot be done.
            out.put("applied_items", applied.optJSONArray("items"));
            out.put("not_applied", applied.optJSONArray("skipped"));
            out.put("effective_when", didApply
                    ? "能下发的项已经当场生效（正在播也不打断画面）；列在 not_applied 里的项这一档做不到"
                    : "这一档不改变任何播放参数，只记下你选过它");
            out.put("applied_at", now);
            out.put("settings", presetSettings(id));
            out.put("limits", presetLimits(id));
            out.put("options", presetArray());
            out.put("note", NOTE_RECORD);
            return out.toString();
        }

        return err("不认识的 act：" + act + "（可选 list/get/set）");
    }

    /** 真下发能发的项，每项记下"生没生效"。 */
    private static JSONObject applyPreset(String id) throws Exception {
        // items collects changes that counted as applied, and skipped collects deferred or
        // impossible ones; count is the length of items only.
        JSONArray items = new JSONArray();
        JSONArray skipped = new JSONArray();
        if ("classroom".equals(id)) {
            // classroom locks keys and turns auto-next off, but never builds a queue; the queue
            // stays under the classroom route.
            pushKeys(true, items, skipped);
            pushAutoNext(false, items, skipped);
            // 内容按顺序排队归课堂排队模式管，预设不碰 SP 队列
            skipped.put("内容按顺序排队：队列本身要用 /classroom act=start 传文件名，"
                    + "预设不替用户编队列");
        } else if ("hotel".equals(id)) {
            pushKeys(true, items, skipped);
            skipped.put("无操作 5 分钟回待机：应用不接管电视待机，要在电视的省电设置里配");
        } else if ("car".equals(id)) {
            pushOrient("landscape", items, skipped);
            skipped.put("降亮度降对比：电视画面的亮度对比归电视自己，应用改不了；"
                    + "车载场景建议直接在车机或电视上把背光调下来");
        } else if ("fitness".equals(id)) {
            pushLoop(true, items, skipped);
            skipped.put("大字号：只影响本应用自己的网页界面，改不了第三方 App 的字号");
        } else if ("ktv".equals(id)) {
            skipped.put("弹幕与轮流上屏：在协作模块里单独开关（danmaku / rotation），"
                    + "不跟着场景预设自动改，免得把别人正在用的设置顶掉");
        } else {
            // 默认档：不碰任何播放参数
            skipped.put("默认档：不干预任何播放参数，这是它本来的意思");
        }
        JSONObject out = new JSONObject();
        out.put("count", items.length());
        out.put("items", items);
        out.put("skipped", skipped);
        return out;
    }

    /**
     * lit is !alive || command succeeded. With no live playback screen, lit is true and the item
     * counts as applied; when the screen is alive but command returns false, the item goes to
     * skipped. command is only called when alive() is true, because && short-circuits.
     */
    private static void pushKeys(boolean guard, JSONArray items, JSONArray skipped) throws Exception {
        boolean lit = !(Playback.alive() && !Playback.command("keys", guard ? 1 : 0));
        // The preference is written whatever lit is, so the stored value is updated even when the
        // live screen did not take the command.
        Prefs.setCtlKeys(guard);
        if (lit) {
            items.put("遥控器按键锁：" + (guard ? "已锁，只留「连按两次返回」" : "已解锁"));
        } else {
            skipped.put("遥控器按键锁：账本已写下，但播放界面这次没接住，下次起播会生效");
        }
    }

    private static void pushLoop(boolean loop, JSONArray items, JSONArray skipped) throws Exception {
        // Same pattern as pushKeys: 1 turns looping on and 0 turns it off. The loop preference is
        // written in every case.
        boolean lit = !(Playback.alive() && !Playback.command("loop", loop ? 1 : 0));
        Prefs.setCtlLoop(loop);
        if (lit) {
            items.put("单集循环：" + (loop ? "已开，一集放完自己从头再来" : "已关"));
        } else {
            skipped.put("单集循环：账本已写下，但播放界面这次没接住，下次起播会生效");
        }
    }

    private static void pushOrient(String orientation, JSONArray items, JSONArray skipped) throws Exception {
        // "portrait" maps to 2, "landscape" to 1 and anything else to 0 for the live command; the
        // string itself is what gets stored.
        int mode = "portrait".equals(orientation) ? 2 : ("landscape".equals(orientation) ? 1 : 0);
        boolean lit = !(Playback.alive() && !Playback.command("orient", mode));
        Prefs.setCtlOrient(orientation);
        if (lit) {
            items.put("画面方向：已切到" + ("portrait".equals(orientation) ? "竖屏输出" : "横屏"));
        } else {
            skipped.put("画面方向：账本已写下，但播放界面这次没转向，下次起播会生效");
        }
    }

    private static void pushAutoNext(boolean next, JSONArray items, JSONArray skipped) throws Exception {
        // Does not talk to Playback at all; it only writes the preference and logs, so it always
        // lands in items.
        Prefs.setCtlAutoNext(next);
        items.put("自动连播：" + (next ? "已开" : "已关，片尾停在片尾"));
        L.i("Scene", "预设下发 自动连播=" + next);
    }

    /**
     * A new array is built on every call, in PRESET_IDS order, so list, get and set all report
     * options in the same order.
     */
    private static JSONArray presetArray() throws Exception {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < PRESET_IDS.length; i++) {
            JSONObject o = new JSONObject();
            o.put("id", PRESET_IDS[i]);
            o.put("label", PRESET_LABELS[i]);
            o.put("desc", PRESET_DESCS[i]);
            arr.put(o);
        }
        return arr;
    }

    /** 此处 settings 表达"本预设建议设成这样"。 */
    private static JSONObject presetSettings(String id) throws Exception {
        // Recommended values for display only; nothing here is applied. Ids with no branch,
        // including "home", get the default profile.
        JSONObject s = new JSONObject();
        if (id.equals("classroom")) {
            s.put("content_order", "按给定顺序排队，课件优先");
            s.put("remote_guard", "on");
            s.put("auto_next", "off");
        } else if (id.equals("hotel")) {
            s.put("idle_back_minutes", 5);
            s.put("settings_lock", "on");
            s.put("welcome", "进房即显示本机状态");
        } else if (id.equals("car")) {
            s.put("picture", "low_brightness_low_contrast");
            s.put("orientation", "landscape");
            s.put("reconnect", "on");
        } else if (id.equals("fitness")) {
            s.put("font_scale", "large");
            s.put("loop_play", "on");
        } else if (id.equals("ktv")) {
            s.put("danmaku", "on");
            s.put("turn_taking", "on");
            s.put("mic_hint", "on");
        } else {
            s.put("profile", "default");
            s.put("follow_system", "on");
        }
        return s;
    }

    /** 哪些项做得到、哪些做不到（做不到一律直说）。 */
    private static JSONArray presetLimits(String id) throws Exception {
        // The user-facing text about what each preset can and cannot do; it should be kept in step
        // with the branches in applyPreset.
        JSONArray a = new JSONArray();
        if (id.equals("classroom")) {
            a.put("锁遥控器是真的：播放界面会吞掉方向键、OK、媒体键，只留「连按两次返回」。"
                    + "但它只管本应用自己的播放界面，管不到电视桌面和别的 App。");
            a.put("自动连播是真的关掉了：片尾停在片尾，不会自己跳下一集。");
        } else if (id.equals("hotel")) {
            a.put("无操作 5 分钟回待机是本机记录的策略，本应用不接管电视待机，"
                    + "需要电视端省电设置配合。");
            a.put("按键锁能锁住本应用播放界面的按键，锁不住电视的系统设置菜单 —— "
                    + "要真禁改设置得用电视的童锁。");
        } else if (id.equals("car")) {
            a.put("横屏固定是真的：会调 setRequestedOrientation 立刻转向。");
            a.put("降亮度、降对比做不到：电视画面的亮度与对比归电视自己，应用没有这个权限。");
        } else if (id.equals("fitness")) {
            a.put("大字号只作用于本应用自己的界面，改不了第三方 App 的字号。");
            a.put("循环播放是真的：交给播放器 setLooping，不会每圈重新缓冲黑一下。");
        } else if (id.equals("ktv")) {
            a.put("弹幕与轮流上屏是本应用侧的队列与提示，第三方 KTV App 的弹幕开关不受控。");
        } else {
            a.put("默认档不做任何干预，也不写任何播放参数。");
        }
        return a;
    }

    // ---------------- 课堂排队模式 ----------------

    private static String classroom(Context ctx, String q, String body) throws Exception {
        // With no act, the classroom route reports status. start builds the queue, next moves the
        // pointer one step, and stop clears everything.
        SharedPreferences sp = sp(ctx);
        JSONObject jb = bodyJson(body);
        String act = lower(arg(q, jb, body, "act"));
        if (act.length() == 0) {
            act = "status";
        }

        if (act.equals("start")) {
            // The files value is split on commas and blank entries are dropped: "01.mp4, ,02.mp4"
            // gives ["01.mp4","02.mp4"]. A file name that contains a comma cannot be passed.
            String files = arg(q, jb, body, "files");
            if (files.length() == 0) {
                return err("请用 files 传文件名，多个用逗号分隔，例如 01.mp4,02.mp4");
            }
            String[] parts = files.split(",");
            JSONArray arr = new JSONArray();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.length() > 0) {
                    arr.put(p);   // 给什么顺序就用什么顺序，绝不自动重排
                }
            }
            if (arr.length() == 0) {
                return err("files 里没解析出有效文件名，检查是否只有逗号");
            }
            String now = fmt(System.currentTimeMillis());
            // start always replaces any earlier queue and resets the pointer to 0 and the start
            // time to now.
            sp.edit()
                    .putString(K_CLASS_QUEUE, arr.toString())
                    .putInt(K_CLASS_INDEX, 0)
                    .putString(K_CLASS_AT, now)
                    .apply();
            return queueJson(arr, 0, "已按给定顺序建好课堂队列", now);
        }

        if (act.equals("stop")) {
            // Removing all three keys makes later status calls report inactive, and later next
            // calls report that no queue exists.
            sp.edit()
                    .remove(K_CLASS_QUEUE)
                    .remove(K_CLASS_INDEX)
                    .remove(K_CLASS_AT)
                    .apply();
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "classroom");
            out.put("active", false);
            out.put("total", 0);
            out.put("message", "课堂队列已清空，不会再往下走。");
            return out.toString();
        }

        // status / next：读出已存的队列
        JSONArray arr = new JSONArray();
        // If the stored text is missing or is not valid JSON, the queue is treated as empty
        // instead of failing the request.
        String queueText = sp.getString(K_CLASS_QUEUE, "");
        if (queueText.length() > 0) {
            try {
                arr = new JSONArray(queueText);
            } catch (Throwable t) {
                arr = new JSONArray();
            }
        }
        String at = sp.getString(K_CLASS_AT, "");

        if (act.equals("next")) {
            if (arr.length() == 0) {
                return err("还没有课堂队列，先用 act=start 传 files");
            }
            // The stored pointer plus one. With three items and a stored pointer of 2, idx is 3,
            // so the reply says finished and the pointer stays at 2; the reply has current_no 3
            // and remaining 0.
            int idx = intPref(sp, K_CLASS_INDEX, 0) + 1;
            if (idx >= arr.length()) {
                // 已经到头：指针不动，报完成
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("id", "classroom");
                out.put("active", true);
                out.put("finished", true);
                out.put("total", arr.length());
                out.put("current_no", arr.length());
                out.put("remaining", 0);
                out.put("message", "队列已到最后一项，没有再下一个了。");
                return out.toString();
            }
            // The pointer is written only when idx is still inside the queue, so it never goes
            // past the last item.
            sp.edit().putInt(K_CLASS_INDEX, idx).apply();
            return queueJson(arr, idx, "已把队列指针往后挪一位", at);
        }

        if (act.equals("status")) {
            if (arr.length() == 0) {
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("id", "classroom");
                out.put("active", false);
                out.put("total", 0);
                out.put("message", "还没开始课堂队列，act=start 并传 files 才会有顺序。");
                return out.toString();
            }
            // queueJson clamps the stored pointer, so a pointer left over from a longer queue
            // still points at a real item.
            return queueJson(arr, intPref(sp, K_CLASS_INDEX, 0), "当前课堂队列", at);
        }

        return err("不认识的 act：" + act + "（可选 start/status/next/stop）");
    }

    private static String queueJson(JSONArray arr, int index, String headline, String startedAt) throws Exception {
        // Clamps the pointer to 0..length-1: an index of 5 with three items shows item 2. Every
        // caller checks first that arr is not empty.
        int idx = index < 0 ? 0 : index;
        if (idx >= arr.length()) {
            idx = arr.length() - 1;
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("id", "classroom");
        out.put("active", true);
        out.put("total", arr.length());
        // current_no counts from 1 and current_index from 0. remaining counts only the items after
        // the current one: index 0 of 3 gives remaining 2.
        out.put("current_no", idx + 1);
        out.put("current_index", idx);
        out.put("current", arr.getString(idx));
        out.put("remaining", arr.length() - idx - 1);
        if (idx + 1 < arr.length()) {
            out.put("next", arr.getString(idx + 1));
        } else {
            out.put("next", "");
        }
        out.put("queue", arr);
        out.put("started_at", startedAt == null ? "" : startedAt);
        out.put("headline", headline);
        out.put("capability_note", "只做队列与顺序：可以报当前第几个和下一个是谁，"
                + "但不能翻页、不能切集，也不能控制第三方播放器；真要往下播请让播放端自己做完，"
                + "或调用 act=next 只挪指针。");
        return out.toString();
    }

    // ---------------- 使用引导 ----------------

    private static String guide(Context ctx, String q, String body) throws Exception {
        // With no act, the guide is read. set moves the stored step, and the stage text is then
        // chosen from the step and first_time.
        SharedPreferences sp = sp(ctx);
        JSONObject jb = bodyJson(body);
        String act = lower(arg(q, jb, body, "act"));
        if (act.length() == 0) {
            act = "get";
        }
        int step = intPref(sp, K_GUIDE_STEP, 0);
        // first_time is read from the request each time and never stored. Any value other than
        // empty, "0", "false" or "no" turns it on.
        boolean firstTime = truthy(lower(arg(q, jb, body, "first_time")));

        if (act.equals("set")) {
            String s = lower(arg(q, jb, body, "step"));
            int want;
            // An empty step or "next" moves one past the stored step: stored 1 becomes 2.
            if (s.equals("next") || s.length() == 0) {
                want = step + 1;
            } else {
                try {
                    want = Integer.parseInt(s);
                } catch (Throwable t) {
                    return err("step 要给数字或 next，收到的是：" + s);
                }
            }
            // Out-of-range numbers are clamped, not rejected: "42" is stored as 9 and "-3" as 0.
            if (want < 0) {
                want = 0;
            }
            if (want > 9) {
                want = 9;
            }
            step = want;
            sp.edit().putInt(K_GUIDE_STEP, step).apply();
        } else if (!act.equals("get")) {
            return err("不认识的 act：" + act + "（可选 get/set）");
        }

        // 引导只按步数换一句话一段提示，不做页面跳转
        String stage;
        String title;
        String hint;
        String action;
        // first_time forces the first-time text without changing the stored step; step 1 gives the
        // second text and any step of 2 or more gives the familiar text.
        if (firstTime || step <= 0) {
            stage = "first";
            title = "第一次连接：先学会投视频";
            hint = "点右上角『投屏』，选中电视名字，随便放一段视频试试，"
                    + "能出画面就算成了。";
            action = "教我投屏";
        } else if (step == 1) {
            stage = "second";
            title = "第二次连接：试试把整个屏幕投上去";
            hint = "镜像走手机系统自带的无线投屏或多屏互动；"
                    + "我们本体是原流透传，只负责告诉你这一步怎么找。";
            action = "找系统镜像入口";
        } else {
            stage = "familiar";
            title = "已经很熟了，只显示状态";
            hint = "这次不讲解：服务在跑、电视能被搜到，就直接投，"
                    + "出问题再去体检页。";
            action = "看当前状态";
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("id", "guide");
        out.put("step", step);
        out.put("stage", stage);
        out.put("title", title);
        out.put("message", hint);
        out.put("action_label", action);
        out.put("first_time", firstTime);
        out.put("note", "引导只是按步数换一句话，不会自动打开任何页面；"
                + "镜像通道不在本应用内，真要镜像请用手机系统自带的投屏功能。");
        return out.toString();
    }

    // ---------------- 最低版本 ----------------

    private static String minVersion(Context ctx) throws Exception {
        // 编译期常量与运行环境对照，不去比对电视厂商的系统版本
        int sdk = Build.VERSION.SDK_INT;
        // Only current_sdk and current_release come from the device; supported and the three
        // limits are fixed in this class.
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("id", "minversion");
        out.put("min_sdk_tv", MIN_SDK_TV);
        out.put("min_sdk_phone", MIN_SDK_PHONE);
        out.put("target_sdk", TARGET_SDK);
        out.put("current_sdk", sdk);
        // RELEASE is checked for null so the reply always carries a string.
        out.put("current_release", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        out.put("supported", true);
        out.put("reason", "本机 Android " + sdk + "，达到电视接收端最低要求 " + MIN_SDK_TV + "，可以正常跑。");
        out.put("source", "构建常量与当前运行环境，不是对电视厂商系统版本的在线检测");
        out.put("note", "这两个数字随本版本写死；电视侧具体系统版本由厂商决定，读不到也不去猜。");
        return out.toString();
    }

    // ---------------- 更新记录 ----------------

    private static String changelog(Context ctx, String q, String body) throws Exception {
        // With no act, the changelog route lists every entry. latest returns only entry 0, because
        // the table is kept newest first.
        JSONObject jb = bodyJson(body);
        String act = lower(arg(q, jb, body, "act"));
        if (act.length() == 0) {
            act = "list";
        }
        if (act.equals("latest")) {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "changelog");
            // Index 0 is the newest row, so adding a release means putting its row at the top of
            // CHANGELOG.
            out.put("latest", versionJson(0));
            out.put("count", CHANGELOG.length);
            out.put("source", "随包内置的静态表");
            return out.toString();
        }
        if (act.equals("list")) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < CHANGELOG.length; i++) {
                arr.put(versionJson(i));
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("id", "changelog");
            out.put("count", arr.length());
            out.put("versions", arr);
            out.put("source", "随包内置的静态表");
            out.put("note", "不联网检查更新：这里只有随包发布的记录，最新一条就是当前版本。");
            return out.toString();
        }
        return err("不认识的 act：" + act + "（可选 list/latest）");
    }

    /**
     * Changes are split on the full-width semicolon "；", and blank pieces are dropped; current is
     * true only for row 0.
     */
    private static JSONObject versionJson(int i) throws Exception {
        JSONObject o = new JSONObject();
        o.put("version", CHANGELOG[i][0]);
        o.put("date", CHANGELOG[i][1]);
        o.put("current", i == 0);
        JSONArray changes = new JSONArray();
        String[] items = CHANGELOG[i][2].split("；");
        for (int k = 0; k < items.length; k++) {
            String s = items[k].trim();
            if (s.length() > 0) {
                changes.put(s);
            }
        }
        o.put("changes", changes);
        return o;
    }

    // ---------------- 使用统计 ----------------

    private static String stats(Context ctx, String q, String body) throws Exception {
        // With no act, the stats route reads the counters; hit also counts one use first.
        SharedPreferences sp = sp(ctx);
        JSONObject jb = bodyJson(body);
        String act = lower(arg(q, jb, body, "act"));
        long now = System.currentTimeMillis();
        boolean counted = false;

        if (act.equals("hit")) {
            String kind = lower(arg(q, jb, body, "kind"));
            // Only kind "boot" raises the boot counter; any other kind, including a missing one,
            // raises the cast counter.
            if (kind.equals("boot")) {
                sp.edit().putLong(K_STAT_BOOT, longPref(sp, K_STAT_BOOT, 0) + 1).apply();
            } else {
                sp.edit().putLong(K_STAT_CAST, longPref(sp, K_STAT_CAST, 0) + 1).apply();
            }
            // The first-use time is written only once, on the first hit, while the last-use time
            // is updated on every hit.
            if (!sp.contains(K_STAT_FIRST)) {
                sp.edit().putLong(K_STAT_FIRST, now).apply();
            }
            sp.edit().putLong(K_STAT_LAST, now).apply();
            counted = true;
        } else if (act.length() > 0) {
            return err("不认识的 act：" + act + "（不传就读统计，act=hit 才累加）");
        }

        long boot = longPref(sp, K_STAT_BOOT, 0);
        long cast = longPref(sp, K_STAT_CAST, 0);
        // 0 means no hit has been recorded yet; it drives has_record and the empty first and last
        // times.
        long first = longPref(sp, K_STAT_FIRST, 0);
        long last = longPref(sp, K_STAT_LAST, 0);

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("id", "stats");
        out.put("counted", counted);
        out.put("boot_count", boot);
        out.put("cast_count", cast);
        out.put("first_use_at", first > 0 ? fmt(first) : "");
        out.put("last_use_at", last > 0 ? fmt(last) : "");
        // Uses the same now as the hit, so a fresh first hit gives days_used 1.
        out.put("days_used", first > 0 ? daysUsed(first, now) : 0);
        out.put("has_record", first > 0);
        out.put("days_note", "days_used 是首次使用当天算起的自然日数（含首日），"
                + "不是累计在线时长。");
        out.put("source", "只记在本机 SP，不上传服务器；清数据或换机会归零");
        return out.toString();
    }

    /** 首日=1；之后每跨一个自然日+1。 */
    private static int daysUsed(long first, long now) {
        // Both times are moved to local midnight before they are subtracted, so only calendar days
        // count. A first hit at 23:50 and a read at 00:10 the next day give 1 day, plus the first
        // day, so 2.
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTime(new Date(first));
        b.setTime(new Date(now));
        a.set(Calendar.HOUR_OF_DAY, 0);
        a.set(Calendar.MINUTE, 0);
        a.set(Calendar.SECOND, 0);
        a.set(Calendar.MILLISECOND, 0);
        b.set(Calendar.HOUR_OF_DAY, 0);
        b.set(Calendar.MINUTE, 0);
        b.set(Calendar.SECOND, 0);
        b.set(Calendar.MILLISECOND, 0);
        // Rounded, because a day across a daylight-saving change is an hour shorter or longer.
        long days = Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000d);
        // A negative difference, for example when now is earlier than the stored first time, is
        // treated as 0, so the result is never below 1.
        return (int) (days < 0 ? 0 : days) + 1;
    }

    // ---------------- 通用小工具 ----------------

    private static SharedPreferences sp(Context ctx) {
        // The application context is used, so the same preferences file is opened whatever Context
        // the router passes.
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * Never returns null. Only a body that starts with "{" after trimming is parsed, and an
     * unparsable body gives an empty object, so arg can still fall back to key=value text.
     */
    private static JSONObject bodyJson(String body) {
        if (body == null) {
            return new JSONObject();
        }
        if (body.trim().startsWith("{")) {
            try {
                return new JSONObject(body);
            } catch (Throwable ignored) {
            }
        }
        return new JSONObject();
    }

    /** query 优先，其次 body JSON，再其次 body 是 k=v 串。 */
    private static String arg(String q, JSONObject jb, String body, String key) {
        // Query values win, then the JSON body, then a form body. For example, q "act=get" with
        // body {"act":"set"} gives "get". An empty value at one level moves on to the next.
        String v = qs(q, key);
        if (v.length() > 0) {
            return v;
        }
        v = jb == null ? "" : jb.optString(key, "");
        if (v.length() > 0) {
            return v;
        }
        // The body is read as key=value pairs only if it has no "{" and its first "=" is not at
        // position 0.
        if (body != null && body.indexOf('{') < 0 && body.indexOf('=') > 0) {
            return qs(body, key);
        }
        return "";
    }

    /**
     * Keys are compared ignoring case, and only the first matching pair counts. A pair with no
     * "=", or with "=" first, is skipped; only the value is URL-decoded.
     */
    private static String qs(String q, String key) {
        if (q == null || q.length() == 0) {
            return "";
        }
        String[] parts = q.split("&");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equalsIgnoreCase(key)) {
                return dec(part.substring(eq + 1));
            }
        }
        return "";
    }

    /**
     * URLDecoder turns "+" into a space. Malformed percent escapes throw, and then the raw text is
     * returned.
     */
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable t) {
            return s;
        }
    }

    /**
     * Locale.US keeps lowercasing the same on every device locale. Null becomes "", so callers can
     * call length and equals without checks.
     */
    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    /**
     * Anything other than "", "0", "false" or "no" counts as true, so "yes", "1" and "off" all
     * give true. Callers pass lowercased text.
     */
    private static boolean truthy(String s) {
        return s != null && s.length() > 0 && !s.equals("0") && !s.equals("false") && !s.equals("no");
    }

    /**
     * The match is exact and case-sensitive, so callers lowercase ids before they look them up.
     */
    private static int indexOf(String[] arr, String v) {
        if (v == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins with the ideographic comma "、" for the option lists in error messages.
     */
    private static String join(String[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append("、");
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * getInt throws ClassCastException when a key holds a value of another type; that case gives
     * the default instead of failing the request.
     */
    private static int intPref(SharedPreferences sp, String key, int def) {
        try {
            return sp.getInt(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Same fallback as intPref, for the long counters and timestamps.
     */
    private static long longPref(SharedPreferences sp, String key, long def) {
        try {
            return sp.getLong(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Uses the device's default time zone at minute precision, and gives "" if formatting fails.
     */
    private static String fmt(long ms) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The error JSON is built by hand, so every message must go through esc.
     */
    private static String err(String m) {
        return "{\"ok\":false,\"message\":\"" + esc(m) + "\"}";
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes are not doubled; CR and
     * LF become spaces, which keeps the reply on one line.
     */
    private static String esc(String s) {
        return (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    /**
     * Messages longer than 120 characters are cut; an empty message falls back to the throwable's
     * own text.
     */
    private static String brief(Throwable t) {
        String m = (t == null || t.getMessage() == null) ? "" : t.getMessage();
        if (m.length() > 120) {
            m = m.substring(0, 120);
        }
        return m.length() == 0 ? String.valueOf(t) : m;
    }

    /** 预设各返回体里的统一边界说明。 */
    private static final String NOTE_RECORD = "预设会把能真下发的项立刻下发（按键锁、单集循环、画面方向、自动连播），"
            + "下发不了的项在 not_applied 里逐条写清原因；不改电视的系统设置，也不控制任何第三方 App。";
}
