// Part of the LMS back end's stand-in (see LmsServer): sign-in, guests, organisations and devices.
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AccountApi {

    /** How long a sign-in lasts. */
    static final long SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static int guests;

    static void register(LmsServer server) {
        server.route("POST", "api/login", request -> {
            JsonObject user = server.users.get(request.param("username"));
            if (user == null || !user.get("password").getAsString().equals(request.param("password"))) {
                request.error(401, "Wrong username or password");
                return;
            }
            signIn(server, request, user);
        });
        server.route("POST", "api/login/guest", request -> {
            JsonObject guest = new JsonObject();
            guests++;
            guest.addProperty("username", "guest" + guests);
            guest.addProperty("idUser", "u-guest" + guests);
            guest.addProperty("userType", "2");
            guest.addProperty("guest", true);
            guest.add("devices", new JsonArray());
            guest.add("settings", server.users.values().iterator().next().get("settings"));
            server.users.put("guest" + guests, guest);
            signIn(server, request, guest);
        });
    }

    /**
     * Replies with the login object (an array of them, one per organisation, when the account has
     * several). Status is 1 when the device is new and the account's device limit is reached: the
     * session then works for the device list until a device is freed.
     */
    static void signIn(LmsServer server, LmsServer.Request request, JsonObject user) throws IOException {
        int status = 0;
        String deviceId = request.param("deviceId");
        JsonArray devices = user.getAsJsonArray("devices");
        if (!hasDevice(devices, deviceId)) {
            if (user.has("deviceLimit") && devices.size() >= user.get("deviceLimit").getAsInt()) {
                status = 1;
            } else {
                addDevice(user, request);
            }
        }
        if (!user.has("organizations")) {
            request.json(200, loginObject(server, user, status, null));
            return;
        }
        JsonArray replies = new JsonArray();
        for (JsonElement organization : user.getAsJsonArray("organizations")) {
            replies.add(loginObject(server, user, status, organization.getAsString()));
        }
        request.json(200, replies);
    }

    static JsonObject loginObject(LmsServer server, JsonObject user, int status, String organization) {
        LmsServer.Session session = server.newSession(user, SESSION_MILLIS);
        JsonObject login = new JsonObject();
        login.addProperty("Status", status);
        login.addProperty("ApiKey", session.apiKey);
        login.addProperty("Token", session.token);
        login.addProperty("TokenExpiryDate", dateTime(session.expiresAt));
        login.addProperty("idUser", user.get("idUser").getAsString());
        login.addProperty("Key", "key-" + user.get("idUser").getAsString());
        login.addProperty("ServerTime", Long.toString(System.currentTimeMillis() / 1000));
        login.addProperty("UserType", user.get("userType").getAsString());
        login.addProperty("Settings", user.get("settings").toString());
        login.addProperty("Username", user.get("username").getAsString());
        if (organization != null) {
            login.addProperty("Organization", organization);
        }
        return login;
    }

    static boolean hasDevice(JsonArray devices, String deviceId) {
        for (JsonElement device : devices) {
            if (device.getAsJsonObject().get("idDevice").getAsString().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    static void addDevice(JsonObject user, LmsServer.Request request) {
        JsonObject device = new JsonObject();
        device.addProperty("idDevice", request.param("deviceId"));
        device.addProperty("name", request.param("deviceName"));
        device.addProperty("os", request.param("os"));
        device.addProperty("firstLoginDate", dateTime(System.currentTimeMillis()));
        user.getAsJsonArray("devices").add(device);
    }

    /** The app's date format for the token expiry and device dates, in the machine's time zone as the app reads it. */
    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
