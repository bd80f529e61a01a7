package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences, kept in the default shared preferences. */
public class PodcastPreferences
{
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type (a PlayerType name), STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
