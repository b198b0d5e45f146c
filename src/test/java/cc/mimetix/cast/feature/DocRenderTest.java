/*
 * Checks the document renderers on files written to the cache directory by the test itself. Office
 * files are zips built from name and content pairs; DocOfficeRender must keep text escaped,
 * balance its div tags, map slide paragraph and run attributes to inline CSS, and refuse xlsx. The
 * PDF test writes a one-page PDF with a hand-built cross-reference table. It then fills the pages
 * cache with files named by DocPdfRender's stems and checks that rendering removes only the stale
 * names of this same document.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The document renderers have no caller yet: they are called here with small files built in the test. */
@RunWith(RobolectricTestRunner.class)
public class DocRenderTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Entries come in name and content pairs; an odd count makes the last name read past the end
     * of the array.
     */
    private File zip(String name, String... entries) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    /**
     * Counts occurrences: limit -1 keeps trailing empty pieces, so "<div a><div>" split on "<div"
     * gives 3 pieces, or 2 matches. sub is a regular expression.
     */
    private static int count(String s, String sub) { return s.split(sub, -1).length - 1; }

    @Test public void docxIsWrappedOnceAndPptxKeepsItsRunStyles() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        File docx = zip("a.docx", "word/document.xml", "<w:document " + w + "><w:body>"
                + "<w:p><w:r><w:t>Hello &lt;doc&gt;</w:t></w:r></w:p></w:body></w:document>");
        // The escaped entity stays escaped in the HTML, and every opened div is closed.
        String html = DocOfficeRender.render(docx, "docx").html;
        assertTrue(html, html.contains("Hello &lt;doc&gt;"));
        assertEquals(html, count(html, "<div"), count(html, "</div>"));

        String a = "xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'";
        File pptx = zip("a.pptx", "ppt/slides/slide1.xml",
                "<p:sld xmlns:p='http://schemas.openxmlformats.org/presentationml/2006/main' " + a
                + "><p:cSld><p:spTree><p:sp><p:txBody><a:p><a:pPr algn='ctr'/><a:r>"
                + "<a:rPr b='1' i='1' sz='2400'><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill></a:rPr>"
                + "<a:t>Title</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>");
        // One slide counts as one page. algn ctr becomes text-align:center, b and i become bold
        // and italic, and sz 2400 (hundredths of a point) becomes 24pt.
        DocOfficeRender.Result r = DocOfficeRender.render(pptx, "pptx");
        assertEquals(1, r.pages);
        assertTrue(r.html, r.html.contains("<p style='text-align:center;'>"));
        assertTrue(r.html, r.html.contains("font-weight:bold;font-style:italic;font-size:24pt;color:#FF0000;"));
        assertTrue(r.html, r.html.contains(">Title</span>"));

        File xlsx = zip("a.xlsx", "xl/workbook.xml", "<workbook/>");
        // An xlsx is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DocOfficeRender.render(xlsx, "xlsx"));
    }

    /** A page cached for an older version of the same PDF (or by the old naming) is swept; the current one stays. */
    @Test public void pdfPageCacheSweepsOlderVersionsOfTheDocument() throws Exception {
        // Three objects: the catalog, the page tree, and one page of 200 by 100 points.
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        // The table starts with the free entry 0; each object's entry is its byte offset as 10
        // digits, taken before the object is appended.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj").append(objs[i]).append("endobj\n");
        }
        // Offset of the xref keyword, written after startxref so a reader can find the table.
        int at = b.length();
        b.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n");
        File pdf = new File(dir, "a.pdf");
        try (FileOutputStream o = new FileOutputStream(pdf)) { o.write(b.toString().getBytes("US-ASCII")); }

        File pages = new File(dir, "pages");
        pages.mkdirs();
        // The stem of the file itself names the current cache entry; the stem from the name alone
        // stands for an older version of the same document.
        File cur = new File(pages, DocPdfRender.stem(pdf) + "_p1_100.png");
        File older = new File(pages, DocPdfRender.stem("a.pdf") + "_p1_100.png");
        File legacy = new File(pages, DocPdfRender.legacyStem("a.pdf") + "_p1_100.png");
        File other = new File(pages, DocPdfRender.stem("b.pdf") + "_p1_100.png");
        // "a.pdf.bak.pdf" is another document whose safe name starts with this one's.
        File longer = new File(pages, DocPdfRender.stem("a.pdf.bak.pdf") + "_p1_100.png");
        for (File f : new File[] {cur, older, legacy, other, longer}) {
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(1); }
        }
        try {
            // If rendering gets that far, its result names the current cache file.
            assertEquals(cur.getName(), DocPdfRender.renderPage(pdf, pages, 1, 1f).file);
        } catch (IllegalStateException noPdfEngine) {
            // Robolectric has no PDF engine, so the page-size probe fails after the sweep.
        }
        // Only the older and legacy names of this document go; the other document and the one with
        // a longer name stay.
        assertTrue(cur.exists() && other.exists() && longer.exists());
        assertFalse(older.exists() || legacy.exists());
    }
}
