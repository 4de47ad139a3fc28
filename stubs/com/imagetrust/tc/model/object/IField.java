/* Stand-in for the scan server's object model, which can't be had here. */
package com.imagetrust.tc.model.object;

/** An index field of a node. */
public interface IField {

    String getName();

    boolean isList();

    /** The value of a list field that is committed, its list item's value when the flag is set. */
    String getCommitValue(boolean itemValue);

    String getValue();
}
