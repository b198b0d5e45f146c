/*
 * Streams H.264 Annex-B frames into a single-track MP4. The constructor writes ftyp and a
 * placeholder mdat header, and setVideoParams stores SPS/PPS. Each writeFrame converts NAL units
 * to 4-byte length-prefixed form, appends them to mdat and records the sample's size, offset, PTS
 * and key flag in parallel arrays. finish patches the mdat size and appends a moov built from
 * those arrays. Calls go constructor, setVideoParams, writeFrame repeatedly, then finish or abort;
 * all output passes through a 64 KB buffer while the written counter tracks the logical file
 * offset.
 */
package cc.mimetix.cast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 把 H.264 Annex-B 码流，流式写成一个「单道 H.264、无音频」的 MP4 文件。
 *
 * <p>文件布局为 {@code ftyp + mdat + moov(avcC)}，H.264 以 4 字节长度前缀存放
 * （MP4 内 NAL 的标准封装，跟 Annex-B 起始码不同）。
 *
 * <p>无并发锁。内存只为「每样本的元数据」与「会话 SPS/PPS」，不缓存帧载荷。
 * u32 表内偏移要求 mdat 总大小 ≤ 4 GB。
 */
public final class Mp4Writer {

    /**
     * Sample timescale for mdhd and stts, in ticks per second; buildMoov converts microsecond PTS
     * into it.
     */
    private static final int VIDEO_TIMESCALE = 90000;
    /**
     * Timescale for the mvhd and tkhd durations, in milliseconds; buildMoov converts the total
     * into it, so 90000 ticks become 1000.
     */
    private static final int MOVIE_TIMESCALE = 1000;
    /** 只有一个样本时的兜底帧间隔（30fps）。 */
    private static final int DEFAULT_FRAME_TICKS = 3000;
    /**
     * Size of both the file write buffer and the initial capacity of the per-frame assembly
     * buffer.
     */
    private static final int WRITE_BUFFER = 64 * 1024;

    private final File file;
    private final RandomAccessFile raf;

    /**
     * Logical count of bytes emitted, including bytes still pending in wbuf, so it equals the file
     * offset where the next byte will land; sample offsets and the mdat size are taken from it.
     */
    private long written;

    /**
     * Set by setVideoParams; writeFrame refuses to run until it is true.
     */
    private boolean paramsSet;
    private int width;
    private int height;
    private byte[] sps;
    private byte[] pps;

    /**
     * Becomes true at the first accepted keyframe; until then frames are dropped and ptsBaseUs is
     * unset.
     */
    private boolean started;
    private long ptsBaseUs;
    /**
     * Once finished or aborted is true, setVideoParams and writeFrame throw, and finish and abort
     * return immediately.
     */
    private boolean finished;
    private boolean aborted;

    /**
     * Number of recorded samples; the four arrays below are parallel, only indices below count are
     * valid, and grow resizes them together.
     */
    private int count;
    private int[] sizes = new int[256];
    private long[] offsets = new long[256];
    private long[] ptsUs = new long[256];
    private boolean[] keyFlags = new boolean[256];

    /**
     * Reused for every frame and reset at the start of writeFrame.
     */
    private final FrameBuf frameBuf = new FrameBuf(WRITE_BUFFER);

    public Mp4Writer(String path) throws IOException {
        if (path == null || path.length() == 0) throw new IOException("");
        file = new File(path);
        File dir = file.getParentFile();
        // Missing parent directories are created so that the RandomAccessFile open below can
        // succeed.
        if (dir != null && !dir.exists()) dir.mkdirs();
        raf = new RandomAccessFile(file, "rw");
        // Truncates any existing file so that bytes left over from it cannot follow the new moov.
        raf.setLength(0L);
        try {
            // 先落 ftyp；moov 要流结束后才能生成，放在 mdat 之后
            writeFtyp();
            // At this point written is 32 (an 8-byte ftyp header plus the major brand, minor
            // version and four compatible brands), so the mdat header sits at 32 and its data
            // starts at 40.
            mdatSizePos = written;
            // 先占 mdat 头，finish() 时回填真实大小
            writeBytes(new byte[]{0, 0, 0, 0, 'm', 'd', 'a', 't'}, 0, 8);
            mdatDataStart = written;
        } catch (IOException e) {
            closeQuietly();
            throw e;
        }
    }

