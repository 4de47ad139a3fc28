/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

public class ReleaseException extends Exception {

    public ReleaseException(String message) {
        super(message);
    }

    public ReleaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReleaseException(Throwable cause) {
        super(cause);
    }
}
