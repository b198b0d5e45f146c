package cc.mimetix.cast;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 手机发来的文件由电视端这个类接住、写盘，并通过 /media/ 提供给播放器。
 *
 * ── 安全 ─────────────────────────────────────────
 * 上传是往设备上写东西的入口，必须硬一点：
 *   ① 只收白名单里的视频、音乐、图片、文档和安装包
 *   ② 写盘之前先把前 12 字节读出来看魔数，扩展名对不上直接拒——改了名的文件拦在门外
 *   ③ 文件名当成不可信输入清洗：去路径、去控制符、处理 Windows 保留名
 *   ④ 单文件限 4GB、最多 200 个、总量限 4GB，存储快满就不收
 *   ⑤ 只写进这个 App 自己的目录，"清空文件"能整个删干净，绝不碰别的目录
 *   ⑥ 串行写盘：同一时间只写一个文件
 *
 * 客户端传了一半断开时，磁盘上会留下截断文件：写到断开为止，长度对不上就删掉。
 */
public class UploadApi {

    // 单文件上限 4GB
    private static final long MAX_BYTES = 4294967296L;
    private static final int MAX_FILES = 200;
    private static final int MAX_NAME  = 120;
    private static final int HEAD      = 12;

    // 整体写盘上限 4GB，免得存储被这个 App 单独撑满。
    private static final long MAX_TOTAL = 4294967296L;

    /* ── 白名单 ────────────────────────────────────
     * 只接受下面这些扩展名。
     * ──────────────────────────────────────────── */
    private static final String[] OK_EXT = {
        "mp4","mkv","avi","mov","m4v","webm","ts","flv","wmv","mpg","mpeg",   // 视频
        "mp3","m4a","aac","flac","wav","ogg","opus",                          // 音乐
        "jpg","jpeg","png","gif","webp","bmp",                                 // 图片
        "pdf","ppt","pptx","doc","docx","xls","xlsx","txt",                  // 文档
        "apk"                                                                         // 安装包
    };

    /**
     * 串行写盘锁。同一时间只写一个文件，等不到锁就拒绝，用户稍后再传。
     * 公平锁，避免连续上传时某一个永远抢不到。
     */
    private static final Semaphore LOCK = new Semaphore(1, true);

