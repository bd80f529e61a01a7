package com.mivorio.dev450419.app822831;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base of the app's screens. It uses the framework action bar as the toolbar: the screen's
 * content comes from the {@link #setContentView()} hook, {@link #setToolbarTitle(int)} sets the
 * action bar title, and the base itself calls {@link #onToolbarSwatchReady(int, int)} once the
 * screen is created and {@link #onDelayedAdLoad()} after the screen has resumed.
 */
public abstract class MivorioActivity extends Activity
{
    /**
     * Main-looper handler, so onDelayedAdLoad runs on the UI thread.
     */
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
            // Only this app's screens supply parent class names; any other Context has no
            // reachable parent.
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
                    // ComponentName(context, className) uses this app's package, so a class that
                    // is not one of its activities throws NameNotFoundException and is skipped.
                    ActivityInfo info = pm.getActivityInfo(new ComponentName(context, className), 0);
                    int theme = info.getThemeResource();
                    // A theme of 0 is skipped because getResourceEntryName throws for it.
                    // Locale.US keeps the case-insensitive match independent of the device
                    // language.
                    if (theme != 0 && context.getResources().getResourceEntryName(theme)
                            .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US)))
                    {
                        // The first matching parent is enough; later names are not checked.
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

        // Runs after super.onCreate so the window exists when the screen sets its content.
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

        // -1 means no icon colour, so each screen picks its own.
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Posted instead of called directly, so onDelayedAdLoad runs after the resume pass has
        // finished.
        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPause()
    {
        // Removed before pausing, so a post that has not run yet cannot load ads on a paused
        // screen.
        adHandler.removeCallbacks(delayedAdLoad);

        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Forwards the framework hook, so screens override only
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Adds a track's playback and download entries to its context menu, in the form and groups
     * that the screens' onContextItemSelected handles, each only where its handler acts: 14 listen
     * to a stream or 15 play any other track; for the current track of the playlist the service
     * plays, 16 pause while playing, 17 stop and 18 restart while playing or paused; with a bound
     * cache, for a cacheable file that is not a stream, 19 remove once its download is kept, 13
     * cancel while it is queued or downloading, otherwise 11 download and play and 12 download.
     *
     * @param current true for the current track of the playlist the service plays
     * @param cache   the bound cache service, or null
     */
    protected static void addTrackEntries(ContextMenu menu, int position, AudioItem item, boolean current,
            AudioService player, AudioCacheService cache)
    {
        // The group id (14 or 15) picks the handler; the item id carries the list position back.
        menu.add(item.type.isStream() ? 14 : 15, position, 0,
                item.type.isStream() ? R.string.audio_context_menu_listen : R.string.audio_context_menu_play);
        // player is only touched when current is true, so it must be non-null for the current
        // track.
        if (current && player.isActive())
        {
            if (player.isPlaying())
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cache != null && item.isCacheable() && !item.type.isStream())
        {
            CacheItem cached = cache.getCacheItem(item.url);
            // Pinned is checked first, so a kept download never offers cancel or download.
            if (cached.pinned)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            }
            else if (cached.state == CacheItem.Status.QUEUED || cached.state == CacheItem.Status.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Fills a track-info view as the screens' onPrepareDialog does for dialog 2: the title, or the
     * "no title" text, then the artist, album, year, shoutcast and description sections in that
     * order, each hidden when its text is empty.
     */
    protected void fillTrackInfoView(View view, String title, String... texts)
    {
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if (titleText != null)
        {
            // A null or empty title shows the "no title" text.
            titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        }
        // Row order must match the order of texts: artist, album, year, shoutcast, description.
        // texts needs at least five entries, or texts[i] throws ArrayIndexOutOfBoundsException.
        int[][] ids = {
                { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        for (int i = 0; i < ids.length; i++)
        {
            boolean shown = texts[i] != null && texts[i].length() > 0;
            // Heading, line and text are hidden or shown together. A layout lacking one of them
            // still works.
            for (int id : ids[i])
            {
                View part = view.findViewById(id);
                if (part != null)
                {
                    part.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            // Index 2 of each row is the TextView that takes the text.
            TextView text = (TextView) view.findViewById(ids[i][2]);
            if (shown && text != null)
            {
                text.setText(texts[i]);
            }
        }
    }
}
