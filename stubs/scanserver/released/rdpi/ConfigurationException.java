/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

public class ConfigurationException extends ReleaseException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
