// Stand-in for the Drive API v3 client's Drive service (com.google.apis:google-api-services-drive):
// files().list(), get(), create(), update() and delete() with the builder calls MyDrive makes.
// No Drive server can be reached, so each account's files are kept in a local folder:
//
//   <context.getFilesDir()>/drive-standin/<account name>/
//
// or, when the system property "drive.standin.dir" is set (e.g. -Ddrive.standin.dir=/tmp/drive, or
// System.setProperty before the Drive is built), <that folder>/<account name>/.
// Every file is stored under its id as
//   <id>.json  metadata: {"id", "name", "description", "mimeType", "parents": [...],
//              "appProperties": {...}, "size", "modifiedTime": RFC 3339 text, "trashed"}
//   <id>.data  content (none for a file created without content, e.g. a folder)
// Files whose parents hold "appDataFolder" make the appDataFolder space, all others the "drive"
// space; a file created without parents goes under "root". Files may also be laid in by hand in
// this form (ids and names of your choice).
// list() understands the q terms "'<id>' in parents", "name|mimeType = / != '<text>'",
// "modifiedTime <op> '<RFC 3339>'" (op = != < <= > >=), "trashed = true|false" and
// "appProperties has { key='<k>' and value='<v>' }", joined by and / or / not and parentheses
// (keywords in any case); orderBy keys modifiedTime, name and folder, each optionally "desc";
// pageSize (default 100) with pageToken; spaces; and fields (fields not asked for come back null).
// Other query or orderBy text answers 400 "Invalid Value", an unknown id 404 "File not found".
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    private static final String DIR_PROPERTY = "drive.standin.dir";
    private static final String APP_DATA = "appDataFolder";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|<=|>=|!=|[=<>(){}]|[A-Za-z_]+)");
    /** One lock for all accounts, as several Drive objects (MyDrive instances, UploadWorker) may work at once. */
    private static final Object LOCK = new Object();

    private final java.io.File dir;
    private final Files files = new Files();

    private Drive(java.io.File dir) {
        this.dir = dir;
    }

    public Files files() {
        return files;
    }

    public static final class Builder {
        private final GoogleAccountCredential credential;

        /**
         * Transport and JSON factory are ignored in this stub, since no request leaves the device;
         * the credential is kept only for its context and account name.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        /**
         * The name is dropped here, while the library sends it with each request.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            // Unlike the library, build reaches no server. The folder is chosen once here, so
            // setting drive.standin.dir later does not move a Drive that is already built.
            String root = System.getProperty(DIR_PROPERTY);
            java.io.File base = root != null ? new java.io.File(root) : new java.io.File(credential.getContext().getFilesDir(), "drive-standin");
            return new Drive(new java.io.File(base, credential.getSelectedAccountName()));
        }
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Create create(File content) {
            return new Create(content, null);
        }

        public Create create(File content, FileContent mediaContent) {
            return new Create(content, mediaContent);
        }

        public Update update(String fileId, File content, FileContent mediaContent) {
            return new Update(fileId, content, mediaContent);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String spaces = "drive";
            private String fields;
            private String orderBy;
            private String q;
            private String pageToken;
            private Integer pageSize;

            public List setSpaces(String spaces) {
                this.spaces = spaces;
                return this;
            }

            public List setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public List setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public List setPageSize(Integer pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public FileList execute() throws IOException {
                // Only the q terms that Query parses are understood. Other service terms, such as
                // name contains '...', answer 400 here.
                Cond cond = q == null ? j -> true : new Query(q).parse();
                Comparator<JSONObject> order = order(orderBy);
                Set<String> inSpaces = new HashSet<>(Arrays.asList(spaces.split("\\s*,\\s*")));
                java.util.List<JSONObject> found = new ArrayList<>();
                synchronized (LOCK) {
                    java.io.File[] all = dir.listFiles();
                    if (all != null)
                        for (java.io.File f : all) {
                            if (!f.getName().endsWith(".json"))
                                continue;
                            JSONObject j = readJson(f);
                            if (inSpaces.contains(hasParent(j, APP_DATA) ? APP_DATA : "drive") && cond.test(j))
                                found.add(j);
                        }
                }
                Collections.sort(found, order);

                int from;
                try {
                    // The page token here is the decimal index of the page's first file in a
                    // freshly sorted list, so a file added or removed between pages shifts it,
                    // unlike the service's opaque tokens.
                    from = pageToken == null ? 0 : Integer.parseInt(pageToken);
                } catch (NumberFormatException ex) {
                    throw invalid("pageToken " + pageToken);
                }
                int to = Math.min(found.size(), from + (pageSize == null ? 100 : pageSize));
                // A fields value that names no files(...) gives every field of each listed file
                // here, whereas the service returns no files unless fields names them.
                Set<String> wanted = fieldSet(fields, true);
                java.util.List<File> page = new ArrayList<>();
                for (int i = from; i < to; i++)
                    page.add(toFile(found.get(i), wanted));
                FileList result = new FileList().setFiles(page);
                if (to < found.size() && (fields == null || fields.contains("nextPageToken")))
                    result.setNextPageToken(String.valueOf(to));
                return result;
            }
        }

        public class Get {
            private final String fileId;
            private final MediaHttpDownloader downloader = new MediaHttpDownloader();
            private String fields;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public Get setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public File execute() throws IOException {
                synchronized (LOCK) {
                    return toFile(read(fileId), fieldSet(fields, false));
                }
            }

            public MediaHttpDownloader getMediaHttpDownloader() {
                return downloader;
            }

            public void executeMediaAndDownloadTo(OutputStream outputStream) throws IOException {
                java.io.File content;
                InputStream in;
                synchronized (LOCK) {
                    content = openContent(fileId);
                    in = new FileInputStream(content);
                }
                try {
                    downloader.download(in, content.length(), outputStream);
                } finally {
                    in.close();
                }
            }

            public InputStream executeMediaAsInputStream() throws IOException {
                synchronized (LOCK) {
                    return new FileInputStream(openContent(fileId));
                }
            }
        }

        public class Create {
            private final File content;
            private final FileContent mediaContent;

            Create(File content, FileContent mediaContent) {
                this.content = content;
                this.mediaContent = mediaContent;
            }

            /**
             * Create and Update take no setFields here and always answer id, name and mimeType.
             */
            public File execute() throws IOException {
                try {
                    JSONObject j = new JSONObject();
                    String id = UUID.randomUUID().toString().replace("-", "");
                    j.put("id", id);
                    j.put("name", "Untitled");
                    j.put("parents", new JSONArray(content.getParents() != null ? content.getParents() : Collections.singletonList("root")));
                    if (mediaContent != null)
                        j.put("mimeType", mediaContent.getType());
                    synchronized (LOCK) {
                        return write(id, j, content, mediaContent);
                    }
                } catch (JSONException ex) {
                    throw new IOException(ex);
                }
            }
        }

        public class Update {
            private final String fileId;
            private final File content;
            private final FileContent mediaContent;

            Update(String fileId, File content, FileContent mediaContent) {
                this.fileId = fileId;
                this.content = content;
                this.mediaContent = mediaContent;
            }

            public File execute() throws IOException {
                synchronized (LOCK) {
                    return write(fileId, read(fileId), content, mediaContent);
                }
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                synchronized (LOCK) {
                    read(fileId);
                    // Only this file's own entries are removed, and files whose parents name it
                    // stay, whereas the service also deletes a deleted folder's descendants.
                    new java.io.File(dir, fileId + ".data").delete();
                    if (!new java.io.File(dir, fileId + ".json").delete())
                        throw new IOException("Cannot delete " + fileId);
                }
                return null;
            }
        }
    }

    private JSONObject read(String fileId) throws IOException {
        java.io.File f = new java.io.File(dir, fileId + ".json");
        if (!f.isFile())
            throw new GoogleJsonResponseException(404, "notFound", "File not found: " + fileId + ".");
        return readJson(f);
    }

    private static JSONObject readJson(java.io.File f) throws IOException {
        byte[] bytes = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            for (int done = 0, n; done < bytes.length; done += n)
                if ((n = in.read(bytes, done, bytes.length - done)) < 0)
                    throw new IOException("Short read " + f);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException(f + ": " + ex.getMessage(), ex);
        }
    }

    private java.io.File openContent(String fileId) throws IOException {
        read(fileId);
        java.io.File content = new java.io.File(dir, fileId + ".data");
        if (!content.isFile())
            throw new GoogleJsonResponseException(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        return content;
    }

    /**
     * Puts the metadata given (appProperties merged key by key, as Drive does) and the content, if
     * any, into j and stores both. modifiedTime becomes now unless the metadata sets it. Returns
     * the default fields id, name and mimeType.
     */
    private File write(String id, JSONObject j, File meta, FileContent media) throws IOException {
        try {
            if (meta.getName() != null)
                j.put("name", meta.getName());
            if (meta.getDescription() != null)
                j.put("description", meta.getDescription());
            if (meta.getMimeType() != null)
                j.put("mimeType", meta.getMimeType());
            if (meta.getAppProperties() != null) {
                JSONObject props = j.optJSONObject("appProperties");
                if (props == null)
                    j.put("appProperties", props = new JSONObject());
                for (Map.Entry<String, String> e : meta.getAppProperties().entrySet())
                    props.put(e.getKey(), e.getValue());
            }
            long modified = meta.getModifiedTime() != null ? meta.getModifiedTime().getValue() : System.currentTimeMillis();
            j.put("modifiedTime", new DateTime(modified).toStringRfc3339());
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            if (media != null) {
                java.io.File tmp = new java.io.File(dir, id + ".data.tmp");
                try (InputStream in = new FileInputStream(media.getFile()); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                j.put("size", tmp.length());
                rename(tmp, new java.io.File(dir, id + ".data"));
            }
            java.io.File tmp = new java.io.File(dir, id + ".json.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(j.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            rename(tmp, new java.io.File(dir, id + ".json"));
            return toFile(j, fieldSet(null, false));
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    private static void rename(java.io.File from, java.io.File to) throws IOException {
        if (!from.renameTo(to))
            throw new IOException("Cannot write " + to);
    }

    /** The file fields a request asks for; null fields give Drive's default id, name and mimeType. */
    private static Set<String> fieldSet(String fields, boolean list) {
        if (fields == null)
            return new HashSet<>(Arrays.asList("id", "name", "mimeType"));
        if (list) {
            int at = fields.indexOf("files(");
            fields = at < 0 ? "*" : fields.substring(at + 6, fields.indexOf(')', at));
        }
        return new HashSet<>(Arrays.asList(fields.trim().split("\\s*,\\s*")));
    }

    private static File toFile(JSONObject j, Set<String> fields) {
        boolean all = fields.contains("*");
        File file = new File();
        if (all || fields.contains("id"))
            file.setId(j.optString("id", null));
        if (all || fields.contains("name"))
            file.setName(j.optString("name", null));
        if (all || fields.contains("description"))
            file.setDescription(j.optString("description", null));
        if (all || fields.contains("mimeType"))
            file.setMimeType(j.optString("mimeType", null));
        // Files written by this stub never store webViewLink, so it is null unless a hand-laid
        // .json holds it; the service fills it in when asked.
        if (all || fields.contains("webViewLink"))
            file.setWebViewLink(j.optString("webViewLink", null));
        if ((all || fields.contains("size")) && j.has("size"))
            file.setSize(j.optLong("size"));
        if ((all || fields.contains("modifiedTime")) && j.has("modifiedTime"))
            file.setModifiedTime(new DateTime(time(j)));
        JSONArray parents = j.optJSONArray("parents");
        if ((all || fields.contains("parents")) && parents != null) {
            java.util.List<String> list = new ArrayList<>();
            for (int i = 0; i < parents.length(); i++)
                list.add(parents.optString(i));
            file.setParents(list);
        }
        JSONObject props = j.optJSONObject("appProperties");
        if ((all || fields.contains("appProperties")) && props != null) {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, props.optString(key));
            }
            file.setAppProperties(map);
        }
        return file;
    }

    private static long time(JSONObject j) {
        String text = j.optString("modifiedTime", null);
        return text == null ? 0 : DateTime.parseRfc3339(text).getValue();
    }

    private static boolean hasParent(JSONObject j, String id) {
        JSONArray parents = j.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++)
            if (id.equals(parents.optString(i)))
                return true;
        return false;
    }

    private static GoogleJsonResponseException invalid(String what) {
        return new GoogleJsonResponseException(400, "invalid", "Invalid Value: " + what);
    }

    /**
     * Only modifiedTime, name and folder are known keys here. The service's other keys, such as
     * createdTime, answer 400 in this stub.
     */
    private static Comparator<JSONObject> order(String orderBy) throws IOException {
        Comparator<JSONObject> order = (a, b) -> 0;
        if (orderBy == null)
            return order;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<JSONObject> key;
            if (words[0].equals("modifiedTime"))
                key = Comparator.comparingLong(Drive::time);
            else if (words[0].equals("name"))
                key = Comparator.comparing(j -> j.optString("name"), String.CASE_INSENSITIVE_ORDER);
            else if (words[0].equals("folder"))
                key = Comparator.comparing(j -> !FOLDER.equals(j.optString("mimeType")));
            else
                throw invalid("orderBy " + orderBy);
            if (words.length == 2 && words[1].equalsIgnoreCase("desc"))
                key = key.reversed();
            else if (words.length != 1)
                throw invalid("orderBy " + orderBy);
            order = order.thenComparing(key);
        }
        return order;
    }

    private interface Cond {
        boolean test(JSONObject j);
    }

    /** The q text parsed into a test on a file's metadata: or binds looser than and, not binds tightest. */
    private static final class Query {
        private final String q;
        private final java.util.List<String> tokens = new ArrayList<>();
        private int pos;

        Query(String q) throws IOException {
            this.q = q;
            Matcher m = TOKEN.matcher(q);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!q.substring(end).trim().isEmpty())
                throw invalid("q " + q);
        }

        Cond parse() throws IOException {
            Cond cond = or();
            if (pos != tokens.size())
                throw invalid("q " + q);
            return cond;
        }

        private Cond or() throws IOException {
            Cond cond = and();
            while (accept("or")) {
                Cond a = cond, b = and();
                cond = j -> a.test(j) || b.test(j);
            }
            return cond;
        }

        private Cond and() throws IOException {
            Cond cond = term();
            while (accept("and")) {
                Cond a = cond, b = term();
                cond = j -> a.test(j) && b.test(j);
            }
            return cond;
        }

        private Cond term() throws IOException {
            if (accept("not")) {
                Cond c = term();
                return j -> !c.test(j);
            }
            if (accept("(")) {
                Cond c = or();
                expect(")");
                return c;
            }
            if (peek().startsWith("'")) {
                String id = string();
                expect("in");
                expect("parents");
                return j -> hasParent(j, id);
            }
            String field = next();
            if (field.equals("appProperties")) {
                expect("has");
                expect("{");
                expect("key");
                expect("=");
                String key = string();
                expect("and");
                expect("value");
                expect("=");
                String value = string();
                expect("}");
                return j -> {
                    JSONObject props = j.optJSONObject("appProperties");
                    return props != null && value.equals(props.optString(key, null));
                };
            }
            String op = next();
            boolean equality = op.equals("=") || op.equals("!=");
            if (field.equals("trashed") && equality) {
                String word = next().toLowerCase();
                if (!word.equals("true") && !word.equals("false"))
                    throw invalid("q " + q);
                boolean trashed = word.equals("true");
                return j -> (j.optBoolean("trashed") == trashed) == op.equals("=");
            }
            if ((field.equals("name") || field.equals("mimeType")) && equality) {
                String value = string();
                return j -> value.equals(j.optString(field, null)) == op.equals("=");
            }
            if (field.equals("modifiedTime") && (equality || op.startsWith("<") || op.startsWith(">"))) {
                long time;
                try {
                    time = DateTime.parseRfc3339(string()).getValue();
                } catch (NumberFormatException ex) {
                    throw invalid("q " + q);
                }
                return j -> {
                    long c = Long.compare(time(j), time);
                    switch (op) {
                        case "=": return c == 0;
                        case "!=": return c != 0;
                        case "<": return c < 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        default: return c >= 0;
                    }
                };
            }
            throw invalid("q " + q);
        }

        private String peek() throws IOException {
            if (pos >= tokens.size())
                throw invalid("q " + q);
            return tokens.get(pos);
        }

        private String next() throws IOException {
            String token = peek();
            pos++;
            return token;
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) throws IOException {
            if (!accept(word))
                throw invalid("q " + q);
        }

        private String string() throws IOException {
            String token = next();
            if (!token.startsWith("'"))
                throw invalid("q " + q);
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }
}
