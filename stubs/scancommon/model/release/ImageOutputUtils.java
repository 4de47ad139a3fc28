/* Stand-in for the scan server's image output utilities, which can't be had here. */
package scancommon.model.release;

public class ImageOutputUtils {

    /** The image formats that an image release step writes, with their file extensions. */
    public enum ImageFormat {
        TIFF("tif"), PDF("pdf"), JPEG("jpg"), PNG("png"), BMP("bmp"), GIF("gif");

        private final String ext;

        ImageFormat(String ext) {
            this.ext = ext;
        }

        public String ext() {
            return ext;
        }
    }
}
