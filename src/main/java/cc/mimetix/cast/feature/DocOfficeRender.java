/*
 * Converts a .docx or .pptx file into a limited HTML subset by opening it as a zip, parsing the
 * needed XML parts with a namespace-aware DOM parser, and walking those trees into an Html buffer.
 * render picks the path from the category string. docx walks the paragraphs, runs and tables in
 * word/document.xml, while pptx walks each slide's shape tree in presentation order. One Html
 * instance holds the output, the relationship map of the part being walked and the open ZipFile,
 * so image lookups resolve against the current part. Size caps on XML parts, total HTML, single
 * images and total image bytes turn oversized content into placeholders or a truncation notice
 * instead of errors.
 */
package cc.mimetix.cast.feature;

import android.util.Base64;

import cc.mimetix.cast.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** 纯 Java 读取 docx/pptx 内部 XML，转成可控子集 HTML。
 * 图片内嵌 base64 受总量与尺寸限制，超出则占位而不报错。 */
public final class DocOfficeRender {
    /**
     * These caps are checked against a zip entry's declared size and against the bytes actually
     * read in read. A part over its limit reads as null, the same as a missing part.
     */
    private static final int MAX_XML = 6 * 1024 * 1024; // 单个 XML part 上限
    /**
     * Counted in StringBuilder chars (524288) and checked only in Html.append.
     */
    private static final int MAX_HTML = 512 * 1024;     // 输出 HTML 总上限
    private static final int MAX_IMG = 1024 * 1024;     // 单张图片上限
    /**
     * Counted over raw image bytes, before base64 encoding, across the whole document or deck.
     */
    private static final int MAX_IMG_TOTAL = 12 * 1024 * 1024; // 全部图片总上限
    /**
     * Applied in slideParts after ordering, so only the first 60 slides are rendered and reported
     * as pages.
     */
    private static final int MAX_SLIDES = 60;
    /**
     * These namespace URIs are used only by the getElementsByTagNameNS and getAttributeNS lookups.
     * Elsewhere, elements are matched by local name alone through local().
     */
    private static final String WORDML_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String PRESENTATIONML_NS = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private DocOfficeRender() {}

    /** 渲染结果。pages 仅 pptx 有意义（幻灯片数）；docx 恒 0。 */
    public static final class Result {
        public final String html;
        public final int pages;
        /**
         * Set once an append would exceed MAX_HTML or the total image cap is hit.
         */
        public final boolean truncated;
        /**
         * Empty when nothing failed; otherwise it holds messages joined by addProblem.
         */
        public final String problem;

        Result(String html, int pages, boolean truncated, String problem) {
            this.html = html;
            this.pages = pages;
            this.truncated = truncated;
            this.problem = problem;
        }
    }

    /**
     * The category is compared ignoring case. Any other value, including null, throws
     * IllegalArgumentException before the file is opened.
     */
    public static Result render(File file, String category) throws Exception {
        if ("docx".equalsIgnoreCase(category)) {
            return docx(file);
        }
        if ("pptx".equalsIgnoreCase(category)) {
            return pptx(file);
        }
        throw new IllegalArgumentException("只支持 docx / pptx 的版式渲染：" + category);
    }

    /* ---------------- docx ---------------- */

    private static Result docx(File file) throws Exception {
        // Opened outside the try, so an unreadable or non-zip file throws to the caller instead of
        // becoming a problem note.
        ZipFile zip = new ZipFile(file);
        Html out = new Html();
        String note = "";
        try {
            // A missing part and a part over 6MB both give null, which ends the render with a
            // problem note through the catch below.
            byte[] document = read(zip, "word/document.xml", MAX_XML);
            if (document == null) {
                throw new IOException("docx 里缺 word/document.xml");
            }
            Document dom = parse(document);
            // Failures loading styles or relationships yield empty maps, so a document without
            // them still renders its text.
            Map<String, String> styleCss = loadDocxStyles(zip);
            Map<String, String> rels = loadRels(zip, "word/_rels/document.xml.rels");
            // Html carries zip and rels so that imageTag, reached deep inside runs, can locate
            // image parts.
            out.zip = zip;
            out.rels = rels;

            NodeList bodies = dom.getElementsByTagNameNS(WORDML_NS, "body");
            // Falls back to the root element when no namespaced body element is found.
            Node body = bodies.getLength() > 0 ? bodies.item(0) : dom.getDocumentElement();
            // A fresh counter of image bytes, shared by every image in the document for the
            // MAX_IMG_TOTAL check.
            walkDocx(out, body, styleCss, rels, new int[1], 0);
        } catch (Throwable t) {
            // Throwable is caught, so even errors raised mid-walk keep whatever HTML was already
            // produced.
            note = addProblem(note, "docx 解析中断：" + brief(t));
        } finally {
            closeZip(zip);
        }
        // pages is always 0 for docx.
        return new Result("<div class='office-doc'>" + out.out + "</div>", 0, out.truncated, note);
    }

