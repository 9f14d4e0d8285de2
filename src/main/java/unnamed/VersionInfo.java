/*
 * Holds one public static string, not final, set to "Version" when the class loads.
 */
package unnamed;

public final class VersionInfo
{
    public static String versionKey;
    
    static {
        VersionInfo.versionKey = "Version";
    }
}
