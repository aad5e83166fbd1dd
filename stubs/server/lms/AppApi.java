// Part of the LMS back end's stand-in (see LmsServer): the app's own requests. The runtime library
// list and its zip, built at request time from the library folder named in seed/app.json plus a
// version marker (main/version.txt), and the client update check answered from the latest and
// minimum versions in seed/app.json for the version the app sends.
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AppApi {

    static void register(LmsServer server) {
        server.route("GET", "api/libraries", request -> {
            JsonObject library = new JsonObject();
            library.addProperty("MD5Android", md5(libraryZip()));
            library.addProperty("UrlAndroid", server.baseUrl() + "api/libraries/main.zip");
            JsonArray libraries = new JsonArray();
            libraries.add(library);
            request.json(200, libraries);
        });
        server.route("GET", "api/libraries/main.zip",
                request -> request.send(200, libraryZip(), "application/zip"));
        server.route("GET", "api/client/update", request -> {
            String version = request.param("version");
            if (!version.matches("\\d+(\\.\\d+)*")) {
                request.error(400, "A version like 2.5.7 is needed");
                return;
            }
            JsonObject app = app();
            String latest = app.get("latestVersion").getAsString();
            String minimum = app.get("minimumVersion").getAsString();
            JsonObject reply = new JsonObject();
            // 0: up to date, 2: a newer version may be installed, 3: this version is below the minimum.
            reply.addProperty("updateType", compare(version, minimum) < 0 ? 3 : compare(version, latest) < 0 ? 2 : 0);
            reply.addProperty("version", latest);
            reply.addProperty("url", app.get("storeUrl").getAsString());
            reply.addProperty("changelog", app.get("changelog").getAsString());
            reply.addProperty("minimum", minimum);
            request.json(200, reply);
        });
    }

    private static JsonObject app() throws IOException {
        return LmsServer.readSeed("app.json").getAsJsonObject();
    }

    /** Compares dotted version numbers part by part ("2.10" is after "2.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** The library folder zipped under "main/" with the version marker; the same bytes each time. */
    private static byte[] libraryZip() throws IOException {
        JsonObject app = app();
        Path folder = Paths.get(app.get("libraryFolder").getAsString());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                entry(zip, "main/" + folder.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
            }
            entry(zip, "main/version.txt", app.get("libraryVersion").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
