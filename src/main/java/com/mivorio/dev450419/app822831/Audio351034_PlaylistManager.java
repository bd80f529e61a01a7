/*
 * Loads a playlist from a file, expands the current playlist with string-array resources, and
 * saves it, reporting each outcome through local broadcasts. Requests run one at a time on the
 * IntentService worker thread in onHandleIntent. A cancel action is caught earlier, in
 * onStartCommand on the main thread: it sets the cancelled flag and cancels the active loader or
 * expander, and the worker checks these once its work returns. The last loaded or expanded
 * playlist lives in a static field that all instances share. Each status change is written to
 * shared preferences so the static helpers can query it from any context.
 */
package com.mivorio.dev450419.app822831;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio351034_PlaylistManager extends IntentService {

    /** Prefix shared by the actions and broadcasts of this service */
    private static final String ACTION_PREFIX = "com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.";

    /** Actions this intent service can handle */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Action sent to the receiver when loading the playlist completed successfully */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Action sent to the receiver when no playlist could be loaded */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Action sent to the receiver when expanding of the playlist completed successfully */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Action sent to the receiver when playlist saving has completed successfully */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Action sent to the receiver when loading, expanding or saving failed or was cancelled */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Preferences in which the current status is stored */
    private static final String PREFERENCES_NAME = "com.mivorio.dev450419.app822831.Audio351034.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /** Intent extras */
    private static final String EXTRA_PREFIX = "com.mivorio.dev450419.app822831.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Encapsulate all required information for a playlist */
    private static Playlist currentPlaylist;

    /** Used to send local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /** Used to read and write the playlist file */
    private volatile Playlist.PlaylistLoader loader;

    /** Used to expand the playlist with files, titles, descriptions and track types in it */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile; its
     * name is attached to error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never reset here, so later load and expand requests handled
     * by this instance report cancellation.
     */
    private volatile boolean cancelled;

  	@Override
  	public void onCreate() {
  		super.onCreate();
  		// Obtained here rather than in a field initializer because the service context is only
  		// usable once onCreate runs; every broadcast below depends on it.
  		localBroadcastManager = LocalBroadcastManager.getInstance(this);
  	}

    @Override
    public void onDestroy() {
        // A loader that is writing a file while the status is SAVING is left to finish; an active
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running on the worker thread; the intent still goes on to
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // pending or running.
                stopSelf();
            }
        }
        // Passing on to super is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio351034_PlaylistManager() {
        super("Audio351034_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent passes 0, which turns the age check in loadPlaylist
                // off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three sources counts, so a cancelled load reports CANCELLED_LOADING even if
                    // a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null result without cancellation carries the status loadPlaylist set
                        // (NOT_FOUND, STALE or ERROR_LOADING), so receivers can tell these cases
                        // apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        // Broadcast to inform listeners load is complete
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep a reference to the playlist
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Only the id travels in the broadcast; receivers read the playlist object
                        // itself through getCurrentPlaylist.
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {  // Expand
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so the expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist initPlaylist =  currentPlaylist;
                if (initPlaylist != null) {
                    String initPlaylistID = initPlaylist.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // Each of the four ids must name a string-array resource, as they are passed
                    // straight to getStringArray.
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID , 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the flag is set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean shouldSaveOnCompletion = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request started stops it without building
                    // an expander.
                    if (cancelled) {
                        // Playlist expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylist.id);
                        return;
                    } else if (initPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so that onStartCommand or
                            // onDestroy can cancel it; settings, attributes, options and metadata
                            // are copied over from the current playlist first.
                            expander = new Playlist.PlaylistExpander(initPlaylist.id, initPlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResourceID);
                                titles = res.getStringArray(titlesResourceID);
                                descriptions = res.getStringArray(descriptionsResourceID);
                                trackTypes = res.getStringArray(trackTypesResourceID);
                                Playlist.PlaylistExpander expander1 = expander;
                                expander1.settings = initPlaylist.settings;
                                expander1.attributes = initPlaylist.attributes;
                                expander1.options = initPlaylist.options;
                                expander1.metadata = initPlaylist.metadata;
                                playlist = expander1.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation wins: even when expand returned a playlist, a cancelled
                    // expander reports CANCELLED_EXPANDING and the result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        // Playlist expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the static playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast to inform listeners expansion is complete
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the playlist
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or an error.
                        if (shouldSaveOnCompletion)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {  // Save
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever was last loaded, expanded or set; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio351034_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {  // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null after setting NOT_FOUND, STALE or ERROR_LOADING, except a
     * cancelled load, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel request can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading cancelled, or loading the playlist failed
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A negative age means timestamp lies in the future; that is treated as
                    // stale as well.
                    long age = now - loader.timestamp;
                    // With a max age of 86,400,000, a timestamp 90,000,000 ms old is STALE, and
                    // one 5,000 ms ahead gives age -5,000 and is STALE too; a max age of 0 accepts
                    // any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {  // Prevent future dates
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs on the worker thread, before the caller's loaded broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is its
                // subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to the given file
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel request from
            // now on targets this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(playlistSavedIntent);
                // Skips the error reporting that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then persisted; commit writes synchronously, so a getStatus call
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reflects the last status any instance wrote, even after the
     * service is gone; it is UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this service class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio351034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the saved playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and id are added only when not null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that later SAVE and EXPAND requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio351034_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio351034_PlaylistManager.currentPlaylist;
    }
}