    /** 遍历 body / 表格 / 单元格中的段落 / 表格。 */
    private static void walkDocx(Html out, Node node, Map<String, String> styleCss,
                                 Map<String, String> rels, int[] imgBytes, int depth) {
        // The depth cap of 12 bounds recursion through nested wrappers. Once the output is
        // truncated, walking stops early.
        if (depth > 12 || out.truncated) {
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String local = local(child);
            // Paragraphs and tables render. Content controls, cells, custom XML, smart tags and
            // insertions are transparent and recursed into. Every other element, such as section
            // properties or deletions, is dropped.
            if ("p".equals(local)) {
                docxParagraph(out, child, styleCss, rels, imgBytes);
            } else if ("tbl".equals(local)) {
                docxTable(out, child, styleCss, rels, imgBytes);
            } else if ("sdt".equals(local) || "sdtContent".equals(local)
                || "tc".equals(local) || "customXml".equals(local)
                || "smartTag".equals(local) || "ins".equals(local)) {
                walkDocx(out, child, styleCss, rels, imgBytes, depth + 1);
            }
        }
    }

    private static void docxParagraph(Html out, Node p, Map<String, String> styleCss,
                                      Map<String, String> rels, int[] imgBytes) {
        // Paragraph CSS accumulates in this order: style-derived rules, then alignment, then
        // indentation.
        StringBuilder style = new StringBuilder();
        Element pPr = firstChild(p, "pPr");
        if (pPr != null) {
            Element pStyle = firstChild(pPr, "pStyle");
            if (pStyle != null) {
                String id = attr(pStyle, "val");
                // A styleId found in styles.xml wins. Otherwise the id itself is inspected:
                // containing title, or equal to 1, gives 22pt bold; containing heading gives 16pt
                // bold. For example, Heading2 with no styles.xml entry yields
                // font-size:16pt;font-weight:bold.
                String mapped = styleCss.get(id);
                if (mapped != null && mapped.length() > 0) {
                    style.append(mapped);
                } else if (id != null && (id.toLowerCase(Locale.US).contains("title") || "1".equals(id))) {
                    style.append("font-size:22pt;font-weight:bold;");
                } else if (id != null && id.toLowerCase(Locale.US).contains("heading")) {
                    style.append("font-size:16pt;font-weight:bold;");
                }
            }
            Element jc = firstChild(pPr, "jc");
            if (jc != null) {
                String val = attr(jc, "val");
                // left, start and unrecognized values add nothing, leaving the default alignment.
                if ("center".equals(val)) {
                    style.append("text-align:center;");
                } else if ("right".equals(val) || "end".equals(val)) {
                    style.append("text-align:right;");
                } else if ("both".equals(val) || "justify".equals(val)) {
                    style.append("text-align:justify;");
                }
            }
            Element ind = firstChild(pPr, "ind");
            if (ind != null) {
                String left = attr(ind, "left");
                String right = attr(ind, "right");
                // Indents are in twips; left 720 becomes margin-left:48px through twipsPx.
                if (left != null) {
                    style.append("margin-left:").append(twipsPx(left)).append("px;");
                }
                if (right != null) {
                    style.append("margin-right:").append(twipsPx(right)).append("px;");
                }
            }
        }
        StringBuilder text = new StringBuilder();
        // Only direct runs, and runs one level inside hyperlink, ins or smartTag, are collected;
        // deeper nesting is not read.
        NodeList runs = p.getChildNodes();
        for (int i = 0; i < runs.getLength(); i++) {
            Node run = runs.item(i);
            if (run.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String local = local(run);
            if ("r".equals(local)) {
                text.append(docxRun(out, run, styleCss, rels, imgBytes));
            } else if ("hyperlink".equals(local) || "ins".equals(local) || "smartTag".equals(local)) {
                NodeList inner = run.getChildNodes();
                for (int j = 0; j < inner.getLength(); j++) {
                    if (inner.item(j).getNodeType() == Node.ELEMENT_NODE
                        && "r".equals(local(inner.item(j)))) {
                        text.append(docxRun(out, inner.item(j), styleCss, rels, imgBytes));
                    }
                }
            }
        }
        // Goes through Html.append, so a paragraph that would overflow the cap is dropped whole
        // and replaced by the truncation notice.
        out.append("<p" + styleAttr(style.toString()) + ">" + text + "</p>");
    }

    private static String docxRun(Html out, Node r, Map<String, String> styleCss,
                                  Map<String, String> rels, int[] imgBytes) {
        StringBuilder style = new StringBuilder();
        Element rPr = firstChild(r, "rPr");
        if (rPr != null) {
            // on() treats a bare element with no val as true, and val 0, false or off as false.
            if (on(firstChild(rPr, "b"))) {
                style.append("font-weight:bold;");
            }
            if (on(firstChild(rPr, "i"))) {
                style.append("font-style:italic;");
            }
            if (on(firstChild(rPr, "u"))) {
                style.append("text-decoration:underline;");
            }
            Element sz = firstChild(rPr, "sz");
            if (sz != null) {
                // sz is in half-points, so val 24 becomes font-size:12.0pt. Values outside 1..200,
                // or unparsable ones, are ignored.
                int halfPts = parseInt(attr(sz, "val"), 0);
                if (halfPts > 0 && halfPts <= 200) {
                    style.append("font-size:").append(halfPts / 2f).append("pt;");
                }
            }
            Element color = firstChild(rPr, "color");
            if (color != null) {
                String c = attr(color, "val");
                // Only exactly six hex digits pass, so values like auto are skipped.
                if (c != null && c.matches("[0-9a-fA-F]{6}")) {
                    style.append("color:#").append(c).append(";");
                }
            }
            // Character styles reuse the same styleId-to-CSS map that paragraphs use.
            Element rStyle = firstChild(rPr, "rStyle");
            if (rStyle != null) {
                String mapped = styleCss.get(attr(rStyle, "val"));
                if (mapped != null && mapped.length() > 0) {
                    style.append(mapped);
                }
            }
        }
        StringBuilder inner = new StringBuilder();
        NodeList children = r.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String local = local(child);
            if ("t".equals(local)) {
                // Text is HTML-escaped, so the only markup in a run is the fixed tags this method
                // emits.
                inner.append(esc(child.getTextContent() == null ? "" : child.getTextContent()));
            } else if ("br".equals(local) || "cr".equals(local)) {
                inner.append("<br/>");
            } else if ("tab".equals(local)) {
                inner.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            } else if ("noBreakHyphen".equals(local)) {
                inner.append("-");
            } else if ("drawing".equals(local) || "pict".equals(local)) {
                // Images resolve against out.rels, the document relationships, with targets taken
                // relative to word/.
                inner.append(imageTag(out.rels, child, out, imgBytes, "word/"));
            }
        }
        // A run with only properties or unsupported children contributes nothing, not even an
        // empty span.
        if (inner.length() == 0) {
            return "";
        }
        if (style.length() == 0) {
            return inner.toString();
        }
        return "<span" + styleAttr(style.toString()) + ">" + inner + "</span>";
    }

