package com.mivorio.dev450419.app822831;

/**
 * The network policy for downloads, as the screens' cache passes read it: under the first,
 * downloaded files are kept and used; under the second, queued downloads are sent again. The app
 * has no setting for it, so both hold.
 */
public class NetworkPolicy
{
    /** Downloaded files are kept in the cache. */
    public static boolean isWifiOnly()
    {
        // Always true, so callers never see downloads excluded from the cache.
        return true;
    }

    /** Queued downloads may run. */
    public static boolean isWifiAndCellular()
    {
        return true;
    }
}
