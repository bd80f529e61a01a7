package com.mivorio.dev450419.app822831;

/**
 * The network policy for downloads. The app has no setting for it: downloads may use any
 * network, so it is not Wi-Fi only, and it is Wi-Fi plus cellular.
 */
public class NetworkPolicy
{
    /** Downloads only over Wi-Fi. */
    public static boolean isWifiOnly()
    {
        return false;
    }

    /** Downloads over Wi-Fi and cellular. */
    public static boolean isWifiAndCellular()
    {
        return true;
    }
}
