/*
 * Runs whole releases through ExampleHost against a SharePointOnlineServer on a local port, with
 * SharepointOnlineITFacade's endpoint property pointing every sign-in, Graph and SharePoint call
 * at it. Each test builds parameters for the Invoices library, writes one PDF per document into
 * the temp folder and releases the batch. It then checks three things: the files the server keeps
 * under store, the column values it records in server.fields, and the links that come back in the
 * SharedLinks shared object. AATO365 cases take the REST upload path; UsernamePassword and
 * RefreshToken take the Graph path.
 */
package scanserver.released.dests;

import com.telnotra.sharepoint.online.facade.SharepointOnlineITFacade;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import scanclient.model.index.Field;
import scanclient.util.ObjUtils;
import scanserver.released.rdpi.ReleaseException;
import standin.ExampleHost;
import standin.SharePointOnlineServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Releases through the example host into the SharePoint Online stand-in, loaded with stubs/site.json. */
class SharePointOnlineReleaseItReleaseTest {

    /**
     * JUnit gives each test a fresh folder, which holds both the exported PDFs and the server's
     * store.
     */
    @TempDir
    File dir;
    private File store;
    private SharePointOnlineServer server;

    @BeforeEach
    void startServer() throws IOException {
        store = new File(dir, "store");
        // The port is given as 0, so the address the facade must use is read back from url()
        // rather than fixed here.
        server = new SharePointOnlineServer(0, new File("stubs/site.json"), store);
        // The facade reads this property in a field initializer, so it has to be set before the
        // release creates a facade.
        System.setProperty(SharepointOnlineITFacade.ENDPOINT_PROPERTY, server.url());
    }

    @AfterEach
    void stopServer() {
        server.stop();
        // Cleared so that no facade built after this test points at the stopped server.
        System.clearProperty(SharepointOnlineITFacade.ENDPOINT_PROPERTY);
    }

