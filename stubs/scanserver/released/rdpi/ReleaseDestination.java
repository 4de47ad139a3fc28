/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

/** A release destination that the scan server loads as a plug-in. */
public interface ReleaseDestination {

    void configure(ReleaseDestinationConfiguration config, ReleaseLog log) throws ConfigurationException;

    void start() throws LifecycleException;

    int getMaxConcurrentThreads();

    void release(ReleaseContext ctx) throws ReleaseException;

    void stop() throws LifecycleException;
}