    private static void docxTable(Html out, Node tbl, Map<String, String> styleCss,
                                  Map<String, String> rels, int[] imgBytes) {
        out.append("<table class='dtable'>");
        NodeList rows = children(tbl, "tr");
        for (int r = 0; r < rows.getLength() && !out.truncated; r++) {
            out.append("<tr>");
            NodeList cells = children(rows.item(r), "tc");
            for (int c = 0; c < cells.getLength() && !out.truncated; c++) {
                int span = 1;
                Element tcPr = firstChild(cells.item(c), "tcPr");
                if (tcPr != null) {
                    Element gridSpan = firstChild(tcPr, "gridSpan");
                    if (gridSpan != null) {
                        // gridSpan is clamped to 1..20; a missing or unparsable value counts as 1.
                        span = Math.max(1, Math.min(20, parseInt(attr(gridSpan, "val"), 1)));
                    }
                }
                out.append("<td" + (span > 1 ? " colspan='" + span + "'" : "") + ">");
                // Cell content is walked from depth 1, so paragraphs and nested tables inside
                // cells go through the same code as the body.
                walkDocx(out, cells.item(c), styleCss, rels, imgBytes, 1);
                out.append("</td>");
            }
            out.append("</tr>");
        }
        out.append("</table>");
    }

    /** 从 styles.xml 生成 styleId → CSS 片段的映射；失败返回空表。 */
    private static Map<String, String> loadDocxStyles(ZipFile zip) {
        // Scans every w:style and examines only its direct children. A name val containing heading
        // or title sets a size, and direct b, sz and color children add CSS.
        Map<String, String> map = new HashMap<>();
        try {
            byte[] data = read(zip, "word/styles.xml", MAX_XML);
            if (data == null) {
                return map;
            }
            Document dom = parse(data);
            NodeList styles = dom.getElementsByTagNameNS(WORDML_NS, "style");
            for (int i = 0; i < styles.getLength(); i++) {
                Node s = styles.item(i);
                String id = ((Element) s).getAttributeNS(WORDML_NS, "styleId");
                if (id == null || id.length() == 0) {
                    continue;
                }
                StringBuilder css = new StringBuilder();
                NodeList child = s.getChildNodes();
                for (int j = 0; j < child.getLength(); j++) {
                    Node n = child.item(j);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    String local = local(n);
                    if ("name".equals(local)) {
                        String v = attr(n, "val");
                        // A name containing both heading and title appends both size rules, and
                        // the later 22pt rule wins in CSS.
                        if (v != null && v.toLowerCase(Locale.US).contains("heading")) {
                            css.append("font-size:16pt;font-weight:bold;");
                        }
                        if (v != null && v.toLowerCase(Locale.US).contains("title")) {
                            css.append("font-size:22pt;font-weight:bold;");
                        }
                    } else if ("b".equals(local)) {
                        css.append("font-weight:bold;");
                    } else if ("sz".equals(local)) {
                        int halfPts = parseInt(attr(n, "val"), 0);
                        if (halfPts > 0 && halfPts <= 200) {
                            css.append("font-size:").append(halfPts / 2f).append("pt;");
                        }
                    } else if ("color".equals(local)) {
                        String c = attr(n, "val");
                        if (c != null && c.matches("[0-9a-fA-F]{6}")) {
                            css.append("color:#").append(c).append(";");
                        }
                    }
                }
                // Styles that produce no CSS are left out, so paragraphs using them fall back to
                // the id-based guess in docxParagraph.
                if (css.length() > 0) {
                    map.put(id, css.toString());
                }
            }
        } catch (Throwable ignore) {
            // 样式缺失不影响文字输出
        }
        return map;
    }

