/*
 * Writes small PHPT files into a temporary PHPT directory and checks how PhptTest splits and trims
 * sections, builds the configuration key from the INI section, and chooses between SKIP and PASS
 * from skip modifiers set directly or through a TestSuite line. The PASS cases really run the FILE
 * section through the manager's strategy for the build named in the test.
 */
package phpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Section splitting, configuration keys and skip modifiers of tests and suites. */
public class PhptTestTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh manager, which
     * setUp points at the temporary folder.
     */
    private TestManager testManager = new TestManager();
    private File artifacts;

    @Before
    public void setUp() throws Exception {
        testManager.setPhptDirectory(temporary.getRoot().getPath());
        artifacts = temporary.newFolder("artifacts");
        testManager.setArtifactsDirectory(artifacts.getPath());
    }

    /**
     * Names are relative to the temporary root, so "sub/split.phpt" is written in a subdirectory.
     */
    private PhptTest test(String name, String... lines) throws Exception {
        Launcher.write(new File(temporary.getRoot(), name), lines);
        return new PhptTest(name, testManager);
    }

    private PhptTest echoTest(String name) throws Exception {
        return test(name, "--TEST--", "Echo", "--FILE--", "<?php echo 1;", "--EXPECT--", "1");
    }

    @Test
    public void splitsSectionsInOrderAndTrimsThem() throws Exception {
        // The stray line comes before any header and must be dropped, while blank lines at section
        // edges are trimmed and inner indentation is kept.
        PhptTest phptTest = test("sub/split.phpt", "stray line", "--TEST--", "  Title ", "",
                "--FILE--", "", "<?php", "  echo 1;", "", "--EXPECTF--", "%d", "");
        assertArrayEquals(new String[] {"TEST", "FILE", "EXPECTF"},
                phptTest.getPhptFileSections().keySet().toArray());
        assertArrayEquals(new String[] {"Title"}, phptTest.getPhptFileSections().get("TEST"));
        assertArrayEquals(new String[] {"<?php", "  echo 1;"}, phptTest.getPhptFileSections().get("FILE"));
        // Only the extension is removed; the subdirectory stays in the base name.
        assertEquals("sub/split", phptTest.getFileBaseName());
        assertNull(phptTest.getResult());
        assertFalse(phptTest.failExpected());
    }

    @Test
    public void configurationKeyComesFromIniSection() throws Exception {
        // A test without an INI section gives the empty key of the default configuration.
        assertEquals("", echoTest("plain.phpt").getConfigurationKey());
        assertEquals(0, echoTest("plain.phpt").getConfigurationOptions().length);
        PhptTest phptTest = test("ini.phpt", "--TEST--", "Ini", "--INI--", "a=1", "", " b=2 ",
                "--FILE--", "<?php", "--EXPECT--", "");
        // The blank INI line is dropped and " b=2 " is trimmed; the key joins the options with
        // single spaces.
        assertArrayEquals(new String[] {"a=1", "b=2"}, phptTest.getConfigurationOptions());
        assertEquals("a=1 b=2", phptTest.getConfigurationKey());
    }

    @Test
    public void skipModifiersFollowBuildType() throws Exception {
        PhptTest phptTest = echoTest("skip.phpt");
        phptTest.setSkipOnP8(true);
        phptTest.setSkipOnZero(true);
        for (String buildName : new String[] {"P8", "OneP8"}) {
            testManager.setBuildName(buildName);
            assertEquals("SKIP Echo [skip.phpt]", phptTest.runTest());
        }
        // The skip decision comes before the script is written, so no artifact exists.
        assertFalse(new File(artifacts, "skip.php").exists());
        testManager.setBuildName("php");
        // With the php build, neither the P8 nor the Zero modifier applies.
        assertEquals("PASS Echo [skip.phpt]", phptTest.runTest());
        phptTest.setSkipOnPhp(true);
        assertEquals("SKIP Echo [skip.phpt]", phptTest.runTest());
    }

    @Test
    public void suiteModifiersSetPlatformSkipSyncAndIterations() throws Exception {
        echoTest("a.phpt");
        echoTest("b.phpt");
        testManager.setBuildName("php");
        TestSuite suite = new TestSuite(testManager);
        // Modifiers follow the file name in parentheses, separated by commas.
        suite.addTest("a.phpt (NotLinux, Sync, 2)");
        suite.addTest("b.phpt (NotWindows)");
        assertTrue(testManager.getTest("a.phpt").getSynchronised());
        assertTrue(testManager.getTest("a.phpt").runTest().startsWith("SKIP"));
        assertTrue(testManager.getTest("b.phpt").runTest().startsWith("PASS"));
        // An unknown word, a zero count and a non-numeric count are each rejected.
        for (String bad : new String[] {"a.phpt (Fast)", "a.phpt (0)", "a.phpt (2x)"}) {
            try {
                suite.addTest(bad);
                fail(bad);
            } catch (StopBuildDisasterException expected) {
                // The count stays at 2, so a rejected line adds no test.
                assertEquals(2, suite.getNumberOfTests());
            }
        }
    }
}
