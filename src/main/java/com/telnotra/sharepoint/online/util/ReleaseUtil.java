/*
 * Parameter reads and file look-ups that the release destination needs from the host's API.
 */
package com.telnotra.sharepoint.online.util;

import com.imagetrust.tc.model.object.IDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseLog;

public class ReleaseUtil {

    /** The configuration parameter's value; a missing or empty one is a ConfigurationException. */
    public static String getReleaseDestinationRequiredParamField(ReleaseDestinationConfiguration config, String name) throws ConfigurationException {
        return required(config.getParameter(name), name);
    }

    /** The release parameter's value; a missing or empty one is a ConfigurationException. */
    public static String getRequiredParamField(ReleaseContext ctx, String name) throws ConfigurationException {
        return required(ctx.getReleaseParameter(name), name);
    }

    private static String required(String value, String name) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            throw new ConfigurationException("No value for configuration parameter " + name);
        }
        return value;
    }

    /**
     * Each document's exported file in the folder, named by the document's id and one of the
     * extensions, such as "42.pdf".
     */
    public static Map<IDocument, File> getDocumentFiles(List<IDocument> documents, File dir, ReleaseLog log, Set<String> extensions) throws FileNotFoundException {
        Map<IDocument, File> docFiles = new LinkedHashMap<IDocument, File>();
        for (IDocument doc : documents) {
            for (String ext : extensions) {
                File f = new File(dir, doc.getId() + "." + ext);
                if (f.isFile()) {
                    log.debug("Document " + doc.getId() + " file: " + f);
                    docFiles.put(doc, f);
                    break;
                }
            }
            if (!docFiles.containsKey(doc)) {
                throw new FileNotFoundException("No exported file for document " + doc.getId() + " in " + dir);
            }
        }
        return docFiles;
    }
}
