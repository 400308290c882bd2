package phpt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phpt.strategy.TestStrategy;

/**
 * A single PHPT test: its file split into sections, the modifiers given by
 * its suites and the result of its last run.
 *
 */
public final class PhptTest {

    /** A section starts with a line such as --EXPECTF-- */
    private static final Pattern SECTION_PATTERN = Pattern.compile("--([A-Z_]+)--");

    private static final String PHPT_EXTENSION = ".phpt";

    private String fileName;
    private TestManager testManager;

    /** Sections by name, in the order of the file */
    private Map<String, String[]> phptFileSections = new LinkedHashMap<String, String[]>();

    private boolean skipOnZero = false;
    private boolean skipOnCics = false;
    private boolean skipOnP8 = false;
    private boolean skipOnPhp = false;
    private boolean skipOnPlatform = false;
    private boolean synchronised = false;
    private int iterations = 1;

    /** Result line of the last run, null until the test has run */
    private String result = null;

    /**
     * Reads the test file from the PHPT directory and splits it into sections.
     *
     * @param fileName
     *            - test file name relative to the PHPT directory
     * @param testManager
     * @throws StopBuildDisasterException
     */
    public PhptTest(String fileName, TestManager testManager)
            throws StopBuildDisasterException {
        this.fileName = fileName;
        this.testManager = testManager;
        String[] lines = FileHandler.readFile(testManager.getPhptDirectory()
                + fileName);
        String sectionName = null;
        List<String> sectionLines = new ArrayList<String>();
        for (String line : lines) {
            Matcher matcher = SECTION_PATTERN.matcher(line.trim());
            if (matcher.matches()) {
                addSection(sectionName, sectionLines);
                sectionName = matcher.group(1);
                sectionLines = new ArrayList<String>();
            } else {
                sectionLines.add(line);
            }
        }
        addSection(sectionName, sectionLines);
    }

    /* Lines before the first section belong to none and are dropped */
    private void addSection(String sectionName, List<String> sectionLines) {
        if (sectionName != null) {
            phptFileSections.put(sectionName, FileHandler.arrayTrim(sectionLines
                    .toArray(new String[0])));
        }
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String[]> getPhptFileSections() {
        return phptFileSections;
    }

    public TestManager getTestManager() {
        return testManager;
    }

    /** File name without the .phpt extension */
    public String getFileBaseName() {
        if (fileName.endsWith(PHPT_EXTENSION)) {
            return fileName.substring(0, fileName.length()
                    - PHPT_EXTENSION.length());
        }
        return fileName;
    }

    /** The test this one is part of; no test is part of another */
    public PhptTest getOwningTest() {
        return null;
    }

    /** The INI section's settings, without blank lines */
    public String[] getConfigurationOptions() {
        List<String> options = new ArrayList<String>();
        String[] section = phptFileSections.get("INI");
        if (section != null) {
            for (String option : section) {
                if (option.trim().length() > 0) {
                    options.add(option.trim());
                }
            }
        }
        return options.toArray(new String[0]);
    }

    /** Key of the configuration the test runs in; empty for the default */
    public String getConfigurationKey() {
        return String.join(" ", getConfigurationOptions());
    }

    public void setSkipOnZero(boolean skipOnZero) {
        this.skipOnZero = skipOnZero;
    }

    public void setSkipOnCics(boolean skipOnCics) {
        this.skipOnCics = skipOnCics;
    }

    public void setSkipOnP8(boolean skipOnP8) {
        this.skipOnP8 = skipOnP8;
    }

    public void setSkipOnPhp(boolean skipOnPhp) {
        this.skipOnPhp = skipOnPhp;
    }

    public void setSkipOnPlatform(boolean skipOnPlatform) {
        this.skipOnPlatform = skipOnPlatform;
    }

    public void setSynchronised(boolean synchronised) {
        this.synchronised = synchronised;
    }

    public boolean getSynchronised() {
        return synchronised;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /** True if the test has an XFAIL section */
    public boolean failExpected() {
        return phptFileSections.containsKey("XFAIL");
    }

    public String getResult() {
        return result;
    }

    /* True if a modifier excludes the current build type or the platform */
    private boolean isSkipped() {
        BuildType buildType = testManager.getBuildType();
        return skipOnPlatform
                || (skipOnZero && buildType == BuildType.Zero)
                || (skipOnCics && buildType == BuildType.Cics)
                || (skipOnPhp && buildType == BuildType.PHP)
                || (skipOnP8 && (buildType == BuildType.P8 || buildType == BuildType.OneP8));
    }

    /**
     * Runs the FILE section through the build's strategy, once per iteration,
     * and compares each output with the expect section.
     *
     * @return the result line: PASS, FAIL or SKIP, the test's title and file
     * @throws StopBuildDisasterException
     */
    public String runTest() throws StopBuildDisasterException {
        String title = " " + phptFileSections.get("TEST")[0] + " [" + fileName + "]";
        if (isSkipped()) {
            result = "SKIP" + title;
            return result;
        }
        TestStrategy testStrategy = testManager.getTestStrategy();
        String scriptName = testManager.getArtifactsDirectory()
                + getFileBaseName() + ".php";
        Charset charSet = FileHandler.determineCharset(scriptName);
        FileHandler.writeFile(scriptName, phptFileSections.get("FILE"), charSet);

        String[] differences = null;
        for (int index = 0; index < iterations && differences == null; index++) {
            String[] output;
            try {
                output = testStrategy.runScript(this, scriptName, charSet);
            } catch (StopBuildDisasterException exception) {
                output = testStrategy.onException(exception);
            }
            differences = new CompareOutput(this).compare(output, charSet, true);
        }
        if (differences == null) {
            result = "PASS" + title;
        } else {
            result = "FAIL" + title;
            if (!failExpected()) {
                testManager.setSuccess(false);
            }
        }
        return result;
    }
}
