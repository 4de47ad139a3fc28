/*
 * Constants of the SharePoint Online release destination.
 */
package scanserver.released.dests;

import java.util.Arrays;
import java.util.List;

public class SharepointOnlineUtil {

    /** Columns that SharePoint fills in itself and refuses from a client, so never sent as values. */
    public static final List<String> FIELD_VALUE_FILTER_LIST = Arrays.asList(
            "ID", "Created", "Modified", "Author", "Editor", "FileRef", "FileDirRef", "GUID", "UniqueId");
}