    /** mdat 头的文件偏移（在 ftyp 之后），finish 时回填真实大小用。 */
    private long mdatSizePos;
    /** mdat 数据区起始文件偏移。 */
    private long mdatDataStart;

    /**
     * 设置视频参数并序列化进 moov 的 avcC。
     *
     * <p>必须在任何样本写入之前调用。sps/pps 若带起始码会先去掉，再当 avcC 的 NAL 表用。
     */
    public void setVideoParams(int width, int height, byte[] sps, byte[] pps) throws IOException {
        if (finished || aborted) throw new IOException("\u5c01\u88c5\u5668\u5df2\u5173\u95ed");
        // Rejected once count is positive: avcC is built only in finish from the stored SPS/PPS,
        // so a later change would also apply to samples already written.
        if (count > 0) throw new IOException("\u5df2\u7ecf\u6709\u6837\u672c\u4e86\uff0c\u89c6\u9891\u53c2\u6570\u5fc5\u987b\u5728\u4e00\u5e27\u4e4b\u524d\u8bbe\u7f6e");
        if (width <= 0 || height <= 0) throw new IOException("" + width + "" + height);
        byte[] s = stripStartCode(sps);
        byte[] p = stripStartCode(pps);
        // At least 4 bytes are needed because buildAvcC reads the profile, compatibility and level
        // from sps[1..3]; stripStartCode returns null for input that is empty or all zeros.
        if (s == null || s.length < 4) throw new IOException("");
        if (p == null || p.length < 1) throw new IOException("");
        // Each length is stored as a u16 in avcC, which caps it at 65535.
        if (s.length > 0xFFFF || p.length > 0xFFFF) throw new IOException("");
        this.width = width;
        this.height = height;
        this.sps = s;
        this.pps = p;
        this.paramsSet = true;
    }

    /**
     * 写入一帧。{@code annexB} 为一帧 Annex-B NAL 单元（含起始码，可能多个拼装），
     * {@code ptsUsEncoded} 为该帧 PTS（微秒），{@code isKey} 关键帧标志。
     *
     * <p>SPS/PPS(7/8) 已由 setVideoParams 写入 avcC，这里跳过；IDR(5) 强制当关键帧。
     */
    public void writeFrame(byte[] annexB, long ptsUsEncoded, boolean isKey) throws IOException {
        if (finished || aborted) throw new IOException("\u5c01\u88c5\u5668\u5df2\u5173\u95ed");
        if (!paramsSet) throw new IOException("");
        // Null or empty input is ignored and no sample is recorded.
        if (annexB == null || annexB.length == 0) return;
        // 把 annexB 拆成 NAL：跳过 SPS/PPS，写成 4 字节长度前缀
        frameBuf.reset();
        boolean idr = false;
        int len = annexB.length;
        // Any bytes before the first start code are not written.
        int i = findStartCode(annexB, 0, len);
        if (i < 0) {
            // 没起始码？按单个 NAL 直接写
            idr = appendNal(annexB, 0, len);
        } else {
            while (i >= 0) {
                // For 00 00 00 01, the match lands one byte in, because the extra leading zero is
                // stripped as a trailing zero of the previous NAL; the NAL body starts right after
                // the 01.
                int nalStart = i + 3;
                int next = findStartCode(annexB, nalStart, len);
                int nalEnd = next < 0 ? len : next;
                // 去掉 NAL 尾部 0（如下一个 4 字节起始码的前导 0）
                while (nalEnd > nalStart && annexB[nalEnd - 1] == 0) nalEnd--;
                // idr stays true once any kept NAL has type 5.
                if (nalEnd > nalStart && appendNal(annexB, nalStart, nalEnd)) idr = true;
                i = next;
            }
        }
        int payloadLen = frameBuf.size();
        // A frame made only of SPS/PPS or empty NALs leaves no payload and records no sample.
        if (payloadLen == 0) return;

        if (!started) {
            // 首个关键帧之前的帧丢弃
            if (!isKey && !idr) return;
            started = true;
            // The first accepted frame's PTS becomes time zero for all later tick values.
            ptsBaseUs = ptsUsEncoded;
        }
        if (count == sizes.length) grow();
        sizes[count] = payloadLen;
        // The offset is the logical file position, taken before the payload is written.
        offsets[count] = written;
        ptsUs[count] = ptsUsEncoded;
        // IDR content marks a sample as key even when the caller passed false.
        keyFlags[count] = isKey || idr;
        // The backing array is larger than the payload, so only payloadLen bytes are written.
        writeBytes(frameBuf.buffer(), 0, payloadLen);
        count++;
    }

