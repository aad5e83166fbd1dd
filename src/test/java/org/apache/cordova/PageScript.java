package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

/**
 * Plays the page script's part, as Robolectric's WebView runs no script: calls an action of the
 * open Cordova activity's plugin the way Cordova's bridge does, and returns what reached its
 * callback ("ok:<message>" or "error:<message>"; null when the plugin answered nothing).
 */
public final class PageScript {

    /** What reached the callback of the latest call, also when it came after call returned (e.g. photoTaking). */
    public static String lastAnswer;

    public static String call(CordovaActivity activity, String action, String... args) throws JSONException {
        final String[] answer = {null};
        // Cleared first, so a test never reads the previous call's answer here.
        lastAnswer = null;
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin("PhysicsFirstPlugin");
        // The arguments go in as one JSON array string, the raw form Cordova's bridge passes to
        // execute.
        plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), new CallbackContext("PageScript", activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus() gives an int, hence the comparison with the ordinal.
                answer[0] = lastAnswer = (result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok:" : "error:") + result.getStrMessage();
            }
        });
        // Stays null when the plugin only answers after execute returns; lastAnswer picks that
        // answer up later.
        return answer[0];
    }
}