    /** 落盘目录。放在外部存储私有目录下（有权限、不用申请存储权限），拿不到就用内部目录。 */
    public static File inbox(Context ctx) {
        File d = null;
        try { d = ctx.getExternalFilesDir("inbox"); } catch (Throwable ignored) {}
        if (d == null) d = new File(ctx.getFilesDir(), "inbox");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /* ── 接收上传 ─────────────────────────────────── */

    /**
     * 收一个文件流写盘。
     *
     * 前 HEAD 字节先进内存看魔数，过了再写盘；传输不完整的文件会被删掉。
     */
    public static void receive(Context ctx, Socket sock, InputStream body,
                               int contentLength, String query,
                               String hostIp, int port, String peerIp) {
        String act = param(query, "act");
        if ("purge".equalsIgnoreCase(act)) {
            purge(ctx, sock, query);
            return;
        }

        String name = param(query, "name");
        if (name.length() == 0) name = "file_" + System.currentTimeMillis();
        name = cleanName(name);
        String ext = ext(name);

        // 扩展名不在白名单就拒
        if (!extOk(ext)) {
            drain(body, contentLength);
            json(sock, 415, "{\"ok\":false,\"message\":\"不支持这种文件类型"
                + "（" + esc(ext.length()==0 ? "无扩展名" : ext) + "），"
                + "请传视频、音乐或图片\"}");
            return;
        }
        if (contentLength <= 0) {
            json(sock, 400, "{\"ok\":false,\"message\":\"没收到文件内容\"}");
            return;
        }
        if (contentLength > MAX_BYTES) {
            drain(body, contentLength);
            json(sock, 413, "{\"ok\":false,\"message\":\"文件超过 4GB，电视放不了这么大的\"}");
            return;
        }

        // 存储配额检查：总数和总量都得有富余，快满了就不收
        File dir = inbox(ctx);
        long[] used = usage(dir);
        if (used[0] >= MAX_FILES) {
            drain(body, contentLength);
            json(sock, 507, "{\"ok\":false,\"message\":\"电视上已经存了 "
                + used[0] + " 个文件（上限 " + MAX_FILES + " 个），"
                + "先在文档页删几个，或用安全中心的一键清除再传\"}");
            return;
        }
        if (used[1] + contentLength > MAX_TOTAL) {
            drain(body, contentLength);
            json(sock, 507, "{\"ok\":false,\"message\":\"电视上的文件已经占了 "
                + mb(used[1]) + "（总量上限 " + mb(MAX_TOTAL)
                + "），这次还要 " + mb(contentLength) + "，先清一点再传\"}");
            return;
        }

        // 读前 HEAD 字节看魔数，一个字节都读不到就拒。
        byte[] head = new byte[HEAD];
        int hlen = fill(body, head, Math.min(HEAD, contentLength));
        if (hlen <= 0) {
            json(sock, 400, "{\"ok\":false,\"message\":\"没收到文件内容\"}");
            return;
        }
        boolean magicChecked = false;
        int m = magic(ext, head, hlen);
        if (m == M_BAD) {
            // 后缀是 xxx 但魔数对不上：拒绝。这是改名套壳的头号手段。
            drain(body, contentLength - hlen);
            json(sock, 415, "{\"ok\":false,\"message\":\"" + esc(magicMessage(ext)) + "\"}");
            return;
        }
        // 认不清不能当"通过"：magic_checked 只在确认对得上时为 true。
        if (m == M_OK) magicChecked = true;

        // 可用空间给点底板（200MB）再收，别把电视写到打不开
        long free = dir.getUsableSpace();
        if (free > 0 && free - contentLength < 200L * 1024 * 1024) {
            drain(body, contentLength - hlen);
            json(sock, 507, "{\"ok\":false,\"message\":\"电视存储空间不够，"
                + "先清一点再传（需要 " + mb(contentLength) + "）\"}");
            return;
        }

        File target = null;
        FileOutputStream fos = null;
        boolean locked = false;
        try { locked = LOCK.tryAcquire(30, TimeUnit.SECONDS); }
        catch (InterruptedException ie) { Thread.currentThread().interrupt(); locked = false; }

        if (!locked) {
            drain(body, contentLength - hlen);
            json(sock, 503, "{\"ok\":false,\"message\":\"电视正在接收另一个文件，等它传完再传\"}");
            return;
        }
        long got;
        try {
            target = new File(dir, uniqueName(dir, name));
            fos = new FileOutputStream(target);
            fos.write(head, 0, hlen);
            long left = contentLength - hlen;
            got  = hlen;
            byte[] buf = new byte[65536];
            while (left > 0) {
                int want = (int) Math.min(buf.length, left);
                int n = body.read(buf, 0, want);
                if (n <= 0) break;
                fos.write(buf, 0, n);
                got += n;
                left -= n;
            }
            fos.flush();
            try { fos.close(); } catch (Throwable ignored) {}
            fos = null;
            if (got < contentLength) {
                target.delete();
                json(sock, 400, "{\"ok\":false,\"message\":\"传到一半断了（"
                    + mb(got) + " / " + mb(contentLength) + "），重试一次\"}");
                return;
            }
        } catch (Throwable t) {
            L.w("Upload", "写盘失败：" + t);
            boolean closed = true;
            if (fos != null) try { fos.close(); } catch (Throwable ignored) { closed = false; }
            // 关不掉就不删，交给 finally 再关一次
            if (closed && target != null) try { target.delete(); } catch (Throwable ignored) {}
            json(sock, 500, "{\"ok\":false,\"message\":\"写不进电视存储："
                + esc(brief(t)) + "\"}");
            return;
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            if (locked) LOCK.release();
        }

        String fname = target.getName();
        String url = "http://" + hostIp + ":" + port + "/media/"
            + enc(fname);
        L.i("Upload", "收到 " + fname + " " + mb(got));
        json(sock, 200, "{\"ok\":true,\"url\":\"" + esc(url)
            + "\",\"name\":\"" + esc(fname)
            + "\",\"size\":" + got
            + ",\"magic_checked\":" + magicChecked + ","
            + "\"message\":\"已存到电视\"}");
    }

    /** 清空 inbox，需要 confirm=yes。 */
    private static void purge(Context ctx, Socket sock, String query) {
        if (!"yes".equalsIgnoreCase(param(query, "confirm"))) {
            json(sock, 400, "{\"ok\":false,\"message\":\"清空电视上的文件需要确认：请带 confirm=yes 再调一次，这个动作不可撤销\"}");
            return;
        }

        File dir = inbox(ctx);
        int n = 0; long freed = 0;
        boolean locked = false;
        try { locked = LOCK.tryAcquire(5, TimeUnit.SECONDS); }
        catch (InterruptedException ie) { Thread.currentThread().interrupt(); locked = false; }
        if (!locked) {
            json(sock, 503, "{\"ok\":false,\"message\":\"电视正在接收文件，等它传完再清\"}");
            return;
        }
        try {
            File[] list = dir.listFiles();
            if (list != null) for (int i = 0; i < list.length; i++) {
                if (!list[i].isFile()) continue;
                long sz = list[i].length();
                if (list[i].delete()) { n++; freed += sz; }
            }
        } finally {
            LOCK.release();
        }
        L.i("Upload", "清空 inbox：" + n + " 个文件 " + mb(freed));
        json(sock, 200, "{\"ok\":true,\"deleted\":" + n
            + ",\"freed\":" + freed + ",\"message\":\"已清空电视上的 "
            + n + " 个文件，释放 " + mb(freed) + "\"}");
    }

    /* ── 提供已存文件 /media/<文件名> ───────────────────── */

    /**
     * 播放器拿上传文件的地址请求这里。只读这一个目录，文件名统一清洗过，不可能越权。
     *
     * 视频播放器几乎都用 HTTP Range 跳转、预读、探测总时长和编码。忽略 Range 表面能放，
     * 拖动、关键帧读取会出错——所以这里支持单段字节范围请求。
     * 返回的 Content-Type 也很关键，有的播放器不认 octet-stream 就不缓冲。
     */
    public static void serve(Context ctx, Socket sock, String path, String range) {
        String rawName = path.substring("/media/".length());
        String name = cleanName(dec(rawName));
        File f = new File(inbox(ctx), name);
        if (!f.exists() || !f.isFile()) {
            json(sock, 404, "{\"ok\":false,\"message\":\"电视上没有这个文件\"}");
            return;
        }
        long total = f.length();
        long start = 0, end = total - 1;
        boolean partial = false;
        if (range != null) {
            int eq = range.indexOf('=');
            int dash = eq < 0 ? -1 : range.indexOf('-', eq + 1);
            if (eq >= 0 && dash > eq) try {
                String s = range.substring(eq + 1, dash).trim();
                String e = range.substring(dash + 1).trim();
                partial = true;
                if (s.length() == 0) {
                    // suffix-byte-range-spec：最后 N 个字节。播放器探测文件尾部用这个。
                    long n = e.length() == 0 ? 0 : Long.parseLong(e);
                    if (n <= 0) start = 0; else start = Math.max(0, total - n);
                } else {
                    start = Long.parseLong(s);
                    end = e.length() > 0 ? Long.parseLong(e) : end;
                    if (start < 0) start = 0;
                    if (end >= total) end = total - 1;
                    if (start > end) {
                        header(sock, 416, "bytes */" + total, 0, null);
                        return;
                    }
                }
            } catch (Throwable ignored) { partial = false; start = 0; end = total - 1; }
        }

        long length = end - start + 1;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek(start);
            OutputStream out = sock.getOutputStream();
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
            h.append("Content-Type: ").append(mime(name)).append("\r\n");
            h.append("Accept-Ranges: bytes\r\n");
            if (partial) h.append("Content-Range: bytes ").append(start).append('-')
                              .append(end).append('/').append(total).append("\r\n");
            h.append("Content-Length: ").append(length).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes("UTF-8"));
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
            out.flush();
        } catch (Throwable ignored) {
            // 客户端拖动进度时会断开连接，抛 SocketException 很正常
        } finally {
            try { if (raf != null) raf.close(); } catch (Throwable ignored) {}
        }
    }

    /* ── 文件名安全 ───────────────────────────────────── */

    /**
     * 清洗文件名——不可信输入，只信字符集和长度。
     *
     * 规则：去路径分量、去控制符、Windows 保留名加前缀、防 .. 和开头 .，去首尾空白，Windows 禁用字符换成下划线。
     * 客户端传来的名字不能直接拼路径：Java 的 File 不会帮你归一化 ..，
     * 截断也在这里完成。
     */
    static String cleanName(String s) {
        if (s == null) return "file";
        s = s.replace('\\', '/');
        int i = s.lastIndexOf('/');
        if (i >= 0) s = s.substring(i + 1);
        // 控制符、NUL 全去掉（存储路径里这是自杀）
        s = s.replaceAll("[\\x00-\\x1f\\x7f]", "");
        // Windows 禁用字符换成下划线
        s = s.replaceAll("[:*?\"<>|]", "_");
        // .. 折叠掉，不能靠它逃出目录
        s = s.trim();
        while (s.indexOf("..") >= 0) s = s.replace("..", ".");
        while (s.startsWith(".")) s = s.substring(1);
        if (reservedName(s)) s = "f_" + s;
        // 长度截断（保留扩展名）
        if (s.length() > MAX_NAME) {
            String ext = ext(s);
            int room = MAX_NAME - (ext.length() + 1);
            if (room < 8) room = 8;
            s = s.substring(0, Math.min(room, s.length())) + (ext.length() > 0 ? "." + ext : "");
        }
        return s.length() == 0 ? "file" : s;
    }

    /** Windows 保留字：CON/PRN/AUX/NUL/COM1-9/LPT1-9（带或不带扩展名都算）。 */
    static boolean reservedName(String s) {
        if (s == null || s.length() == 0) return false;
        int dot = s.indexOf('.');
        String base = (dot >= 0 ? s.substring(0, dot) : s).trim().toUpperCase(Locale.US);
        if (base.equals("CON") || base.equals("PRN") || base.equals("AUX") || base.equals("NUL")) return true;
        if (base.length() == 4) {
            String p = base.substring(0, 3);
            char d = base.charAt(3);
            if (("COM".equals(p) || "LPT".equals(p)) && d >= '1' && d <= '9') return true;
        }
        return false;
    }

    static String uniqueName(File dir, String name) {
        if (name == null || name.length() == 0) name = "file";
        File f = new File(dir, name);
        if (!f.exists()) return name;
        String ext  = ext(name);
        String base = ext.length() > 0 ? name.substring(0, name.length() - ext.length() - 1) : name;
        // 基名留出 "_<后缀>" 的配额：999 次冲突后按长基名拼出来不能超 MAX_NAME。
        int maxBase = MAX_NAME - (ext.length() > 0 ? ext.length() + 1 : 0) - 12;
        if (maxBase < 8) maxBase = 8;
        if (base.length() > maxBase) base = base.substring(0, maxBase);
        for (int i = 1; i <= 999; i++) {
            String cand = base + "_" + i + (ext.length() > 0 ? "." + ext : "");
            if (!new File(dir, cand).exists()) return cand;
        }
        return base + "_" + Long.toString(System.currentTimeMillis(), 36)
               + (ext.length() > 0 ? "." + ext : "");
    }

    /* ── 放行校验 ─────────────────────────────────────── */

    static long[] usage(File dir) {
        long[] r = new long[] { 0, 0 };
        File[] list = dir.listFiles();
        if (list == null) return r;
        for (int i = 0; i < list.length; i++) if (list[i].isFile()) { r[0]++; r[1] += list[i].length(); }
        return r;
    }

    static int fill(InputStream in, byte[] buf, int max) {
        int got = 0;
        while (got < max) {
            try {
                int n = in.read(buf, got, max - got);
                if (n <= 0) break;
                got += n;
            } catch (Throwable t) {
                break;   // 客户端传到一半断开：返回已读到的部分长度
            }
        }
        return got;
    }

    /* ── 真实性校验 ───────────────────────────────────
     *
     * 后缀是客户端填的，改个名就能套壳上传。读前几字节看魔数能挡掉
     * "hack.bat 改名 .mkv" 这类。三档：
     *   M_OK      认得清且对得上后缀——放行。
     *   M_BAD     认得清但对不上后缀，或后缀要求固定魔数却认不出——拒绝。
     *   M_UNKNOWN 认不清魔数，后缀也不要求固定魔数——放行，但 magic_checked=false。
     * 不能把 M_UNKNOWN 和 M_OK 合成一个二值结果：那会把"我没能确认"和"我确认通过了"
     * 捏成一样。
     */
    private static final int M_UNKNOWN = 0;
    private static final int M_OK      = 1;
    private static final int M_BAD     = 2;

    /** 用魔数识别真实类型，认不出返回 ""。 */
    static String sniff(byte[] h, int n) {
        if (h == null || n < 4) return "";
        // PDF
        if (h[0]=='%' && h[1]=='P' && h[2]=='D' && h[3]=='F') return "pdf";
        // PNG
        if ((h[0]&0xFF)==0x89 && h[1]=='P' && h[2]=='N' && h[3]=='G') return "png";
        // JPEG
        if ((h[0]&0xFF)==0xFF && (h[1]&0xFF)==0xD8 && (h[2]&0xFF)==0xFF) return "jpg";
        // GIF
        if (h[0]=='G' && h[1]=='I' && h[2]=='F' && h[3]=='8') return "gif";
        // BMP
        if (h[0]=='B' && h[1]=='M' && n>=10 && h[6]==0 && h[7]==0 && h[8]==0 && h[9]==0) return "bmp";
        // RIFF 容器：WEBP / WAVE / AVI
        if (h[0]=='R' && h[1]=='I' && h[2]=='F' && h[3]=='F' && n>=12) {
            if (h[8]=='W' && h[9]=='E' && h[10]=='B' && h[11]=='P') return "webp";
            if (h[8]=='W' && h[9]=='A' && h[10]=='V' && h[11]=='E') return "audio";
            if (h[8]=='A' && h[9]=='V' && h[10]=='I' && h[11]==' ') return "avi";
            return "";
        }
        // Matroska / WebM
        if ((h[0]&0xFF)==0x1A && (h[1]&0xFF)==0x45 && (h[2]&0xFF)==0xDF && (h[3]&0xFF)==0xA3) return "mkv";
        // ISO-BMFF: ....ftyp / moov / free / mdat 等
        if (n >= 8 && isMp4Atom(h[4], h[5], h[6], h[7])) return "mp4";
        // ZIP = docx/xlsx/pptx/apk
        if ((h[0]&0xFF)==0x50 && (h[1]&0xFF)==0x4B && (h[2]&0xFF)==0x03 && (h[3]&0xFF)==0x04) return "zip";
        // OLE2 = doc/xls/ppt
        if ((h[0]&0xFF)==0xD0 && (h[1]&0xFF)==0xCF && (h[2]&0xFF)==0x11 && (h[3]&0xFF)==0xE0) return "ole";
        // FLAC
        if (h[0]=='f' && h[1]=='L' && h[2]=='a' && h[3]=='C') return "audio";
        // OGG
        if (h[0]=='O' && h[1]=='g' && h[2]=='g' && h[3]=='S') return "audio";
        // MP3 ID3
        if (h[0]=='I' && h[1]=='D' && h[2]=='3') return "audio";
        // MP3 帧同步
        if ((h[0]&0xFF)==0xFF && (h[1]&0xFF)==0xFB) return "audio";
        // FLV
        if (h[0]=='F' && h[1]=='L' && h[2]=='V') return "flv";
        // WMV = ASF
        if ((h[0]&0xFF)==0x30 && (h[1]&0xFF)==0x26 && (h[2]&0xFF)==0xB2 && (h[3]&0xFF)==0x75) return "asf";
        return "";
    }

    static boolean isMp4Atom(byte a, byte b, byte c, byte d) {
        return (a=='f' && b=='t' && c=='y' && d=='p')   // ftyp
            || (a=='m' && b=='o' && c=='o' && d=='v')   // moov
            || (a=='m' && b=='d' && c=='a' && d=='t')   // mdat
            || (a=='w' && b=='i' && c=='d' && d=='e')   // wide
            || (a=='f' && b=='r' && c=='e' && d=='e')   // free
            || (a=='s' && b=='k' && c=='i' && d=='p')   // skip
            || (a=='p' && b=='n' && c=='o' && d=='t');  // pnot / QuickTime
    }

    /** 后缀名对不对得上魔数。MP4 三兄弟（mp4/m4v/mov）同一族。 */
    static boolean accepts(String ext, String sig) {
        if (sig == null || sig.length() == 0) return false;
        if ("pdf".equals(ext)) return "pdf".equals(sig);
        if ("png".equals(ext)) return "png".equals(sig);
        if ("jpg".equals(ext) || "jpeg".equals(ext)) return "jpg".equals(sig);
        if ("gif".equals(ext)) return "gif".equals(sig);
        if ("webp".equals(ext)) return "webp".equals(sig);
        if ("bmp".equals(ext)) return "bmp".equals(sig);
        if ("mp4".equals(ext) || "m4v".equals(ext) || "mov".equals(ext)) return "mp4".equals(sig);
        if ("mkv".equals(ext) || "webm".equals(ext)) return "mkv".equals(sig);
        if ("docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext)) return "zip".equals(sig);
        if ("apk".equals(ext)) return "zip".equals(sig);
        if ("doc".equals(ext) || "xls".equals(ext) || "ppt".equals(ext)) return "ole".equals(sig) || "zip".equals(sig);
        if ("avi".equals(ext)) return "avi".equals(sig);
        if ("flv".equals(ext)) return "flv".equals(sig);
        if ("wmv".equals(ext)) return "asf".equals(sig);
        if ("m4a".equals(ext)) return "audio".equals(sig) || "mp4".equals(sig);
        if (isAudioExt(ext)) return "audio".equals(sig);
        return false;
    }

    static boolean isAudioExt(String ext) {
        return "mp3".equals(ext) || "aac".equals(ext) || "flac".equals(ext)
            || "wav".equals(ext) || "ogg".equals(ext)  || "opus".equals(ext);
    }

    /** 这些格式头部有固定魔数，认不出就说明不是对应类型——要拒。 */
    static boolean strictMagic(String ext) {
        return "pdf".equals(ext) || "png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
            || "gif".equals(ext) || "webp".equals(ext) || "bmp".equals(ext)
            || "mp4".equals(ext) || "m4v".equals(ext) || "mov".equals(ext)
            || "mkv".equals(ext) || "webm".equals(ext)
            || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext);
    }

    static int magic(String ext, byte[] h, int n) {
        String sig = sniff(h, n);
        if (sig.length() > 0) return accepts(ext, sig) ? M_OK : M_BAD;
        return strictMagic(ext) ? M_BAD : M_UNKNOWN;
    }

    static String magicMessage(String ext) {
        return "文件后缀是 ." + ext + " 但内容不是 " + magicName(ext) + "，可能被改过名";
    }

    static String magicName(String ext) {
        if ("pdf".equals(ext))  return "PDF";
        if ("png".equals(ext))  return "PNG 图片";
        if ("jpg".equals(ext) || "jpeg".equals(ext)) return "JPG 图片";
        if ("gif".equals(ext))  return "GIF 图片";
        if ("webp".equals(ext)) return "WEBP 图片";
        if ("bmp".equals(ext))  return "BMP 图片";
        if ("mp4".equals(ext) || "m4v".equals(ext) || "mov".equals(ext)) return "MP4/MOV 视频";
        if ("mkv".equals(ext) || "webm".equals(ext)) return "MKV/WEBM 视频";
        if ("docx".equals(ext)) return "DOCX 文档（zip 容器）";
        if ("xlsx".equals(ext)) return "XLSX 表格（zip 容器）";
        if ("pptx".equals(ext)) return "PPTX 幻灯片（zip 容器）";
        if ("m4a".equals(ext) || isAudioExt(ext)) return "音频";
        return "该类型的文件";
    }

    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return (i < 0 || i == name.length() - 1)
            ? "" : name.substring(i + 1).toLowerCase(Locale.US);
    }

    static boolean extOk(String e) {
        for (int i = 0; i < OK_EXT.length; i++) if (OK_EXT[i].equals(e)) return true;
        return false;
    }

    /** 文件名推断 Content-Type。视频播放器看不对类型就不缓冲，直接报打不开。 */
    static String mime(String name) {
        String e = ext(name);
        if (e.equals("mp4") || e.equals("m4v")) return "video/mp4";
        if (e.equals("mkv"))  return "video/x-matroska";
        if (e.equals("webm")) return "video/webm";
        if (e.equals("ts"))   return "video/mp2t";
        if (e.equals("avi"))  return "video/x-msvideo";
        if (e.equals("mov"))  return "video/quicktime";
        if (e.equals("flv"))  return "video/x-flv";
        if (e.equals("wmv"))  return "video/x-ms-wmv";
        if (e.startsWith("mpg") || e.equals("mpeg")) return "video/mpeg";
        if (e.equals("mp3"))  return "audio/mpeg";
        if (e.equals("m4a"))  return "audio/mp4";
        if (e.equals("aac"))  return "audio/aac";
        if (e.equals("flac")) return "audio/flac";
        if (e.equals("wav"))  return "audio/wav";
        if (e.equals("ogg") || e.equals("opus")) return "audio/ogg";
        if (e.equals("jpg") || e.equals("jpeg")) return "image/jpeg";
        if (e.equals("png"))  return "image/png";
        if (e.equals("gif"))  return "image/gif";
        if (e.equals("webp")) return "image/webp";
        if (e.equals("svg"))  return "image/svg+xml; charset=utf-8";
        if (e.equals("bmp"))  return "image/bmp";
        if (e.equals("pdf"))  return "application/pdf";
        if (e.equals("txt"))  return "text/plain; charset=utf-8";
        if (e.equals("ppt"))  return "application/vnd.ms-powerpoint";
        if (e.equals("pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (e.equals("doc"))  return "application/msword";
        if (e.equals("docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (e.equals("xls"))  return "application/vnd.ms-excel";
        if (e.equals("xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    /* ── 工具 ─────────────────────────────────────────── */

    static String param(String q, String k) {
        if (q == null || q.length() == 0) return "";
        String[] kv = q.split("&");
        for (int i = 0; i < kv.length; i++) {
            int eq = kv[i].indexOf('=');
            if (eq > 0 && kv[i].substring(0, eq).equals(k)) {
                try {
                    return URLDecoder.decode(kv[i].substring(eq + 1), "UTF-8");
                } catch (Throwable t) {
                    return kv[i].substring(eq + 1);
                }
            }
        }
        return "";
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Throwable t) { return s; }
    }
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Throwable t) { return s; }
    }

    static String mb(long b) {
        if (b < 1024L)           return b + "B";
        if (b < 1024L * 1024)    return (b / 1024) + "KB";
        if (b < 1024L * 1024 * 1024) return (b / 1024 / 1024) + "MB";
        return String.format(Locale.US, "%.1fGB", b / 1024.0 / 1024 / 1024);
    }

    static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 80) m = m.substring(0, 80);
        return m.length() == 0 ? String.valueOf(t) : m;
    }

    static String esc(String s) {
        if (s == null) s = "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    private static void drain(InputStream in, int n) {
        if (in == null || n <= 0) return;
        // 扔掉 Content-Length 对应的字节。上限 8MB：万一谁自报个大数把分支拖死
        long left = Math.min(n, 8L * 1024 * 1024);
        byte[] b = new byte[16384];
        while (left > 0) {
            int want = (int) Math.min(b.length, left);
            int r;
            try { r = in.read(b, 0, want); } catch (Throwable t) { break; }
            if (r <= 0) break;
            left -= r;
        }
    }

    private static void json(Socket s, int status, String body) {
        write(s, status, "application/json; charset=utf-8", body);
    }

    /**
     * 只回状态行 + Content-Range + 长度，不带正文。用于 416 这类无法满足范围的回应。
     */
    private static void header(Socket s, int status, String range, long length, String type) {
        try {
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(status).append(" ERROR\r\n");
            h.append("Content-Range: ").append(range).append("\r\n");
            h.append("Content-Type: ").append(type == null ? "text/plain; charset=utf-8" : type).append("\r\n");
            h.append("Content-Length: ").append(length).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            s.getOutputStream().write(h.toString().getBytes("UTF-8"));
            s.getOutputStream().flush();
        } catch (Throwable ignored) {}
    }

    private static void write(Socket s, int status, String type, String body) {
        try {
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(status).append(" ")
             .append(status == 200 ? "OK" : "ERROR").append("\r\n");
            h.append("Content-Type: ").append(type).append("\r\n");
            h.append("Content-Length: ").append(b.length).append("\r\n");
            h.append("Cache-Control: no-store\r\n");   // 上传结果不能缓存，别拿旧结果报成功
            h.append("Connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(h.toString().getBytes("UTF-8"));
            out.write(b);
            out.flush();
        } catch (Throwable ignored) {}
    }
}
