package phpt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * CompareOutput performs a comparison between the contents of a $test's output
 * and the expected result.
 *
 */
public final class CompareOutput {

    private PhptTest phptTest;
    /**
     * Merge run markers start here so that expectedLine + 1 is -1. No map key (always >= 0)
     * continues a run, so the first entry is picked by key order.
     */
    private static final int STARTING_LINE = -2;
    /**
     * Lookahead budget in lines that is used when expected and actual lines disagree.
     */
    private static final int RANGE = 10;
    /**
     * Regex-escaped forms. Each is used as the pattern and, after a leading backslash, as the
     * replacement, so "^" becomes "\^". The "." here is applied before percent codes expand, so
     * the "." in regexStrings stays a wildcard.
     */
    private static String[] problemChars = {"\\^", "\\$", "\\+", "\\[",
        "\\]", "\\*", "\\(", "\\)", "\\{", "\\}", "\\?", "\\|", "\\."};
    /**
     * Parallel to regexStrings: the code at index i becomes the regex at index i.
     */
    private static String[] percentStrings = {
        "%d", "%s", "%S", "%a", "%A", "%w", "%e", "%i", "%x", "%f", "%c",};
    /**
     * These are replacement strings, so backslashes are consumed once. For %e on Unix the text
     * "\\\" + "/" yields "\/". On Windows "\\\" + "\" yields "\\", which matches one backslash.
     */
    private static String[] regexStrings = {
        "[0-9]+", "[^\r\n]+", "[^\r\n]*", ".+", ".*", "\\\\s*", "\\\\\\"
                + File.separator,
        "[+\\-]?[0-9]+", "[0-9a-fA-F]+",
        "[+\\-]?\\\\.?[0-9]+\\\\.?[0-9]*([Ee][+\\-]?[0-9]+)?", ".",};
    /**
     * Parallel to unicodeSubstitutions and replaced literally. The "|" appears as "\|" because
     * replaceProblemChars has already escaped it by the time these run.
     */
    private static String[] unicodeStrings = {
        "%unicode_string_optional%", "%u\\|b%", "%b\\|u%", "%unicode\\|string%", "%string\\|unicode%"
    };
    private static String[] unicodeSubstitutions = {
        "string", "", "", "string", "string"
    };
    /**
     * Braces are escaped in EXPECTREGEX text, so {n} quantifiers there match literal braces.
     */
    private static String[] javaSpecificMetaCharacters = {"\\{", "\\}",};

    /**
     * Standard contstructor.
     *
     * @param phptTest The current test.
     */
    public CompareOutput(PhptTest phptTest) {
        this.phptTest = phptTest;
    }

    /**
     * Compares output data against the expect block of the current $test.
     *
     * @param output Output data to compare.
     * @param charSet Character set with which to write if writing files.
     * @param writeFiles Should files be written on failure?
     * @return differences between result and expect block.
     */
    public String[] compare(String[] output, Charset charSet, boolean writeFiles) throws StopBuildDisasterException {
        Map<String, String[]> phptFileSections = phptTest.getPhptFileSections();
        TestManager testManager = phptTest.getTestManager();
        String artifactsDirectory = testManager.getArtifactsDirectory();
        String fileBaseName = phptTest.getFileBaseName();

        // A test with an owning test writes its artifacts into the owning test's directory, under
        // its own bare file name.
        if (phptTest.getOwningTest() != null) {
            fileBaseName = new File(artifactsDirectory + fileBaseName).getName();
            PhptTest owningPhptTest = phptTest.getOwningTest();
            String owningFileBaseName = owningPhptTest.getFileBaseName();
            File absoluteBaseName = new File(artifactsDirectory + owningFileBaseName);
            artifactsDirectory = absoluteBaseName.getParent() + File.separator;
        }
        String[] differences = null;

        // Only one section is used. EXPECT wins over EXPECTF, which wins over EXPECTREGEX.
        if (phptFileSections.containsKey("EXPECT")) {
            String[] expect = phptFileSections.get("EXPECT");
            differences = doExpect(output, expect);
            if (differences != null && writeFiles) {
                writeFilesOnFail(artifactsDirectory, fileBaseName,
                        output, expect, differences, charSet);
            }
        } else if (phptFileSections.containsKey("EXPECTF")) {
            String[] expect = phptFileSections.get("EXPECTF");
            differences = doExpectF(output, expect);
            // doExpectF can return an empty array when the whole-text match fails but every line
            // matches on its own. No files are written in that case.
            if (differences != null && differences.length > 0 && writeFiles) {
                writeFilesOnFail(artifactsDirectory, fileBaseName,
                        output, expect, differences, charSet);
            }
        } else if (phptFileSections.containsKey("EXPECTREGEX")) {
            String[] expect = phptFileSections.get("EXPECTREGEX");
            differences = doExpectRegex(output, expect);
            if (differences != null && writeFiles) {
                writeFilesOnFail(artifactsDirectory, fileBaseName,
                        output, expect, differences, charSet);
            }
        } else {
            // A missing expect section still gives a non-null result.
            ArrayList<String> copyArray = new ArrayList<String>();
            copyArray.add("Unrecognised or empty expect clause");
            differences = new String[copyArray.size()];
            differences = copyArray.toArray(differences);
        }
        return differences;
    }

