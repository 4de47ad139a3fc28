/* Stand-in for the scan client's utilities, which can't be had here. */
package scanclient.util;

public class NativeUtils {

    /**
     * Replaces each character that a Windows path name can't hold, control characters included.
     * The platform argument is taken as the host's callers give it and does not change the result.
     */
    public static String replaceInvalidPathnameChars(int platform, String name, String replacement) {
        return name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", replacement);
    }
}