    /** 流结束：补 mdat 真实大小并写 moov。重复调用无副作用。 */
    public void finish() throws IOException {
        // Returns silently after finish or abort, so a second call does nothing.
        if (finished || aborted) return;
        if (count == 0) {
            // 从未收到关键帧/任何样本，文件无内容，删除避免产生坏文件
            closeQuietly();
            file.delete();
            aborted = true;
            throw new IOException("\u6ca1\u6709\u4efb\u4f55\u53ef\u5c01\u88c5\u7684\u6837\u672c\uff08\u4e00\u76f4\u6ca1\u7b49\u5230 IDR\uff1f\uff09\uff0c\u5df2\u5220\u9664\u7a7a\u6587\u4ef6");
        }
        // Example: with mdatSizePos 32 and 1000 payload bytes, written is 1040 and mdatSize is
        // 1008.
        long mdatSize = written - mdatSizePos;   // mdat box 总大小（含 8B 头）
        if (mdatSize > 0xFFFFFFFFL || offsets[0] > 0xFFFFFFFFL) {
            // 超过 4GB：只用 32 位 stco/size
            closeQuietly();
            file.delete();
            aborted = true;
            throw new IOException("\u6587\u4ef6\u8d85\u8fc7 4GB\uff0c\u672c\u7c7b\u4e0d\u652f\u6301 64 \u4f4d largesize / co64");
        }
        // Pending bytes must reach the file before the seek back; flushed afterwards, they would
        // land at the patched position.
        flushBuf();
        // 回填 mdat 头的 4 字节大小，再回到文件末尾
        long end = raf.getFilePointer();
        raf.seek(mdatSizePos);
        raf.writeInt((int) mdatSize);    // 超 4GB 前面已拦截
        raf.seek(end);
        // moov goes straight to raf rather than through writeBytes, because the buffer was just
        // flushed and nothing else follows.
        byte[] moov = buildMoov();
        raf.write(moov);
        written += moov.length;
        // Set before closing, so a later abort keeps the finished file.
        finished = true;
        closeQuietly();
    }

    /** 中途失败调用：关闭并删除半截文件。 */
    public void abort() {
        // After a successful finish, the file is left in place.
        if (finished || aborted) return;
        aborted = true;
        closeQuietly();
        file.delete();
    }

    // ---- 以下为内部实现 ----

    private boolean appendNal(byte[] src, int start, int end) {
        int nalLen = end - start;
        if (nalLen <= 0) return false;
        // The low five bits of the first byte are the H.264 nal_unit_type.
        int type = src[start] & 0x1F;
        // SPS(7)/PPS(8) 已入 avcC，不入 mdat 样本
        if (type == 7 || type == 8) return false;
        // 4 字节无符号长度前缀（无符号右移 + 掩码，避免对高位 int 取符号负数）
        frameBuf.write((nalLen >>> 24) & 0xFF);
        frameBuf.write((nalLen >>> 16) & 0xFF);
        frameBuf.write((nalLen >>> 8) & 0xFF);
        frameBuf.write(nalLen & 0xFF);
        frameBuf.write(src, start, nalLen);
        // Returns true only for IDR slices; writeFrame folds this into the key flag.
        return type == 5;
    }

