/* Stand-in for the scan client's utilities, which can't be had here. */
package scanclient.util;

public class FileUtils {

    /** The text after the last dot of a file name, "pdf" for "scan.pdf"; "" when there is none. */
    public static String extractFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
