/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

/** The destination's configuration parameters. */
public interface ReleaseDestinationConfiguration {

    /** The parameter's value, or null when it is not set. */
    String getParameter(String name);
}
