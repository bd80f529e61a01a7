package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's name. */
public class AppInfo
{
    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getNameIndex(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label resource given by getNameIndex, else the label itself. */
    public static String getName(Context context, int index)
    {
        if (index > 0)
        {
            return context.getString(index);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }
}
