/* Stand-in for the scan server's object model, which can't be had here. */
package com.imagetrust.tc.model.object;

public interface IBatch extends INode {
}
