/*
 * Each test writes .phpt files or copies the examples into a fresh phpt folder. It then starts the
 * runner through Launcher with command-line options and checks the exit code, standard output and
 * error, and the files left in the work and artifacts folders. The cases cover the php, P8 and
 * default builds, suites with modifiers, iteration counts, queued tests, INI configurations,
 * threads, fatal errors and refused arguments. Every test gets new work, phpt and artifacts
 * folders from the TemporaryFolder rule, so no run sees another's results.
 */
package phpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the php, P8 and OneP8 builds, through the start as a user runs it. */
public class RunTestsTest {

    /**
     * Empty list given where the server tests give -D property options, so these runs get no extra
     * system properties.
     */
    private static final List<String> NONE = Collections.emptyList();

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private File work;
    private File phpt;
    private File artifacts;

    @Before
    public void setUp() throws Exception {
        // The work folder is handed to every run, and default.out and RunTests.log are expected to
        // appear in it.
        work = temporary.newFolder("work");
        phpt = temporary.newFolder("phpt");
        artifacts = temporary.newFolder("artifacts");
    }

    /**
     * Every case in this class runs with the work folder and no properties; only the options
     * differ.
     */
    private Launcher.Result run(String... arguments) throws Exception {
        return Launcher.run(work, NONE, arguments);
    }

    /* The examples, copied so that the suites' .out files land in the temporary folder */
    private String examples() throws Exception {
        // Only .phpt and .suite files are copied; anything else in examples stays behind.
        for (File example : new File("examples").listFiles()) {
            if (example.getName().endsWith(".phpt") || example.getName().endsWith(".suite")) {
                Files.copy(example.toPath(), new File(phpt, example.getName()).toPath());
            }
        }
        // Returns the two suite paths joined by the platform path separator, so a caller can pass
        // both to -suites or split off all.suite alone.
        return new File(phpt, "all.suite") + File.pathSeparator + new File(phpt, "ini.suite");
    }

    /**
     * Writes a test whose script echoes the text and whose expected output is that same text, so
     * it passes on any working build; a name such as sub/b.phpt puts the test in a subfolder.
     */
    private void passingTest(String name, String echo) throws Exception {
        Launcher.write(new File(phpt, name), "--TEST--", "Echo " + echo, "--FILE--",
                "<?php echo '" + echo + "';", "--EXPECT--", echo);
    }

