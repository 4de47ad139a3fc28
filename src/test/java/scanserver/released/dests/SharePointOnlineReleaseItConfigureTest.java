/*
 * Checks SharePointOnlineReleaseIt's configure step on its own, with parameters from a Properties
 * object and a log that records each message, and checks what main prints. Each case starts from
 * ConcurrentThreads 2 and a site URL, changes one parameter, and expects either a
 * ConfigurationException or a value read back from the destination or the log.
 */
package scanserver.released.dests;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseLog;
import standin.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointOnlineReleaseItConfigureTest {

    private final List<String> logged = new ArrayList<>();
    private final ReleaseLog log = new ExampleHost.ConsoleLog() {
        @Override
        protected void print(String level, String msg) {
            // The override collects each message in logged without calling the parent's print, so
            // a test can search what configure logged.
            logged.add(msg);
        }
    };

    /** ConcurrentThreads and WSUrl set, then the given parameters; a null value removes one. */
    private SharePointOnlineReleaseIt configure(String... keyValues) throws ConfigurationException {
        Properties p = new Properties();
        p.setProperty("ConcurrentThreads", "2");
        p.setProperty("WSUrl", "https://contoso.sharepoint.com/sites/Finance");
        // keyValues are name, value pairs; removing first lets a null value unset a default, and
        // an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.remove(keyValues[i]);
            if (keyValues[i + 1] != null) {
                p.setProperty(keyValues[i], keyValues[i + 1]);
            }
        }
        SharePointOnlineReleaseIt destination = new SharePointOnlineReleaseIt();
        destination.configure(p::getProperty, log);
        return destination;
    }

    @Test
    void concurrentThreadsMustBeAnInteger() {
        assertThrows(ConfigurationException.class, () -> configure("ConcurrentThreads", "two"));
        assertThrows(ConfigurationException.class, () -> configure("ConcurrentThreads", null));
    }

    @Test
    void zeroThreadsBecomesOne() throws Exception {
        // ConcurrentThreads 0 is expected to be raised to 1, while the default 2 is kept as it is.
        assertEquals(1, configure("ConcurrentThreads", "0").getMaxConcurrentThreads());
        assertEquals(2, configure().getMaxConcurrentThreads());
    }

    @Test
    void tenantAndSiteComeFromWsUrl() throws Exception {
        configure();
        // contoso is the part of WSUrl before ".sharepoint.com"; the site is logged as XML, so
        // only its name element is checked.
        assertTrue(logged.contains("tenantName: contoso"));
        assertTrue(logged.stream().anyMatch(l -> l.startsWith("siteStr: ") && l.contains("<name>Finance</name>")));
    }

    @Test
    void tenantIsRequired() {
        assertThrows(ConfigurationException.class, () -> configure("WSUrl", null));
    }

    @Test
    void mainPrintsTheMapThenOk() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SharePointOnlineReleaseIt.main(new String[0]);
        } finally {
            // System.out is restored in finally so that a throwing main does not leave later tests
            // printing into the buffer.
            System.setOut(out);
        }
        assertEquals(List.of("1:[id1, val2]", "OK"), printed.toString().lines().toList());
    }
}
