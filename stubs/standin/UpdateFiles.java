/*
 * Stand-in server part (stubs/, see README): the update server of the restaurant database and of the
 * comments database. It serves the info lines that UpdateChecker and UpdateFile read,
 *   version|url|md5=...|compressedSize=...|uncompressedSize=...|isZipped=true
 * at /u2/database.txt and /u2/comments.txt, and the files they name, kept as real files in a folder:
 * the restaurant database (built by SampleDatabase, zipped), the comments database, and patches at
 * /u2/update-<from>-<to>.zip, the path UpdateService's transformInfo probes (a plain SQLite file with
 * an updates table, zipped). The md5s and sizes are computed from the files. A test can publish a
 * newer database or a patch, or make the database info carry a wrong md5.
 *
 *   UpdateFiles updates = UpdateFiles.install(server, dir);   // database VERSION, comments of today
 *   updates.publishDatabase(20240701);                        // a newer database
 *   updates.publishPatch(SampleDatabase.VERSION, 20240701);   // and a patch to it
 *   settings: update_url = updates.databaseInfoUrl(), comments_update_url = updates.commentsInfoUrl()
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateFiles {
    public static final String DATABASE_INFO = "/u2/database.txt";
    public static final String COMMENTS_INFO = "/u2/comments.txt";

    private final StandInServer server;
    private final File dir;
    /** Served files by path. */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private volatile String databaseInfo;
    private volatile String commentsInfo;
    private volatile boolean wrongMd5;

    private UpdateFiles(StandInServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    /**
     * Registers /u2/ on the server, with the sample database (SampleDatabase.VERSION) and a comments
     * database of today's date. Its files go into dir.
     */
    public static UpdateFiles install(StandInServer server, File dir) {
        if (!dir.exists() && !dir.mkdirs())
            throw new IllegalStateException("Cannot create " + dir);
        UpdateFiles updates = new UpdateFiles(server, dir);
        updates.publishDatabase(SampleDatabase.VERSION);
        updates.publishComments(today());
        server.handle("/u2/", updates::serve);
        return updates;
    }

    public String databaseInfoUrl() {
        return server.url() + DATABASE_INFO;
    }

    public String commentsInfoUrl() {
        return server.url() + COMMENTS_INFO;
    }

    /** The full database of this version_date becomes the one the info names. */
    public void publishDatabase(int version) {
        File db = SampleDatabase.build(new File(dir, "alamesa-" + version + ".db"), version);
        databaseInfo = info(version, zip(db, "/u2/alamesa-" + version + ".zip"), db);
    }

    /**
     * Serves a patch from version from to version to: the given statements, or when none is given
     * the one that moves version_date.
     */
    public void publishPatch(int from, int to, String... statements) {
        File update = SampleDatabase.buildUpdate(new File(dir, "update-" + from + "-" + to + ".db"),
                statements.length > 0 ? statements : new String[]{SampleDatabase.versionPatch(to)});
        zip(update, "/u2/update-" + from + "-" + to + ".zip");
    }

    /** The comments database, under this version (yyyyMMdd), becomes the one the info names. */
    public void publishComments(int version) {
        File db = SampleDatabase.buildComments(new File(dir, "comments-" + version + ".db"));
        commentsInfo = info(version, zip(db, "/u2/comments-" + version + ".zip"), db);
    }

    /** While on, the database info gives an md5 that the file does not have. */
    public void serveWrongMd5(boolean wrong) {
        wrongMd5 = wrong;
    }

    private String info(int version, File zip, File unzipped) {
        return version + "|" + server.url() + "/u2/" + zip.getName() + "|md5=" + md5(zip)
                + "|compressedSize=" + zip.length() + "|uncompressedSize=" + unzipped.length() + "|isZipped=true";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        int status = 200;
        byte[] data;
        String type = "application/octet-stream";
        if (path.equals(DATABASE_INFO) || path.equals(COMMENTS_INFO)) {
            String info = path.equals(DATABASE_INFO) ? databaseInfo : commentsInfo;
            if (wrongMd5 && path.equals(DATABASE_INFO))
                info = info.replaceFirst("md5=[0-9a-f]+", "md5=" + md5(new byte[0]));
            data = info.getBytes("UTF-8");
            type = "text/plain; charset=utf-8";
        } else if (files.containsKey(path)) {
            data = Files.readAllBytes(files.get(path).toPath());
        } else {
            status = 404;
            data = ("not found: " + path).getBytes("UTF-8");
            type = "text/plain; charset=utf-8";
        }
        if (head) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, -1);
        } else {
            StandInServer.send(exchange, status, type, data);
        }
    }

    /** Zips file as the only entry of a new zip, served at path. */
    private File zip(File file, String path) {
        File zip = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(file)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            out.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(path, zip);
        return zip;
    }

    private static String md5(File file) {
        try {
            return md5(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }
}
