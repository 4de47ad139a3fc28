/*
 * Uploads the files exported for a release item to a SharePoint Online document library and
 * attaches index-field values as column metadata. configure reads the thread count, authentication
 * method, tenant and site into the shared spConfig. release then resolves the target list,
 * evaluates the index field mapping, rewrites taxonomy columns and evaluates the folder path. For
 * each releasable node that has exported files, it calls processDocument, which names each file
 * and hands it to createDocument. createDocument picks one of two upload paths by authentication
 * method, applies the conflict action, and tries to delete the upload if it fails. configure must
 * run before release, because release reads LOG and spConfig; spConfig, folderPath and
 * documentnameFormat are instance fields that every release call overwrites.
 */
package scanserver.released.dests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.facade.SharepointOnlineITFacade;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.ReleaseUtil;
import com.telnotra.sharepoint.online.util.SharepointConfig;
import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.IField;
import com.imagetrust.tc.model.object.IFolder;
import com.imagetrust.tc.model.object.INode;
import com.syterel.share.FieldValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scanclient.model.index.Field;
import scanclient.util.FileUtils;
import scanclient.util.NativeUtils;
import scanclient.util.ObjUtils;

import scancommon.model.release.ImageOutputUtils;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class SharePointOnlineReleaseIt implements ReleaseDestination {



    /**
     * Assigned only in configure, so any release call made before configure fails on its first
     * debug line.
     */
    private ReleaseLog LOG;

    /**
     * At least 1 once configure has run; stays 0 before then.
     */
    private int threadNum;
    /**
     * Reset on every release call from the FolderPath or FolderPathVar parameter.
     * findFolderPathVariableValue also compares it against index field names.
     */
    private String folderPath;
    /**
     * Expression evaluated against each exported node to build the uploaded file's base name.
     */
    private String documentnameFormat;

    /**
     * Nothing is opened or held between releases, because each release and upload builds its own
     * facade instances.
     */
    @Override
    public void stop() throws LifecycleException {
	}

    @Override
    public void start() throws LifecycleException {
	}
    
    /**
     * Prints "1:[id1, val2]" and then "OK". The map stores a reference to the same array, so the
     * change to a1[1] after put shows up through the map.
     */
    public static void main(String[] args ){
        
        Map<Long, String[]> outputDocidsToBoxFileInfo = new HashMap<Long, String[]>();
        String[] a1 = new String[]{"id1", "val1"};
        
        outputDocidsToBoxFileInfo.put(1L, a1);

        a1[1] = "val2";
        
        for (Map.Entry<Long, String[]> entry : outputDocidsToBoxFileInfo.entrySet()) {
            System.out.println(entry.getKey() + ":" +Arrays.toString(entry.getValue()));
		}
		
        System.out.println("OK");
    }

    @Override
    public int getMaxConcurrentThreads() {
        return threadNum;
    }

    /**
     * Single mutable configuration handed to every facade this instance creates. configure fills
     * in the connection settings, and release later sets the list and, when one is given, the
     * content type.
     */
    private final SharepointConfig spConfig = new SharepointConfig();
    
    @Override
    public void configure(ReleaseDestinationConfiguration config, ReleaseLog log) throws ConfigurationException {
        LOG = log;

        String str = ReleaseUtil.getReleaseDestinationRequiredParamField(config, "ConcurrentThreads");

        int tc;
        try {
            // A value that is not an integer, such as "two", becomes a ConfigurationException.
            tc = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing concurrent threads parameter", ex);
        }

        // Zero or negative values, such as "0" or "-3", are logged and replaced by 1 instead of
        // failing configuration.
        if (tc <= 0) {
            log.warn(
                    String.format(
                            "Invalid value for parameter %s: %d. Will assume 1 (single-threaded)",
                            "ConcurrentThreads",
                            tc));
            tc = 1;
        }

        this.threadNum = tc;

        
        String authMethod = config.getParameter("AuthenticationMethod");
        // A missing or empty AuthenticationMethod falls back to AATO365, which selects the
        // folder-by-folder upload branch in createDocument.
        if(authMethod == null || authMethod.isEmpty())    authMethod = ReleaseCommon.AuthMethod.AATO365.getValue();
        
        String tenantName = config.getParameter("TenantName");
        // TenantName falls back to whatever ReleaseCommon extracts from WSUrl. Configuration fails
        // only when both sources give nothing.
        if (tenantName == null || tenantName.isEmpty()) {
            String wsUrl =  config.getParameter("WSUrl");
            tenantName = ReleaseCommon.extractTenantNameFromUrl(wsUrl);
        }
        
        log.debug("tenantName: "+tenantName);
        if (tenantName == null || tenantName.isEmpty()) {
            throw new ConfigurationException("No value for configuration parameter TenantName");
        }

        String siteStr = config.getParameter("Site");
        // Without a Site parameter, a Site carrying only the name taken from WSUrl is serialized
        // to XML, so both branches are parsed the same way below.
        if (siteStr == null || siteStr.isEmpty()) {
            String wsUrl =  config.getParameter("WSUrl");
            String siteName = ReleaseCommon.extractSiteNameFromUrl(wsUrl);
            SPDTO.Site s = new SPDTO.Site();
            s.name = siteName;
            siteStr = ObjUtils.objToXml(s);
        }

        log.debug("siteStr: "+siteStr);
        if (siteStr == null || siteStr.isEmpty()) {
            throw new ConfigurationException("No value for configuration parameter Site");
        }
        
        // Assumes the XML describes an SPDTO.Site; any other type fails the cast.
        SPDTO.Site site = (SPDTO.Site) ObjUtils.objFromXml(siteStr);

        // These values are stored without checks; which of them are needed depends on the
        // authentication method the facade uses.
        String clientId = config.getParameter("ClientId");       
        String clientSecret = config.getParameter("ClientSecret");
        String username = config.getParameter("WSUser");
        String password = config.getParameter("WSPassword");
        String refreshToken = config.getParameter("RefreshToken");

        spConfig.setAuthMethod(ReleaseCommon.AuthMethod.get(authMethod));        
        spConfig.setTenantName(tenantName);
        spConfig.setSite(site);
        spConfig.setClientId(clientId);
        spConfig.setClientSecret(clientSecret);
        spConfig.setUsername(username);
        spConfig.setPassword(password);
        spConfig.setRefreshToken(refreshToken);
    }
   
    /**
     * Extensions of every ImageOutputUtils image format, filled once by the static block.
     * getFilesFromDocuments passes them on to locate document files.
     */
    private static final Set<String> IMAGE_FILE_EXTENSIONS = new HashSet<String>(ImageOutputUtils.ImageFormat.values().length);
    
    static {
        for (ImageOutputUtils.ImageFormat f : ImageOutputUtils.ImageFormat.values()) {
            IMAGE_FILE_EXTENSIONS.add(f.ext());
        }
    }
    /**
     * Resolves list, metadata, folder and conflict settings from the release parameters, then
     * uploads each exported file of every releasable node. The share links are published as the
     * "SharedLinks" shared object, and temp files are deleted afterwards when deleteTempFiles is
     * true.
     */
    @Override
    public void release(ReleaseContext ctx) throws ReleaseException {
        LOG.debug("SharePoint Online release start...");

        INode n = ctx.getReleaseItem();
        // Used only to look up active lists, after the placeholder list has been set on spConfig.
        SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);

        String spListStr = ctx.getReleaseParameter("DocumentLibrary");       
        // Without an explicit DocumentLibrary, the list is found by matching DocClassName against
        // list display names.
        if (spListStr == null || spListStr.isEmpty()) {
            String ldn = ctx.getReleaseParameter("DocClassName");
            
            SPDTO.List l = new SPDTO.List();
            l.displayName = ldn;
            spConfig.setList(l);                   
                try {
                    SPDTO.Lists lists = fac.getActiveLists();
                    for (SPDTO.List list : lists.value) {
                        LOG.debug("spList.displayName: " + l.displayName +" --- "+ "list.displayName: "+list.displayName);
                        // The first case-insensitive match supplies the id and internal name;
                        // later matches are ignored.
                        if (list.displayName.equalsIgnoreCase(l.displayName)) {
                            l.id = list.id;
                            l.name = list.name;
                            break;
                        }
                    }

                } catch (Exception ex) {
                    // If the lookup throws, the internal name is guessed by stripping everything
                    // except letters, digits and whitespace, so "Invoices (2)" becomes "Invoices
                    // 2".
                    l.name = ldn.replaceAll("[^a-zA-Z0-9\\s]", "");
                }         
            
            // Applies the same guess when the lookup succeeded but no display name matched.
            if(l.name == null)    l.name = ldn.replaceAll("[^a-zA-Z0-9\\s]", "");
            // Serialized so that this path and an explicit DocumentLibrary are both parsed by
            // objFromXml below.
            spListStr = ObjUtils.objToXml(l);
        }
        
        LOG.debug("spListStr: " + spListStr);
        if (spListStr == null || spListStr.isEmpty()) {
            throw new ConfigurationException("No value for configuration parameter DocumentLibrary");
        }

        // The parsed list replaces the placeholder and is the list every later facade targets.
        SPDTO.List spList = (SPDTO.List) ObjUtils.objFromXml(spListStr);
        spConfig.setList(spList);

        Gson gson = new Gson();
        // JSON object mapping SharePoint column names to expressions, parsed with Gson into a
        // String map.
        String indexFieldsJson = ReleaseUtil.getRequiredParamField(ctx, "IndexFieldMapper");

        Type stringMap = new TypeToken<Map<String, String>>() {
        }.getType();
        
        Map<String, String> indexFieldsMap = gson.fromJson(indexFieldsJson, stringMap);
        Map <String, Object> indexFieldsMapAfterEval = new HashMap<String, Object>();
        
        for (Map.Entry<String, String> entry : indexFieldsMap.entrySet()) {
            // Null expressions are skipped, so that column is not sent at all.
            if(entry.getValue() == null)      continue;    //skip adding if value is null
            
            // Evaluated without a node argument, so every file of this release gets the same
            // metadata values.
            indexFieldsMapAfterEval.put(entry.getKey(), ctx.evaluateExpression(entry.getValue()));
	}

        String contentTypeStr = ctx.getReleaseParameter("ContentType");
        // A configured content type adds a ContentTypeId metadata entry and is set on spConfig
        // before fac2 is created.
        if (contentTypeStr != null && !contentTypeStr.isEmpty()) {
            SPDTO.ContentType contentType = (SPDTO.ContentType) ObjUtils.objFromXml(contentTypeStr);
            
            indexFieldsMapAfterEval.put("ContentTypeId", contentType.id);
            
            spConfig.setContentType(contentType);
        }

        // Created after the list and content type are set, so the field query below describes that
        // list.
        SharepointOnlineITFacade fac2 = new SharepointOnlineITFacade(spConfig);

        try {
            // As read here, each attribute list holds the field type at index 3 and the field id
            // at index 5. Any exception in this block is logged and otherwise ignored, leaving the
            // metadata map unconverted.
            Map<String, List<String>> indexFieldsWithAttribs = fac2.getIndexFieldsWithAttributes();


            for (Map.Entry<String, List<String>> entry : indexFieldsWithAttribs.entrySet()) {
                String name = entry.getKey();
                String id = entry.getValue().get(5);
                String type = entry.getValue().get(3);
                
                // Taxonomy columns are sent under a key derived from the field id rather than
                // under the mapped name.
                // Only a mapped taxonomy column has a value to move.
                if (indexFieldsMapAfterEval.containsKey(name) && (type.equalsIgnoreCase("Term") || type.equalsIgnoreCase("TaxonomyFieldType") || type.equalsIgnoreCase("TaxonomyFieldTypeMulti"))) {
                    
                    // Hyphens are removed, and a leading digit d becomes the letter 'g' + d. For
                    // example, id "3f2504e0-4f89-11d3-9a0c-0305e82c3301" gives
                    // "jf2504e04f8911d39a0c0305e82c3301".
                    String columnNameCalculated = id.replaceAll("\\-", "");
                    
                    // Start with a non-digit character
                    // Use Guid sending the second to tenth numbers(a-z) for leading numbers(0-9)
                    if (columnNameCalculated.startsWith("0")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("0", "g");
                    } else if (columnNameCalculated.startsWith("1")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("1", "h");
                    } else if (columnNameCalculated.startsWith("2")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("2", "i");
                    } else if (columnNameCalculated.startsWith("3")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("3", "j");
                    } else if (columnNameCalculated.startsWith("4")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("4", "k");
                    } else if (columnNameCalculated.startsWith("5")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("5", "l");
                    } else if (columnNameCalculated.startsWith("6")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("6", "m");
                    } else if (columnNameCalculated.startsWith("7")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("7", "n");
                    } else if (columnNameCalculated.startsWith("8")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("8", "o");
                    } else if (columnNameCalculated.startsWith("9")) {
                        columnNameCalculated = columnNameCalculated.replaceFirst("9", "p");
                    }

                    
                    // Every taxonomy value gets a leading "|". Dates are formatted as yyyy-MM-dd
                    // and other values use String.valueOf.
                    Object objFieldValue = indexFieldsMapAfterEval.get(name);
                    String valueStr = "";

                    if (objFieldValue instanceof Date ) {
                        valueStr = "|" + new SimpleDateFormat("yyyy-MM-dd").format((Date) objFieldValue);
                        
		    } else if (  objFieldValue instanceof Field.FieldListItem) {
                        Field.FieldListItem fli = (Field.FieldListItem) objFieldValue;
                        // A list item is used only when its value or its description matches the
                        // 8-4-4-4-12 hex pattern, and the one that matches is sent. Otherwise
                        // valueStr stays empty, and createDocument later drops the entry.
                        if(Pattern.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}", fli.getValue())) {
                            valueStr = "|"+fli.getValue();
                        }else {                        
                            if(Pattern.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}", fli.getDescription())) {
                                valueStr = "|"+fli.getDescription();
                            }
		        }
                    } else {
                        valueStr = "|"+String.valueOf(objFieldValue);
                    }

                    // The value moves to the derived key, and the original mapped name is removed
                    // so the column is not sent twice.
                    indexFieldsMapAfterEval.put(columnNameCalculated, valueStr);
                    indexFieldsMapAfterEval.remove(name);
                }
            }
        } catch (Exception ex) {
            LOG.warn("Taxonomy columns not converted: " + ex.getMessage());
        }

        folderPath = ctx.getReleaseParameter("FolderPath");        
        // FolderPath wins whenever it is non-null, even if it is empty. FolderPathVar is consulted
        // only when FolderPath is absent.
        if (folderPath == null) {
            folderPath = ctx.getReleaseParameter("FolderPathVar");
            if (folderPath != null && !folderPath.isEmpty()) {
                if (!folderPath.contains("$")) {
                    // A bare field name is wrapped as an index expression, so "Customer" becomes
                    // "${idx.Customer}".
                    folderPath = "${idx." + folderPath + "}";
                }
            }
        }

        LOG.debug("folderPath: " + folderPath);
        

        documentnameFormat = ReleaseUtil.getRequiredParamField(ctx, "DocumentNameFormat");

        // Defaults to true. Boolean.parseBoolean treats anything other than a case-insensitive
        // "true" as false.
        String dtf = ctx.getReleaseParameter("deleteTempFiles");
        if (dtf == null || dtf.isEmpty()) {
            dtf = "true";
        }
        
        LOG.debug("dtf: " + dtf);
        
        boolean deleteTempFiles = Boolean.parseBoolean(dtf);
        
        String ca = ctx.getReleaseParameter("ConflictAction");
        // RENAME applies unless ConflictAction holds an XML-serialized ConflictAction value.
        ReleaseCommon.ConflictAction conflictAction = ReleaseCommon.ConflictAction.RENAME;
        if (ca != null && !ca.isEmpty()) {           
            conflictAction =  (ReleaseCommon.ConflictAction) ObjUtils.objFromXml(ca);           
        }

        LOG.debug("conflictAction: " + conflictAction.name());        

        // Maps node ids to files written by an earlier export step. When it is empty, release
        // returns without uploading and without setting SharedLinks.
        Map<Long, List<File>> fileMap = ReleaseUtility.getExportedIDsMap(ctx);
        if (fileMap.isEmpty()) {
            return;
        }
        LOG.debug(String.format("Found %d INodes that were exported in a previous step", fileMap.size()));

        final List<INode> releasables = new ArrayList<INode>();
        ReleaseUtility.collectReleasableNodes(n, releasables);                   
        
        // Evaluated once against the release item. If that yields null, the first exported node's
        // result is used and then reused for all later nodes, because folderPathObj is no longer
        // null.
        Object folderPathObj =  ctx.evaluateExpression(folderPath, n); 
        
        // Released temp files, deleted afterwards when configured
        List<File> filesToBeDeleted = new ArrayList<File>();
        List<String> sharedLinksAsList = new ArrayList<>();

        try {

            int i = 0;
            for (final INode exportedNode : releasables) {
                List<File> exportedFiles = fileMap.get(exportedNode.getId());
                if (exportedFiles == null || exportedFiles.isEmpty()) {
                    continue;
                }
                // Counts only nodes that have files, and the log reports it against
                // fileMap.size().
                i++;

                LOG.debug(String.format("Processing INode %d/%d id=%d is %s, with %d exported files: %s",
                        i, fileMap.size(), exportedNode.getId(), exportedNode.getTypeName(), exportedFiles.size(),
                        exportedFiles.stream().map(Object::toString).collect(Collectors.joining(", "))));

                if (folderPathObj == null) {
                    folderPathObj = ctx.evaluateExpression(folderPath, exportedNode);
                }
                
                String folderPathStr = folderPathObj.toString();
                  
                LOG.debug("folderPathStr (before): "+folderPathStr);
                // A path that still contains an unresolved ${...} placeholder is treated as empty,
                // so the file goes to the library root.
                if(folderPathStr.contains("$") && folderPathStr.contains("{") && folderPathStr.contains("}")) { 
                    //expression is not evaluated
                    folderPathStr = "";
                }                     
                LOG.debug("folderPathStr (after): "+folderPathStr);

                for (File file : exportedFiles) {
                    LOG.debug(String.format("Creating Sharepoint Document for file=%s, with folderPathStr=%s and %d properties", file.getAbsolutePath(), folderPathStr, indexFieldsMapAfterEval.size()));
                   
                    // The link is null when SKIP_AND_LOG skipped an existing file; that null is
                    // still added to the list.
                    String shareLink = processDocument(ctx, file, folderPathStr, exportedNode, indexFieldsMapAfterEval, conflictAction);
                    sharedLinksAsList.add(shareLink);
                    // A file is queued for deletion only after its upload returns, so the file
                    // whose upload threw is kept.
                    filesToBeDeleted.add(file);
                }                               
            }
            
            // Share links as shared object
            ctx.setSharedObject("SharedLinks", (Serializable) sharedLinksAsList);
           
            
        } catch (Exception ex) {
            // Rethrown unchanged; the finally block still deletes files that were already
            // uploaded.
            throw ex;
        } finally {
            
            // Runs on both success and failure. Delete failures are only logged, so they never
            // mask the release result.
            if (deleteTempFiles) {
                for (File docFile : filesToBeDeleted) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Deleting document file " + docFile.getAbsolutePath());
                    }
                    try {
                        if (!docFile.delete()) {
                            LOG.warn("Could not delete document file " + docFile.getAbsolutePath());
                        }
                    } catch (Exception ex) {
                        LOG.error("Error while deleting document file " + docFile.getAbsolutePath(), ex);
                    }
                }
            }
        }

        
         LOG.debug("release process done");

      
    }

    /**
     * Returns the value of the first index field whose name equals folderPath, prefixed with "/"
     * unless it already starts with one. List fields use their commit value, so a field value "HR"
     * gives "/HR". Returns "" when no field matches.
     */
    private String findFolderPathVariableValue(List<IField> fields) {

        String indexFieldName;
        String foundVal = "";

        for (IField indexField : fields) {
            indexFieldName = indexField.getName();

            if (indexFieldName.equals(this.folderPath)) {

                if (indexField.isList()) {
                    foundVal = (indexField.getCommitValue(true).startsWith("/") ? "" : "/") + indexField.getCommitValue(true);
                } else {
                    foundVal = (indexField.getValue().startsWith("/") ? "" : "/") + indexField.getValue();
                }
                break;
            }
        }
        return foundVal;
    }

    /**
     * Reads the output path that an image release step published under
     * IMAGES_RELEASE_PATH_HINT_KEY. Throws ReleaseException when the path was never set or no
     * longer exists.
     */
    private File getImgReleaseFiles(ReleaseContext ctx) throws ReleaseException {
        String irPathStr = (String) ctx.getSharedObject(IMAGES_RELEASE_PATH_HINT_KEY);
        if (irPathStr == null) {
            throw new ReleaseException("ImagesRelease has not run. This Release Destination requires that ImagesRelease runs at the same level PRECEDING it.");
        }
        LOG.debug("Path from ImagesRelease: " + irPathStr);

        File irPath = new File(irPathStr);
        if (!irPath.exists()) {
            throw new ReleaseException("Cannot find ImagesRelease output file " + irPathStr);
        }
        return irPath;
    }

    /**
     * Searches the directory that contains the image release output and turns
     * FileNotFoundException into a ReleaseException.
     */
    private Map<IDocument, File> getFilesFromDocuments(File irPath, List<IDocument> documents) throws ReleaseException {
        File irDir = irPath.getParentFile();
        try {
            return ReleaseUtil.getDocumentFiles(documents, irDir, LOG, IMAGE_FILE_EXTENSIONS);
        } catch (FileNotFoundException ex) {
            throw new ReleaseException(ex);
        }
    }

    private List<IDocument> getDocumentsFromBatchOrSingleFile(ReleaseContext ctx, File irPath) throws ReleaseException {
        INode n = ctx.getReleaseItem();

        final List<IDocument> documents;

        // Batches and folders contribute all their documents; any other release item is cast to a
        // single IDocument.
        if ((n instanceof IBatch) || (n instanceof IFolder)) {
            documents = n.getDocuments();                   
            
        } else {
            documents = new ArrayList<IDocument>(1);
            documents.add((IDocument) n);
        }
        return documents;
    }

    /**
     * Builds the target name from documentnameFormat and the exported file's extension, then
     * delegates to createDocument. Any failure is wrapped in a ReleaseException that keeps the
     * cause's message. Returns the share link, or null when the upload was skipped.
     */
    private String processDocument(ReleaseContext ctx, File file, final String folderPath, INode doc,
            Map<String, Object> indexFieldsMap, ReleaseCommon.ConflictAction conflictAction) throws ReleaseException {

        LOG.debug("processDocument start: " + "appId = " + spConfig.getList().displayName + "| " + "file =" + file.getName());

        String shareLink = null;
        try {

            // get the file path from the existing released file
            String scannedFilenameFullPath = file.getCanonicalPath();

            String extension = FileUtils.extractFileExtension(file.getName());
            // For example, a format that evaluates to "INV 42" on an exported "scan.pdf" gives
            // "INV 42.pdf", assuming extractFileExtension returns "pdf".
            String outputDocumentFilename = getOutputDocumentName(documentnameFormat, ctx, doc) + "." + extension;

            shareLink = createDocument(outputDocumentFilename, scannedFilenameFullPath, folderPath, indexFieldsMap, conflictAction);

            LOG.debug("DONE calling WS. Doc Ref: " + shareLink);

        } catch (Exception ex) {
            throw new ReleaseException("Error during release " + ex.getMessage(), ex);
        } 
        
        return shareLink;
    }

    private String getOutputDocumentName(String filenameFormat, ReleaseContext ctx, INode n)
            throws ReleaseException {
        String filename = "";
        Object obj = ctx.evaluateExpression(filenameFormat, n);
        // A null evaluation leaves the base name empty, so the target name is just "." plus the
        // extension.
        if (obj != null) {
            filename = obj.toString();

            // replace invalid pathname characters with an underscore
            filename = NativeUtils.replaceInvalidPathnameChars(2, filename, "_");
        }

        return filename;
    }

    String sessionTicket = "";

    Map appFieldsmap;

    /**
     * Shared-object key under which a preceding image release step publishes its output path.
     */
    private static final String IMAGES_RELEASE_PATH_HINT_KEY = "ImageOutputPath";

    /**
     * Normalizes the folder path, applies the conflict action, then uploads through either the
     * AATO365 or the Microsoft Graph branch. Returns the share link, or null when SKIP_AND_LOG
     * skips an existing file.
     */
    private String createDocument(String fileName, String scannedFilenameFullPath, String folderPath, Map<String, Object> indexFieldsMap
            , ReleaseCommon.ConflictAction conflictAction) throws Exception {

        LOG.info("createDocument fileName: " + fileName + " |FullPath: " + scannedFilenameFullPath + " |folderPath: " + folderPath);

        SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);

        // For example, "\A\\B\" becomes "/A//B/", then "/A/B/", "/A/B", "A/B" and finally "/A/B".
        // Empty or blank input ends as "/", which means no folders are created.
        folderPath = (folderPath != null && !"".equals(folderPath.trim())) ? folderPath : "";
        folderPath = folderPath.replace("\\", "/");
        folderPath = folderPath.replaceAll("\\/{2,}", "/").replaceAll("\\/$", "").replaceAll("^\\/", "").replaceAll("^\\/{1,}$", "");
        folderPath = "/" + folderPath;

        boolean shouldCreateFolders = true;
        if (folderPath.isEmpty() || folderPath.equals("/") || folderPath.equals("\\")) {
            shouldCreateFolders = false;
        }

        String filePath = folderPath + "/" + fileName;

        LOG.debug(String.format("createDocument filePath: %s", filePath));

        // Counts as existing until the check says otherwise, so a failed check never leads to
        // deleting a file that was already there.
        boolean fileExists = true;
        try {
            // ERROR_AND_FAIL throws when the file exists. SKIP_AND_LOG returns null without
            // uploading, and RENAME and any other action go on to upload.
            fileExists = fac.fileExistsInSharepoint(filePath);

            if (fileExists) {
                if (conflictAction == ReleaseCommon.ConflictAction.ERROR_AND_FAIL) {
                    String s = String.format("File already exists in Sharepoint and the configured action, for this case, is to ERROR AND FAIL. Aborting the upload of the file '%s' and intentionally producing an export ERROR.", filePath);
                    LOG.error(s);
                    throw new ReleaseException(s);
                } else if (conflictAction == ReleaseCommon.ConflictAction.SKIP_AND_LOG) {
                    String s = String.format("File already exists in Sharepoint and the configured action, for this case, is to SKIP AND LOG. Aborting the upload of the file '%s' and continuing the export.", filePath);
                    LOG.info(s);

                    return null;
                }
            }

            ReleaseCommon.AuthMethod authMethod = spConfig.getAuthMethod();
            if (authMethod.equals(ReleaseCommon.AuthMethod.AATO365)) {
                // Creates each level in turn, so "/A/B" calls createFolder("/A") and then
                // createFolder("/A/B"), with a new facade for each level.
                if (shouldCreateFolders) {
                    String[] folderPathArray = folderPath.split("/");
                    String relativePath = "";

                    for (String path : folderPathArray) {
                        if (path == null || path.isEmpty()) {
                            continue;
                        }

                        relativePath += "/" + path;
                        SharepointOnlineITFacade createFolderFac = new SharepointOnlineITFacade(spConfig);
                        createFolderFac.createFolder(relativePath);
                    }
                }

                List<FieldValue> fieldValues = new ArrayList<>(indexFieldsMap.size());

                for (Map.Entry<String, Object> entry : indexFieldsMap.entrySet()) {
                    // Keys listed in SharepointOnlineUtil.FIELD_VALUE_FILTER_LIST are never sent
                    // as column values.
                    if (SharepointOnlineUtil.FIELD_VALUE_FILTER_LIST.contains(entry.getKey())) {
                        continue;
                    }

                    Object valueObj = entry.getValue();
                    String valueStr = "";
                    // Dates become yyyy-MM-dd, list items use toString, and anything else uses
                    // String.valueOf. Entries whose string ends up empty are dropped at the check
                    // below.
                    if (valueObj instanceof Date) {
                        valueStr = new SimpleDateFormat("yyyy-MM-dd").format((Date) valueObj);
                    } else if(valueObj instanceof Field.FieldListItem) {
                        String value = valueObj.toString();
                        if(value != null && !value.isEmpty()) {
                          valueStr = value;
                        }                        
                    }else {
                        valueStr = String.valueOf(valueObj);
                    }

                    if (!valueStr.isEmpty()) {
                        fieldValues.add(new FieldValue(entry.getKey(), valueStr));
                    }
                }

                // Tries "report 1.pdf" through "report 100.pdf" for "report.pdf" and takes the
                // first free name. If all 100 exist, the original name is kept.
                if (fileExists && conflictAction == ReleaseCommon.ConflictAction.RENAME) {
                    int dot = fileName.lastIndexOf('.');
                     for(int i=1; i<=100; i++) {
                        String fn = fileName.substring(0, dot)+" "+i+fileName.substring(dot);
                        String fp = folderPath + "/" + fn;
                        
                        LOG.debug(String.format("createDocument fp: %s", fp));
                     
                        if(!fac.fileExistsInSharepoint(fp)) {
                            fileName = fn;
                            break;
                        }
                    }            
                }

                return fac.uploadFileSharepoint(fieldValues, folderPath, fileName, scannedFilenameFullPath, true);

            } else {
                // Non-AATO365 methods create the whole folder path in one call and upload into the
                // returned drive item. That item is null when the target is the root.
                SPDTO.DriveItem folderItem = null;

                if (shouldCreateFolders) {
                    SharepointOnlineITFacade createFolderFac = new SharepointOnlineITFacade(spConfig);
                    folderItem = createFolderFac.createFolderMSGraph(folderPath);
                }

                // Unlike the AATO365 branch, non-string values such as Dates are passed through
                // unformatted; only empty strings and empty list items are dropped.
                Map<String, Object> indexFieldsMapNormalized = new HashMap<>();
                for (Map.Entry<String, Object> entry : indexFieldsMap.entrySet()) {
                    if (SharepointOnlineUtil.FIELD_VALUE_FILTER_LIST.contains(entry.getKey())) {
                        continue;
                    }

                    Object valueObj = entry.getValue();

                    if (valueObj instanceof String) {
                        String s = (String) valueObj;
                        if (!s.isEmpty()) {
                            indexFieldsMapNormalized.put(entry.getKey(), entry.getValue());
                        }
                    } else if(valueObj instanceof Field.FieldListItem) {
                        String value = valueObj.toString();
                        if(value != null && !value.isEmpty()) {
                          indexFieldsMapNormalized.put(entry.getKey(), value);
                        }                        
                    } else {
                        indexFieldsMapNormalized.put(entry.getKey(), entry.getValue());
                    }
                }

                // The conflict action is handed to the facade, so renaming in this branch is left
                // to uploadFileMSGraph.
                return fac.uploadFileMSGraph(indexFieldsMapNormalized, folderItem, fileName, scannedFilenameFullPath, conflictAction);
            }
        } catch (Exception e) {
            LOG.error("createDocument: Error: " + e.getMessage());
            
            // Rollback is attempted only when the check found no file before, so an existing
            // SharePoint file is never deleted. It uses the original filePath, and the original
            // exception is rethrown even if the delete fails.
            if (!fileExists) {
                LOG.debug("Rollback: Attempt to delete the new uploaded file: "+filePath);
                try {
                    fac.deleteFile(filePath);
                } catch (Exception ex) {
                    LOG.warn("Roll back failed: " + ex.getMessage());
                }
            }

            throw e;
        }

    }

}
