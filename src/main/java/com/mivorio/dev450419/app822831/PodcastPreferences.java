package com.mivorio.dev450419.app822831;

import android.content.Context;

/** The player preferences. The app has no setting for the player type: it streams. */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
