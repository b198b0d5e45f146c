/*
 * Renders single PDF pages to PNG files in a page cache directory and reports each page's point
 * size, naming every file from a document stem, the page number and the scale as a percentage so
 * an existing file is reused instead of redrawn. The public renderPage(File, File, int, float)
 * derives a stem from name, size and modification time, sweeps stale page files of the same
 * document once per stem per process through the shared CLEANED set, then probes the page size and
 * draws only on a cache miss. pageCount and pageSize turn every failure into -1 or null, while
 * renderPage throws.
 */
package cc.mimetix.cast.feature;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * PDF 单页渲染（文档页浏览用）。
 *
 * <p>{@code android.graphics.pdf.PdfRenderer} 是 API 21 的类，相关调用集中在嵌套类 {@link Pdf21} 中；
 * 外部方法先按 {@code Build.VERSION.SDK_INT < 21} 守卫，保证老设备调不到里面的代码。
 *
 * <p>{@link PdfRenderer} 同一时刻只允许一页处于打开状态——必须
 * {@code close} 了上一页才能 {@code openPage} 下一页，否则抛 {@link IllegalStateException}。
 * 每次操作都新开 {@link PdfRenderer}，用完即关。
 */
public final class DocPdfRender {

    /** 单页渲染结果 */
    public static final class Page {
        /** 已渲染好的图片文件名（相对页面缓存目录） */
        public final String file;
        /** 页面原始尺寸（PDF point，1/72 英寸；1 倍缩放即此分辨率） */
        public final int width;
        public final int height;
        /** 渲染缩放倍数 */
        public final float scale;

        Page(String file, int width, int height, float scale) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }

    /** 页面图片文件名前缀 */
    public static final String PREFIX = "docpg_";

    /** 单边像素上限：防止极端缩放把图片拉太大 */
    private static final int MAX_EDGE = 1800;
    /** 缩放倍数下限 */
    private static final float MIN_SCALE = 0.5f;
    /** 缩放倍数上限 */
    private static final float MAX_SCALE = 4.0f;

    /** 本进程已做过"过期页面清理"的文档组（doc stem）集合，防每次翻页都扫目录 */
    private static final Set<String> CLEANED = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private DocPdfRender() {}

    /** 取 PDF 总页数；读不出返回 -1（未知/损坏/加密）。API 21 以下恒 -1 */
    public static int pageCount(File pdf) {
        if (Build.VERSION.SDK_INT < 21) return -1;
        try {
            return Pdf21.pageCount(pdf);
        } catch (Throwable t) {
            // Catching Throwable means I/O errors, security errors from encrypted files and
            // runtime failures all map to -1.
            return -1;
        }
    }

