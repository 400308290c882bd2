package phpt;

/**
 * A search path that can be used to locate include files, scripts and so
 * forth, rooted at the directory holding the tests.
 *
 */
public final class SearchPath {

    private TestManager testManager;

    /** Directory holding all the PHPT tests, with a trailing separator */
    private String testDirectory = null;

    public SearchPath(TestManager testManager) {
        this.testManager = testManager;
    }

    public void setTestDirectory(String testDirectory) {
        this.testDirectory = testDirectory;
    }
}
