package phpt;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * FileFilter is an implementation of the FilenameFilter interface
 * that selects only files whose name matches a regular expression.
 *
 */
public final class FileFilter implements FilenameFilter {

    private Pattern pattern;

    /**
     * A file filter that accepts only files matching a specified regular
     * expression pattern.
     * @param regex The regular expression to match.
     */
    public FileFilter(String regex) {
        // An invalid regex throws here, at construction.
        pattern = Pattern.compile(regex);
    }

    /**
     * Method required to implement FilenameFilter.
     *
     * @param dir File directory.
     * @param name Complete file name.
     * @return true if the file name is accepted.
     */
    public boolean accept(File dir, String name) {
        // dir is ignored and only the last path element is tested. The whole name must match:
        // ".*\.phpt" accepts "a.phpt".
        return pattern.matcher(new File(name).getName()).matches();
    }
}
