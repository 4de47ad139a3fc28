/* Stand-in for the scan server's object model, which can't be had here. */
package com.imagetrust.tc.model.object;

import java.util.List;

/** A batch, folder or document of the scan server. */
public interface INode {

    long getId();

    String getTypeName();

    /** The documents under this node. */
    List<IDocument> getDocuments();
}