    /* ---------------- pptx ---------------- */

    private static Result pptx(File file) throws Exception {
        // As with docx, a failure opening the archive propagates to the caller.
        ZipFile zip = new ZipFile(file);
        Html out = new Html();
        String note = "";
        int pages = 0;
        // The image byte total is shared across all slides, so the 12MB cap covers the whole deck.
        int[] imgBytes = new int[1];
        try {
            List<String> slides = slideParts(zip);
            float slideRatio = slideRatio(zip);
            // pages reports the capped slide count, even if some slides fail below.
            pages = slides.size();
            for (int i = 0; i < slides.size() && !out.truncated; i++) {
                // Each slide has its own try, so one broken slide becomes a note and rendering
                // continues with the next.
                try {
                    byte[] xml = read(zip, slides.get(i), MAX_XML);
                    if (xml == null) {
                        continue;
                    }
                    Document dom = parse(xml);
                    // out.zip and out.rels are reset per slide, so imageTag resolves against the
                    // current slide's relationships.
                    Map<String, String> slideRels = loadRels(zip, slideRelPath(slides.get(i)));
                    out.zip = zip;
                    out.rels = slideRels;
                    // Slide rels targets are relative to the slide folder: ../media/image2.png
                    // from ppt/slides/ normalizes to ppt/media/image2.png.
                    String baseDir = parentPath(slides.get(i)) + "/";
                    // min-height keeps a 720px-wide box at the deck's aspect ratio. A 16:9 deck
                    // gives 720/1.78 ≈ 405px and the 1.33 default gives 541px. The ratio is
                    // floored at 0.3, which caps the height at 2400px.
                    out.append("<section class='slide'" + styleAttr(
                        "min-height:" + Math.round(720 / Math.max(0.3f, slideRatio)) + "px") + ">");
                    NodeList shapeTree = dom.getElementsByTagNameNS(PRESENTATIONML_NS, "spTree");
                    if (shapeTree.getLength() > 0) {
                        walkSlide(out, shapeTree.item(0), slideRels, baseDir, imgBytes, 0);
                    }
                    out.append("<div class='slidefoot'>第 " + (i + 1) + " / " + slides.size() + " 页</div>");
                    out.append("</section>");
                } catch (Throwable t) {
                    note = addProblem(note, "第 " + (i + 1) + " 页解析失败：" + brief(t));
                }
            }
            // Inserted directly on the builder, bypassing Html.append and its cap, so the wrapper
            // is present even after truncation.
            out.out.insert(0, "<div class='office-ppt'>");
            out.out.append("</div>");
        } catch (Throwable t) {
            note = addProblem(note, "pptx 解析中断：" + brief(t));
        } finally {
            closeZip(zip);
        }
        return new Result(out.out.toString(), pages, out.truncated, note);
    }

    /** 遍历幻灯片形状树。 */
    private static void walkSlide(Html out, Node node, Map<String, String> rels,
                                  String baseDir, int[] imgBytes, int depth) {
        // Group shapes recurse up to depth 8; truncation also stops the walk.
        if (depth > 8 || out.truncated) {
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength() && !out.truncated; i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String local = local(child);
            // Text from shapes and connectors comes only from their direct txBody children.
            if ("sp".equals(local) || "cxnSp".equals(local)) {
                NodeList shapeChildren = child.getChildNodes();
                for (int j = 0; j < shapeChildren.getLength(); j++) {
                    if (shapeChildren.item(j).getNodeType() == Node.ELEMENT_NODE
                        && "txBody".equals(local(shapeChildren.item(j)))) {
                        pptParagraphs(out, shapeChildren.item(j));
                    }
                }
            } else if ("pic".equals(local)) {
                // Pictures use out.rels, which pptx sets per slide; the rels parameter is only
                // passed along in recursion.
                out.append("<div class='pptimg'>" + imageTag(out.rels, child, out, imgBytes, baseDir) + "</div>");
            } else if ("graphicFrame".equals(local)) {
                // Only tables inside graphic frames are rendered; charts and other frame contents
                // produce nothing.
                pptTable(out, child);
            } else if ("grpSp".equals(local)) {
                walkSlide(out, child, rels, baseDir, imgBytes, depth + 1);
            }
        }
    }