    /**
     * Executes the EXPECT test.
     *
     * @param output Raw output data.
     * @param expect Expected result data.
     * @return NULL if test passed, String[] containing differences if it failed.
     */
    public static String[] doExpect(String[] output, String[] expect) {
        int lengthExpect = expect.length;
        ArrayList<String> differences = new ArrayList<String>();
        int lengthOutput = output.length;

        // A line-count mismatch reports only the counts, with no per-line detail.
        if (output.length != expect.length) {
            differences.add("There are " + lengthOutput
                    + " line(s) of output - " + "expected " + lengthExpect
                    + " line(s)");
        } else {
            for (int index = 0; index < lengthOutput; index++) {
                String outputLine = output[index];
                if (!outputLine.equals(expect[index])) {
                    // Line numbers in this message are zero-based.
                    differences.add("Line: " + index + "\nO:" + output[index]
                            + "\nE:" + expect[index]);
                }
            }
        }
        if (differences.size() > 0) {
            return differences.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Converts String[] to a string with '\n' line-separation chars.
     *
     * @param array String[] of text.
     * @return A single string containing '\n'-delimited text.
     */
    public static String arrayToString(String[] array) {
        // There is no trailing newline, and an empty array gives "".
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < array.length; index++) {
            if (index > 0) {
                buffer.append('\n');
            }
            buffer.append(array[index]);
        }
        return buffer.toString();
    }

    /**
     * Executes EXPECTF test.
     *
     * @param output Raw output data.
     * @param expect Expected result data.
     * @return NULL if test passed, String[] containing differences if it failed.
     */
    public static String[] doExpectF(String[] output, String[] expect) {
        String outputLine = arrayToString(output);
        String expectedLine = arrayToString(expect);
        StringBuilder tempLine = new StringBuilder();
        // Text between a pair of %r markers is copied into the pattern as raw regex. Everything
        // else is escaped and has its percent codes expanded.
        String r = "%r";

        int start;
        int end;
        int length = expectedLine.length();
        start = end = length;
        // offset moves past the closing %r. Once end is length, offset exceeds length and the loop
        // stops. Example: "a%r[0-9]+%rb" gives "a", "([0-9]+)", then "b".
        for (int offset = 0; offset < length; offset = end + r.length()) {
            start = expectedLine.indexOf(r, offset);
            if (start != -1) {
                end = expectedLine.indexOf(r, start + r.length());
                // An unpaired %r is treated as literal text to the end.
                if (end == -1) {
                    start = end = length;
                }
            } else {
                start = end = length;
            }
            String section = expectedLine.substring(offset, start);
            // Backslashes are doubled first, so escapes added by the next steps are not doubled.
            // Problem characters are escaped before percent codes so the inserted regexes stay
            // active.
            section = replaceBackSlashes(section);
            section = replaceProblemChars(section);
            section = replacePercentStrings(section);

            tempLine.append(section);

            if (start != length) {
                // start + 2 skips the opening "%r".
                String regex = expectedLine.substring(start + 2, end);
                tempLine.append('(' + regex + ')');
            }
        }

        expectedLine = tempLine.toString();
        // DOTALL lets %a and %A span lines. matches() must cover the whole output.
        expectedLine = "(?s)" + expectedLine;
        Pattern expRegexLine = Pattern.compile(expectedLine);
        Matcher matchRegex = expRegexLine.matcher(outputLine);
        if (!matchRegex.matches()) {
            return generateArrayDifferences(expect, output, true, true);
        }
        return null;
    }

    /**
     * Executes EXPECTREGEX test.
     *
     * @param output Raw output data.
     * @param expect Expected result data.
     * @return NULL if test passed, String[] containing differences if it failed.
     */
    public static String[] doExpectRegex(String[] output, String[] expect) {

        String outputLine = arrayToString(output);
        String expectedLine = arrayToString(expect);

        // Unlike EXPECTF, there is no escaping or percent expansion and no DOTALL. "\0" becomes
        // "\00" because Java needs an octal digit after \0.
        String regexLine = replaceJavaSpecificMetacharacters(expectedLine);

        // A malformed expect pattern throws PatternSyntaxException from here.
        Pattern expRegexLine = Pattern.compile(regexLine);
        Matcher matchRegex = expRegexLine.matcher(outputLine);
        if (!matchRegex.matches()) {
            return generateArrayDifferences(expect, output, true, false);
        }
        return null;
    }

    /**
     * Replaces problem chars.
     *
     * @param input The input to be processed.
     * @return Processed input with chars replaced.
     */
    public static String replaceProblemChars(String input) {
        for (int index = 0; index < problemChars.length; index++) {
            // Each entry is used both as the pattern and, with a leading backslash, as the
            // replacement.
            input = input.replaceAll(problemChars[index], "\\\\"
                    + problemChars[index]);
        }
        return input;
    }

    /**
     * Escape Java-specific meta characters.
     *
     * @param input Input string to process for meta characters.
     * @return A string with escaped Java metacharacters.
     */
    private static String replaceJavaSpecificMetacharacters(String input) {
        for (int index = 0; index < javaSpecificMetaCharacters.length; index++) {
            input = input.replaceAll(javaSpecificMetaCharacters[index], "\\\\" + javaSpecificMetaCharacters[index]);
        }
        // Each "\0" sequence in the input becomes "\00".
        return input.replaceAll("\\\\0", "\\\\00");
    }

    /**
     * Replaces % codes.
     *
     * @param input Test input.
     * @return Processed string with % codes replaced.
     */
    public static String replacePercentStrings(String input) {
        // Unicode markers go first and use literal replace, so the "\|" in them is matched as
        // text.
        for (int index = 0; index < unicodeStrings.length; index++) {
            input = input.replace(unicodeStrings[index],
                    unicodeSubstitutions[index]);
        }

        for (int index = 0; index < percentStrings.length; index++) {
            input = input.replaceAll(percentStrings[index],
                    regexStrings[index]);
        }
        return input;
    }

    /**
     * Replaces backslashes before attempting regular expression match.
     *
     * @param input The input string.
     * @return The string with backslashes replaced.
     */
    public static String replaceBackSlashes(String input) {

        // Every backslash is doubled, so "a\b" becomes "a\\b" and matches the literal "a\b".
        return input.replaceAll("\\\\", "\\\\\\\\");

    }

    /**
     * Writes data to .out, .exp and .diff files on test case failure.
     *
     * @param path The path of the files.
     * @param baseName The basename of the files excluding extension.
     * @param out Output data.
     * @param exp Expect data.
     * @param diff Differences between the two.
     * @param charSet Character set with which to write the files.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static void writeFilesOnFail(String path, String baseName,
            String[] out, String[] exp, String[] diff, Charset charSet) throws StopBuildDisasterException {
        // path is joined directly to the name, so it must end with a separator.
        FileHandler.writeFile(path + baseName + ".out", out, charSet);
        FileHandler.writeFile(path + baseName + ".exp", exp, charSet);
        FileHandler.writeFile(path + baseName + ".diff", diff, charSet);
    }

    /* determine if lines expected and actual are a match */
    private static boolean compareLine(String expected, String actual,
            boolean isRegex, boolean isExpectF) {
        /*
         * if regexp simply do a match and return result of match
         */

        if (isRegex && !isExpectF) {
            // An EXPECTREGEX line is a regex already. A line that is one only together with its
            // neighbours does not match.
            try {
                return Pattern.matches(replaceJavaSpecificMetacharacters(expected), actual);
            } catch (PatternSyntaxException exception) {
                return false;
            }
        }

        if (isRegex) {
            // Same escaping order as doExpectF, but without %r handling, applied to a single line.
            expected = replaceBackSlashes(expected);
            expected = replaceProblemChars(expected);
            expected = replacePercentStrings(expected);
            Pattern expRegexLine = Pattern.compile("^" + expected + "$", Pattern.DOTALL);
            Matcher matchRegex = expRegexLine.matcher(actual);
            return matchRegex.matches();
        }

        return expected.equals(actual);
    }

    /**
     * generate an array of the differing lines between expected and actual
     * output.
     *
     * expectedOutput is array of the expected output actualOutput is array of
     * the output returned by test isRegex is true if the comparission is to be
     * done with a regular expression
     *
     * @param expectedOutput Array of expected output.
     * @param actualOutput output returned by test.
     * @param isRegex is true if the comparison is to be done with a regular
     * expression
     * @param isExpectF is true if the expected lines are EXPECTF text rather
     * than EXPECTREGEX lines
     * @returns an array containing the "diffed" results
     */
    private static String[] generateArrayDifferences(String[] expectedOutput,
            String[] actualOutput, boolean isRegex, boolean isExpectF) {
        int indexExpected = 0;
        int indexActual = 0;
        int countExpected = expectedOutput.length;
        int countActual = actualOutput.length;
        ArrayList<String> differences = new ArrayList<String>();
        int lineNumber;
        String line;
        Map<Integer, String> expectedLines = new LinkedHashMap<Integer, String>();
        Map<Integer, String> actualLines = new LinkedHashMap<Integer, String>();

        // Matching lines advance both sides. On a mismatch, the side whose skip lets more
        // following lines match is skipped.
        while ((indexExpected < countExpected) && (indexActual < countActual)) {
            // if the lines are equal skip over to next line
            if (compareLine(expectedOutput[indexExpected],
                    actualOutput[indexActual], isRegex, isExpectF)) {
                indexExpected++;
                indexActual++;

            // lines are not equal so we look ahead
            } else {
                // note: count tells us how many lines matched
                int matchingExpected = countMatchingLines(expectedOutput,
                        actualOutput, isRegex, isExpectF, indexExpected + 1, indexActual,
                        RANGE);
                int matchingActual = countMatchingLines(expectedOutput,
                        actualOutput, isRegex, isExpectF, indexExpected, indexActual + 1,
                        RANGE);

                // if we have an identical number of matches in either direction
                // then we skip over just the one line otherwise move to line
                // which had the most matches
                if (matchingExpected > matchingActual) {
                    // A dropped expected line gets a 1-based, three-digit number: index 4 gives
                    // "005- ".
                    expectedLines.put(indexExpected, String.format("%03d- ",
                            indexExpected + 1)
                            + expectedOutput[indexExpected++]);
                    continue;
                }

                // On a tie with any matches, the actual line is the one skipped.
                if (matchingActual > 0) {
                    actualLines.put(indexActual, String.format("%03d+ ",
                            indexActual + 1) + actualOutput[indexActual++]);
                    continue;
                }

                // If neither skip helps, both lines are reported as a changed pair and both sides
                // advance.
                expectedLines.put(indexExpected, String.format("%03d- ",
                        indexExpected + 1) + expectedOutput[indexExpected++]);
                actualLines.put(indexActual, String.format("%03d+ ",
                        indexActual + 1) + actualOutput[indexActual++]);
            }
        }

        // walk expectedLines and actualLines to generate result
        Set<Map.Entry<Integer, String>> expectedEntries = expectedLines.entrySet();
        Iterator<Map.Entry<Integer, String>> expectedIterator = expectedEntries.iterator();
        Set<Map.Entry<Integer, String>> actualEntries = actualLines.entrySet();
        Iterator<Map.Entry<Integer, String>> actualIterator = actualEntries.iterator();
        Map.Entry<Integer, String> expectedEntry = null;
        // This merges the two sorted maps into one list. A side keeps emitting while its keys are
        // consecutive, so blocks stay together. Otherwise the lower key goes first.
        int expectedLine = STARTING_LINE;
        Map.Entry<Integer, String> actualEntry = null;
        int actualLine = STARTING_LINE;

        if (expectedIterator.hasNext()) {
            expectedEntry = expectedIterator.next();
        }

        if (actualIterator.hasNext()) {
            actualEntry = actualIterator.next();
        }

        while ((expectedEntry != null) || (actualEntry != null)) {
            if (expectedEntry == null) {
                differences.add(actualEntry.getValue());
                while (actualIterator.hasNext()) {
                    actualEntry = actualIterator.next();
                    differences.add(actualEntry.getValue());
                }
                break;
            }

            if (actualEntry == null) {
                differences.add(expectedEntry.getValue());
                while (expectedIterator.hasNext()) {
                    expectedEntry = expectedIterator.next();
                    differences.add(expectedEntry.getValue());
                }
                break;
            }

            if (expectedEntry.getKey() == (expectedLine + 1)) {
                expectedLine = expectedEntry.getKey();
                differences.add(expectedEntry.getValue());
                expectedEntry = expectedIterator.hasNext() ? expectedIterator.next() : null;
            } else if (actualEntry.getKey() == (actualLine + 1)) {
                actualLine = actualEntry.getKey();
                differences.add(actualEntry.getValue());
                actualEntry = actualIterator.hasNext() ? actualIterator.next() : null;
            } else if (expectedEntry.getKey() < actualEntry.getKey()) {
                expectedLine = expectedEntry.getKey();
                differences.add(expectedEntry.getValue());
                expectedEntry = expectedIterator.hasNext() ? expectedIterator.next() : null;
            } else {
                actualLine = actualEntry.getKey();
                differences.add(actualEntry.getValue());
                actualEntry = actualIterator.hasNext() ? actualIterator.next() : null;
            }
        }
        // copy the remaining lines if any

        for (lineNumber = indexExpected; lineNumber < countExpected; lineNumber++) {
            line = String.format("%03d- ", lineNumber + 1) + expectedOutput[indexExpected++];
            differences.add(line);
        }

        for (lineNumber = indexActual; lineNumber < countActual; lineNumber++) {
            line = String.format("%03d+ ", lineNumber + 1) + actualOutput[indexActual++];
            differences.add(line);
        }
        return differences.toArray(new String[differences.size()]);
    }

    /**
     * countMatchingLines()
     *
     * @param expectedOutput expected output
     * @param actualOutput output returned by test
     * @param isRegex is true if the comparission is to be done with a
     * regular expression
     * @param isExpectF is true if the expected lines are EXPECTF text
     * @param indexExpected is the line number in expectedOutput to start
     * compare
     * @param indexActual is the line number in actualOutput to start compare
     * @param steps is the number of lines in each to compare
     *
     * returns the number of lines that matched
     *
     */
    private static int countMatchingLines(String[] expectedOutput,
            String[] actualOutput, boolean isRegex, boolean isExpectF, int indexExpected,
            int indexActual, int steps) {

        int countActual = actualOutput.length;
        int countExpected = expectedOutput.length;
        int equalLineCount = 0;

        // Counts the unbroken run of matches from the start points. Each match uses one step.
        while ((indexExpected < countExpected) && (indexActual < countActual)
                && compareLine(expectedOutput[indexExpected],
                        actualOutput[indexActual], isRegex, isExpectF)) {
            steps--;
            indexExpected++;
            indexActual++;
            equalLineCount++;
        }

        // After the run and one more step, any remaining budget is spent searching past a skipped
        // line.
        if (--steps > 0) {
            int matchingExpected = 0;
            // Skipping expected lines starts with half the budget. Each further offset gets one
            // step less, so the recursion always ends.
            int numberSteps = steps / 2;
            int matchingActual = 0;

            for (int offsetExpected = indexExpected + 1; offsetExpected < countExpected; offsetExpected++) {
                if (numberSteps-- <= 0) {
                    break;
                }
                int matchingCount = countMatchingLines(expectedOutput, actualOutput,
                        isRegex, isExpectF, offsetExpected, indexActual, numberSteps);
                if (matchingCount > matchingExpected) {
                    matchingExpected = matchingCount;
                }
            }
            // Skipping actual lines starts with the full remaining budget, again shrinking per
            // offset.
            numberSteps = steps;

            for (int offsetActual = indexActual + 1; offsetActual < countActual; offsetActual++) {
                if (numberSteps-- <= 0) {
                    break;
                }
                int matchingCount = countMatchingLines(expectedOutput, actualOutput,
                        isRegex, isExpectF, indexExpected, offsetActual, numberSteps);
                if (matchingCount > matchingActual) {
                    matchingActual = matchingCount;
                }
            }

            // The result is the initial run plus the better continuation, with the expected side
            // preferred only when it is strictly larger.
            if (matchingExpected > matchingActual) {
                equalLineCount += matchingExpected;
                return equalLineCount;
            }

            if (matchingActual > 0) {
                equalLineCount += matchingActual;
                return equalLineCount;
            }

            return equalLineCount;
        }
        return equalLineCount;
    }
}