    /**
     * 取第 page 页（1 起）原始尺寸（PDF point）。返回 {宽, 高}；读不出（加密/损坏/页码越界）返回 null。
     * 不渲染位图。API 21 以下返回 null。
     */
    public static int[] pageSize(File pdf, int page) {
        if (Build.VERSION.SDK_INT < 21) return null;
        try {
            // Converts the 1-based page to a 0-based index; page 0 becomes -1, which
            // Pdf21.pageSize rejects with null.
            return Pdf21.pageSize(pdf, page - 1);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 按文档文件名派生页面文件名前缀（不含页号与倍数后缀） */
    public static String stem(String docFileName) {
        // A null name is treated as empty, and safeName then yields "doc".
        String s = docFileName == null ? "" : docFileName;
        // Example: "My File.pdf" gives safeName "My_File_pdf", so the stem is "docpg_My_File_pdf_"
        // followed by 16 hex characters.
        return PREFIX + safeName(s) + "_" + fingerprint(s);
    }

    /**
     * 按"文档 + 大小 + 修改时间"派生页面文件名前缀（不含页号与倍数后缀）。
     *
     * <p>相比按文件名派生：替换为同名不同内容的 PDF 时大小/时间必变 → stem 变 → 旧页文件
     * 自然失效、不会被错误复用。读不到文件属性时退回仅按文件名。
     */
    public static String stem(File doc) {
        // Every null document shares this one fixed stem.
        if (doc == null) return PREFIX + "doc_" + fingerprint("");
        String name = doc.getName();
        String stamped;
        try {
            stamped = fingerprint(name + "|" + doc.length() + "|" + doc.lastModified());
        } catch (Throwable ignore) {
            stamped = "";
        }
        // stamped is empty only when the try above threw, and then the stem falls back to a
        // name-only fingerprint.
        if (stamped.length() == 0) stamped = fingerprint(name);
        return PREFIX + safeName(name) + "_" + stamped;
    }

    /**
     * 旧版（未加指纹）的页面文件名前缀："docpg_" + 文件名的安全化前缀，最长 40 字符、超出截断。
     *
     * <p>长文件名被截断后不同文档前缀可能相同，且无内容指纹——同名换内容不失效。
     * 保留仅作识别与清扫旧版残留。改前缀算法时本方法须原样不动，否则残留清不干净。
     */
    public static String legacyStem(String docFileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX);
        if (docFileName != null) {
            // The bound counts the 6-character PREFIX, so at most 34 characters of the name
            // survive.
            for (int i = 0; i < docFileName.length() && sb.length() < 40; i++) {
                char c = docFileName.charAt(i);
                // Anything outside ASCII letters and digits, such as '.' or a CJK character,
                // becomes one '_', so distinct names can collapse to the same prefix.
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
                else sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * 判定页面缓存文件 {@code fileName} 是否属于本文档（以 {@code docFileName} 归属）——故意宽匹配：
     * 只要带本文档的新前缀（不要求后跟 "_p"），或旧版前缀加 "_p"，就算"属于"。
     */
    public static boolean isPageFileOf(String fileName, String docFileName) {
        if (fileName == null || docFileName == null || !fileName.endsWith(".png")) return false;
        // Any fingerprint after the safe name matches, so pages from other content versions of
        // this document count as belonging to it.
        if (fileName.startsWith(PREFIX + safeName(docFileName) + "_")) return true; // 新：本文档·任意内容/版本的页图
        // Legacy files match only when "_p" follows the legacy stem directly.
        return fileName.startsWith(legacyStem(docFileName) + "_p");               // 旧：无指纹前缀残留
    }

    /**
     * 清掉 {@code dir} 下属于 {@code doc}、但不是 {@code stem} 的陈旧页面文件。
     *
     * <p>防止替换成同名不同内容 PDF 后，旧页图与新页图混用。两类陈旧都清：① 指纹 stem 家族（不含当前）
     * ② 旧版无指纹前缀残留。每个 stem 本进程只清一次。
     */
    private static void cleanupStale(File doc, File dir, String stem) {
        if (doc == null || dir == null || stem == null) return;
        // Set.add returns false for a stem already swept; because the key is the stem, a changed
        // file with a new stem triggers another sweep.
        if (!CLEANED.add(stem)) return; // 本文档已清过
        // Including "_p" keeps every page and scale of the current version.
        String keepPrefix = stem + "_p";
        String fpPrefix = PREFIX + safeName(doc.getName()) + "_"; // 新版：本文档所有指纹前缀
        String legacyPrefix = legacyStem(doc.getName()) + "_p";   // 旧版：无指纹前缀（升级残留）

        File[] files;
        try {
            files = dir.listFiles();
        } catch (Throwable t) {
            return;
        }
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String n = f.getName();
            if (!n.endsWith(".png")) continue;
            if (n.startsWith(keepPrefix)) continue; // 当前文档当前版本：保留
            // The remainder after the name prefix must be the 16-character fingerprint and "_p",
            // e.g. "0123456789abcdef_p1_100.png", so a document whose safe name only starts with
            // this one's keeps its pages.
            boolean fpStale = n.startsWith(fpPrefix)
                    && n.substring(fpPrefix.length()).matches("[0-9a-f]{16}_p.*"); // 指纹16位 + 页号后缀
            boolean legacyStale = n.startsWith(legacyPrefix);
            if (fpStale || legacyStale) {
                try {
                    // The delete result is ignored, and a failed delete is not retried in this
                    // process because the stem is already recorded in CLEANED.
                    f.delete();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /* ========================================================================
     * 渲染主体
     * ======================================================================== */

    /** 按文件属性派生 stem，先清理本文档的过期页面文件，再渲染指定页（1 起）到 outDir。 */
    public static Page renderPage(File pdf, File outDir, int page, float scale) throws Exception {
        // The stem must be derived before cleanup so that cleanup knows which version to keep.
        String stem = stem(pdf);
        cleanupStale(pdf, outDir, stem);
        return renderPage(pdf, outDir, stem, page, scale);
    }

    /**
     * 渲染指定页（1 起）到 outDir，返回页面信息。文件名由 {@code stem}、页号与整数百分比倍数组成；
     * 同名文件已存在则直接复用。
     */
    public static Page renderPage(File pdf, File outDir, String stem, int page, float scale) throws Exception {
        if (Build.VERSION.SDK_INT < 21) {
            throw new IllegalStateException("PDF 页面渲染需要 Android 5.0（API 21）以上，本机版本不支持");
        }
        if (page < 1) throw new IllegalArgumentException("页码从 1 开始");
        // Clamping maps, for example, 0.2 to 0.5 and 5.0 to 4.0.
        if (scale < MIN_SCALE) scale = MIN_SCALE;
        if (scale > MAX_SCALE) scale = MAX_SCALE;
        // Example: page 3 at scale 1.5 gives "_p3_150.png", so each scale has its own cached file.
        String name = stem + "_p" + String.format(Locale.US, "%d_%02d", page, Math.round(100f * scale)) + ".png";
        File out = new File(outDir, name);

        // 先探页面原始尺寸：页号越界/加密/损坏在这里就抛出，不进后面的位图
        int[] wh = pageSize(pdf, page);
        if (wh == null) throw new IllegalStateException("打不开这一页（加密、损坏或页码越界）");

        // Only a non-empty file is reused, so a zero-length file is drawn again; the returned
        // scale is the clamped request, even when renderOne shrank the bitmap to fit MAX_EDGE.
        if (out.isFile() && out.length() > 0) {
            return new Page(name, wh[0], wh[1], scale);
        }
        // The renderer receives a 0-based index and opens the PDF again, independently of the
        // pageSize probe.
        Pdf21.renderOne(pdf, out, page - 1, scale);
        return new Page(name, wh[0], wh[1], scale);
    }

    /** 文件名安全化：仅保留字母数字，其余换成 '_'，最长 24 字符 */
    private static String safeName(String n) {
        StringBuilder sb = new StringBuilder();
        // Output is capped at 24 characters, and each kept input character adds exactly one.
        for (int i = 0; i < n.length() && sb.length() < 24; i++) {
            char c = n.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
            else sb.append('_');
        }
        // An empty result becomes "doc" so the stem never has an empty name part.
        if (sb.length() == 0) sb.append("doc");
        return sb.toString();
    }

    /** SHA-256 截 16 位：给 stem 加"内容身份"，同名不同内容 → 缓存失效 */
    private static String fingerprint(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte adds two hex characters, so the loop stops after 8 bytes with exactly 16.
            for (int i = 0; i < d.length && sb.length() < 16; i++) {
                int v = d[i] & 0xff;
                // Values below 16 get a leading zero to keep two digits per byte.
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.substring(0, 16);
        } catch (Throwable t) {
            // The fallback hex hash can be shorter than 16 characters.
            return Integer.toHexString(s.hashCode());
        }
    }

    /**
     * API 21 专用部分：引用 {@code PdfRenderer}，只供已按 SDK_INT 守卫过的方法调用。
     */
    private static final class Pdf21 {

        /** 取总页数：打开 PdfRenderer 读 pageCount 后关闭。失败抛出由调用方兜底。 */
        static int pageCount(File pdf) throws Exception {
            // If open throws, it does so before the try, so nothing needs closing.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = null;
            try {
                // If the constructor throws, renderer stays null and close releases only the
                // descriptor.
                renderer = new PdfRenderer(pfd);
                return renderer.getPageCount();
            } finally {
                close(renderer, pfd);
            }
        }

        /**
         * 取指定页（0 起）原始尺寸：按 (宽, 高) 返回；读不出/越界返回 null。只读尺寸，不渲染位图。
         */
        static int[] pageSize(File pdf, int index) throws Exception {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            try {
                renderer = new PdfRenderer(pfd);
                // The range is checked before openPage, so a bad index becomes null rather than an
                // exception.
                if (index < 0 || index >= renderer.getPageCount()) return null;
                page = renderer.openPage(index);
                int wp = page.getWidth();
                int hp = page.getHeight();
                if (wp <= 0 || hp <= 0) return null;
                return new int[] {wp, hp};
            } finally {
                // The page is closed before its renderer, since only one page may be open on a
                // renderer.
                if (page != null) try { page.close(); } catch (Throwable ignore) {}
                close(renderer, pfd);
            }
        }

        /** 渲染指定页（0 起）到 out，按 scale 放大并限幅 MAX_EDGE */
        static void renderOne(File pdf, File out, int index, float scale) throws Exception {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            Bitmap bmp = null;
            try {
                renderer = new PdfRenderer(pfd);
                int count = renderer.getPageCount();
                if (index < 0 || index >= count) throw new IllegalStateException("页码越界");
                page = renderer.openPage(index);
                int wp = page.getWidth();
                int hp = page.getHeight();
                if (wp <= 0 || hp <= 0) throw new IllegalStateException("页面尺寸非法");

                // 按 scale 放大，再按最长边限幅（防超大内存），限幅后重算缩放
                float s = scale;
                // Example: a 612×792-point page at scale 4 gives a long edge of 3168, which
                // exceeds 1800, so s = 1800/792 ≈ 2.27 and the output is 1391×1800.
                int longEdge = Math.round(Math.max(wp, hp) * s);
                if (longEdge < 1) s = 1f / Math.max(wp, hp);
                else if (longEdge > MAX_EDGE) s = MAX_EDGE / (float) Math.max(wp, hp);
                // The Math.max(1, …) keeps each side at least one pixel after rounding.
                int wOut = Math.max(1, Math.round(wp * s));
                int hOut = Math.max(1, Math.round(hp * s));

                // ARGB_8888 uses 4 bytes per pixel, so the 1800-pixel cap bounds a square page at
                // about 13 MB.
                bmp = Bitmap.createBitmap(wOut, hOut, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(0xFFFFFFFF); // 白底：PDF 透明处按白色呈现，不发黑
                // Passing no clip and no transform scales the whole page to fill the bitmap.
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(out);
                    // PNG is lossless, so the quality argument of 90 has no effect.
                    if (!bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)) throw new IOException("页图写不进去");
                    fos.flush();
                } finally {
                    if (fos != null) try { fos.close(); } catch (Throwable ignore) {}
                }
            } finally {
                if (page != null) try { page.close(); } catch (Throwable ignore) {}
                // Recycling frees the pixel memory right after the file is written instead of
                // waiting for collection.
                if (bmp != null) bmp.recycle();
                close(renderer, pfd);
            }
        }

        /**
         * The descriptor is closed even when closing the renderer fails.
         */
        private static void close(PdfRenderer r, ParcelFileDescriptor pfd) {
            if (r != null) try { r.close(); } catch (Throwable ignore) {}
            try { pfd.close(); } catch (Throwable ignore) {}
        }
    }
}
