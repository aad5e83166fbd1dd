// Part of the LMS back end's stand-in (see LmsServer): the classroom. Each server keeps, in the maps
// of its Classroom, the assignments of seed/classroom.json (one per class and activity, with due and
// close dates counted in days from the server's start), the students' submissions with the answer
// files they sent, the feedback files teachers returned on them (the seeded files are under
// seed/answers), each user's synced answer databases per book (some seeded), uploaded photos, and
// each user's gamification values with the reward items of the seed they have earned. Teachers
// (user type "4") review the latest submission of each student of the classes they teach, return
// graded answers as feedback, close assignments, remind students, watch live books, and open the
// teacher portal's page.
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class ClassroomApi {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final byte[] PORTAL = ("<!DOCTYPE html><html><body><h1>Teacher portal</h1><p id=\"who\"></p><script>\n"
            + "var q = new URLSearchParams(location.hash.split('?')[1]);\n"
            + "fetch('../api/review/awaiting', {headers: {PASSWORD: q.get('token'), APIKEY: q.get('apikey')}}).then(function (r) {\n"
            + "  document.getElementById('who').textContent = r.ok ? 'Signed in as ' + q.get('username') : 'Not signed in';\n"
            + "});\n</script></body></html>").getBytes(StandardCharsets.UTF_8);

    /** A student's submission of an assignment: the answers file sent and the teacher's marks. */
    static final class Submission {
        final String id;
        final String idAssignment;
        final String idUser;
        final String submittedDate;
        final byte[] file;
        String base = "";
        String score = "";
        /** Set by the teacher: the student may submit the assignment again. */
        boolean reSubmission;

        Submission(String id, String idAssignment, String idUser, String submittedDate, byte[] file) {
            this.id = id;
            this.idAssignment = idAssignment;
            this.idUser = idUser;
            this.submittedDate = submittedDate;
            this.file = file;
        }
    }

    /** A synced answers database and the server time it came in. */
    static final class SyncedFile {
        final byte[] data;
        final String lastUpdate;

        SyncedFile(byte[] data, String lastUpdate) {
            this.data = data;
            this.lastUpdate = lastUpdate;
        }
    }

    /** A user's gamification values: what the v2 events counted and the rewards earned. */
    static final class Game {
        int pagesRead;
        int booksDownloaded;
        final List<String> rewards = new ArrayList<>();
    }

    /** What one server keeps of the classroom. */
    static final class Classroom {
        /** The classes of seed/books.json, with their members and books. */
        final JsonArray classes;
        final List<JsonObject> rewards = new ArrayList<>();
        /** By _id; dueDate and closeDate (or null) as server times. */
        final Map<String, JsonObject> assignments = new LinkedHashMap<>();
        /** By idSubmission, in the order they came. */
        final Map<String, Submission> submissions = new LinkedHashMap<>();
        /** The feedback file returned on a submission, by idSubmission. */
        final Map<String, byte[]> feedback = new HashMap<>();
        /** Synced answer databases by "idUser/idBook", then by file name. */
        final Map<String, Map<String, SyncedFile>> answers = new HashMap<>();
        /** Uploaded photos by id. */
        final Map<String, byte[]> photos = new HashMap<>();
        /** Gamification values by idUser. */
        final Map<String, Game> games = new HashMap<>();
        private long lastTime;

        Classroom(JsonArray classes) {
            this.classes = classes;
        }

        /** The server time now, later than any it gave before (uploads in one millisecond stay apart). */
        long now() {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            return lastTime;
        }

        List<JsonObject> classesOf(JsonObject user) {
            return BookApi.classesOf(user, classes);
        }

        JsonObject classOf(JsonObject user, String idClass) {
            for (JsonObject held : classesOf(user)) {
                if (held.get("idClass").getAsString().equals(idClass)) {
                    return held;
                }
            }
            return null;
        }

        boolean hasBook(JsonObject user, String idBook) {
            JsonArray books = user.has("books") ? user.getAsJsonArray("books").deepCopy() : new JsonArray();
            classesOf(user).forEach(held -> books.addAll(held.getAsJsonArray("books")));
            return books.contains(new JsonPrimitive(idBook));
        }

        /** The account's latest submission of the assignment, or null. */
        Submission latest(String idAssignment, String idUser) {
            Submission latest = null;
            for (Submission submission : submissions.values()) {
                if (submission.idAssignment.equals(idAssignment) && submission.idUser.equals(idUser)) {
                    latest = submission;
                }
            }
            return latest;
        }

        /** Submissions are taken until the close date, or the due date when there is none. */
        boolean open(JsonObject assignment) {
            JsonElement close = assignment.get("closeDate");
            return time(close.isJsonNull() ? assignment.get("dueDate").getAsString() : close.getAsString()) > System.currentTimeMillis();
        }

        /** The assignments of the classes the account teaches (none unless it is a teacher's). */
        List<JsonObject> taught(JsonObject user) {
            List<JsonObject> taught = new ArrayList<>();
            for (JsonObject assignment : assignments.values()) {
                if (user.get("userType").getAsString().equals("4") && classOf(user, assignment.get("idClass").getAsString()) != null) {
                    taught.add(assignment);
                }
            }
            return taught;
        }

        /**
         * The synced files of an account's book, when the signed-in user may use them: their own,
         * or a student's seen by a teacher of one of the student's classes; null otherwise.
         */
        Map<String, SyncedFile> synced(JsonObject user, JsonObject owner, String idBook) {
            if (owner == null || !owner.get("idUser").equals(user.get("idUser")) && !(user.get("userType").getAsString().equals("4")
                    && classesOf(owner).stream().anyMatch(classesOf(user)::contains))) {
                return null;
            }
            return answers.computeIfAbsent(owner.get("idUser").getAsString() + "/" + idBook, key -> new LinkedHashMap<>());
        }
    }

    /** A route for signed-in users; the classroom's routes answer one at a time. */
    private interface Handler {
        void handle(LmsServer.Request request, JsonObject user) throws IOException;
    }

    static void register(LmsServer server) throws IOException {
        Classroom room = new Classroom(LmsServer.readSeed("books.json").getAsJsonObject().getAsJsonArray("classes"));
        server.classroom = room;
        JsonObject seed = LmsServer.readSeed("classroom.json").getAsJsonObject();
        long start = System.currentTimeMillis();
        for (JsonElement element : seed.getAsJsonArray("assignments")) {
            JsonObject assignment = element.getAsJsonObject().deepCopy();
            JsonElement close = assignment.remove("closeInDays");
            assignment.addProperty("dueDate", format(start + assignment.remove("dueInDays").getAsLong() * DAY));
            assignment.addProperty("closeDate", close.isJsonNull() ? null : format(start + close.getAsLong() * DAY));
            room.assignments.put(assignment.get("_id").getAsString(), assignment);
            route(server, room, "GET", feedbackPath(assignment), (request, user) -> {
                Submission submission = room.submissions.get(request.param("idSubmission"));
                byte[] file = submission == null || !submission.idUser.equals(id(user)) ? null : room.feedback.get(submission.id);
                if (file == null) {
                    request.error(404, "No such feedback");
                } else {
                    request.send(200, file, "application/octet-stream");
                }
            });
        }
        for (JsonElement element : seed.getAsJsonArray("submissions")) {
            JsonObject seeded = element.getAsJsonObject();
            Submission submission = new Submission(seeded.get("_id").getAsString(), seeded.get("idAssignment").getAsString(),
                    seeded.get("idUser").getAsString(), format(start + seeded.get("submittedInDays").getAsLong() * DAY),
                    Files.readAllBytes(LmsServer.SEED.resolve(seeded.get("file").getAsString())));
            submission.base = seeded.get("base").getAsString();
            submission.score = seeded.get("score").getAsString();
            submission.reSubmission = seeded.get("reSubmission").getAsBoolean();
            room.submissions.put(submission.id, submission);
            if (!seeded.get("feedback").isJsonNull()) {
                room.feedback.put(submission.id, Files.readAllBytes(LmsServer.SEED.resolve(seeded.get("feedback").getAsString())));
            }
        }
        for (JsonElement element : seed.getAsJsonArray("answers")) {
            JsonObject seeded = element.getAsJsonObject();
            room.answers.computeIfAbsent(seeded.get("idUser").getAsString() + "/" + seeded.get("idBook").getAsString(), key -> new LinkedHashMap<>())
                    .put(seeded.get("File").getAsString(), new SyncedFile(Files.readAllBytes(LmsServer.SEED.resolve(seeded.get("file").getAsString())),
                            format(start + seeded.get("updatedInDays").getAsLong() * DAY)));
        }
        Map<String, JsonObject> books = new HashMap<>();
        LmsServer.readSeed("books.json").getAsJsonObject().getAsJsonArray("books")
                .forEach(book -> books.put(book.getAsJsonObject().get("idBook").getAsString(), book.getAsJsonObject()));
        seed.getAsJsonArray("rewards").forEach(reward -> room.rewards.add(reward.getAsJsonObject()));

        route(server, room, "GET", "api/assignments", (request, user) -> {
            JsonArray reply = new JsonArray();
            for (JsonObject assignment : room.assignments.values()) {
                JsonObject held = room.classOf(user, assignment.get("idClass").getAsString());
                if (held != null && assignment.get("idBook").getAsString().equals(request.param("idBook"))
                        && assignment.get("idActivity").getAsString().equalsIgnoreCase(request.param("idActivity"))) {
                    Submission latest = room.latest(assignment.get("_id").getAsString(), id(user));
                    JsonObject row = new JsonObject();
                    row.add("_id", assignment.get("_id"));
                    row.add("idClass", held.get("idClass"));
                    row.add("classname", held.get("name"));
                    row.add("dueDate", assignment.get("dueDate"));
                    row.addProperty("submitted", latest != null);
                    row.addProperty("reSubmission", latest != null && latest.reSubmission);
                    row.addProperty("gracePeriod", !assignment.get("closeDate").isJsonNull() && room.open(assignment));
                    reply.add(row);
                }
            }
            request.json(200, reply);
        });
        route(server, room, "POST", "api/submissions", (request, user) -> {
            JsonObject assignment = room.assignments.get(request.param("idAssignment"));
            byte[] file = request.file("file");
            if (file == null || assignment == null || room.classOf(user, assignment.get("idClass").getAsString()) == null
                    || !assignment.get("idActivity").getAsString().equalsIgnoreCase(request.param("idActivity"))) {
                request.error(400, "No answers of an assignment of yours");
                return;
            }
            Submission latest = room.latest(request.param("idAssignment"), id(user));
            if (!room.open(assignment) || latest != null && !latest.reSubmission) {
                request.error(400, "The assignment takes no submission from you now");
                return;
            }
            Submission submission = new Submission("s-" + (room.submissions.size() + 1), request.param("idAssignment"),
                    id(user), format(room.now()), file);
            room.submissions.put(submission.id, submission);
            JsonObject reply = new JsonObject();
            reply.addProperty("idSubmission", submission.id);
            request.json(200, reply);
        });
        // The latest feedback returned on each assignment: all are saved under the same file name.
        route(server, room, "GET", "api/feedbacks", (request, user) -> {
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            for (Submission submission : room.submissions.values()) {
                if (submission.idUser.equals(id(user)) && room.feedback.containsKey(submission.id)
                        && room.assignments.containsKey(submission.idAssignment)) {
                    JsonObject assignment = room.assignments.get(submission.idAssignment);
                    JsonObject row = new JsonObject();
                    row.add("idBook", assignment.get("idBook"));
                    row.addProperty("idSubmission", submission.id);
                    row.addProperty("Feedback_url", server.baseUrl() + feedbackPath(assignment) + "?idSubmission=" + submission.id);
                    latest.put(submission.idAssignment, row);
                }
            }
            request.json(200, LmsServer.array(new ArrayList<>(latest.values())));
        });

        route(server, room, "GET", "api/review/awaiting", (request, user) -> {
            JsonArray reply = new JsonArray();
            for (JsonObject assignment : room.taught(user)) {
                for (JsonObject student : students(server, room, assignment.get("idClass").getAsString())) {
                    if (room.latest(assignment.get("_id").getAsString(), id(student)) == null) {
                        JsonObject row = new JsonObject();
                        row.add("idAssignment", assignment.get("_id"));
                        row.add("idUser", student.get("idUser"));
                        row.add("studentname", student.get("displayName"));
                        reply.add(row);
                    }
                }
            }
            request.json(200, reply);
        });
        route(server, room, "GET", "api/review/submissions", (request, user) -> {
            JsonArray reply = new JsonArray();
            for (JsonObject assignment : room.taught(user)) {
                JsonObject book = books.get(assignment.get("idBook").getAsString());
                JsonObject row = new JsonObject();
                row.add("idAssignment", assignment.get("_id"));
                for (String field : new String[]{"idClass", "color", "idActivity", "activityName", "dueDate", "closeDate", "idBook"}) {
                    row.add(field, assignment.get(field));
                }
                row.add("classname", room.classOf(user, assignment.get("idClass").getAsString()).get("name"));
                row.add("zip", book.get("folder"));
                row.add("bookname", book.get("Book"));
                JsonArray submissions = new JsonArray();
                for (JsonObject student : students(server, room, assignment.get("idClass").getAsString())) {
                    Submission latest = room.latest(assignment.get("_id").getAsString(), id(student));
                    if (latest != null) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("idUser", latest.idUser);
                        entry.add("studentname", student.get("displayName"));
                        entry.addProperty("submittedDate", latest.submittedDate);
                        entry.addProperty("idSubmission", latest.id);
                        entry.addProperty("base", latest.base);
                        entry.addProperty("score", latest.score);
                        entry.addProperty("feedback", room.feedback.containsKey(latest.id));
                        entry.addProperty("url", server.baseUrl() + "api/review/submission?idSubmission=" + latest.id);
                        submissions.add(entry);
                    }
                }
                row.addProperty("submissions", submissions.toString());
                reply.add(row);
            }
            request.json(200, reply);
        });
        route(server, room, "GET", "api/review/submission", (request, user) -> {
            Submission submission = room.submissions.get(request.param("idSubmission"));
            if (submission == null || !room.taught(user).contains(room.assignments.get(submission.idAssignment))) {
                request.error(404, "No such submission of your classes");
            } else {
                request.send(200, submission.file, "application/octet-stream");
            }
        });
        route(server, room, "POST", "api/review/feedback", (request, user) -> {
            Submission submission = room.submissions.get(request.param("idSubmission"));
            if (submission == null || request.file("file") == null || !submission.idAssignment.equals(request.param("idAssignment"))
                    || !room.taught(user).contains(room.assignments.get(submission.idAssignment))) {
                request.error(400, "No graded answers of a submission of your classes");
                return;
            }
            submission.base = request.param("base");
            submission.score = request.param("score");
            room.feedback.put(submission.id, request.file("file"));
            request.reply(200, submission.idAssignment);
        });
        route(server, room, "GET", "api/review/submissions/count", (request, user) -> {
            JsonObject assignment = taught(room, request, user);
            if (assignment != null) {
                long count = students(server, room, assignment.get("idClass").getAsString()).stream()
                        .filter(student -> room.latest(assignment.get("_id").getAsString(), id(student)) != null).count();
                request.reply(200, count + "," + assignment.get("_id").getAsString());
            }
        });
        route(server, room, "POST", "api/review/close", (request, user) -> {
            JsonObject assignment = taught(room, request, user);
            if (assignment != null) {
                assignment.addProperty("closeDate", format(room.now()));
                request.reply(200, assignment.get("_id").getAsString());
            }
        });
        // The teacher portal's delete: the assignment and its submissions are no longer listed.
        route(server, room, "POST", "api/review/delete", (request, user) -> {
            JsonObject assignment = taught(room, request, user);
            if (assignment != null) {
                room.assignments.remove(assignment.get("_id").getAsString());
                request.reply(200, assignment.get("_id").getAsString());
            }
        });
        route(server, room, "POST", "api/review/reminder", (request, user) -> {
            JsonObject assignment = taught(room, request, user);
            if (assignment != null) {
                long count = students(server, room, assignment.get("idClass").getAsString()).stream()
                        .filter(student -> request.param("students").contains(id(student))
                                && room.latest(assignment.get("_id").getAsString(), id(student)) == null).count();
                JsonObject reply = new JsonObject();
                reply.addProperty("message", "Reminder sent to " + count + " student(s)");
                request.json(count == 0 ? 400 : 200, reply);
            }
        });
        route(server, room, "GET", "api/livebooks", (request, user) -> {
            if (!user.get("userType").getAsString().equals("4")) {
                request.error(403, "Live books are for teachers");
                return;
            }
            JsonArray library = library(server, request);
            JsonArray reply = new JsonArray();
            for (JsonObject held : room.classesOf(user)) {
                JsonArray classBooks = new JsonArray();
                library.forEach(book -> {
                    if (held.getAsJsonArray("books").contains(book.getAsJsonObject().get("idBook"))) {
                        classBooks.add(book);
                    }
                });
                JsonObject row = new JsonObject();
                row.add("name", held.get("name"));
                row.add("_id", held.get("idClass"));
                row.add("books", classBooks);
                reply.add(row);
            }
            request.json(200, reply);
        });
        route(server, room, "GET", "api/livebooks/students", (request, user) -> {
            if (!user.get("userType").getAsString().equals("4") || room.classOf(user, request.param("idClass")) == null) {
                request.error(403, "Not a class of yours");
                return;
            }
            JsonArray reply = new JsonArray();
            for (JsonObject student : students(server, room, request.param("idClass"))) {
                JsonObject row = new JsonObject();
                row.add("id", student.get("idUser"));
                row.add("username", student.get("username"));
                row.add("displayname", student.get("displayName"));
                row.addProperty("avatar", "");
                reply.add(row);
            }
            request.json(200, reply);
        });
        // The teacher portal's page: its script signs in with the username, token and API key in its address's fragment.
        server.route("GET", "teacherportal/index.html", request -> request.send(200, PORTAL, "text/html; charset=utf-8"));

        route(server, room, "GET", "api/sync/check", (request, user) -> {
            Map<String, SyncedFile> files = synced(server, room, request, user);
            if (files != null) {
                JsonObject reply = new JsonObject();
                reply.addProperty("Update", files.values().stream().anyMatch(file -> file.lastUpdate.compareTo(request.param("since")) > 0) ? "1" : "0");
                request.json(200, reply);
            }
        });
        route(server, room, "GET", "api/sync/files", (request, user) -> {
            Map<String, SyncedFile> files = synced(server, room, request, user);
            if (files != null) {
                JsonArray reply = new JsonArray();
                files.forEach((name, file) -> {
                    if (file.lastUpdate.compareTo(request.param("since")) > 0) {
                        reply.add(syncEntry(name, file));
                    }
                });
                request.json(200, reply);
            }
        });
        route(server, room, "GET", "api/sync/file", (request, user) -> {
            Map<String, SyncedFile> files = synced(server, room, request, user);
            SyncedFile file = files == null ? null : files.get(request.param("file"));
            if (file != null) {
                request.send(200, file.data, "application/octet-stream");
            } else if (files != null) {
                request.error(404, "No such file");
            }
        });
        route(server, room, "POST", "api/sync/upload", (request, user) -> {
            Map<String, SyncedFile> files = synced(server, room, request, user);
            if (files != null && request.file("file") == null) {
                request.error(400, "No file");
            } else if (files != null) {
                SyncedFile file = new SyncedFile(request.file("file"), format(room.now()));
                files.put(request.fileName("file"), file);
                request.json(200, syncEntry(request.fileName("file"), file));
            }
        });

        route(server, room, "POST", "api/photos", (request, user) -> {
            if (request.file("file") == null) {
                request.error(400, "No photo");
                return;
            }
            String photo = UUID.randomUUID().toString();
            room.photos.put(photo, request.file("file"));
            JsonObject reply = new JsonObject();
            reply.addProperty("url", server.baseUrl() + "api/photos/file?id=" + photo);
            request.json(200, reply);
        });
        // Photos are shown by the book's pages, which send no session.
        server.route("GET", "api/photos/file", request -> {
            byte[] photo;
            synchronized (room) {
                photo = room.photos.get(request.param("id"));
            }
            if (photo == null) {
                request.error(404, "No such photo");
            } else {
                request.send(200, photo, "image/png");
            }
        });

        for (boolean awards : new boolean[]{false, true}) {
            route(server, room, "POST", awards ? "api/v2/gamification/events" : "api/gamification/events",
                    (request, user) -> request.json(200, gameEvents(server, room, user, request.param("events"), awards)));
        }
    }

    private static void route(LmsServer server, Classroom room, String method, String path, Handler handler) {
        server.route(method, path, request -> {
            LmsServer.Session session = request.session();
            if (session != null) {
                synchronized (room) {
                    handler.handle(request, session.user);
                }
            }
        });
    }

    /** The synced files of the request's idBook and username, or null after a 403 reply. */
    private static Map<String, SyncedFile> synced(LmsServer server, Classroom room, LmsServer.Request request,
                                                  JsonObject user) throws IOException {
        Map<String, SyncedFile> files = room.synced(user, server.users.get(request.param("username")), request.param("idBook"));
        if (files == null) {
            request.error(403, "Not your answers");
        }
        return files;
    }

    /** The assignment of the request's idAssignment when the account teaches it, or null after a 404 reply. */
    private static JsonObject taught(Classroom room, LmsServer.Request request, JsonObject user) throws IOException {
        JsonObject assignment = room.assignments.get(request.param("idAssignment"));
        if (assignment == null || !room.taught(user).contains(assignment)) {
            request.error(404, "No such assignment of your classes");
            return null;
        }
        return assignment;
    }

    /** The students (user type "2") of the class, in the order of the accounts. */
    private static List<JsonObject> students(LmsServer server, Classroom room, String idClass) {
        List<JsonObject> students = new ArrayList<>();
        for (JsonObject account : server.users.values()) {
            if (account.get("userType").getAsString().equals("2") && room.classOf(account, idClass) != null) {
                students.add(account);
            }
        }
        return students;
    }

    /** The signed-in account's books as the store lists them ("Your Library"), asked of the server itself. */
    private static JsonArray library(LmsServer server, LmsServer.Request request) throws IOException {
        HttpURLConnection store = (HttpURLConnection) new URL(server.baseUrl() + "api/books/store").openConnection();
        store.setRequestProperty("PASSWORD", request.header("PASSWORD"));
        store.setRequestProperty("APIKEY", request.header("APIKEY"));
        try (InputStream in = store.getInputStream()) {
            return new JsonParser().parse(new String(LmsServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("Your Library");
        }
    }

    private static JsonObject syncEntry(String name, SyncedFile file) {
        JsonObject entry = new JsonObject();
        entry.addProperty("File", name);
        entry.addProperty("LastUpdate", file.lastUpdate);
        return entry;
    }

    /**
     * Takes the game events [{id, type, idBook, pageNumber, createdAt}]: events of another type or of
     * a book the account does not have are invalid. Only v2 (awards) counts them into the account's
     * values and awards the rewards whose pagesRead the count reaches. The reply lists the new
     * items, the invalid event ids and the account's values.
     */
    private static JsonObject gameEvents(LmsServer server, Classroom room, JsonObject user, String events, boolean awards) {
        Game game = room.games.computeIfAbsent(id(user), key -> new Game());
        JsonArray invalid = new JsonArray();
        for (JsonElement element : new JsonParser().parse(events.isEmpty() ? "[]" : events).getAsJsonArray()) {
            JsonObject event = element.getAsJsonObject();
            String type = event.has("type") ? event.get("type").getAsString() : "";
            if (!event.has("idBook") || !room.hasBook(user, event.get("idBook").getAsString())
                    || !type.equals("page") && !type.equals("download")) {
                invalid.add(event.get("id"));
            } else if (awards && type.equals("page")) {
                game.pagesRead++;
            } else if (awards) {
                game.booksDownloaded++;
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject reward : awards ? room.rewards : new ArrayList<JsonObject>()) {
            String name = reward.get("name").getAsString();
            if (game.pagesRead >= reward.get("pagesRead").getAsInt() && !game.rewards.contains(name)) {
                game.rewards.add(name);
                JsonObject item = new JsonObject();
                item.addProperty("name", name);
                item.addProperty("imageUrl", server.baseUrl() + "covers/" + reward.get("image").getAsString());
                items.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        reply.add("invalid", invalid);
        reply.addProperty("pagesRead", game.pagesRead);
        reply.addProperty("booksDownloaded", game.booksDownloaded);
        JsonArray rewards = new JsonArray();
        game.rewards.forEach(rewards::add);
        reply.add("rewards", rewards);
        return reply;
    }

    /** Where the feedback on the assignment's submissions is fetched: its last segment is the file name the app saves. */
    private static String feedbackPath(JsonObject assignment) {
        return "api/feedbacks/Answers_" + assignment.get("idActivity").getAsString().toUpperCase() + ".db";
    }

    private static String id(JsonObject user) {
        return user.get("idUser").getAsString();
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(long millis) {
        return timeFormat().format(new Date(millis));
    }

    static long time(String text) {
        try {
            return timeFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
