/*
 * Maps a build name, ignoring case, to one of the build kinds declared here.
 */
package phpt;

public enum BuildType {
    OneP8,
    P8,
    Zero,
    Remote,
    PHP,
    Cics;

    public static BuildType getBuildType(String buildName) {
        if (buildName.equalsIgnoreCase("OneP8")) {
            return OneP8;
        } else if (buildName.equalsIgnoreCase("P8")) {
            return P8;
        } else if (buildName.equalsIgnoreCase("Zero")) {
            return Zero;
        } else if (buildName.equalsIgnoreCase("Remote")) {
            return Remote;
        } else if (buildName.equalsIgnoreCase("Cics")) {
            return Cics;
        }
        // Any unmatched name, "PHP" included, falls back to PHP; a null name throws
        // NullPointerException at the first comparison.
        return PHP;
    }
}
