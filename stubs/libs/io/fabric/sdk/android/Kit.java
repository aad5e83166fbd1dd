// Stand-in for Fabric's Kit type (part of a crash-report service, not served by any registry):
// a component that Fabric.with starts once.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /**
     * Called once by Fabric.with with the application context.
     */
    protected abstract void onAttach(Context context);
}
