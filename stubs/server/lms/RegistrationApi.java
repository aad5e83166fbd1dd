// Part of the LMS back end's stand-in (see LmsServer): claim codes from seed/claimcodes.json (a class
// code joins any number of accounts to its class, a book code is spent by its first claim; each adds
// the books it lists), a guest's registration with a claim code, and the forgotten-password reset.
// The app has no screen for the reset code: the stand-in keeps the mail it "sends" (GET mail?to=
// <address>, its mailbox) and offers the page the mail points to (password/new), where the new
// password is set.
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class RegistrationApi {

    static void register(LmsServer server) throws IOException {
        Map<String, JsonObject> codes = new HashMap<>();
        for (JsonElement code : LmsServer.readSeed("claimcodes.json").getAsJsonArray()) {
            codes.put(code.getAsJsonObject().get("code").getAsString(), code.getAsJsonObject());
        }
        Map<String, String> requested = new HashMap<>(); // reset code -> username, until it is sent
        Map<String, String> sent = new HashMap<>();      // reset code -> username, until it is used
        Map<String, String> mailbox = new HashMap<>();   // address -> the last mail sent there

        server.route("GET", "api/claimcode", request -> {
            JsonObject code = request.session() == null ? null : usable(request, codes);
            if (code != null) {
                JsonObject reply = new JsonObject();
                reply.add("type", code.get("type"));
                if (code.has("classname")) {
                    reply.add("classname", code.get("classname"));
                }
                request.json(200, reply);
            }
        });
        server.route("POST", "api/claimcode/claim", request -> {
            LmsServer.Session session = request.session();
            JsonObject code = session == null ? null : usable(request, codes);
            if (code != null) {
                JsonObject reply = new JsonObject();
                reply.addProperty("count", claim(session.user, code));
                request.json(200, reply);
            }
        });
        server.route("GET", "api/register/email", request -> {
            if (server.users.containsKey(request.param("email"))) {
                request.reply(200, "Registered");
            } else {
                request.error(400, "No account with this email");
            }
        });
        server.route("POST", "api/register", request -> {
            LmsServer.Session session = request.session();
            JsonObject code = session == null ? null : usable(request, codes);
            String email = request.param("email");
            if (code == null) {
                return;
            } else if (!session.user.has("guest")) {
                request.error(400, "This account is already registered");
            } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                request.error(400, "Please enter a valid email address");
            } else if (server.users.containsKey(email)) {
                request.error(400, "This email is already registered");
            } else if (request.param("password").isEmpty()) {
                request.error(400, "Please enter a password");
            } else {
                JsonObject user = session.user;
                server.users.remove(user.get("username").getAsString());
                user.remove("guest");
                user.addProperty("username", email);
                user.addProperty("password", request.param("password"));
                user.addProperty("displayName", request.param("displayName"));
                server.users.put(email, user);
                int count = claim(user, code);
                JsonObject login = AccountApi.loginObject(server, user, 0, null);
                // The app shows this text as it comes ("<count> has been added on Reading Room."),
                // so it carries its unit as the claim screen adds it itself.
                login.addProperty("count", count + (count == 1 ? " book" : " books"));
                request.json(200, login);
            }
        });

        server.route("POST", "api/password/forgot", request -> {
            JsonObject user = server.users.get(request.param("username"));
            if (user == null || user.has("guest")) {
                request.error(400, "No account with this username");
                return;
            }
            String code = UUID.randomUUID().toString().substring(0, 8);
            requested.put(code, user.get("username").getAsString());
            JsonObject reply = new JsonObject();
            reply.addProperty("code", code);
            reply.add("email", user.get("username"));
            reply.addProperty("usertype", user.get("userType").getAsInt());
            request.json(200, reply);
        });
        server.route("POST", "api/password/reset", request -> {
            String code = request.param("code");
            if (!request.param("email").equals(requested.get(code))) {
                request.error(400, "This reset request is not valid");
                return;
            }
            sent.put(code, requested.remove(code));
            mailbox.put(request.param("email"), "Your reset code is " + code + ". Set a new password at "
                    + server.baseUrl() + "password/new?code=" + code);
            JsonObject reply = new JsonObject();
            reply.addProperty("message", "Reset code sent");
            request.json(200, reply);
        });
        server.route("GET", "mail", request -> {
            String mail = mailbox.get(request.param("to"));
            request.reply(mail == null ? 404 : 200, mail == null ? "No mail" : mail);
        });
        server.route("GET", "password/new", request -> request.send(200, ("<form method=post>"
                + "<input type=hidden name=code value=\"" + request.param("code").replaceAll("[^\\w-]", "") + "\">"
                + "New password <input type=password name=password> <button>Set</button></form>").getBytes("UTF-8"),
                "text/html; charset=utf-8"));
        server.route("POST", "password/new", request -> {
            String username = sent.get(request.param("code"));
            if (username == null) {
                request.error(400, "This reset code is not valid");
            } else if (request.param("password").isEmpty()) {
                request.error(400, "Please enter a password");
            } else {
                sent.remove(request.param("code"));
                server.users.get(username).addProperty("password", request.param("password"));
                request.reply(200, "Your password is changed");
            }
        });
    }

    /** The claim code the request names, or null after a 400 reply: unknown, spent, or not of the type sent. */
    private static JsonObject usable(LmsServer.Request request, Map<String, JsonObject> codes) throws IOException {
        JsonObject code = codes.get(request.param("code"));
        String type = request.param("type");
        if (code == null) {
            request.error(400, "This code is not valid");
        } else if (code.has("usedBy")) {
            request.error(400, "This code has already been used");
        } else if (!type.isEmpty() && !type.equals(code.get("type").getAsString())) {
            request.error(400, "This code is not a " + type + " code");
        } else {
            return code;
        }
        return null;
    }

    /** Gives the account the code's class and books, spends a book code, and returns how many books it lists. */
    private static int claim(JsonObject user, JsonObject code) {
        if (code.has("idClass")) {
            add(user, "classes", code.get("idClass"));
        } else {
            code.add("usedBy", user.get("idUser"));
        }
        for (JsonElement book : code.getAsJsonArray("books")) {
            add(user, "books", book);
        }
        return code.getAsJsonArray("books").size();
    }

    private static void add(JsonObject user, String list, JsonElement item) {
        if (!user.has(list)) {
            user.add(list, new JsonArray());
        }
        if (!user.getAsJsonArray(list).contains(item)) {
            user.getAsJsonArray(list).add(item);
        }
    }
}
