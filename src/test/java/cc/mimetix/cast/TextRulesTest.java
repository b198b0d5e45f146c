/*
 * Calls VersionCmp and SubtitleSrt directly and checks their results on small inputs.
 */
package cc.mimetix.cast;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

/** Version ordering and SRT parsing: the public calls that have no caller yet. */
public class TextRulesTest {

    @Test public void versionsCompareNumericallySegmentBySegment() {
        // Segments compare as numbers: 10 beats 9, though "10" sorts before "9" as text.
        assertTrue(VersionCmp.compare("0.1.10", "0.1.9") > 0);
        // A leading v and a -beta suffix leave the result unchanged, and a missing segment counts
        // as 0.
        assertEquals(0, VersionCmp.compare("v1.2.3-beta", "1.2.3"));
        assertEquals(0, VersionCmp.compare("1.2", "1.2.0"));
        // null sorts below any version.
        assertTrue(VersionCmp.compare(null, "0.0.1") < 0);
    }

    @Test public void srtParsesSortsAndFindsTheCueAtATime() {
        // Byte-order mark, CRLF lines and unsorted cues are accepted. Cue 3 ends before it starts
        // and the last block has no time, so two cues remain. The short fraction ,5 counts as 500
        // ms: the cue still shows at 6499 and is gone at 6500.
        String srt = "\ufeff2\r\n00:00:05,000 --> 00:00:06,5\r\nsecond\r\n\r\n"
                + "1\n00:00:01,000 --> 00:00:02,000\nfirst\nline two\n\n"
                + "3\n00:00:09,000 --> 00:00:08,000\nbackwards\n\nno time here\n";
        List<SubtitleSrt.Cue> cues = SubtitleSrt.parse(srt);
        assertEquals(2, cues.size());
        assertEquals("first\nline two", SubtitleSrt.at(cues, 1500).text);
        assertEquals("second", SubtitleSrt.at(cues, 6499).text);
        assertNull(SubtitleSrt.at(cues, 6500));
        assertNull(SubtitleSrt.at(cues, 500));
        // A long cue still shows after a shorter one that started later has ended.
        List<SubtitleSrt.Cue> overlap = SubtitleSrt.parse("1\n00:00:01,000 --> 00:00:10,000\nlong\n\n"
                + "2\n00:00:02,000 --> 00:00:03,000\nshort\n");
        assertEquals("short", SubtitleSrt.at(overlap, 2500).text);
        assertEquals("long", SubtitleSrt.at(overlap, 5000).text);
    }
}