    private static void pptParagraphs(Html out, Node txBody) {
        // Emits nothing for a txBody without paragraphs, so no empty boxes appear.
        NodeList paragraphs = children(txBody, "p");
        if (paragraphs.getLength() == 0) {
            return;
        }
        out.append("<div class='pptbox'>");
        for (int i = 0; i < paragraphs.getLength() && !out.truncated; i++) {
            Node p = paragraphs.item(i);
            StringBuilder style = new StringBuilder();
            Element pPr = firstChild(p, "pPr");
            if (pPr != null) {
                // DrawingML attributes are unprefixed, so they are read without a namespace; l or a
                // missing value adds nothing.
                String algn = pPr.getAttribute("algn");
                if ("ctr".equals(algn)) {
                    style.append("text-align:center;");
                } else if ("r".equals(algn)) {
                    style.append("text-align:right;");
                } else if ("just".equals(algn)) {
                    style.append("text-align:justify;");
                }
            }
            StringBuilder text = new StringBuilder();
            NodeList runs = p.getChildNodes();
            for (int j = 0; j < runs.getLength(); j++) {
                Node run = runs.item(j);
                if (run.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String local = local(run);
                // Field runs are treated like normal runs, so their stored text shows.
                if ("r".equals(local) || "fld".equals(local)) {
                    StringBuilder rstyle = new StringBuilder();
                    Element rPr = firstChild(run, "rPr");
                    if (rPr != null) {
                        if ("1".equals(rPr.getAttribute("b"))) {
                            rstyle.append("font-weight:bold;");
                        }
                        if ("1".equals(rPr.getAttribute("i"))) {
                            rstyle.append("font-style:italic;");
                        }
                        // sz is in hundredths of a point, so 1800 gives 18pt. Integer division
                        // turns anything under 100 into 0, which is then dropped.
                        int sz = parseInt(rPr.getAttribute("sz"), 0) / 100;
                        if (sz > 0 && sz <= 200) {
                            rstyle.append("font-size:").append(sz).append("pt;");
                        }
                        // Only an srgbClr inside a solidFill sets the color; scheme colors are
                        // left out.
                        NodeList rc = rPr.getChildNodes();
                        for (int k = 0; k < rc.getLength(); k++) {
                            if (rc.item(k).getNodeType() == Node.ELEMENT_NODE
                                && "solidFill".equals(local(rc.item(k)))) {
                                NodeList fc = rc.item(k).getChildNodes();
                                for (int m = 0; m < fc.getLength(); m++) {
                                    if (fc.item(m).getNodeType() == Node.ELEMENT_NODE
                                        && "srgbClr".equals(local(fc.item(m)))) {
                                        String hex = ((Element) fc.item(m)).getAttribute("val");
                                        if (hex != null && hex.matches("[0-9a-fA-F]{6}")) {
                                            rstyle.append("color:#").append(hex).append(";");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    NodeList runChildren = run.getChildNodes();
                    for (int k = 0; k < runChildren.getLength(); k++) {
                        if (runChildren.item(k).getNodeType() == Node.ELEMENT_NODE
                            && "t".equals(local(runChildren.item(k)))) {
                            String t = runChildren.item(k).getTextContent() == null ? "" : runChildren.item(k).getTextContent();
                            // Each t child becomes its own span carrying the run style.
                            text.append(rstyle.length() == 0 ? esc(t)
                                : "<span" + styleAttr(rstyle.toString()) + ">" + esc(t) + "</span>");
                        }
                    }
                } else if ("br".equals(local)) {
                    text.append("<br/>");
                }
            }
            out.append("<p" + styleAttr(style.toString()) + ">" + text + "</p>");
        }
        out.append("</div>");
    }

    /**
     * Each table's cells get their text through pptParagraphs, with no span handling.
     */
    private static void pptTable(Html out, Node frame) {
        NodeList children = frame.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE
                && "tbl".equals(local(children.item(i)))) {
                out.append("<table class='dtable'>");
                NodeList rows = children(children.item(i), "tr");
                for (int r = 0; r < rows.getLength() && !out.truncated; r++) {
                    out.append("<tr>");
                    NodeList cells = children(rows.item(r), "tc");
                    for (int c = 0; c < cells.getLength() && !out.truncated; c++) {
                        out.append("<td>");
                        NodeList cellChildren = cells.item(c).getChildNodes();
                        for (int k = 0; k < cellChildren.getLength(); k++) {
                            if (cellChildren.item(k).getNodeType() == Node.ELEMENT_NODE
                                && "txBody".equals(local(cellChildren.item(k)))) {
                                pptParagraphs(out, cellChildren.item(k));
                            }
                        }
                        out.append("</td>");
                    }
                    out.append("</tr>");
                }
                out.append("</table>");
            }
        }
    }

    /** 拿幻灯片清单；presentation.xml 缺失就按文件名排序兜底。 */
    private static List<String> slideParts(ZipFile zip) throws Exception {
        // Slide paths come from presentation.xml when possible, so the order follows the deck
        // rather than the file names.
        List<String> result = new ArrayList<>();
        try {
            byte[] pres = read(zip, "ppt/presentation.xml", MAX_XML);
            if (pres != null) {
                Document dom = parse(pres);
                Map<String, String> presRels = loadRels(zip, "ppt/_rels/presentation.xml.rels");
                NodeList ids = dom.getElementsByTagNameNS(PRESENTATIONML_NS, "sldId");
                for (int i = 0; i < ids.getLength(); i++) {
                    // sldId order in presentation.xml is the presentation order. Each r:id maps
                    // through the presentation rels to a target such as slides/slide1.xml, which
                    // gains the ppt/ prefix below.
                    String rid = ((Element) ids.item(i)).getAttributeNS(RELATIONSHIPS_NS, "id");
                    String target = presRels.get(rid);
                    if (target == null) {
                        continue;
                    }
                    String path = normalize("ppt/" + target);
                    // Targets outside ppt/slides/, and repeated targets, are skipped.
                    if (path.startsWith("ppt/slides/") && !result.contains(path)) {
                        result.add(path);
                    }
                }
            }
        } catch (Throwable ignore) {
            // 走兜底
        }
        // Fallback for when presentation.xml is missing, unreadable or lists nothing usable.
        if (result.isEmpty()) {
            List<String> raw = new ArrayList<>();
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                String name = en.nextElement().getName();
                // Excludes rels files, which also live under ppt/slides/_rels.
                if (name.startsWith("ppt/slides/slide") && name.endsWith(".xml")
                    && !name.contains("_rels")) {
                    raw.add(name);
                }
            }
            // Numeric sort, so slide10 comes after slide9, unlike a plain string sort.
            Collections.sort(raw, new Comparator<String>() {
                public int compare(String a, String b) {
                    return parseSlideNo(a) - parseSlideNo(b);
                }
            });
            result.addAll(raw);
        }
        // Copied out of subList, so the returned list does not depend on the larger one.
        if (result.size() > MAX_SLIDES) {
            return new ArrayList<>(result.subList(0, MAX_SLIDES));
        }
        return result;
    }

    private static int parseSlideNo(String path) {
        // For ppt/slides/slide12.xml, the text after the last slide is 12.xml, which gives 12. A
        // non-numeric suffix becomes Integer.MAX_VALUE and sorts last.
        String last = path.substring(path.lastIndexOf("slide") + 5).replace(".xml", "");
        return parseInt(last, Integer.MAX_VALUE);
    }

    /**
     * The ratio comes from sldSz cx/cy in EMU; for example 12192000/6858000 ≈ 1.78. A missing
     * part, missing attributes, zero values or any exception give 1.33.
     */
    private static float slideRatio(ZipFile zip) {
        try {
            byte[] pres = read(zip, "ppt/presentation.xml", MAX_XML);
            if (pres == null) {
                return 1.33f;
            }
            Document dom = parse(pres);
            NodeList sizes = dom.getElementsByTagNameNS(PRESENTATIONML_NS, "sldSz");
            if (sizes.getLength() == 0) {
                return 1.33f;
            }
            Element size = (Element) sizes.item(0);
            long cx = parseLong(size.getAttribute("cx"), 0);
            long cy = parseLong(size.getAttribute("cy"), 0);
            return cx > 0 && cy > 0 ? (float) cx / cy : 1.33f;
        } catch (Throwable t) {
            return 1.33f;
        }
    }

    /** 找到图元节点里的 rId，解析出图片 base64 内嵌；超限或失败给占位。 */
    private static String imageTag(Map<String, String> rels, Node shape, Html out, int[] imgBytes, String baseDir) {
        // Takes the first embed or link relationship id found anywhere under the drawing,
        // searching up to depth 10.
        String rid = findRelId(shape, 0);
        if (rid == null) {
            return "<span class='imgmissing'>[图片]</span>";
        }
        String target = rels.get(rid);
        if (target == null) {
            // The unknown id comes from the file, so it is escaped before output.
            return "<span class='imgmissing'>[图片：" + esc(rid) + "]</span>";
        }
        String path = normalize(baseDir + target);
        try {
            ZipEntry entry = zipEntry(out.zip, path);
            // The declared size is checked first, so an oversized image is never read. An unknown
            // size of -1 passes here, and read's own running count still enforces MAX_IMG.
            if (entry == null || entry.getSize() > MAX_IMG) {
                return "<span class='imgmissing'>[图片过大或缺图：" + esc(path) + "]</span>";
            }
            // Setting truncated ends all further output, because Html.append ignores every later
            // call.
            if (imgBytes[0] + entry.getSize() > MAX_IMG_TOTAL) {
                out.truncated = true;
                return "<span class='imgmissing'>[图片总量超限，已跳过]</span>";
            }
            byte[] data = read(out.zip, path, MAX_IMG);
            if (data == null) {
                return "<span class='imgmissing'>[图片读取失败]</span>";
            }
            // Counted before the format check, so an image in an unsupported format still uses up
            // part of the total.
            imgBytes[0] += data.length;
            String mime = imageMime(path);
            if (mime == null) {
                return "<span class='imgmissing'>[未知图片格式]</span>";
            }
            // NO_WRAP keeps the base64 on a single line inside the src attribute.
            return "<img class='oimg' src='data:" + mime + ";base64,"
                + Base64.encodeToString(data, Base64.NO_WRAP) + "' alt='图片'/>";
        } catch (Throwable t) {
            return "<span class='imgmissing'>[图片读取失败：" + esc(brief(t)) + "]</span>";
        }
    }

    /* ---------------- 共享工具 ---------------- */

    private static String findRelId(Node node, int depth) {
        // Depth is limited to 10 levels below the starting shape; a null node ends the search.
        if (node == null || depth > 10) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) node;
            // embed is preferred over link when an element has both.
            String id = e.getAttributeNS(RELATIONSHIPS_NS, "embed");
            if (id == null || id.length() == 0) {
                id = e.getAttributeNS(RELATIONSHIPS_NS, "link");
            }
            if (id != null && id.length() > 0) {
                return id;
            }
        }
        NodeList kids = node.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            String r = findRelId(kids.item(i), depth + 1);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static String normalize(String path) {
        // Backslashes become slashes, and empty and . segments vanish. For example,
        // word/./media//img.png becomes word/media/img.png.
        String[] parts = path.replace('\\', '/').split("/");
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String part : parts) {
            if ("..".equals(part)) {
                if (!stack.isEmpty()) {
                    // A .. at the root is dropped, so a path never climbs above the archive root:
                    // a/../../b becomes b.
                    stack.removeLast();
                }
            } else if (!".".equals(part) && part.length() > 0) {
                stack.addLast(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : stack) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String parentPath(String path) {
        int index = path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index);
    }

    /**
     * ppt/slides/slide3.xml maps to ppt/slides/_rels/slide3.xml.rels.
     */
    private static String slideRelPath(String slidePath) {
        String dir = parentPath(slidePath);
        String name = slidePath.substring(dir.length() + 1);
        return dir + "/_rels/" + name + ".rels";
    }

    private static Map<String, String> loadRels(ZipFile zip, String relsPath) {
        Map<String, String> map = new HashMap<>();
        try {
            byte[] data = read(zip, relsPath, MAX_XML);
            if (data == null) {
                return map;
            }
            Document dom = parse(data);
            NodeList rs = dom.getElementsByTagNameNS(
                "http://schemas.openxmlformats.org/package/2006/relationships", "Relationship");
            for (int i = 0; i < rs.getLength(); i++) {
                Element e = (Element) rs.item(i);
                // Later duplicate Ids overwrite earlier ones. Target is stored as written, and
                // callers prepend their own base directory.
                map.put(e.getAttribute("Id"), e.getAttribute("Target"));
            }
        } catch (Throwable ignore) {
            // 关系表缺失时无图可画
        }
        return map;
    }

    /**
     * Chosen by file extension only; anything else returns null and the caller shows a
     * placeholder.
     */
    private static String imageMime(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".bmp")) {
            return "image/bmp";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return null;
    }

    private static ZipEntry zipEntry(ZipFile zip, String path) {
        if (path == null) {
            return null;
        }
        // Exact match first, then a case-insensitive scan of every entry, which costs one pass
        // over the archive for each miss.
        ZipEntry entry = zip.getEntry(path);
        if (entry != null) {
            return entry;
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry candidate = entries.nextElement();
            if (candidate.getName().equalsIgnoreCase(path)) {
                return candidate;
            }
        }
        return null;
    }

    private static byte[] read(ZipFile zip, String path, int limit) throws IOException {
        ZipEntry entry = zipEntry(zip, path);
        // Returns null instead of throwing for missing, directory or oversized entries, so callers
        // treat all three as absent.
        if (entry == null || entry.isDirectory() || entry.getSize() > limit) {
            return null;
        }
        InputStream input = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // Bytes are counted as they arrive, because a declared size may be unknown; crossing
            // the limit mid-stream also returns null.
            while ((read = input.read(buffer)) > 0) {
                total += read;
                if (total > limit) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            try {
                input.close();
            } catch (Throwable ignore) {
                // 输入流关闭失败不影响已读数据
            }
        }
    }

    private static Document parse(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // Rejects any DOCTYPE where the parser supports the feature. Otherwise a warning is
            // logged, and the steps below still turn off external entities and external DTD
            // loading.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable t) {
            L.w("DocOffice", "XML 解析器不支持 disallow-doctype-decl，改用 EntityResolver 兜底：" + t);
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Throwable ignore) {
            // 与 disallow-doctype-decl 配合
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable ignore) {
            // 同上
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable ignore) {
            // 同上
        }
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity resolves to empty input, which also covers parsers that accept
        // none of the features above.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder.parse(new ByteArrayInputStream(data));
    }

    /**
     * Matches by local name only, whatever the namespace. A null parent gives null, so nested
     * calls such as firstChild(firstChild(p, "pPr"), "jc") need no checks in between.
     */
    private static Element firstChild(Node parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE
                && localName.equals(local(children.item(i)))) {
                return (Element) children.item(i);
            }
        }
        return null;
    }

