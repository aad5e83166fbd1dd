// Part of the LMS back end's stand-in (see LmsServer): the catalogue of seed/books.json (books, the
// classes that hold them, a book's next version), the store, search and tags of the signed-in
// account's books, each book's zip built at download time from its folder under seed/books, the
// covers of seed/covers and the notifications of seed/notifications.json. POST publisher/release
// stands in for the publisher's back office (no app screen calls it): it makes a book's next
// version the current one.
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BookApi {

    private static final Path BOOKS = LmsServer.SEED.resolve("books");
    private static final Path COVERS = LmsServer.SEED.resolve("covers");

    static void register(LmsServer server) throws IOException {
        JsonObject seed = LmsServer.readSeed("books.json").getAsJsonObject();
        JsonArray classes = seed.getAsJsonArray("classes");
        Map<String, JsonObject> books = new LinkedHashMap<>();
        for (JsonElement book : seed.getAsJsonArray("books")) {
            books.put(book.getAsJsonObject().get("idBook").getAsString(), book.getAsJsonObject());
        }
        JsonArray notifications = LmsServer.readSeed("notifications.json").getAsJsonArray();

        route(server, "GET", "api/books/store", request -> {
            LmsServer.Session session = request.session();
            if (session != null) {
                List<JsonObject> library = library(server, session.user, classes, books);
                JsonObject reply = new JsonObject();
                reply.add("Your Library", LmsServer.array(library));
                request.json(200, byCategory(library, reply));
            }
        });
        route(server, "GET", "api/books/search", request -> {
            LmsServer.Session session = request.session();
            if (session == null) {
                return;
            }
            String query = request.param("query").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject book : library(server, session.user, classes, books)) {
                String text = (book.get("Book").getAsString() + " " + book.get("Description").getAsString()).toLowerCase(Locale.ROOT);
                boolean tagged = true;
                for (String tag : request.param("tags").split(",")) {
                    tagged &= tag.trim().isEmpty() || book.getAsJsonArray("Tags").contains(new JsonPrimitive(tag.trim()));
                }
                if (text.contains(query) && tagged) {
                    found.add(book);
                }
            }
            request.json(200, byCategory(found, new JsonObject()));
        });
        route(server, "GET", "api/books/tags", request -> {
            LmsServer.Session session = request.session();
            if (session != null) {
                Set<String> tags = new TreeSet<>();
                for (JsonObject book : library(server, session.user, classes, books)) {
                    book.getAsJsonArray("Tags").forEach(tag -> tags.add(tag.getAsString()));
                }
                request.json(200, tags);
            }
        });
        route(server, "GET", "api/books/book", request -> {
            LmsServer.Session session = request.session();
            JsonObject book = session == null ? null : find(library(server, session.user, classes, books), request.param("idBook"));
            if (book != null) {
                request.json(200, book);
            } else if (session != null) {
                request.error(400, "No such book");
            }
        });
        route(server, "GET", "api/books/download", request -> {
            LmsServer.Session session = request.session();
            JsonObject book = session == null ? null : find(library(server, session.user, classes, books), request.param("idBook"));
            if (book != null) {
                request.send(200, zip(books.get(request.param("idBook")).get("folder").getAsString()), "application/zip");
            } else if (session != null) {
                request.error(404, "No such book");
            }
        });
        route(server, "POST", "api/books/device", request -> {
            LmsServer.Session session = request.session();
            if (session == null) {
                return;
            }
            for (JsonElement device : session.user.getAsJsonArray("devices")) {
                JsonObject entry = device.getAsJsonObject();
                if (entry.get("idDevice").getAsString().equals(request.param("idDevice"))
                        && find(library(server, session.user, classes, books), request.param("idBook")) != null) {
                    if (!entry.has("books")) {
                        entry.add("books", new JsonArray());
                    }
                    entry.getAsJsonArray("books").add(request.param("idBook"));
                    request.json(200, entry);
                    return;
                }
            }
            request.error(400, "Unknown book or device");
        });
        route(server, "GET", "covers/", request -> {
            Path cover = COVERS.resolve(request.exchange.getRequestURI().getPath().substring("/covers/".length()));
            if (cover.getParent().equals(COVERS) && Files.isRegularFile(cover)) {
                request.send(200, Files.readAllBytes(cover), "image/png");
            } else {
                request.error(404, "No such cover");
            }
        });
        route(server, "GET", "api/notifications", request -> {
            LmsServer.Session session = request.session();
            if (session == null) {
                return;
            }
            JsonObject user = session.user;
            Set<String> to = new HashSet<>();
            to.add(user.get("idUser").getAsString());
            classesOf(user, classes).forEach(held -> to.add(held.get("idClass").getAsString()));
            List<JsonObject> reply = new ArrayList<>();
            for (JsonElement element : notifications) {
                JsonObject seen = element.getAsJsonObject();
                if (!to.contains(seen.get("to").getAsString()) || user.get("idUser").equals(seen.get("from"))) {
                    continue;
                }
                JsonObject noti = new JsonObject();
                for (String key : new String[]{"_id", "type", "message", "date", "idOrganization"}) {
                    noti.add(key, seen.get(key));
                }
                noti.add("idUser", user.get("idUser"));
                if (seen.has("idBook")) {
                    JsonObject book = books.get(seen.get("idBook").getAsString());
                    JsonObject details = new JsonObject();
                    details.add("book", book.get("Book"));
                    details.add("idBook", book.get("idBook"));
                    details.addProperty("bookCover", book.get("folder").getAsString() + ".png");
                    for (String key : new String[]{"activityId", "activity", "dueDate", "score", "baseScore"}) {
                        details.add(key, seen.get(key));
                    }
                    for (JsonObject sender : server.users.values()) {
                        if (sender.get("idUser").equals(seen.get("from"))) {
                            details.add("displayName", sender.get("displayName"));
                        }
                    }
                    noti.add("details", details);
                }
                reply.add(noti);
            }
            reply.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
            request.json(200, LmsServer.array(reply));
        });
        route(server, "POST", "publisher/release", request -> {
            JsonObject book = books.get(request.param("idBook"));
            if (book == null || !book.has("NextVersion")) {
                request.error(404, "No new version of this book");
                return;
            }
            book.remove("NextVersion").getAsJsonObject().entrySet().forEach(field -> book.add(field.getKey(), field.getValue()));
            request.json(200, book);
        });
    }

    /**
     * Registers a route of the catalogue. They answer one at a time, on the server's lock: the
     * publisher's release changes books that the others read.
     */
    private static void route(LmsServer server, String method, String path, LmsServer.Route route) {
        server.route(method, path, request -> {
            synchronized (server) {
                route.handle(request);
            }
        });
    }

    /** The account's classes: those the seed lists it in and those its claim codes joined ("classes"). */
    static List<JsonObject> classesOf(JsonObject user, JsonArray classes) {
        JsonArray claimed = user.has("classes") ? user.getAsJsonArray("classes") : new JsonArray();
        List<JsonObject> held = new ArrayList<>();
        for (JsonElement element : classes) {
            JsonObject each = element.getAsJsonObject();
            if (each.getAsJsonArray("members").contains(user.get("idUser")) || claimed.contains(each.get("idClass"))) {
                held.add(each);
            }
        }
        return held;
    }

    private static JsonObject classEntry(JsonObject held) {
        JsonObject entry = new JsonObject();
        entry.add("name", held.get("name"));
        entry.add("idClass", held.get("idClass"));
        entry.add("endDate", held.get("endDate"));
        return entry;
    }

    /** The account's books, each as the app reads it, with "Classes" = the account's classes that hold it. */
    private static List<JsonObject> library(LmsServer server, JsonObject user, JsonArray classes,
                                            Map<String, JsonObject> books) throws IOException {
        List<JsonObject> library = new ArrayList<>();
        for (JsonObject book : books.values()) {
            JsonArray holders = new JsonArray();
            for (JsonObject held : classesOf(user, classes)) {
                if (held.getAsJsonArray("books").contains(book.get("idBook"))) {
                    holders.add(classEntry(held));
                }
            }
            // A book claimed on its own (a book code) comes under the first class that holds it.
            if (holders.size() == 0 && user.has("books") && user.getAsJsonArray("books").contains(book.get("idBook"))) {
                for (JsonElement element : classes) {
                    if (element.getAsJsonObject().getAsJsonArray("books").contains(book.get("idBook"))) {
                        holders.add(classEntry(element.getAsJsonObject()));
                        break;
                    }
                }
            }
            if (holders.size() > 0) {
                JsonObject reply = book.deepCopy();
                String folder = reply.remove("folder").getAsString();
                reply.remove("NextVersion");
                byte[] zip = zip(folder);
                reply.addProperty("Url", server.baseUrl() + "books/" + folder + ".zip");
                reply.addProperty("Thumbnail", folder + ".png");
                reply.addProperty("ImageUrl", server.baseUrl() + "covers/" + folder + ".png");
                try (Stream<Path> files = Files.list(BOOKS.resolve(folder))) {
                    reply.addProperty("NumPages", String.valueOf(files.filter(file -> file.toString().endsWith(".html")).count()));
                }
                reply.addProperty("Size", String.format(Locale.US, "%.2f MB", zip.length / 1048576.0));
                reply.addProperty("MD5", md5(zip));
                reply.addProperty("Classes", holders.toString());
                library.add(reply);
            }
        }
        return library;
    }

    private static JsonObject find(List<JsonObject> books, String idBook) {
        for (JsonObject book : books) {
            if (book.get("idBook").getAsString().equals(idBook)) {
                return book;
            }
        }
        return null;
    }

    /** Adds the books to the reply under their "Category", in order. */
    private static JsonObject byCategory(List<JsonObject> books, JsonObject reply) {
        for (JsonObject book : books) {
            String category = book.get("Category").getAsString();
            if (!reply.has(category)) {
                reply.add(category, new JsonArray());
            }
            reply.getAsJsonArray(category).add(book);
        }
        return reply;
    }

    /** The book's folder zipped with its entries under contents/<folder>/, as the app extracts it into its files. */
    static byte[] zip(String folder) throws IOException {
        Path root = BOOKS.resolve(folder);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry("contents/" + folder + "/" + root.relativize(file).toString().replace('\\', '/'));
                entry.setTime(1767225600000L); // fixed, so the zip and its MD5 stay the same
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
