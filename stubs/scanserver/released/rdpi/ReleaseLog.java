/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

public interface ReleaseLog {

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    boolean isDebugEnabled();
}
