package phpt.zero;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phpt.FileHandler;
import phpt.StopBuildDisasterException;

/**
 * Rewrites an ini file for each configuration, always from the lines the file
 * had when this utility was made.
 *
 */
public final class ConfigurationUtility {

    private String iniFileName;

    /** The file's lines before any configuration was written */
    private String[] baseLines = new String[0];

    /**
     * @param iniFileName
     *            - ini file to rewrite; it need not exist yet
     * @throws StopBuildDisasterException
     *             if no file name is given
     */
    public ConfigurationUtility(String iniFileName)
            throws StopBuildDisasterException {
        if (iniFileName == null) {
            System.err.println("No ini file name given");
            throw new StopBuildDisasterException("No ini file name given");
        }
        this.iniFileName = iniFileName;
        if (new File(iniFileName).exists()) {
            baseLines = FileHandler.readFile(iniFileName);
        }
    }

    /**
     * Writes the base lines back, each name=value option replacing the line
     * of that name or added after them.
     *
     * @param options
     *            - name=value options
     * @throws StopBuildDisasterException
     */
    public void updateOptions(String[] options)
            throws StopBuildDisasterException {
        List<String> lines = new ArrayList<String>(Arrays.asList(baseLines));
        for (String option : options) {
            String name = optionName(option);
            int index = 0;
            while (index < lines.size() && !optionName(lines.get(index)).equals(name)) {
                index++;
            }
            if (index < lines.size()) {
                lines.set(index, option);
            } else {
                lines.add(option);
            }
        }
        FileHandler.writeFile(iniFileName, lines.toArray(new String[0]));
    }

    /* The name of a name=value line */
    private static String optionName(String line) {
        return line.split("=", 2)[0].trim();
    }
}
