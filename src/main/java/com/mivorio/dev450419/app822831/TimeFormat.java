package com.mivorio.dev450419.app822831;

import java.util.Locale;

/** Formats playback positions and durations. */
public class TimeFormat
{
    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis)
    {
        // Integer division drops the remainder, so 75999 still gives "1:15".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
