// ========================================================
//  ConfigFile — build settings read by the licence checks.
// ========================================================
public final class ConfigFile {

    /** above zero: a trial build, whose rounds stop unless a licence unlocks them */
    public static long configValue = 1L;
}
