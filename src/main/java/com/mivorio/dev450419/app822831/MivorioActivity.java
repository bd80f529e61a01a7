package com.mivorio.dev450419.app822831;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. It uses the framework action bar as the toolbar: the screen's
 * content comes from the {@link #setContentView()} hook, {@link #setToolbarTitle(int)} sets the
 * action bar title, and the base itself calls {@link #onToolbarSwatchReady(int, int)} once the
 * screen is created and {@link #onDelayedAdLoad()} after the screen has resumed.
 */
public abstract class MivorioActivity extends Activity
{
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen in this app that the user can go up to.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * True when the activity names a parent screen (its getParentClassNamesArray) that is an
         * activity of this app built on a theme whose name contains themeName, e.g. "material".
         */
        public boolean isReachable(Context context, String themeName)
        {
            if (!(context instanceof MivorioActivity))
            {
                return false;
            }
            String[] classNames = ((MivorioActivity)context).getParentClassNamesArray();
            PackageManager pm = context.getPackageManager();
            for (String className : classNames)
            {
                try
                {
                    ActivityInfo info = pm.getActivityInfo(new ComponentName(context, className), 0);
                    int theme = info.getThemeResource();
                    if (theme != 0 && context.getResources().getResourceEntryName(theme)
                            .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US)))
                    {
                        return true;
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this app
                }
            }
            return false;
        }
    }

    /*** Hooks for the screens ***/

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar colours once the screen is created: primaryColor is the theme's
     * colorPrimary, secondaryColor the colour for the toolbar's icons; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
    }

    /** Sets the screen's content; called from onCreate. */
    protected void setContentView()
    {
    }

    /** Called after the screen has resumed, when ads may load. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called when the activity is destroyed for a configuration change; the result is kept for
     * the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    /** The base adds no menu items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /*** Activity ***/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();
    }

    /**
     * The colours are handed over here rather than in onCreate, so the screen's own onCreate has
     * built the views they paint. The icon colour is left to the screen (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPause()
    {
        adHandler.removeCallbacks(delayedAdLoad);

        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }
}