    /**
     * Returns a snapshot of the matching direct children, so indices stay fixed while the caller
     * loops.
     */
    private static NodeList children(Node parent, String localName) {
        List<Node> list = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE
                && localName.equals(local(children.item(i)))) {
                list.add(children.item(i));
            }
        }
        return new NodeListHolder(list);
    }

    private static String local(Node node) {
        // getLocalName can be null for nodes built without namespace awareness; the prefix is then
        // stripped by hand, so w:p gives p.
        String local = node.getLocalName();
        if (local != null && local.length() > 0) {
            return local;
        }
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String attr(Node node, String name) {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        Element e = (Element) node;
        // Tries the WordprocessingML-qualified attribute first, then the unqualified one. Empty
        // strings count as absent, so callers only ever see null or a non-empty value.
        String v = e.getAttributeNS(WORDML_NS, name);
        if (v == null || v.length() == 0) {
            v = e.getAttribute(name);
        }
        return v == null || v.length() == 0 ? null : v;
    }

    private static boolean on(Node node) {
        if (node == null) {
            return false;
        }
        String v = attr(node, "val");
        // <w:b/> gives true, w:val="off" gives false, and any other value such as 1 or true gives
        // true.
        return v == null || (!"0".equals(v) && !"false".equals(v) && !"off".equals(v));
    }

    private static int twipsPx(String twips) {
        // Converts twips to px at 15 twips per pixel (1440 per inch, 96 px per inch). 720 gives
        // 48, 9000 clamps to 400, and negative or unparsable input gives 0.
        return Math.max(0, Math.min(400, Math.round(parseInt(twips, 0) / 15f)));
    }

    private static int parseInt(String value, int dflt) {
        try {
            // Trims spaces first. Any parse failure, including a value beyond int range, returns
            // the default.
            return value != null ? Integer.parseInt(value.trim()) : dflt;
        } catch (Throwable t) {
            return dflt;
        }
    }

    private static long parseLong(String value, long dflt) {
        try {
            return value != null ? Long.parseLong(value.trim()) : dflt;
        } catch (Throwable t) {
            return dflt;
        }
    }

    private static String styleAttr(String css) {
        // The CSS is escaped as well, because it contains values copied from the file.
        return css == null || css.length() == 0 ? "" : " style='" + esc(css) + "'";
    }

    /**
     * Escapes both quote kinds, so the result fits in text and in single- or double-quoted
     * attributes.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else if (c == '\'') {
                sb.append("&#39;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String addProblem(String problem, String part) {
        // Messages are joined with a full-width semicolon, and the first message is used as is.
        return problem.length() == 0 ? part : problem + "；" + part;
    }

    private static String brief(Throwable t) {
        // Uses the exception's message, or its toString when the message is empty, and shortens it
        // to 120 chars for display.
        String msg = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = String.valueOf(t);
        }
        return msg.length() > 120 ? msg.substring(0, 120) : msg;
    }

    private static void closeZip(ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (Throwable ignore) {
                // 关闭失败不影响已解析结果
            }
        }
    }

    /**
     * Shared render state: the output buffer, the zip and relationship map of the part being
     * walked, and the truncated flag that every walker checks to stop early.
     */
    private static final class Html {
        final StringBuilder out = new StringBuilder(4096);
        Map<String, String> rels;
        ZipFile zip;
        boolean truncated = false;

        void append(String s) {
            if (truncated || s == null) {
                return;
            }
            // For example, with 524000 chars already written, a 400-char paragraph overflows.
            // truncated is set, the notice is added once, and every later call returns at once.
            if (out.length() + s.length() > MAX_HTML) {
                truncated = true;
                out.append("<p class='cut'>（内容过长，已截断前 " + (MAX_HTML / 1024) + "KB）</p>");
                return;
            }
            out.append(s);
        }
    }

    /**
     * A minimal NodeList over a plain list; an out-of-range item returns null, as DOM node lists
     * do.
     */
    private static final class NodeListHolder implements NodeList {
        private final List<Node> items;

        NodeListHolder(List<Node> items) {
            this.items = items;
        }

        public Node item(int index) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        public int getLength() {
            return items.size();
        }
    }
}
