// Stand-in for Fabric (a crash-report service, not served by any registry): starts the kits it is
// given once per process; no API key is needed and nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    /**
     * Starts the given kits. Only the first call does anything; later calls return the same
     * instance and leave the kits that were started first in place.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance != null) {
            return instance;
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        instance = new Fabric(new ArrayList<>(Arrays.asList(kits)));
        for (Kit kit : instance.kits) {
            kit.onAttach(appContext);
        }
        Log.i(TAG, "Started " + instance.kits.size() + " kit(s)");
        return instance;
    }
}
