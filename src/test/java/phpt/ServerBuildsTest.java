/*
 * Each case starts one or two local servers through Launcher, runs the runner against them with a
 * build and -D properties, and checks which tests pass or fail and what reached the servers. Every
 * case starts from a phpt folder holding sapi.phpt, which passes only when its script runs under
 * PHP's built-in web server, whose SAPI name is cli-server. Started processes are kept in servers
 * so that tearDown stops them after each case, whether it passed or not.
 */
package phpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Zero, Remote and Cics builds against the stand-ins for their hosts. */
public class ServerBuildsTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private File work;
    private File phpt;
    /**
     * Holds up to two servers, the most any case starts, at indexes 0 and 1.
     */
    private Process[] servers = new Process[2];

    @Before
    public void setUp() throws Exception {
        work = temporary.newFolder("work");
        phpt = temporary.newFolder("phpt");
        Launcher.write(new File(phpt, "sapi.phpt"), "--TEST--", "Served", "--FILE--",
                "<?php echo PHP_SAPI;", "--EXPECT--", "cli-server");
    }

    @After
    public void tearDown() throws Exception {
        // Every slot is passed, including one left null because a case started fewer servers or
        // cleared it.
        for (Process server : servers) {
            Launcher.stop(server);
        }
    }

    /**
     * A null environment starts the server with no extra variables; otherwise CICS_BUILD_PHP_INI
     * is set to the given value. Output goes to work/server<port>.log, for example server65392.log
     * for port 65392.
     */
    private Process server(int port, String environment, String... command) throws Exception {
        return Launcher.startServer(port, environment == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("CICS_BUILD_PHP_INI", environment),
                new File(work, "server" + port + ".log"), command);
    }

    @Test
    public void zeroBuildRunsThroughServer() throws Exception {
        File docroot = temporary.newFolder("docroot");
        File artifacts = new File(docroot, "PHPT");
        artifacts.mkdir();
        Launcher.write(new File(phpt, "wrong.phpt"), "--TEST--", "Wrong", "--FILE--",
                "<?php echo 1;", "--EXPECT--", "2");
        String[] arguments = {"-build", "Zero", "-phpt", phpt.getPath(), "-artifacts", artifacts.getPath()};
        servers[0] = server(8888, null, "php", "-S", "127.0.0.1:8888", "-t", docroot.getPath());
        Launcher.Result result = Launcher.run(work, Collections.<String>emptyList(), arguments);
        // Exit code 1 comes from wrong.phpt, while sapi.phpt passes through the server.
        assertEquals(1, result.exitCode);
        assertTrue(result.out.contains("PASS Served [sapi.phpt]"));
        assertTrue(result.out.contains("FAIL Wrong [wrong.phpt]"));
        Launcher.stop(servers[0]);
        // The slot is cleared so that tearDown does not stop the same server again.
        servers[0] = null;
        // With no server listening, the same arguments end in a failure to receive a reply.
        Launcher.Result stopped = Launcher.run(work, Collections.<String>emptyList(), arguments);
        assertNotEquals(0, stopped.exitCode);
        assertTrue(stopped.err.contains("Exception receiving reply [http://localhost:8888/PHPT/"));
    }

    @Test
    public void remoteBuildUploadsAndRequests() throws Exception {
        File root = temporary.newFolder("root");
        new File(root, "upload").mkdir();
        // Expected response headers, with %s where the value differs from run to run, such as
        // host, date and PHP version.
        String headers = "Status: HTTP/1.1 200 OK\nHost: %s\nDate: %s\nConnection: close\n"
                + "X-Powered-By: PHP/%s\nContent-type: text/html; charset=UTF-8";
        // The query string, form body and cookie must all reach the script, which also prints the
        // request method, so the expected output is 123POST.
        Launcher.write(new File(phpt, "request.phpt"), "--TEST--", "Request", "--GET--", "a=1",
                "--POST--", "b=2", "--COOKIE--", "c=3", "--FILE--",
                "<?php echo $_GET['a'], $_POST['b'], $_COOKIE['c'], $_SERVER['REQUEST_METHOD'];",
                "--EXPECT--", "123POST", "--EXPECTHEADERS--", headers);
        // The script sends the single byte E9 under an ISO-8859-1 header, so passing requires the
        // body to be decoded with that charset into é.
        Launcher.write(new File(phpt, "latin1.phpt"), "--TEST--", "Latin1", "--FILE--",
                "<?php header('Content-Type: text/plain; charset=ISO-8859-1'); echo \"caf\\xe9\";",
                "--EXPECT--", "caf\u00e9");
        // The same headers plus one the script never sends, so this test fails.
        Launcher.write(new File(phpt, "headers.phpt"), "--TEST--", "Headers", "--FILE--",
                "<?php echo 'body';", "--EXPECT--", "body", "--EXPECTHEADERS--", headers, "X-Missing: yes");
        String[] arguments = {"-build", "Remote", "-phpt", phpt.getPath(), "-artifacts", work.getPath()};
        // FTP uploads go to /upload/ and HTTP requests to /upload on port 8890; both servers share
        // root, so uploaded scripts get served.
        List<String> properties = Arrays.asList("-DREMOTE_SERVER=127.0.0.1", "-DREMOTE_FTP_USERNAME=tester",
                "-DREMOTE_FTP_PASSWORD=secret", "-DREMOTE_FTP_DIRECTORY=/upload/",
                "-DREMOTE_HTTP_PORT=8890", "-DREMOTE_HTTP_DIRECTORY=/upload");
        // An FTP server on port 21, writable for the given user, rooted at root.
        servers[0] = server(21, null, "/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21",
                "-w", "-u", "tester", "-P", "secret", "-d", root.getPath());
        servers[1] = server(8890, null, "php", "-S", "127.0.0.1:8890", "-t", root.getPath());
        Launcher.Result result = Launcher.run(work, properties, arguments);
        assertEquals(1, result.exitCode);
        assertTrue(result.out.contains("PASS Served [sapi.phpt]"));
        assertTrue(result.out.contains("PASS Request [request.phpt]"));
        assertTrue(result.out.contains("PASS Latin1 [latin1.phpt]"));
        assertTrue(result.out.contains("FAIL Headers [headers.phpt]"));
        // On a header mismatch the body is kept, followed by one line per expected header missing
        // from the response.
        assertEquals("body\n---> Bad response headers!\n"
                + "---> This header was expected but not in the response: X-Missing: yes\n",
                Launcher.read(new File(work, "headers.out")));
        // Each test's --FILE-- section is uploaded as a .php file.
        assertEquals("<?php echo PHP_SAPI;\n", Launcher.read(new File(root, "upload/sapi.php")));
        // subList(1, 6) drops REMOTE_SERVER, the first property, so the remote build refuses to
        // run and the runner stops.
        Launcher.Result missing = Launcher.run(work, properties.subList(1, 6), arguments);
        assertTrue(missing.err.contains("The remote test runner requires these system properties"));
        assertTrue(missing.err.contains("STOP: Tests stopped due to fatal exception"));
    }

    @Test
    public void cicsBuildRewritesIniPerConfiguration() throws Exception {
        File artifacts = temporary.newFolder("artifacts");
        // The base php.ini sets precision=10, which tests without a precision of their own should
        // see.
        File ini = Launcher.write(new File(work, "php.ini"), "precision=10");
        Launcher.write(new File(phpt, "four.phpt"), "--TEST--", "Four", "--INI--", "precision=4",
                "--FILE--", "<?php echo ini_get('precision');", "--EXPECT--", "4");
        Launcher.write(new File(phpt, "charset.phpt"), "--TEST--", "Charset", "--INI--",
                "default_charset=ISO-8859-1", "--FILE--",
                "<?php echo ini_get('precision'), ini_get('default_charset');", "--EXPECT--", "10ISO-8859-1");
        Launcher.write(new File(phpt, "post.phpt"), "--TEST--", "Post", "--POST--", "b=2", "--FILE--",
                "<?php echo $_POST['b'];", "--EXPECT--", "2");
        // --FORCEURL-- points at a script that does not exist, so this test fails and the run
        // exits 1.
        Launcher.write(new File(phpt, "gone.phpt"), "--TEST--", "Gone", "--FORCEURL--", "/missing.php",
                "--FILE--", "<?php echo 1;", "--EXPECT--", "1");
        String[] arguments = {"-build", "Cics", "-phpt", phpt.getPath(), "-artifacts", artifacts.getPath()};
        // jdk.net.hosts.file is a JDK property that makes host name lookups read the given file
        // instead of the system's resolver.
        List<String> properties = Arrays.asList("-DCICS_BUILD_PHP_INI=" + ini,
                "-DTEST_BASE_URL=http://127.0.0.1:65392",
                "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath());
        // The server gets the same php.ini path through its environment and routes requests
        // through router.php.
        servers[0] = server(65392, ini.getPath(), "php", "-S", "127.0.0.1:65392", "-t", artifacts.getPath(),
                new File("stubs/cics/router.php").getAbsolutePath());
        Launcher.Result result = Launcher.run(work, properties, arguments);
        assertEquals(1, result.exitCode);
        assertFalse(result.err.contains("STOP:"));
        for (String passed : new String[] {"Served", "Four", "Charset", "Post"}) {
            assertTrue(result.out.contains("PASS " + passed));
        }
        assertTrue(result.out.contains("FAIL Gone [gone.phpt]"));
        // Counts JVM reset in the server log: n occurrences split the text into n+1 pieces, and
        // the -1 limit keeps a trailing empty piece so that an occurrence at the very end still
        // counts. Three are expected.
        assertEquals(3, Launcher.read(new File(work, "server65392.log")).split("JVM reset", -1).length - 1);
        // subList(1, 3) drops CICS_BUILD_PHP_INI, which the Cics build needs.
        Launcher.Result missing = Launcher.run(work, properties.subList(1, 3), arguments);
        assertNotEquals(0, missing.exitCode);
        assertTrue(missing.err.contains("No ini file name given"));
    }
}