    /**
     * Scans [from, to) for the three-byte pattern 00 00 01 and returns its first index, or -1 if
     * none is found.
     */
    private static int findStartCode(byte[] b, int from, int to) {
        for (int i = from; i + 2 < to; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i;
        }
        return -1;
    }

    /** 去掉 Annex-B 起始码（00 00 00 01 或 00 00 01）与尾部 0，返回 NAL 身体；无需裁剪时原样返回。 */
    private static byte[] stripStartCode(byte[] b) {
        if (b == null || b.length == 0) return null;
        int s = 0;
        int pos = findStartCode(b, 0, b.length);
        // Bytes before the start code are dropped along with it.
        if (pos >= 0) s = pos + 3;
        int e = b.length;
        while (e > s && b[e - 1] == 0) e--;
        if (e <= s) return null;
        if (s == 0 && e == b.length) return b;
        byte[] r = new byte[e - s];
        System.arraycopy(b, s, r, 0, r.length);
        return r;
    }

    private void grow() {
        // Capacity doubles from 256 to 512, 1024 and so on; only the first count entries are
        // copied.
        int n = sizes.length * 2;
        int[] s2 = new int[n];
        long[] o2 = new long[n];
        long[] p2 = new long[n];
        boolean[] k2 = new boolean[n];
        System.arraycopy(sizes, 0, s2, 0, count);
        System.arraycopy(offsets, 0, o2, 0, count);
        System.arraycopy(ptsUs, 0, p2, 0, count);
        System.arraycopy(keyFlags, 0, k2, 0, count);
        sizes = s2; offsets = o2; ptsUs = p2; keyFlags = k2;
    }

    private void writeBytes(byte[] b, int off, int len) throws IOException {
        // Counted before the data reaches the file, which keeps written equal to the logical
        // offset.
        written += len;
        // A write at least one buffer long bypasses wbuf, but only after flushing it so that the
        // file keeps byte order.
        if (len >= wbuf.length) {
            flushBuf();
            raf.write(b, off, len);
        } else {
            // Flushes first when the data would overflow wbuf, so a single write is never split
            // across the buffer.
            if (wlen + len > wbuf.length) flushBuf();
            System.arraycopy(b, off, wbuf, wlen, len);
            wlen += len;
        }
    }

    private void flushBuf() throws IOException {
        if (wlen > 0) { raf.write(wbuf, 0, wlen); wlen = 0; }
    }

    /**
     * Pending output; wlen counts its valid bytes, and written minus wlen is the raf position.
     */
    private final byte[] wbuf = new byte[WRITE_BUFFER];
    private int wlen;

    /**
     * Used on both success and error paths; flush and close errors are swallowed so the caller's
     * own exception or file delete still proceeds.
     */
    private void closeQuietly() {
        try { flushBuf(); } catch (Throwable ignore) {}
        try { raf.close(); } catch (Throwable ignore) {}
    }

    /** 把 {@link java.io.ByteArrayOutputStream} 的内部 buf 暴露出来，免得 toByteArray() 复制。 */
    private static final class FrameBuf extends ByteArrayOutputStream {
        FrameBuf(int size) { super(size); }
        /**
         * Only the first size() bytes are valid, and the array is replaced when writes outgrow it,
         * so it must be fetched after the last write.
         */
        byte[] buffer() { return buf; }
    }

    // ====== moov 构造 ======

