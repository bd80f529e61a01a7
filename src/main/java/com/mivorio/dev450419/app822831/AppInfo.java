package com.mivorio.dev450419.app822831;

import android.content.Context;

/** The app's name. */
public class AppInfo
{
    /** The string resource of the app's label. */
    public static int getNameIndex(Context context)
    {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label resource given by getNameIndex. */
    public static String getName(Context context, int index)
    {
        return context.getString(index);
    }
}