    /** Parameters for the Invoices library, then the given ones; a null value removes one. */
    private static Properties params(String authMethod, String... keyValues) {
        Properties p = new Properties();
        p.setProperty("ConcurrentThreads", "1");
        p.setProperty("AuthenticationMethod", authMethod);
        p.setProperty("WSUrl", "https://contoso.sharepoint.com/sites/Finance");
        p.setProperty("ClientId", "app");
        p.setProperty("ClientSecret", "secret");
        p.setProperty("WSUser", "clerk");
        p.setProperty("WSPassword", "password");
        p.setProperty("RefreshToken", "refresh");
        // The list is passed as XML of SPDTO.List; its name Invoices becomes the first segment of
        // every store and fields key, such as "Invoices/INV-1.pdf".
        p.setProperty("DocumentLibrary", "<com.telnotra.sharepoint.online.facade.SPDTO_-List><id>list-invoices</id><name>Invoices</name></com.telnotra.sharepoint.online.facade.SPDTO_-List>");
        p.setProperty("DocumentNameFormat", "${idx.Number}");
        p.setProperty("IndexFieldMapper", "{\"Title\": \"${idx.Title}\"}");
        // keyValues are name, value pairs; removing first lets a null value drop one of the
        // defaults above.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.remove(keyValues[i]);
            if (keyValues[i + 1] != null) {
                p.setProperty(keyValues[i], keyValues[i + 1]);
            }
        }
        return p;
    }

    /** Index fields Number and Title ("Invoice " + number), then the given ones. */
    private static Map<String, Object> doc(String number, Object... keyValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("Number", number);
        fields.put("Title", "Invoice " + number);
        // A later key replaces Number or Title, since HashMap.put overwrites.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    /** Releases a batch carrying the first document's fields, each document with an exported PDF. */
    @SafeVarargs
    private List<?> release(Properties params, Map<String, Object>... docs) throws Exception {
        // The batch takes the first document's fields, and each document gets id i + 2, so docs[0]
        // is exported as "2.pdf".
        ExampleHost.Batch batch = new ExampleHost.Batch(1, docs[0]);
        HashMap<Long, List<File>> exported = new HashMap<>();
        for (int i = 0; i < docs.length; i++) {
            ExampleHost.Document doc = new ExampleHost.Document(i + 2, docs[i]);
            batch.documents.add(doc);
            File file = new File(dir, doc.getId() + ".pdf");
            // Each file's text names its Number, so fetching a link shows which document it leads
            // to.
            Files.writeString(file.toPath(), "scan of " + docs[i].get("Number"));
            exported.put(doc.getId(), new ArrayList<>(List.of(file)));
        }
        return (List<?>) ExampleHost.run(params, batch, exported, new ExampleHost.ConsoleLog()).getSharedObject("SharedLinks");
    }

    private boolean stored(String key) {
        return new File(store, key).isFile();
    }

    private static String fetch(Object link) throws IOException {
        // Reads the link's body over HTTP and decodes it with the platform's default charset.
        return new String(URI.create((String) link).toURL().openStream().readAllBytes());
    }

    @Test
    void restReleasesBatchIntoFolderPath() throws Exception {
        List<?> links = release(params("AATO365", "FolderPath", "/A/B"), doc("INV-1"), doc("INV-2"));
        assertTrue(stored("Invoices/A/B/INV-1.pdf"));
        // INV-2 is expected to get the first document's Title even though its name comes from its
        // own Number.
        assertEquals(Map.of("Title", "Invoice INV-1"), server.fields.get("Invoices/A/B/INV-2.pdf"));
        assertEquals("scan of INV-2", fetch(links.get(1)));
        // By default the exported file is gone after the release.
        assertFalse(new File(dir, "2.pdf").exists());

        // This single document is again id 2, so "2.pdf" is rewritten, and its surviving the
        // release shows deleteTempFiles false keeps it.
        release(params("AATO365", "deleteTempFiles", "false"), doc("INV-3"));
        assertTrue(new File(dir, "2.pdf").exists());
    }

    @Test
    void restMetadataRules() throws Exception {
        // The date is parsed at local midnight, and the REST path is expected to send only its
        // date part, "2024-05-31".
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31");
        release(params("AATO365", "IndexFieldMapper", "{\"InvoiceDate\": \"${idx.Date}\", \"Status\": \"${idx.Status}\", \"Title\": \"${idx.Empty}\"}"),
                doc("INV-1", "Date", date, "Status", new Field.FieldListItem("Paid", "Paid invoices"), "Empty", ""));
        // The list item is expected to give its first value, Paid, and the empty Title to be left
        // out of the fields altogether.
        assertEquals(Map.of("InvoiceDate", "2024-05-31", "Status", "Paid"), server.fields.get("Invoices/INV-1.pdf"));
    }

    @Test
    void docClassNameFindsListByDisplayName() throws Exception {
        // With no DocumentLibrary, the list must come from DocClassName matching a list's display
        // name in site.json.
        release(params("AATO365", "DocumentLibrary", null, "DocClassName", "supplier invoices"), doc("INV-1"));
        assertTrue(stored("Invoices/INV-1.pdf"));
    }

    @Test
    void folderPathVarNamesAnIndexField() throws Exception {
        // FolderPathVar names an index field, and the field's value ACME becomes the folder under
        // the library.
        release(params("AATO365", "FolderPathVar", "Supplier"), doc("INV-1", "Supplier", "ACME"));
        assertTrue(stored("Invoices/ACME/INV-1.pdf"));
    }

    @Test
    void termColumnAndContentType() throws Exception {
        release(params("AATO365", "IndexFieldMapper", "{\"Department\": \"${idx.Department}\"}",
                "ContentType", "<com.telnotra.sharepoint.online.facade.SPDTO_-ContentType><id>0x0101</id></com.telnotra.sharepoint.online.facade.SPDTO_-ContentType>"),
                doc("INV-1", "Department", "Finance"));
        // A plain text value is expected after a leading "|" in that column, and the ContentType
        // parameter's id is expected as ContentTypeId.
        assertEquals(Map.of("jf2504e04f8911d39a0c0305e82c3301", "|Finance", "ContentTypeId", "0x0101"), server.fields.get("Invoices/INV-1.pdf"));

        String term = "a1b2c3d4-0000-1111-2222-333344445555";
        release(params("AATO365", "IndexFieldMapper", "{\"Department\": \"${idx.Department}\"}"),
                doc("INV-2", "Department", new Field.FieldListItem("Finance", term)));
        // With a list item, its second part, the term id, follows the "|" instead of its label.
        assertEquals(Map.of("jf2504e04f8911d39a0c0305e82c3301", "|" + term), server.fields.get("Invoices/INV-2.pdf"));
    }

    @Test
    void refusedColumnsDeleteTheUpload() throws Exception {
        // A column the list does not have makes the release fail, and the file already uploaded
        // must be removed again.
        assertThrows(ReleaseException.class, () -> release(params("AATO365", "IndexFieldMapper", "{\"Unknown\": \"x\"}"), doc("INV-1")));
        assertFalse(stored("Invoices/INV-1.pdf"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"AATO365", "UsernamePassword"})
    void existingFileByConflictAction(String authMethod) throws Exception {
        release(params(authMethod), doc("INV.1"));
        release(params(authMethod), doc("INV.1"));
        // The second release of the same name is expected to be renamed to "INV.1 1.pdf"; the dot
        // inside the name checks that the number goes before the extension only.
        assertTrue(stored("Invoices/INV.1 1.pdf"));
        // Under SKIP_AND_LOG, the link list holds a single null and no further copy is stored.
        assertEquals(Arrays.asList((Object) null), release(params(authMethod, "ConflictAction", ObjUtils.objToXml(ReleaseCommon.ConflictAction.SKIP_AND_LOG)), doc("INV.1")));
        assertFalse(stored("Invoices/INV.1 2.pdf"));
        assertThrows(ReleaseException.class, () -> release(params(authMethod, "ConflictAction", ObjUtils.objToXml(ReleaseCommon.ConflictAction.ERROR_AND_FAIL)), doc("INV.1")));
    }

    @Test
    void graphReleasesIntoFolderAndRoot() throws Exception {
        // Date(0) is the epoch, and the Graph path formats it with ISO_INSTANT, so
        // "1970-01-01T00:00:00Z" does not depend on the time zone.
        List<?> links = release(params("UsernamePassword", "FolderPath", "/A/B", "IndexFieldMapper", "{\"Title\": \"${idx.Title}\", \"InvoiceDate\": \"${idx.Date}\"}"),
                doc("INV-1", "Date", new Date(0)), doc("INV-2"));
        assertEquals(Map.of("Title", "Invoice INV-1", "InvoiceDate", "1970-01-01T00:00:00Z"), server.fields.get("Invoices/A/B/INV-2.pdf"));
        assertEquals("scan of INV-1", fetch(links.get(0)));

        // With no FolderPath, the refresh-token sign-in is expected to store the file at the
        // library's root.
        release(params("RefreshToken"), doc("INV-3"));
        assertEquals(Map.of("Title", "Invoice INV-3"), server.fields.get("Invoices/INV-3.pdf"));

        // An empty WSPassword is expected to pass configuration but fail at sign-in, with the
        // refusal in the ReleaseException's message.
        ReleaseException refused = assertThrows(ReleaseException.class, () -> release(params("UsernamePassword", "WSPassword", ""), doc("INV-4")));
        assertTrue(refused.getMessage().contains("Sign-in refused"));
    }
}
