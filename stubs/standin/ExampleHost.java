/*
 * Stand-in for the scan server's part in a release, which can't be had here: the example start of
 * the SharePoint Online release destination. Run with a properties file and one or more files, it
 * reads the destination's configuration and release parameters and the index field values
 * (idx.<Name>=<value>) from the properties, makes a batch holding one document per file, both
 * carrying those index fields (a document also its file's name without extension as FileName),
 * publishes copies of the files as each document's exported files, and then calls configure,
 * start, release and stop as the host does.
 */
package standin;

import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.INode;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scanserver.released.dests.SharePointOnlineReleaseIt;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class ExampleHost {

    /** Usage: ExampleHost <properties file> <file> [<file> ...] */
    public static void main(String[] args) {
        try {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
                props.load(reader);
            }
            Map<String, Object> fields = new HashMap<>();
            for (String name : props.stringPropertyNames()) {
                if (name.startsWith("idx.")) {
                    fields.put(name.substring(4), props.getProperty(name));
                }
            }
            Batch batch = new Batch(1, fields);
            File exportDir = Files.createTempDirectory("exported").toFile();
            HashMap<Long, List<File>> exported = new HashMap<>();
            for (int i = 1; i < args.length; i++) {
                File file = new File(args[i]);
                Map<String, Object> docFields = new HashMap<>(fields);
                docFields.put("FileName", file.getName().replaceFirst("\\.[^.]*$", ""));
                Document doc = new Document(i + 1, docFields);
                batch.documents.add(doc);
                File copy = new File(exportDir, doc.getId() + "-" + file.getName());
                Files.copy(file.toPath(), copy.toPath());
                exported.put(doc.getId(), new ArrayList<>(List.of(copy)));
            }
            run(props, batch, exported, new ConsoleLog());
        } catch (Exception ex) {
            System.err.println("Release failed: " + ex.getMessage());
            System.exit(1);
        }
    }

    /** Does the host's part for one release item whose nodes' exported files are given by node id. */
    public static Context run(Properties props, INode item, HashMap<Long, List<File>> exported, ReleaseLog log) throws Exception {
        SharePointOnlineReleaseIt destination = new SharePointOnlineReleaseIt();
        destination.configure(props::getProperty, log);
        destination.start();
        System.out.println("Max concurrent threads: " + destination.getMaxConcurrentThreads());
        Context ctx = new Context(item, props);
        ctx.setSharedObject(ReleaseUtility.EXPORTED_IDS_KEY, exported);
        try {
            destination.release(ctx);
            System.out.println("SharedLinks: " + ctx.getSharedObject("SharedLinks"));
        } finally {
            destination.stop();
        }
        return ctx;
    }

    /** A node carrying index field values: text, Date or Field.FieldListItem. */
    public static class Node implements INode {

        private final long id;
        private final String typeName;
        public final Map<String, Object> fields;
        public final List<IDocument> documents = new ArrayList<>();

        Node(long id, String typeName, Map<String, Object> fields) {
            this.id = id;
            this.typeName = typeName;
            this.fields = fields;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTypeName() {
            return typeName;
        }

        @Override
        public List<IDocument> getDocuments() {
            return documents;
        }
    }

    public static class Batch extends Node implements IBatch {

        public Batch(long id, Map<String, Object> fields) {
            super(id, "Batch", fields);
        }
    }

    public static class Document extends Node implements IDocument {

        public Document(long id, Map<String, Object> fields) {
            super(id, "Document", fields);
        }
    }

    /** Release parameters from the properties; ${idx.Name} expressions evaluated against a node's index fields. */
    public static class Context implements ReleaseContext {

        private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{idx\\.([^}]+)}");

        private final INode item;
        private final Properties params;
        private final Map<String, Serializable> shared = new HashMap<>();

        public Context(INode item, Properties params) {
            this.item = item;
            this.params = params;
        }

        @Override
        public INode getReleaseItem() {
            return item;
        }

        @Override
        public String getReleaseParameter(String name) {
            return params.getProperty(name);
        }

        @Override
        public Object evaluateExpression(String expression) {
            return evaluateExpression(expression, item);
        }

        /** One placeholder alone yields the field's value; in a longer text, found ones are replaced. */
        @Override
        public Object evaluateExpression(String expression, INode node) {
            if (expression == null) {
                return "";
            }
            Map<String, Object> fields = ((Node) (node != null ? node : item)).fields;
            Matcher m = PLACEHOLDER.matcher(expression);
            if (m.matches()) {
                return fields.get(m.group(1));
            }
            m.reset();
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                Object value = fields.get(m.group(1));
                m.appendReplacement(text, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
            }
            m.appendTail(text);
            return text.toString();
        }

        @Override
        public Object getSharedObject(String key) {
            return shared.get(key);
        }

        @Override
        public void setSharedObject(String key, Serializable value) {
            shared.put(key, value);
        }
    }

    /** Writes each line to the console with its level. */
    public static class ConsoleLog implements ReleaseLog {

        protected void print(String level, String msg) {
            System.out.println(level + " " + msg);
        }

        @Override
        public void debug(String msg) {
            print("DEBUG", msg);
        }

        @Override
        public void info(String msg) {
            print("INFO", msg);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg + ": " + t);
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }
    }
}
