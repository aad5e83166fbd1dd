// Part of the LMS back end's stand-in (see LmsServer): sign-in (password, guest, OAuth token), organisations
// and devices; and the OAuth sign-in service the app's web page and token client use: the authorize page,
// which issues a code on the app's redirect, and the token endpoint (code, password and refresh grants).
package lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AccountApi {

    /** How long a sign-in lasts. */
    static final long SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /** How long an OAuth access token lasts. */
    static final long ACCESS_TOKEN_MILLIS = 60L * 60 * 1000;
    /** How long the sign-ins of the server started last last; a test may shorten it to let their expiry date pass. */
    public static long sessionMillis = SESSION_MILLIS;
    /** The device a sign-in at the device limit adds once a device is freed, by the sign-in's token. */
    private static final Map<String, JsonObject> waitingDevices = new HashMap<>();
    /** OAuth codes, access tokens and refresh tokens, each with its account. */
    private static final Map<String, Grant> codes = new HashMap<>();
    private static final Map<String, Grant> accessTokens = new HashMap<>();
    private static final Map<String, Grant> refreshTokens = new HashMap<>();

    /** What an OAuth code or token stands for: the account, the redirect a code was issued on, when a token expires. */
    private static final class Grant {
        final JsonObject user;
        final String redirectUri;
        long expiresAt = Long.MAX_VALUE;

        Grant(JsonObject user, String redirectUri) {
            this.user = user;
            this.redirectUri = redirectUri;
        }
    }

    static void register(LmsServer server) {
        sessionMillis = SESSION_MILLIS;
        server.route("POST", "api/login", request -> {
            JsonObject user = account(server, request);
            if (user == null) {
                request.error(401, "Wrong username or password");
                return;
            }
            signIn(server, request, user);
        });
        server.route("POST", "api/login/guest", request -> {
            int number = 1;
            for (JsonObject user : server.users.values()) {
                number += user.get("idUser").getAsString().startsWith("u-guest") ? 1 : 0;
            }
            JsonObject guest = new JsonObject();
            guest.addProperty("username", "guest" + number);
            guest.addProperty("idUser", "u-guest" + number);
            guest.addProperty("userType", "2");
            guest.addProperty("guest", true);
            guest.add("devices", new JsonArray());
            guest.add("settings", server.users.values().iterator().next().get("settings"));
            server.users.put("guest" + number, guest);
            signIn(server, request, guest);
        });
        server.route("POST", "api/login/oauth", request -> {
            String authorization = request.header("Authorization");
            Grant token = accessTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
            if (!authorization.startsWith("Bearer ") || token == null || token.expiresAt < System.currentTimeMillis()) {
                request.error(401, "Invalid or expired access token");
                return;
            }
            signIn(server, request, token.user);
        });
        server.route("GET", "api/devices", request -> {
            LmsServer.Session session = request.session();
            if (session != null) {
                request.json(200, session.user.getAsJsonArray("devices"));
            }
        });
        server.route("POST", "api/devices/inactive", request -> {
            LmsServer.Session session = request.session();
            if (session == null) {
                return;
            }
            JsonArray devices = session.user.getAsJsonArray("devices");
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAsJsonObject().get("idDevice").getAsString().equals(request.param("idDevice"))) {
                    devices.remove(i);
                    JsonObject waiting = waitingDevices.remove(session.token);
                    if (waiting != null) {
                        devices.add(waiting);
                    }
                    request.json(200, devices);
                    return;
                }
            }
            request.error(400, "Unknown device");
        });

        // The authorize page: a sign-in form that posts back to itself (the same query); valid credentials
        // redirect to the app's redirect_uri with a code, wrong ones with error=access_denied.
        server.route("GET", "dialog/authorize/YOUR_APP_ID", request -> request.send(200, ("<html><body><form method=\"post\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button>"
                + "</form></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        server.route("POST", "dialog/authorize/YOUR_APP_ID", request -> {
            JsonObject user = account(server, request);
            String code = UUID.randomUUID().toString();
            if (user != null) {
                codes.put(code, new Grant(user, request.param("redirect_uri")));
            }
            // The redirect carries only code or error and never the state parameter, while an
            // OAuth server returns the request's state with either when the request had one.
            request.redirect(request.param("redirect_uri") + (user == null ? "?error=access_denied" : "?code=" + code));
        });
        server.route("POST", "oauth/token", request -> {
            Grant grant = null;
            switch (request.param("grant_type")) {
                case "authorization_code":
                    grant = codes.remove(request.param("code"));
                    grant = grant != null && grant.redirectUri.equals(request.param("redirect_uri")) ? grant : null;
                    break;
                case "password":
                    JsonObject user = account(server, request);
                    grant = user == null ? null : new Grant(user, "");
                    break;
                case "refresh_token":
                    grant = refreshTokens.remove(request.param("refresh_token"));
                    break;
                // An unknown or missing grant_type gets invalid_grant in this stub, while an OAuth
                // token endpoint answers it with unsupported_grant_type.
                default:
            }
            if (grant == null) {
                request.error(400, "invalid_grant");
                return;
            }
            request.json(200, accessToken(grant.user, request));
        });
    }

    /** The seed account whose username and password the request carries, or null. */
    static JsonObject account(LmsServer server, LmsServer.Request request) {
        JsonObject user = server.users.get(request.param("username"));
        return user != null && user.has("password") && user.get("password").getAsString().equals(request.param("password"))
                ? user : null;
    }

    /** The token endpoint's reply: a new access token and refresh token for the account. */
    static JsonObject accessToken(JsonObject user, LmsServer.Request request) {
        Grant access = new Grant(user, "");
        access.expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_MILLIS;
        JsonObject token = new JsonObject();
        token.addProperty("access_token", UUID.randomUUID().toString());
        token.addProperty("token_type", "Bearer");
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("client_id", request.param("client_id"));
        token.addProperty("client_secret", request.param("client_secret"));
        token.addProperty("user_id", user.get("idUser").getAsString());
        token.addProperty("role", user.get("userType").getAsString().equals("4") ? "teacher" : "student");
        token.addProperty("position", user.get("displayName").getAsString());
        accessTokens.put(token.get("access_token").getAsString(), access);
        refreshTokens.put(token.get("refresh_token").getAsString(), new Grant(user, ""));
        return token;
    }

    /** Lets a test pass the expiry of every OAuth access token of that account. */
    public static void expireAccessTokens(String username) {
        for (Grant token : accessTokens.values()) {
            if (token.user.get("username").getAsString().equals(username)) {
                token.expiresAt = System.currentTimeMillis() - 1000;
            }
        }
    }

    /**
     * Replies with the login object (an array of them, one per organisation, when the account has
     * several). Status is 1 when the device is new and the account's device limit is reached: the
     * session then works for the device list until a device is freed.
     */
    static void signIn(LmsServer server, LmsServer.Request request, JsonObject user) throws IOException {
        int status = 0;
        JsonArray devices = user.getAsJsonArray("devices");
        JsonObject device = null;
        if (!hasDevice(devices, request.param("deviceId"))) {
            device = newDevice(request);
            if (user.has("deviceLimit") && devices.size() >= user.get("deviceLimit").getAsInt()) {
                status = 1;
            } else {
                devices.add(device);
            }
        }
        JsonArray replies = new JsonArray();
        for (JsonElement organization : user.has("organizations") ? user.getAsJsonArray("organizations") : new JsonArray()) {
            replies.add(loginObject(server, user, status, organization.getAsJsonObject()));
        }
        if (replies.size() == 0) {
            replies.add(loginObject(server, user, status, null));
        }
        if (status == 1) {
            for (JsonElement reply : replies) {
                waitingDevices.put(reply.getAsJsonObject().get("Token").getAsString(), device);
            }
        }
        request.json(200, user.has("organizations") ? replies : replies.get(0));
    }

    /** One login object; an organisation's own user id when the account has several. */
    static JsonObject loginObject(LmsServer server, JsonObject user, int status, JsonObject organization) {
        LmsServer.Session session = server.newSession(user, sessionMillis);
        String idUser = (organization == null ? user : organization).get("idUser").getAsString();
        JsonObject login = new JsonObject();
        login.addProperty("Status", status);
        login.addProperty("ApiKey", session.apiKey);
        login.addProperty("Token", session.token);
        login.addProperty("TokenExpiryDate", dateTime(session.expiresAt));
        login.addProperty("idUser", idUser);
        login.addProperty("Key", "key-" + idUser);
        login.addProperty("ServerTime", Long.toString(System.currentTimeMillis() / 1000));
        login.addProperty("UserType", user.get("userType").getAsString());
        login.addProperty("Settings", user.get("settings").toString());
        login.addProperty("Username", user.get("username").getAsString());
        if (organization != null) {
            login.addProperty("Organization", organization.get("name").getAsString());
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

    static JsonObject newDevice(LmsServer.Request request) {
        JsonObject device = new JsonObject();
        device.addProperty("idDevice", request.param("deviceId"));
        device.addProperty("name", request.param("deviceName"));
        device.addProperty("os", request.param("os"));
        device.addProperty("firstLoginDate", dateTime(System.currentTimeMillis()));
        return device;
    }

    /** The app's date format for the token expiry and device dates, in the machine's time zone as the app reads it. */
    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
