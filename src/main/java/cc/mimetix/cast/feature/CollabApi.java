/*
 * Resumes the last cast after boot. The only cast that survives a reboot is the playback-control
 * playlist (Prefs.ctlPlaylistJson) with its cursor (Prefs.ctlCur), as Playback.stepUri reads
 * them; the entry under the cursor is cast again through the console's own /api/cast over
 * loopback, the same way MediaApi casts. The result is a readable line for the boot log.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.Core;
import cc.mimetix.cast.K;
import cc.mimetix.cast.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开机续投：把连播清单里上次停在的那一集重新交给本机控制台 /api/cast。
 */
public final class CollabApi {

    private CollabApi() {
    }

    /** 续投上次那一集，返回一句给日志看的结果。 */
    public static String resumeLast(Context ctx) {
        if (ctx != null) Prefs.init(ctx);
        String playlistJson = Prefs.ctlPlaylistJson();
        if (playlistJson == null || playlistJson.length() == 0) return "没有可续投的内容（没有记下的播放清单）";
        JSONObject it;
        try {
            JSONArray arr = new JSONArray(playlistJson);
            int cur = Prefs.ctlCur();
            if (cur < 0 || cur >= arr.length()) return "没有可续投的内容（清单里没有记下当前集）";
            it = arr.optJSONObject(cur);
        } catch (Throwable t) {
            return "没有可续投的内容（播放清单读不出来）";
        }
        String url = it == null ? "" : it.optString("url", "");
        // Same floor as Playback.stepUri: shorter addresses count as missing.
        if (url.length() < 5) return "没有可续投的内容（当前集没有地址）";
        String title = it.optString("title", "");
        String what = title.length() > 0 ? title : url;
        Core c = Core.I;
        int port = (c != null && c.webPort > 0) ? c.webPort : K.WEB_PORT;
        // MediaApi's playlist keeps /media/ addresses relative to this TV's console.
        if (url.startsWith("/")) url = "http://127.0.0.1:" + port + url;
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/cast?url="
                    + URLEncoder.encode(url, "UTF-8")).openConnection();
            h.setConnectTimeout(3000);
            h.setReadTimeout(5000);
            int code = h.getResponseCode();
            InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0 && bo.size() < 32768) bo.write(buf, 0, n);
                in.close();
            }
            JSONObject r;
            try { r = new JSONObject(new String(bo.toByteArray(), "UTF-8")); }
            catch (Throwable t) { r = new JSONObject(); }
            String msg = r.optString("message", "");
            if (code >= 400 || !r.optBoolean("ok", true)) {
                return "续投失败：" + what + "（" + (msg.length() > 0 ? msg : "HTTP " + code) + "）";
            }
            return "已续投：" + what + (msg.length() > 0 ? "（" + msg + "）" : "");
        } catch (Throwable t) {
            return "续投失败：" + what + "（本机控制台没有应答：" + t + "）";
        } finally {
            if (h != null) h.disconnect();
        }
    }
}
