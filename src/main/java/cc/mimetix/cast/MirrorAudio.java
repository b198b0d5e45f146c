/*
 * Mixes the audio of every mirror session into one AudioTrack. MirrorRender pushes each session's
 * PCM packets (16-bit little-endian, 48 kHz, stereo, as its wire format says) into a small
 * per-session buffer; one mixer thread takes 10 ms from every unmuted buffer, sums and clips them,
 * and writes the result to the track. The thread and track exist only while audio arrives: after
 * a few idle seconds, or when audio is switched off, both are released. Mute is remembered per
 * session id, known or not.
 */
package cc.mimetix.cast;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 镜像音频混音器：各路 PCM 混成一路交给 AudioTrack 播放，支持总开关与按路静音。
 */
public final class MirrorAudio {

    private MirrorAudio() {}

    /**
     * CHUNK works out to 48000 / 100 × 2 = 960 shorts, which is 480 stereo frames or 10 ms of
     * audio. CAP is 48000 shorts per session buffer, which is 24000 stereo frames or 0.5 s.
     */
    private static final int RATE = 48000;
    /** 10ms 的样本数（双声道） */
    private static final int CHUNK = RATE / 100 * 2;
    /** 每路最多积压 0.5 秒，多了丢最旧的，免得越播越晚 */
    private static final int CAP = RATE;
    /**
     * The mixer loop ends once no stream has delivered a sample for this long. It releases the
     * AudioTrack, and the next push starts a fresh thread.
     */
    private static final long IDLE_MS = 5000;

    /**
     * push reads this flag to decide whether to buffer a packet. loop reads it as its run
     * condition, so clearing it stops the mixer at its next iteration.
     */
    private static volatile boolean enabled = true;
    /**
     * Holds session ids whether or not they have a buffer, so a session muted before its first
     * packet stays silent.
     */
    private static final Set<String> MUTED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Map<String, Buf> BUFS = new ConcurrentHashMap<>();
    /**
     * Guarded by MirrorAudio.class. It names the one mixer thread, or null after that thread has
     * finished.
     */
    private static Thread mixer;
    private static volatile boolean playing;
    /**
     * These are statistics for status(). dropped counts 16-bit samples evicted from buffers. mixed
     * counts stereo frames written to the track.
     */
    private static volatile long packets, dropped, mixed;

    /**
     * A linear FIFO of samples, oldest at index 0, holding at most CAP shorts. Both add and take
     * shift data down with arraycopy under the Buf's own monitor.
     */
    private static final class Buf {
        final short[] d = new short[CAP];
        int len;

        synchronized void add(byte[] p) {
            // n is the sample count, and an odd trailing byte is ignored. from skips the packet's
            // own oldest samples when the packet alone exceeds CAP. over is how many buffered
            // samples must go to make room. Example: len 47000 and a 4000-byte packet give n=2000,
            // from=0, over=1000, so 1000 old samples are discarded before the append.
            int n = p.length / 2, from = Math.max(0, n - d.length), over = len + n - from - d.length;
            if (over > 0) { System.arraycopy(d, over, d, 0, len - over); len -= over; dropped += over; }
            // Little-endian decode: the low byte is masked to 0..255 and the high byte keeps its
            // sign through the shift. For example, 0x34, 0xFE becomes (short) 0xFE34 = -460.
            for (int i = from; i < n; i++) d[len++] = (short) ((p[2 * i] & 0xFF) | (p[2 * i + 1] << 8));
        }

        /**
         * Adds up to mix.length samples into mix, so several buffers sum into the same array. It
         * then shifts the remainder to the front and returns how many were taken.
         */
        synchronized int take(int[] mix) {
            int n = Math.min(len, mix.length);
            for (int i = 0; i < n; i++) mix[i] += d[i];
            System.arraycopy(d, n, d, 0, len - n);
            len -= n;
            return n;
        }
    }

    /**
     * Turning audio off also drops every buffered packet. Turning it back on starts nothing by
     * itself; the next push restarts the mixer.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) BUFS.clear();
    }

    /**
     * Muting discards that session's buffer, so unmuting later does not replay stale sound. A null
     * id is ignored.
     */
    public static void mute(String sid, boolean mute) {
        if (sid == null) return;
        if (mute) { MUTED.add(sid); BUFS.remove(sid); } else MUTED.remove(sid);
    }

