/*
 * The project's client of SharePoint Online. It signs in at the Microsoft identity platform with
 * the configured authentication method, reads the site, its lists and their columns through
 * Microsoft Graph, and stores files either through SharePoint's REST API (createFolder,
 * uploadFileSharepoint) or through Graph (createFolderMSGraph, uploadFileMSGraph). Paths are taken
 * from the configured list's root, such as "/A/B/report.pdf". Answers are read into SPDTO classes.
 * Any answer other than 2xx is an IOException, a FileNotFoundException for 404.
 */
package com.telnotra.sharepoint.online.facade;

import com.google.gson.Gson;
import com.syterel.share.FieldValue;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharepointOnlineITFacade {

    /**
     * Java system property holding one base URL, such as http://localhost:8765, that takes the
     * place of the identity platform, Microsoft Graph and the tenant's SharePoint host.
     */
    public static final String ENDPOINT_PROPERTY = "sharepoint.online.endpoint";

    private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

    /** Graph upload sessions take chunks in multiples of 320 KiB. */
    private static final int UPLOAD_CHUNK = 16 * 320 * 1024;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final Gson gson = new Gson();
    private final SharepointConfig spConfig;
    private final String endpoint = System.getProperty(ENDPOINT_PROPERTY);
    /** Bearer tokens by scope, signed in for on first use. */
    private final Map<String, String> tokens = new HashMap<>();

    public SharepointOnlineITFacade(SharepointConfig spConfig) {
        this.spConfig = spConfig;
    }

    /** The site's lists that are not hidden. */
    public SPDTO.Lists getActiveLists() throws IOException {
        SPDTO.Lists lists = graph("GET", "/sites/" + siteId() + "/lists?$select=id,name,displayName,webUrl,list", null, SPDTO.Lists.class);
        lists.value.removeIf(l -> l.list != null && l.list.hidden);
        return lists;
    }

    /**
     * The configured list's columns by name; each holds name, display name, required, type,
     * read-only and id, so the type is at index 3 and the id at index 5.
     */
    public Map<String, List<String>> getIndexFieldsWithAttributes() throws IOException {
        SPDTO.Columns columns = graph("GET", "/sites/" + siteId() + "/lists/" + spConfig.getList().id + "/columns", null, SPDTO.Columns.class);
        Map<String, List<String>> fields = new HashMap<>();
        for (SPDTO.Column c : columns.value) {
            fields.put(c.name, Arrays.asList(c.name, c.displayName, String.valueOf(c.required), c.getTypeAsString(), String.valueOf(c.readOnly), c.id));
        }
        return fields;
    }

    public boolean fileExistsInSharepoint(String path) throws IOException {
        try {
            rest("GET", "web/" + fileUrl(path), null);
            return true;
        } catch (FileNotFoundException ex) {
            return false;
        }
    }

    public void deleteFile(String path) throws IOException {
        rest("DELETE", "web/" + fileUrl(path), null);
    }

    /** Creates one folder level through SharePoint's REST API; an existing folder is returned as it is. */
    public SPDTO.Folder createFolder(String path) throws IOException {
        return gson.fromJson(rest("POST", "web/folders/add('" + serverRelative(path) + "')", null), SPDTO.Folder.class);
    }

    /**
     * Stores the file in the folder through SharePoint's REST API, sets the field values on its
     * list item and returns an anonymous view link to it.
     */
    public String uploadFileSharepoint(List<FieldValue> fieldValues, String folderPath, String fileName, String localPath, boolean overwrite) throws IOException {
        rest("POST", "web/GetFolderByServerRelativeUrl('" + serverRelative(folderPath) + "')/Files/add(url='" + quote(fileName) + "',overwrite=" + overwrite + ")",
                Files.readAllBytes(Paths.get(localPath)));

        String path = (folderPath + "/" + fileName).replaceAll("/+", "/");
        Map<String, Object> update = new HashMap<>();
        update.put("formValues", fieldValues);
        update.put("bNewDocumentUpdate", true);
        rest("POST", "web/" + fileUrl(path) + "/ListItemAllFields/ValidateUpdateListItem", update);

        Map<String, Object> linkRequest = new HashMap<>();
        linkRequest.put("url", siteUrl() + "/" + spConfig.getList().name + path);
        linkRequest.put("isEditLink", false);
        return (String) gson.fromJson(rest("POST", "SP.Web.CreateAnonymousLink", linkRequest), Map.class).get("value");
    }

    /** Makes each missing folder of the path in the list's drive and returns the deepest one. */
    public SPDTO.DriveItem createFolderMSGraph(String folderPath) throws IOException {
        String drive = "/drives/" + driveId();
        SPDTO.DriveItem folder = null;
        String path = "";
        for (String name : folderPath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            path += "/" + name;
            try {
                folder = graph("GET", drive + "/root:" + encodePath(path), null, SPDTO.DriveItem.class);
            } catch (FileNotFoundException ex) {
                Map<String, Object> child = new HashMap<>();
                child.put("name", name);
                child.put("folder", new HashMap<>());
                folder = graph("POST", drive + "/items/" + (folder == null ? "root" : folder.id) + "/children", child, SPDTO.DriveItem.class);
            }
        }
        return folder;
    }

    /**
     * Uploads the file into the folder (the drive's root when it is null) through a Graph upload
     * session, renaming it on a conflict under RENAME and failing otherwise, sets the fields on its
     * list item and returns a sharing link's URL.
     */
    public String uploadFileMSGraph(Map<String, Object> fields, SPDTO.DriveItem folderItem, String fileName, String localPath,
            ReleaseCommon.ConflictAction conflictAction) throws IOException {
        String drive = "/drives/" + driveId();
        Map<String, Object> item = new HashMap<>();
        item.put("@microsoft.graph.conflictBehavior", conflictAction == ReleaseCommon.ConflictAction.RENAME ? "rename" : "fail");
        Map<String, Object> sessionRequest = new HashMap<>();
        sessionRequest.put("item", item);
        SPDTO.CreateUploadSessionResponse session = graph("POST", drive + "/items/" + (folderItem == null ? "root" : folderItem.id)
                + ":/" + encodePath(fileName) + ":/createUploadSession", sessionRequest, SPDTO.CreateUploadSessionResponse.class);

        // The upload URL carries its own authorization, so the chunks are sent without a token.
        byte[] bytes = Files.readAllBytes(Paths.get(localPath));
        String answer;
        int from = 0;
        do {
            int to = Math.min(bytes.length, from + UPLOAD_CHUNK);
            answer = send(HttpRequest.newBuilder(URI.create(session.uploadUrl))
                    .header("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + bytes.length)
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes, from, to - from)).build());
            from = to;
        } while (from < bytes.length);
        SPDTO.DriveItem uploaded = gson.fromJson(answer, SPDTO.DriveItem.class);

        Map<String, Object> values = new HashMap<>();
        fields.forEach((k, v) -> values.put(k, v instanceof Date ? DateTimeFormatter.ISO_INSTANT.format(((Date) v).toInstant()) : v));
        graph("PATCH", drive + "/items/" + uploaded.id + "/listItem/fields", values, Map.class);

        Map<String, Object> linkRequest = new HashMap<>();
        linkRequest.put("type", "view");
        linkRequest.put("scope", "anonymous");
        return graph("POST", drive + "/items/" + uploaded.id + "/createLink", linkRequest, SPDTO.CreateSharingLinkResponse.class).link.webUrl;
    }

    /** The configured site's id, looked up by tenant and site name when the site carries none. */
    private String siteId() throws IOException {
        SPDTO.Site site = spConfig.getSite();
        if (site.id == null) {
            site.id = graph("GET", "/sites/" + spConfig.getTenantName() + ".sharepoint.com:/sites/" + encodePath(site.name), null, SPDTO.Site.class).id;
        }
        return site.id;
    }

    private String driveId() throws IOException {
        SPDTO.List list = spConfig.getList();
        if (list.driveId == null) {
            list.driveId = graph("GET", "/sites/" + siteId() + "/lists/" + list.id + "/drive", null, SPDTO.Drive.class).id;
        }
        return list.driveId;
    }

    private String siteUrl() {
        return host(tenantHost()) + "/sites/" + spConfig.getSite().name;
    }

    private String tenantHost() {
        return "https://" + spConfig.getTenantName() + ".sharepoint.com";
    }

    /** The real host, or the endpoint that the system property names in its place. */
    private String host(String realHost) {
        return endpoint != null ? endpoint : realHost;
    }

    /** The path from the library's root as an encoded server-relative URL for a REST call's quoted argument. */
    private String serverRelative(String path) {
        String url = ("/sites/" + spConfig.getSite().name + "/" + spConfig.getList().name + "/" + path).replaceAll("/+", "/").replaceAll("/$", "");
        return quote(url);
    }

    /** Encodes a REST call's quoted argument, doubling its single quotes. */
    private static String quote(String argument) {
        return encodePath(argument.replace("'", "''"));
    }

    private String fileUrl(String path) {
        return "GetFileByServerRelativeUrl('" + serverRelative(path) + "')";
    }

    private static String encodePath(String path) {
        return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    private String rest(String method, String action, Object body) throws IOException {
        return call(method, siteUrl() + "/_api/" + action, tenantHost() + "/.default", body);
    }

    private <T> T graph(String method, String path, Object body, Class<T> answer) throws IOException {
        String url = host("https://graph.microsoft.com") + "/v1.0" + path;
        return gson.fromJson(call(method, url, GRAPH_SCOPE, body), answer);
    }

    /** Sends the call with the scope's bearer token; a byte[] body goes as it is, any other as JSON. */
    private String call(String method, String url, String scope, Object body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token(scope))
                .header("Accept", "application/json;odata=nometadata");
        if (body instanceof byte[]) {
            request.method(method, HttpRequest.BodyPublishers.ofByteArray((byte[]) body));
        } else if (body != null) {
            request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return send(request.build());
    }

    /** Signs in at the tenant's token endpoint with the grant of the configured authentication method. */
    private String token(String scope) throws IOException {
        String token = tokens.get(scope);
        if (token == null) {
            String form = "scope=" + encodeForm(scope) + "&client_id=" + encodeForm(spConfig.getClientId());
            ReleaseCommon.AuthMethod method = spConfig.getAuthMethod();
            if (method == ReleaseCommon.AuthMethod.AATO365) {
                form += "&grant_type=client_credentials&client_secret=" + encodeForm(spConfig.getClientSecret());
            } else if (method == ReleaseCommon.AuthMethod.REFRESH_TOKEN) {
                form += "&grant_type=refresh_token&refresh_token=" + encodeForm(spConfig.getRefreshToken());
            } else {
                form += "&grant_type=password&username=" + encodeForm(spConfig.getUsername()) + "&password=" + encodeForm(spConfig.getPassword());
            }
            String login = host("https://login.microsoftonline.com") + "/" + spConfig.getTenantName() + ".onmicrosoft.com/oauth2/v2.0/token";
            SPDTO.Auth auth = gson.fromJson(send(HttpRequest.newBuilder(URI.create(login))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build()), SPDTO.Auth.class);
            token = auth.access_token;
            tokens.put(scope, token);
        }
        return token;
    }

    private static String encodeForm(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String send(HttpRequest request) throws IOException {
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        if (response.statusCode() / 100 != 2) {
            String s = request.method() + " " + request.uri() + " answered " + response.statusCode() + ": " + response.body();
            throw response.statusCode() == 404 ? new FileNotFoundException(s) : new IOException(s);
        }
        return response.body();
    }
}