    @Test
    public void phpBuildRunsDirectoryAndLogs() throws Exception {
        passingTest("a.phpt", "top");
        passingTest("sub/b.phpt", "below");
        // -recurse makes the runner descend into sub, and -output names a file that is then read
        // from the work folder.
        Launcher.Result result = run("-build", "php", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-recurse", "-output", "default.out");
        assertEquals(0, result.exitCode);
        assertTrue(result.out.contains("PASS Echo top [a.phpt]"));
        // The path is printed relative to the phpt folder with the platform separator, hence
        // File.separator in the check.
        assertTrue(result.out.contains("PASS Echo below [sub" + File.separator + "b.phpt]"));
        // The trailing newline keeps the check from matching a count such as 20.
        assertTrue(result.err.contains("PASS: 2\n"));
        assertTrue(result.err.contains("RESULT: PUKKA"));
        // The closing verdict goes to standard error only.
        assertFalse(result.out.contains("RESULT"));
        // Each test's script is written into artifacts as a .php file, keeping its subfolder.
        assertTrue(new File(artifacts, "sub/b.php").isFile());
        // One line per test run: two tests give two lines.
        assertEquals(2, Launcher.read(new File(work, "default.out")).split("\n").length);
        String log = Launcher.read(new File(work, "RunTests.log"));
        assertTrue(log.contains("PASS Echo top [a.phpt]") && log.contains("RESULT: PUKKA"));
    }

    @Test
    public void unexpectedFailureFailsRun() throws Exception {
        passingTest("a.phpt", "top");
        Launcher.write(new File(phpt, "bad.phpt"), "--TEST--", "Wrong", "--FILE--",
                "<?php echo 1;", "--EXPECT--", "2");
        Launcher.Result result = run("-build", "php", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath());
        assertEquals(1, result.exitCode);
        // Only the unexpected failure is listed, and it alone is enough for exit code 1 although
        // a.phpt passes.
        assertTrue(result.err.contains("Failed tests summary\n====================\nFAIL Wrong [bad.phpt]"));
        assertTrue(result.err.contains("RESULT: BAD JUJU"));
        assertEquals("Line: 0\nO:1\nE:2\n", Launcher.read(new File(artifacts, "bad.diff")));
    }

    @Test
    public void suiteOnPhpBuildHonoursModifiersAndExpectedFail() throws Exception {
        String suites = examples();
        Launcher.Result result = run("-build", "php", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-suites", suites.split(File.pathSeparator)[0]);
        assertEquals(result.err, 0, result.exitCode);
        assertTrue(result.out.contains("Found modifiers [3] for hello.phpt"));
        for (String passed : new String[] {"hello", "format", "regex", "sapi"}) {
            assertTrue(result.out.contains("[" + passed + ".phpt]"));
        }
        // queued.phpt is left out because -queued is not given.
        assertFalse(result.out.contains("queued.phpt"));
        // An expected failure gets its own summary and, as exit code 0 above shows, does not fail
        // the run.
        assertTrue(result.err.contains("Expected Fail tests summary\n====================\nSuite: "));
        assertTrue(result.err.contains("FAIL An expected failure [xfail.phpt]"));
        // The actual and expected outputs of the expected failure are still kept as artifacts,
        // together with its diff.
        assertEquals("3.5\n", Launcher.read(new File(artifacts, "xfail.out")));
        assertEquals("3\n", Launcher.read(new File(artifacts, "xfail.exp")));
        assertTrue(new File(artifacts, "xfail.diff").isFile());
        // Running the suite writes all.suite.out beside it, with five lines here.
        assertEquals(5, Launcher.read(new File(phpt, "all.suite.out")).split("\n").length);
    }

    @Test
    public void iterationCountRepeatsTest() throws Exception {
        Launcher.write(new File(phpt, "count.phpt"), "--TEST--", "Count", "--FILE--",
                "<?php file_put_contents(__DIR__ . '/count', 'x', FILE_APPEND); echo 'ok';",
                "--EXPECT--", "ok");
        // The number in parentheses after the test name runs it that many times, four here.
        File suite = Launcher.write(new File(phpt, "count.suite"), "count.phpt (4)");
        assertEquals(0, run("-build", "php", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-suites", suite.getPath()).exitCode);
        // The script appends one x per run to a file beside itself in artifacts, so four runs
        // leave xxxx.
        assertEquals("xxxx", Launcher.read(new File(artifacts, "count")));
    }

    @Test
    public void configurationsRunWithTheirSettingsOnP8() throws Exception {
        // Each test prints its precision followed by error_prepend_string; the latter comes only
        // from -ini below, so every expectation ends in PRE.
        String script = "<?php echo ini_get('precision'), ini_get('error_prepend_string');";
        Launcher.write(new File(phpt, "four.phpt"), "--TEST--", "Four", "--INI--", "precision=4",
                "--FILE--", script, "--EXPECT--", "4PRE");
        Launcher.write(new File(phpt, "seven.phpt"), "--TEST--", "Seven", "--INI--", "precision=7",
                "--FILE--", script, "--EXPECT--", "7PRE");
        Launcher.write(new File(phpt, "default.phpt"), "--TEST--", "Default", "--FILE--", script,
                "--EXPECT--", "14PRE");
        Launcher.Result result = run("-build", "P8", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-ini", "error_prepend_string=PRE");
        assertEquals(result.out, 0, result.exitCode);
        // Three configurations: precision=4, precision=7 and the one with no settings of its own.
        assertTrue(result.out.contains("Scan located 3 configuration(s)"));
        assertTrue(result.out.contains("[precision=4]") && result.out.contains("[precision=7]"));
        assertTrue(result.err.contains("PASS: 3\n"));
    }

    @Test
    public void p8BuildRunsExamples() throws Exception {
        Launcher.Result result = run("-build", "P8", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-suites", examples(), "-queued");
        assertEquals(result.out, 0, result.exitCode);
        assertTrue(result.out.contains("SKIP Server API name [sapi.phpt]"));
        assertTrue(result.out.contains("PASS A queued test [queued.phpt]"));
        assertTrue(result.out.contains("PASS INI precision [ini-precision.phpt]"));
    }

    @Test
    public void oneP8IsTheDefaultBuild() throws Exception {
        // No -build option is given, so the default build runs.
        Launcher.Result result = run("-phpt", phpt.getPath(), "-artifacts", artifacts.getPath(),
                "-suites", examples());
        assertEquals(result.out, 0, result.exitCode);
        assertTrue(result.out.contains("SKIP Server API name [sapi.phpt]"));
        assertTrue(result.out.contains("PASS INI default_charset [ini-charset.phpt]"));
    }

    @Test
    public void threadsAndDebug() throws Exception {
        Launcher.Result result = run("-build", "php", "-phpt", phpt.getPath(), "-artifacts",
                artifacts.getPath(), "-suites", examples(), "-threads", "2", "-debug", "-queuedonly");
        assertTrue(result.out.contains("Running tests with 2 thread(s)"));
        assertTrue(result.out.contains("PASS A queued test [queued.phpt]"));
        assertFalse(result.out.contains("hello.phpt]"));
        assertTrue(result.out.contains("Thread starting ["));
        assertTrue(result.err.contains("THREADS: 2"));
    }

    @Test
    public void fatalErrorStopsUnlessExceptionsAreIgnored() throws Exception {
        passingTest("a.phpt", "one");
        passingTest("b.phpt", "two");
        // A php path that does not exist makes every test fail with StopBuildDisasterException.
        String[] arguments = {"-build", "/no/such/php", "-phpt", phpt.getPath(), "-artifacts",
            artifacts.getPath(), "-ignoreexceptions"};
        // Copying the first six elements drops -ignoreexceptions, the seventh.
        Launcher.Result stopped = run(java.util.Arrays.copyOf(arguments, 6));
        assertEquals(1, stopped.exitCode);
        assertTrue(stopped.err.contains("STOP: Tests stopped due to fatal exception"));
        // Without -ignoreexceptions the first fatal error stops the run before b.phpt reports.
        assertFalse(stopped.out.contains("[b.phpt]"));
        Launcher.Result ignored = run(arguments);
        assertEquals(1, ignored.exitCode);
        assertFalse(ignored.err.contains("STOP:"));
        // With exceptions ignored each test still fails, but the run reaches b.phpt and records
        // the exception text as its output.
        assertTrue(ignored.out.contains("FAIL Echo two [b.phpt]"));
        assertTrue(Launcher.read(new File(artifacts, "b.out")).startsWith("phpt.StopBuildDisasterException"));
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        Launcher.Result noThreads = run("-phpt", phpt.getPath(), "-artifacts", artifacts.getPath(),
                "-threads", "0");
        assertTrue(noThreads.err.contains("Invalid number of threads: 0"));
        assertNotEquals(0, noThreads.exitCode);
        Launcher.Result noDirectory = run("-phpt", "missing", "-artifacts", artifacts.getPath());
        assertTrue(noDirectory.err.contains("Path is not a valid directory: missing"));
        assertNotEquals(0, noDirectory.exitCode);
        Launcher.Result unknown = run("-phpt", phpt.getPath(), "-frobnicate");
        assertTrue(unknown.err.contains("Usage: "));
        assertNotEquals(0, unknown.exitCode);
    }
}