    private byte[] buildMoov() {
        int n = count;
        // PTS（微秒）减首帧 base 后 → 90k tick（四舍五入）
        long[] dts = new long[n];
        for (int i = 0; i < n; i++) {
            // A sample earlier than the base, for example one out of order, clamps to tick 0.
            long pUs = ptsUs[i] - ptsBaseUs;
            if (pUs < 0) pUs = 0;
            // Rounds to the nearest tick: 33333 us gives (33333*90000+500000)/1000000 = 3000.
            dts[i] = (pUs * VIDEO_TIMESCALE + 500_000) / 1_000_000;
        }
        // 保证严格递增（同 tick 的相邻帧拉大 1 tick）
        for (int i = 1; i < n; i++) {
            // Example: ticks 0, 3000, 3000 become 0, 3000, 3001, so every gap below is at least 1.
            if (dts[i] <= dts[i - 1]) dts[i] = dts[i - 1] + 1;
        }
        int[] durations = new int[n];
        long totalDur = 0;
        for (int i = 0; i < n; i++) {
            int d;
            // Each duration is the gap to the next sample; the last sample copies the previous
            // duration, and a lone sample gets 3000 ticks.
            if (i + 1 < n) {
                long diff = dts[i + 1] - dts[i];
                d = diff > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) diff;
            } else if (i > 0) {
                d = durations[i - 1];
            } else {
                d = DEFAULT_FRAME_TICKS;
            }
            if (d < 1) d = 1;
            durations[i] = d;
            totalDur += d;
        }

        // Integer division truncates, so 3000 ticks give 33 ms.
        long movieDuration = totalDur * MOVIE_TIMESCALE / VIDEO_TIMESCALE;

