/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.INode;

import java.io.Serializable;

/** What the host hands to one release call. */
public interface ReleaseContext {

    INode getReleaseItem();

    String getReleaseParameter(String name);

    /** Evaluates the expression against the release item. */
    Object evaluateExpression(String expression);

    Object evaluateExpression(String expression, INode node);

    /** Objects that the release steps of one item share, such as an earlier export step's output. */
    Object getSharedObject(String key);

    void setSharedObject(String key, Serializable value);
}
