/*
 * Stand-in for SharePoint Online, Microsoft Graph and the Microsoft identity platform's token
 * endpoint, which can't be had here: one small HTTP server on this machine serving only the calls
 * that SharepointOnlineITFacade makes, for the one site that a JSON file describes in the shapes of
 * SPDTO (each list with its columns). Files are stored under the store folder as
 * library/folder path/file; column values set on an item are kept in fields and printed.
 * Usage: SharePointOnlineServer <port> <site JSON> <store folder>
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnotra.sharepoint.online.facade.SPDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers, on the loopback address, a small set of token, Microsoft Graph and SharePoint REST
 * calls for the one site read from the JSON file. Files are kept on disk under the store folder,
 * and column values are kept in the fields map. Each request passes through handle. Sign-in, share
 * downloads and upload chunks are served without a token. Every other call goes to route only when
 * its bearer token is one that signIn issued. Drive item ids are numbered as items are first
 * returned, and they map to library/path keys.
 */
public class SharePointOnlineServer {

    /** The site JSON: the site and its lists. */
    static class SiteFile {
        SPDTO.Site site;
        List<ListDef> lists;
    }

    static class ListDef extends SPDTO.List {
        List<SPDTO.Column> columns;
    }

    /** A Graph upload session: where the file goes and the bytes received so far. */
    static class Session {
        String folderKey;
        String name;
        String conflictBehavior;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    /** The credentials that each grant needs, all non-empty. */
    private static final Map<String, List<String>> GRANTS = Map.of(
            "client_credentials", List.of("client_id", "client_secret"),
            "password", List.of("client_id", "username", "password"),
            "refresh_token", List.of("client_id", "refresh_token"));

    private final Gson gson = new Gson();
    private final SiteFile siteFile;
    private final File store;
    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    /** Drive item ids and the library/path keys they stand for. */
    private final Map<String, String> itemKeys = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** The column values set on each item, by key, such as "Documents/A/B/INV 7.pdf". */
    public final Map<String, Map<String, Object>> fields = new ConcurrentHashMap<>();