        Box moov = new Box("moov");
        moov.add(buildMvhd(movieDuration));
        Box trak = new Box("trak");
        trak.add(buildTkhd(movieDuration));
        trak.add(buildMdia(totalDur, durations));
        moov.add(trak);
        return moov.bytes();
    }

    private Box buildMvhd(long duration) {
        Box b = new Box("mvhd");
        b.bigEndian()
                .u32(0)              // v0 + flags
                .u32(0)              // creation
                .u32(0)              // modification
                .u32(MOVIE_TIMESCALE)
                .u32(duration)
                .u32(0x00010000L)    // rate 1.0
                .u16(0x0100)         // volume 1.0
                .u16(0)              // reserved
                .u32(0).u32(0)       // reserved x2
                // unity matrix (9 * u32)
                .u32(0x00010000L).u32(0).u32(0)
                .u32(0).u32(0x00010000L).u32(0)
                .u32(0).u32(0).u32(0x40000000L)
                // pre-defined (6 * u32)
                .u32(0).u32(0).u32(0).u32(0).u32(0).u32(0)
                .u32(2);             // next_track_id
        return b;
    }

    private Box buildTkhd(long duration) {
        Box b = new Box("tkhd");
        b.bigEndian()
                .u32(0x00000007L)    // enabled | in_movie | in_preview
                .u32(0)              // creation
                .u32(0)              // modification
                .u32(1)              // track id
                .u32(0)              // reserved
                .u32(duration)
                .u32(0).u32(0)       // reserved x2
                .u16(0)              // layer
                .u16(0)              // alt group
                .u16(0)              // volume（视频轨 0）
                .u16(0)              // reserved
                // unity matrix
                .u32(0x00010000L).u32(0).u32(0)
                .u32(0).u32(0x00010000L).u32(0)
                .u32(0).u32(0).u32(0x40000000L)
                .u32((long) width << 16)
                .u32((long) height << 16);
        return b;
    }

    private Box buildMdia(long totalDur, int[] durations) {
        Box mdia = new Box("mdia");

        Box mdhd = new Box("mdhd");
        mdhd.bigEndian()
                .u32(0)              // v0
                .u32(0).u32(0)       // creation/modification
                .u32(VIDEO_TIMESCALE)
                .u32(totalDur)
                .u16(0x55C4)         // 'und'
                .u16(0);
        mdia.add(mdhd);

        Box hdlr = new Box("hdlr");
        hdlr.bigEndian()
                .u32(0)              // v0
                .u32(0)              // pre-defined
                .fourcc("vide")
                .u32(0).u32(0).u32(0)// reserved x3
                .bytes(new byte[]{0});
        mdia.add(hdlr);

        Box minf = new Box("minf");
        Box vmhd = new Box("vmhd");
        // Version 0 with flags 1, followed by graphicsmode and three opcolor values, all zero.
        vmhd.bigEndian().u32(1).u16(0).u16(0).u16(0).u16(0);
        minf.add(vmhd);
        Box dref = new Box("dref");
        Box urlb = new Box("url ");
        // Flag 1 marks the media data as being in this same file, so no URL string follows.
        urlb.bigEndian().u32(1);
        Box dinf = new Box("dinf");
        // Body fields go in before the child, because add appends serialized bytes in call order.
        dref.bigEndian().u32(0).u32(1);
        dref.add(urlb);
        dinf.add(dref);
        minf.add(dinf);
        minf.add(buildStbl(durations));
        mdia.add(minf);
        return mdia;
    }

    /**
     * Builds the sample tables from the arrays: one sample description, run-length durations, the
     * key list and one chunk holding every sample.
     */
    private Box buildStbl(int[] durations) {
        int n = count;
        Box stbl = new Box("stbl");

        // stsd + avc1 + avcC
        Box avcc = new Box("avcC");
        // Inserts the bytes from buildAvcC as the avcC body; Box adds the 8-byte header.
        avcc.raw(buildAvcC());
        Box avc1 = new Box("avc1");
        avc1.bigEndian()
                .zeros(6)            // reserved
                .u16(1)              // data_reference_index
                .u16(0).u16(0)       // pre-defined
                .u32(0).u32(0).u32(0)// pre-defined x3
                .u16(width)
                .u16(height)
                .u32(0x00480000L)    // horizresolution 72dpi
                .u32(0x00480000L)    // vertresolution
                .u32(0)              // reserved
                .u16(1)              // frame count
                .zeros(32)           // compressor name
                .u16(0x0018)         // depth
                .u16(0xFFFF);        // pre-defined
        // Added after the avc1 fields so that it follows them in the body.
        avc1.add(avcc);
        Box stsd = new Box("stsd");
        stsd.bigEndian().u32(0).u32(1);   // v0 + entry count 1
        stsd.add(avc1);
        stbl.add(stsd);

        // stts：run-length
        // 先数 run
        int runN = 0;
        {
            int i = 0;
            while (i < n) {
                int d = durations[i];
                // Runs are counted first because stts needs its entry count before the entries.
                i++; while (i < n && durations[i] == d) i++;
                runN++;
            }
        }
        Box stts = new Box("stts");
        // Example: durations 3000, 3000, 3003, 3000 give three entries: (2,3000), (1,3003),
        // (1,3000).
        Be s = stts.bigEndian().u32(0).u32(runN);
        int idx = 0;
        while (idx < n) {
            int d = durations[idx];
            int cnt = 1;
            int j = idx + 1;
            while (j < n && durations[j] == d) { cnt++; j++; }
            s.u32(cnt).u32(d);
            idx = j;
        }
        stbl.add(stts);

        // stss：关键帧 ID（1-based），仅当有关键帧
        int keys = 0;
        for (int i = 0; i < n; i++) {
            if (keyFlags[i]) keys++;
        }
        // writeFrame starts only on a key sample and finish builds moov only when count is
        // positive, so this holds whenever buildStbl runs.
        if (keys > 0) {
            Box stss = new Box("stss");
            Be k = stss.bigEndian().u32(0).u32(keys);
            for (int i = 0; i < n; i++) {
                // stss numbers samples from 1.
                if (keyFlags[i]) k.u32(i + 1);
            }
            stbl.add(stss);
        }

        // stsc：1 chunk 含全部样本
        Box stsc = new Box("stsc");
        // One entry: from chunk 1 onward, each chunk holds n samples using description 1.
        stsc.bigEndian().u32(0).u32(1).u32(1).u32(n).u32(1);
        stbl.add(stsc);

        // stsz：按样本大小
        Box stsz = new Box("stsz");
        // A default sample size of 0 means that sizes are listed per sample.
        Be szb = stsz.bigEndian().u32(0).u32(0).u32(n);
        for (int i = 0; i < n; i++) szb.u32(sizes[i]);
        stbl.add(stsz);

        // stco：单 chunk 偏移（u32）。超 4GB 已在 finish() 拦截
        long first = offsets[0];
        Box stco = new Box("stco");
        stco.bigEndian().u32(0).u32(1).u32(first);
        stbl.add(stco);

        return stbl;
    }

    private byte[] buildAvcC() {
        int sl = sps.length;
        int pl = pps.length;
        // Capacity hint: six header bytes, a two-byte SPS length, the SPS, one count byte, a
        // two-byte PPS length and the PPS.
        int size = 8 + sl + 3 + pl;
        ByteArrayOutputStream os = new ByteArrayOutputStream(size);
        Be b = new Be(os);
        b.u8(1);                      // configurationVersion
        b.u8(sps[1] & 0xFF);          // AVCProfileIndication
        b.u8(sps[2] & 0xFF);          // profile_compatibility
        b.u8(sps[3] & 0xFF);          // AVCLevelIndication
        // A length size of 4 matches the 4-byte prefixes written by appendNal.
        b.u8(0xFF);                   // reserved(6)=111111 | lengthSizeMinusOne(2)=11
        b.u8(0xE1);                   // reserved(3)=111 | numOfSequenceParameterSets(5)=1
        b.u16(sl);
        b.bytes(sps);
        b.u8(1);                      // numOfPictureParameterSets
        b.u16(pl);
        b.bytes(pps);
        return os.toByteArray();
    }

    private void writeFtyp() throws IOException {
        Box ftyp = new Box("ftyp");
        ftyp.bigEndian()
                .fourcc("isom")
                .u32(0x00000200L)
                .fourcc("isom")
                .fourcc("iso2")
                .fourcc("avc1")
                .fourcc("mp41");
        byte[] b = ftyp.bytes();
        // Goes through writeBytes so that written counts these 32 bytes.
        writeBytes(b, 0, b.length);
    }

    // ====== ISO-BMFF 基础：大端写入 + box 封装 ======

    private static final class Be {
        private final ByteArrayOutputStream out;
        Be(ByteArrayOutputStream out) { this.out = out; }
        /**
         * Each writer masks its value, emits big-endian bytes and returns this for chaining.
         */
        Be u8(int v) { out.write(v & 0xFF); return this; }
        Be u16(int v) { out.write((v >>> 8) & 0xFF); out.write(v & 0xFF); return this; }
        /**
         * Takes a long so that unsigned 32-bit values above Integer.MAX_VALUE fit; any higher bits
         * are dropped.
         */
        Be u32(long v) {
            out.write((int) ((v >>> 24) & 0xFF));
            out.write((int) ((v >>> 16) & 0xFF));
            out.write((int) ((v >>> 8) & 0xFF));
            out.write((int) (v & 0xFF));
            return this;
        }
        Be fourcc(String s) {
            // Shorter strings are zero-padded, and only the low byte of each char is kept.
            for (int i = 0; i < 4; i++) out.write(i < s.length() ? s.charAt(i) & 0xFF : 0);
            return this;
        }
        Be zeros(int n) { for (int i = 0; i < n; i++) out.write(0); return this; }
        Be bytes(byte[] b) { out.write(b, 0, b.length); return this; }
    }

    /** 一个 ISO-BMFF box：先累计 body，封装时补 size 前缀。 */
    private static final class Box {
        private final String type;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        Box(String type) { this.type = type; }
        Be bigEndian() { return new Be(body); }
        Box raw(byte[] b) { body.write(b, 0, b.length); return this; }
        /**
         * The child is serialized at call time, so it must be complete first; later changes to it
         * are not seen.
         */
        Box add(Box child) {
            byte[] c = child.bytes();
            body.write(c, 0, c.length);
            return this;
        }
        byte[] bytes() {
            byte[] payload = body.toByteArray();
            // The 32-bit size counts the 8-byte header plus the body; the largesize form is never
            // used.
            int total = 8 + payload.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream(total);
            new Be(out).u32(total).fourcc(type);
            out.write(payload, 0, payload.length);
            return out.toByteArray();
        }
    }
}
