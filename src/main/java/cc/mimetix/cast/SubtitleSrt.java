/*
 * Turns SubRip text into a start-sorted list of cues and answers which cue covers a playback
 * position. parse() splits on blank lines, finds the first timestamp line in each block, takes the
 * first and second timestamps on it as start and end, and joins the following non-empty lines as
 * the text. at() relies on that sorted order for its binary search, so lists passed to it should
 * come from parse().
 */
package cc.mimetix.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt) 字幕解析。
 *
 * 容忍 BOM、CRLF、编号缺失、逗号/句点毫秒分隔符、空文本。
 * 无效的 cue 跳过，不要整份废掉。
 */
public final class SubtitleSrt {

  /** 单支字幕：[startMs, endMs) 内展示同一段文本。 */
  public static final class Cue {
    /**
     * End is exclusive, and parse() only keeps cues with endMs > startMs.
     */
    public final long startMs;
    public final long endMs;
    public final String text;
    Cue(long s, long e, String t) { startMs = s; endMs = e; text = t; }
  }

  /** 时间戳：00:00:00,000 或 00:00:00.000，毫秒前的逗号/句点都收。 */
  private static final Pattern TIME =
      Pattern.compile("(\\d{1,3}):([0-5]?\\d):([0-5]?\\d)[,.](\\d{1,3})");

  /** 上限：输入最多取 4 MB 字符，最多解析 5000 条 cue。 */
  private static final int MAX_CHARS = 4 * 1024 * 1024;
  private static final int MAX_CUES = 5000;

  private SubtitleSrt() {}

  /** 解析全文；容忍毛病，解不出的块跳过。永远返回非 null。 */
  public static List<Cue> parse(String content) {
    List<Cue> out = new ArrayList<Cue>();
    if (content == null || content.length() == 0) return out;
    // Characters past the cap are dropped before splitting, so a cue cut at the boundary may be
    // kept with shortened text or skipped if its time line is cut.
    String body = content.length() > MAX_CHARS ? content.substring(0, MAX_CHARS) : content;
    // 开头 BOM
    if (body.charAt(0) == '\ufeff') body = body.substring(1);
    // 统一换行后按"空行分块"切。
    String[] blocks = body.replace("\r\n", "\n").replace('\r', '\n').split("\\n\\s*\\n");
    for (String rawBlock : blocks) {
      if (out.size() >= MAX_CUES) break;
      String block = rawBlock.trim();
      if (block.length() == 0) continue;
      String[] lines = block.split("\\n");
      // 找时间行：通常第 2 行（第 1 行是编号），但容忍没编号；只看前 8 行。
      int timeLine = -1;
      // The first matching line among the first eight is taken as the time line; anything before
      // it, such as an index, is ignored.
      for (int i = 0; i < lines.length && i < 8; i++) {
        if (TIME.matcher(lines[i]).find()) { timeLine = i; break; }
      }
      if (timeLine < 0) continue;
      Matcher m = TIME.matcher(lines[timeLine]);
      long start = -1, end = -1;
      if (m.find()) start = toMs(m);
      // If the line holds only one timestamp, end stays -1 and the block is skipped by the next
      // check.
      if (m.find()) end = toMs(m);            // 同一行第二个就是结束
      if (start < 0 || end <= start) continue; // 零长/负长 = 垃圾行，跳过
      StringBuilder sb = new StringBuilder();
      for (int i = timeLine + 1; i < lines.length; i++) {
        // Stray BOM characters inside text lines become spaces, and blank lines inside a cue are
        // dropped.
        String ln = lines[i].replace('\ufeff', ' ').trim();
        if (ln.length() == 0) continue;
        if (sb.length() > 0) sb.append('\n');
        sb.append(ln);
      }
      if (sb.length() == 0) continue;
      out.add(new Cue(start, end, sb.toString()));
    }
    // Collections.sort is stable, so cues with equal start times keep their file order.
    Collections.sort(out, new Comparator<Cue>() {
      @Override public int compare(Cue a, Cue b) {
        return a.startMs < b.startMs ? -1 : (a.startMs > b.startMs ? 1 : 0);
      }
    });
    return out;
  }

  private static long toMs(Matcher m) {
    try {
      long h = Long.parseLong(m.group(1));
      long mi = Long.parseLong(m.group(2));
      long s = Long.parseLong(m.group(3));
      String ms = m.group(4);
      // 毫秒位补齐/截断到 3 位。
      while (ms.length() < 3) ms = ms + "0";
      if (ms.length() > 3) ms = ms.substring(0, 3);
      // For "01:02:03,5" the fraction pads to "500", giving 3600000 + 120000 + 3000 + 500 =
      // 3723500 ms; "1234" truncates to "123".
      return h * 3600000L + mi * 60000L + s * 1000L + Long.parseLong(ms);
    } catch (Throwable t) {
      return -1;
    }
  }

  /** 当前播放时间对应的那支字幕；没有就返回 null。 */
  public static Cue at(List<Cue> cues, long pos) {
    if (cues == null || cues.isEmpty()) return null;
    // 二分查找最后一个 startMs <= pos 的字幕。
    int lo = 0, hi = cues.size() - 1, best = -1;
    while (lo <= hi) {
      int mid = (lo + hi) / 2;
      Cue c = cues.get(mid);
      if (c.startMs <= pos) { best = mid; lo = mid + 1; }
      else hi = mid - 1;
    }
    // An earlier, longer cue can still cover pos after later ones ended, so the search walks back
    // from best to the latest-starting cue that covers it.
    for (; best >= 0; best--) {
      Cue c = cues.get(best);
      // pos equal to endMs already falls outside, matching the exclusive end.
      if (pos < c.endMs) return c;
    }
    return null;
  }
}