    public SharePointOnlineServer(int port, File siteJson, File store) throws IOException {
        this.siteFile = gson.fromJson(Files.readString(siteJson.toPath()), SiteFile.class);
        this.store = store;
        for (ListDef list : siteFile.lists) {
            if (list.driveId != null) {
                new File(store, list.name).mkdirs();
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SharePointOnlineServer server = new SharePointOnlineServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("SharePoint Online stand-in listening at " + server.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher m;
            if (call.endsWith("/oauth2/v2.0/token")) {
                signIn(ex, new String(body, UTF_8));
            } else if (call.startsWith("GET /share/")) {
                reply(ex, 200, Files.readAllBytes(file(call.substring(11)).toPath()));
            } else if ((m = match("PUT /upload/(.+)", call)) != null) {
                upload(ex, m.group(1), body);
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                reply(ex, 401, error("InvalidAuthenticationToken", "Access token is empty or not valid."));
            } else {
                route(ex, call, body);
            }
        } catch (NoSuchFileException nf) {
            reply(ex, 404, error("itemNotFound", "Not found: " + nf.getMessage()));
        } catch (Exception e) {
            reply(ex, 500, error("generalException", String.valueOf(e)));
        }
    }

    @SuppressWarnings("unchecked")
    private void route(HttpExchange ex, String call, byte[] body) throws IOException {
        boolean isJson = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
        Map<String, Object> json = isJson ? gson.fromJson(new String(body, UTF_8), Map.class) : Map.of();
        Matcher m;
        if ((m = match("GET /v1\\.0/sites/[^/]+:/sites/([^/]+)", call)) != null) {
            if (!m.group(1).equalsIgnoreCase(siteFile.site.name)) {
                throw new NoSuchFileException(m.group(1));
            }
            reply(ex, 200, siteFile.site);
        } else if (match("GET /v1\\.0/sites/[^/]+/lists", call) != null) {
            reply(ex, 200, Map.of("value", siteFile.lists));
        } else if ((m = match("GET /v1\\.0/sites/[^/]+/lists/([^/]+)/columns", call)) != null) {
            String id = m.group(1);
            reply(ex, 200, Map.of("value", list(l -> id.equals(l.id)).columns));
        } else if ((m = match("GET /v1\\.0/sites/[^/]+/lists/([^/]+)/drive", call)) != null) {
            String id = m.group(1);
            ListDef list = list(l -> id.equals(l.id) && l.driveId != null);
            reply(ex, 200, Map.of("id", list.driveId, "name", list.name));
        } else if ((m = match("GET /v1\\.0/drives/([^/]+)/root:(/.+)", call)) != null) {
            String key = library(m.group(1)) + m.group(2);
            if (!file(key).exists()) {
                throw new NoSuchFileException(key);
            }
            reply(ex, 200, driveItem(key));
        } else if ((m = match("POST /v1\\.0/drives/([^/]+)/items/([^/:]+)/children", call)) != null) {
            String key = itemKey(m.group(1), m.group(2)) + "/" + json.get("name");
            file(key).mkdirs();
            reply(ex, 201, driveItem(key));
        } else if ((m = match("POST /v1\\.0/drives/([^/]+)/items/([^/:]+):/([^/]+):/createUploadSession", call)) != null) {
            Session session = new Session();
            session.folderKey = itemKey(m.group(1), m.group(2));
            session.name = m.group(3);
            session.conflictBehavior = String.valueOf(((Map<String, Object>) json.get("item")).get("@microsoft.graph.conflictBehavior"));
            if (session.conflictBehavior.equals("fail") && file(session.folderKey + "/" + session.name).exists()) {
                reply(ex, 409, error("nameAlreadyExists", "The specified item name already exists."));
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            // The session here never expires, and its expiration time is fixed. Graph upload
            // sessions do expire.
            reply(ex, 200, Map.of("uploadUrl", url() + "/upload/" + id, "expirationDateTime", "9999-12-31T00:00:00Z"));
        } else if ((m = match("PATCH /v1\\.0/drives/[^/]+/items/([^/]+)/listItem/fields", call)) != null) {
            setFields(ex, itemKey(null, m.group(1)), json);
        } else if ((m = match("POST /v1\\.0/drives/[^/]+/items/([^/]+)/createLink", call)) != null) {
            Map<String, Object> link = new HashMap<>(json);
            link.put("webUrl", shareUrl(itemKey(null, m.group(1))));
            // The link's roles here are always read, whatever link type is asked for. In Graph, an
            // edit link carries the write role.
            reply(ex, 201, Map.of("id", UUID.randomUUID().toString(), "roles", List.of("read"), "link", link));
        } else if ((m = match("(GET|DELETE) /sites/[^/]+/_api/web/GetFileByServerRelativeUrl\\('(.*)'\\)", call)) != null) {
            String key = restKey(m.group(2));
            if (!file(key).isFile()) {
                throw new NoSuchFileException(key);
            }
            if (m.group(1).equals("DELETE")) {
                Files.delete(file(key).toPath());
                fields.remove(key);
                System.out.println("deleted " + key);
            }
            reply(ex, 200, Map.of("Name", file(key).getName(), "ServerRelativeUrl", m.group(2)));
        } else if ((m = match("POST /sites/[^/]+/_api/web/folders/add\\('(.*)'\\)", call)) != null) {
            String key = restKey(m.group(1));
            file(key).mkdirs();
            reply(ex, 200, Map.of("Exists", true, "Name", file(key).getName(), "ServerRelativeUrl", m.group(1)));
        } else if ((m = match("POST /sites/[^/]+/_api/web/GetFolderByServerRelativeUrl\\('(.*)'\\)/Files/add\\(url='(.*)',overwrite=true\\)", call)) != null) {
            String folderKey = restKey(m.group(1));
            String key = folderKey + "/" + m.group(2).replace("''", "'");
            if (!file(folderKey).isDirectory()) {
                throw new NoSuchFileException(folderKey);
            }
            write(key, body);
            reply(ex, 200, Map.of("Name", file(key).getName(), "ServerRelativeUrl", m.group(1) + "/" + file(key).getName()));
        } else if ((m = match("POST /sites/[^/]+/_api/web/GetFileByServerRelativeUrl\\('(.*)'\\)/ListItemAllFields/ValidateUpdateListItem", call)) != null) {
            Map<String, Object> values = new HashMap<>();
            for (Map<String, Object> fv : (List<Map<String, Object>>) json.get("formValues")) {
                values.put(String.valueOf(fv.get("FieldName")), fv.get("FieldValue"));
            }
            setFields(ex, restKey(m.group(1)), values);
        } else if (match("POST /sites/[^/]+/_api/SP\\.Web\\.CreateAnonymousLink", call) != null) {
            String key = restKey(String.valueOf(json.get("url")).replaceFirst("^.*?(/sites/)", "$1"));
            if (!file(key).isFile()) {
                throw new NoSuchFileException(key);
            }
            reply(ex, 200, Map.of("value", shareUrl(key)));
        } else {
            reply(ex, 400, error("invalidRequest", "Not served by the stand-in: " + call));
        }
    }

    /** Answers a grant whose credentials are all non-empty with a fresh token, and refuses any other. */
    private void signIn(HttpExchange ex, String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        List<String> needed = GRANTS.get(params.get("grant_type"));
        // Only checks that each credential the grant needs is present and non-empty. The identity
        // platform also checks that the values are valid, and it refuses a wrong secret, password
        // or refresh token.
        String missing = needed == null ? "grant_type" : needed.stream().filter(n -> params.getOrDefault(n, "").isEmpty()).findFirst().orElse(null);
        if (missing != null) {
            reply(ex, 400, Map.of("error", "invalid_grant", "error_description", "Sign-in refused: no valid " + missing));
            return;
        }
        SPDTO.Auth auth = new SPDTO.Auth();
        auth.token_type = "Bearer";
        auth.scope = params.get("scope");
        // The answer gives a lifetime of 3600 seconds, but tokens here never lapse, unlike real
        // access tokens.
        auth.expires_in = 3600;
        auth.access_token = UUID.randomUUID().toString();
        tokens.add(auth.access_token);
        reply(ex, 200, auth);
    }

    /** Takes a chunk of an upload session; the last one stores the file by the conflict behaviour. */
    private void upload(HttpExchange ex, String id, byte[] body) throws IOException {
        Session session = sessions.get(id);
        if (session == null) {
            throw new NoSuchFileException(id);
        }
        session.bytes.write(body);
        long total = Long.parseLong(ex.getRequestHeaders().getFirst("Content-Range").replaceFirst(".*/", ""));
        if (session.bytes.size() < total) {
            reply(ex, 202, Map.of("nextExpectedRanges", List.of(session.bytes.size() + "-")));
            return;
        }
        sessions.remove(id);
        String key = session.folderKey + "/" + session.name;
        if (file(key).exists()) {
            if (session.conflictBehavior.equals("fail")) {
                reply(ex, 409, error("nameAlreadyExists", "The specified item name already exists."));
                return;
            }
            if (session.conflictBehavior.equals("rename")) {
                String base = session.name.replaceFirst("\\.[^.]*$", "");
                String ext = session.name.substring(base.length());
                for (int i = 1; file(key).exists(); i++) {
                    key = session.folderKey + "/" + base + " " + i + ext;
                }
            }
        }
        write(key, session.bytes.toByteArray());
        reply(ex, 201, driveItem(key));
    }

    /** Keeps and prints the item's column values; a column that its list lacks is refused. */
    private void setFields(HttpExchange ex, String key, Map<String, Object> values) throws IOException {
        ListDef list = list(l -> key.startsWith(l.name + "/"));
        for (String column : values.keySet()) {
            if (!column.equals("ContentTypeId") && list.columns.stream().noneMatch(c -> c.name.equals(column))) {
                reply(ex, 400, error("invalidRequest", "Column '" + column + "' does not exist."));
                return;
            }
        }
        Map<String, Object> itemFields = fields.computeIfAbsent(key, k -> new TreeMap<>());
        itemFields.putAll(values);
        System.out.println("fields " + key + " " + itemFields);
        reply(ex, 200, itemFields);
    }

    private void write(String key, byte[] bytes) throws IOException {
        Files.write(file(key).toPath(), bytes);
        System.out.println("stored " + key + " (" + bytes.length + " bytes)");
    }

    private File file(String key) {
        return new File(store, key);
    }

    private ListDef list(Predicate<ListDef> which) throws NoSuchFileException {
        return siteFile.lists.stream().filter(which).findFirst().orElseThrow(() -> new NoSuchFileException("list"));
    }

    private String library(String driveId) throws NoSuchFileException {
        return list(l -> driveId.equals(l.driveId)).name;
    }

    /** The key of a drive item id; "root" is the drive's library folder. */
    private String itemKey(String driveId, String itemId) throws NoSuchFileException {
        String key = itemId.equals("root") ? library(driveId) : itemKeys.get(itemId);
        if (key == null) {
            throw new NoSuchFileException(itemId);
        }
        return key;
    }

    /** "/sites/Finance/Documents/A" gives "Documents/A". */
    private static String restKey(String serverRelativeUrl) {
        return serverRelativeUrl.replace("''", "'").replaceFirst("^/sites/[^/]+/", "");
    }

    private SPDTO.DriveItem driveItem(String key) {
        SPDTO.DriveItem item = new SPDTO.DriveItem();
        item.id = itemKeys.entrySet().stream().filter(e -> e.getValue().equals(key)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (item.id == null) {
            item.id = "item-" + (itemKeys.size() + 1);
            itemKeys.put(item.id, key);
        }
        item.name = file(key).getName();
        item.webUrl = shareUrl(key);
        if (file(key).isDirectory()) {
            item.folder = new HashMap<>();
        } else {
            item.file = new HashMap<>();
        }
        return item;
    }

    /** A link on this server that returns the file's bytes. */
    private String shareUrl(String key) {
        return url() + "/share/" + URLEncoder.encode(key, UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    private void reply(HttpExchange ex, int status, Object answer) throws IOException {
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : gson.toJson(answer).getBytes(UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