    public static String status() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true).put("enabled", enabled).put("playing", playing).put("rate", RATE).put("channels", 2)
                    .put("format", "pcm_s16le").put("streams", BUFS.size()).put("muted", new JSONArray(MUTED))
                    .put("packets", packets).put("dropped_samples", dropped).put("mixed_frames", mixed);
        } catch (Throwable ignore) {}
        return o.toString();
    }

    /** MirrorRender 收到一包音频时调用 */
    static void push(String sid, byte[] pcm) {
        // Counted before any filtering, so disabled, muted and too-short packets still raise the
        // packet count.
        packets++;
        // Fewer than 4 bytes is less than one 16-bit stereo frame.
        if (!enabled || pcm == null || pcm.length < 4 || MUTED.contains(sid)) return;
        Buf b = BUFS.get(sid);
        // putIfAbsent settles two threads creating a buffer for the same session: the loser adopts
        // the winner's buffer.
        if (b == null) { b = new Buf(); Buf prev = BUFS.putIfAbsent(sid, b); if (prev != null) b = prev; }
        b.add(pcm);
        // The class lock ensures at most one live mixer. A new thread is started only when none
        // exists or the previous one has already returned.
        synchronized (MirrorAudio.class) {
            if (mixer != null && mixer.isAlive()) return;
            mixer = new Thread(MirrorAudio::loop, "mirror-audio");
            mixer.setDaemon(true);
            mixer.start();
        }
    }

    /** 会话停止时丢掉它的缓冲 */
    static void forget(String sid) {
        if (sid != null) BUFS.remove(sid);
    }

    private static void loop() {
        AudioTrack t = null;
        // Sums are kept in ints so that several streams can exceed the 16-bit range before
        // clipping.
        int[] mix = new int[CHUNK];
        byte[] out = new byte[CHUNK * 2];
        long lastData = System.currentTimeMillis();
        try {
            while (enabled && System.currentTimeMillis() - lastData < IDLE_MS) {
                Arrays.fill(mix, 0);
                int got = 0;
                for (Map.Entry<String, Buf> e : BUFS.entrySet()) {
                    // got is the longest take of any unmuted stream. A shorter stream contributes
                    // zeros for the rest, because mix was cleared first. For example, takes of 960
                    // and 400 samples give got=960.
                    if (!MUTED.contains(e.getKey())) got = Math.max(got, e.getValue().take(mix));
                }
                // Rounds down to an even count, so only whole stereo frames are written.
                got &= ~1;
                // An empty pass sleeps 5 ms and leaves lastData unchanged, so idle time keeps
                // accumulating toward IDLE_MS.
                if (got == 0) { Thread.sleep(5); continue; }
                lastData = System.currentTimeMillis();
                for (int i = 0; i < got; i++) {
                    // Clips to 16 bits. For example, two streams at 30000 each sum to 60000, which
                    // is written as 32767.
                    int v = Math.max(-32768, Math.min(32767, mix[i]));
                    out[2 * i] = (byte) v;
                    out[2 * i + 1] = (byte) (v >> 8);
                }
                if (t == null) {
                    // The track is built only on the first mixed chunk. Its buffer is at least
                    // CHUNK × 8 = 7680 bytes, which is 1920 stereo frames or 40 ms.
                    int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    t = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
                            new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                            Math.max(min, CHUNK * 8), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    t.play();
                    playing = true;
                }
                // Writing to a streaming AudioTrack blocks until the data is queued, which paces
                // this loop at the playback rate.
                t.write(out, 0, got * 2);
                mixed += got / 2;
            }
        } catch (Throwable e) {
            L.w("MirrorAudio", "混音播放异常：" + e);
        } finally {
            playing = false;
            if (t != null) { try { t.stop(); } catch (Throwable ignore) {} t.release(); }
            // Clears the field only if it still names this thread, so a mixer started afterwards
            // is not forgotten.
            synchronized (MirrorAudio.class) { if (mixer == Thread.currentThread()) mixer = null; }
        }
    }
}
