/* Stand-in for the scan server's release destination API, which can't be had here. */
package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.INode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseUtility {

    /** Shared-object key under which an earlier export step publishes its node id to files map. */
    public static final String EXPORTED_IDS_KEY = "ExportedIDs";

    /** The files that an earlier export step wrote, by node id; empty when no step published any. */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<File>> getExportedIDsMap(ReleaseContext ctx) {
        Map<Long, List<File>> exported = (Map<Long, List<File>>) ctx.getSharedObject(EXPORTED_IDS_KEY);
        return exported != null ? exported : new HashMap<Long, List<File>>();
    }

    /** Adds the documents under the node, or the node itself when it is a document. */
    public static void collectReleasableNodes(INode node, List<INode> releasables) {
        if (node instanceof IDocument) {
            releasables.add(node);
        } else {
            releasables.addAll(node.getDocuments());
        }
    }
}
