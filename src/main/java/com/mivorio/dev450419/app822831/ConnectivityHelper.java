package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache.
 * <p>Its callers pass no Context and nothing in the app hands one in, so the application context
 * is taken from the process's ActivityThread (a hidden but long-standing platform method, which
 * Robolectric also provides).</p>
 */
public class ConnectivityHelper
{
    /**
     * @return true if the system reports a connected network (needs ACCESS_NETWORK_STATE).
     */
    public static boolean isAvailable()
    {
        // If the context lookup fails this throws rather than returning false.
        ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * @return the application context of this process.
     */
    static Context getAppContext()
    {
        try {
            // invoke(null) because currentApplication is static. Every reflection failure becomes
            // one unchecked IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}
