/*
 * Calls CompareOutput's static comparers directly. doExpectF and doExpectRegex return null on a
 * match and otherwise an array of numbered difference lines, while doExpect reports a line-count
 * mismatch.
 */
package phpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** EXPECTF's percent codes and %r sections, and the lines of a diff. */
public class CompareOutputTest {

    private static String[] lines(String... lines) {
        return lines;
    }

    @Test
    public void expectFPercentCodes() {
        assertNull(CompareOutput.doExpectF(lines("12 apples, x1f;", "-3.5e3 end", "a" + File.separator + "b"),
                lines("%d %s, x%x;", "%f %s", "a%eb")));
        assertNull(CompareOutput.doExpectF(lines("head", "any", "thing"), lines("head", "%a")));
        // The dot after the closing %r must be literal, since "ababx" fails against the same
        // pattern.
        assertNull(CompareOutput.doExpectF(lines("abab."), lines("%r(ab)+%r.")));
        assertNotNull(CompareOutput.doExpectF(lines("ababx"), lines("%r(ab)+%r.")));
        // Brackets outside %r are literal as well, so "(1)" does not match "[%d]".
        assertNotNull(CompareOutput.doExpectF(lines("(1)"), lines("[%d]")));
        assertNull(CompareOutput.doExpectF(lines("a \t b"), lines("a%wb")));
        assertNotNull(CompareOutput.doExpectF(lines("3x5"), lines("%f")));
    }

    @Test
    public void differencesNumberMissingAndUnexpectedLines() {
        // Each difference is numbered from 1 and padded to three digits, with the actual line
        // marked + before the expected line marked -.
        assertArrayEquals(lines("002+ two", "002- 2"),
                CompareOutput.doExpectF(lines("one", "two", "three"), lines("one", "2", "three")));
        assertArrayEquals(lines("003+ extra"),
                CompareOutput.doExpectF(lines("one", "two", "extra"), lines("one", "two")));
        assertArrayEquals(lines("002+ y", "002- x"),
                CompareOutput.doExpectRegex(lines("aaa", "y"), lines("a+", "x")));
        // When output runs short, the remaining expected lines are still listed under their own
        // numbers.
        assertArrayEquals(lines("001+ b", "001- (a", "002- b)"),
                CompareOutput.doExpectRegex(lines("b"), lines("(a", "b)")));
        // doExpect reports only the two line counts when they differ.
        assertArrayEquals(lines("There are 1 line(s) of output - expected 2 line(s)"),
                CompareOutput.doExpect(lines("one"), lines("one", "two")));
    }
}
