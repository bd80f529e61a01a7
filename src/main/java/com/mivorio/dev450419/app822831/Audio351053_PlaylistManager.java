/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD puts its result in the
 * static current-playlist field, EXPAND reads that field and replaces it with the expanded
 * playlist, and SAVE writes that field out to a file. Every stage change goes through setStatus,
 * which keeps the status in a volatile field and also commits it to shared preferences, so the
 * static query helpers can read it without a service instance. CANCEL is handled on the main
 * thread in onStartCommand, where it flags the running loader or expander so the worker can stop.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio351053_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL also acts earlier, in
	 * onStartCommand, so it can interrupt a job that is already running.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager; the not-loaded and error broadcasts
	 * carry EXTRA_STATUS with the status name, so receivers can tell which stage ended the
	 * request.
	 */
	static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_ERROR = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev450419.app822831.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev450419.app822831.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev450419.app822831.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras fall back to 0 when absent, so an EXPAND caller must supply
	 * every one of them for the getStringArray calls to find their arrays.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev450419.app822831.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev450419.app822831.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev450419.app822831.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev450419.app822831.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev450419.app822831.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum age of one day (24 × 60 × 60 × 1000 = 86400000 ms), used when a LOAD intent
	 * has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Prefix shared by the action and broadcast names, though not by the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.";
    }

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns these and the main thread cancels them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request; nothing shown clears it, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance and can be shared with other
	 * components; it is replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public Audio351053_PlaylistManager() {
	    // The name is given to the worker thread that runs onHandleIntent.
	    super("Audio351053_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, and onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running here so a partially written file is not abandoned;
		// only a loader that is pending or running is marked cancelled.
		if (status == PlaylistStatus.SAVING) {
			//Don't cancel a save here - cancel only via an explicit CANCEL 
			//action.
		} else if (loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, because an unfinished expansion has
		// nothing to lose.
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent joins the queue, which lets it reach a
	    // job already running on the worker; super still queues the intent, and onHandleIntent
	    // then ignores it.
	    if ((intent != null) && Audio351053_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) {
				loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
			}
	    	if (expander != null) {
				expander.cancel();
			}
	    	stopSelf();	    	
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// createLoadIntent passes 0 here, which turns off the staleness check in
            	// loadPlaylist.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
            	if ((filename != null) && !"".equals(filename)) {
	            	playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Cancellation is checked before the result, so a cancelled run reports
	            	// CANCELLED_LOADING even if a playlist came back.
	            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if(playlist != null) {
			    			Intent loadedIntent = new Intent();
							loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
							/*
							 * TODO: should it be sufficient to hold a reference to the loaded 
							 * playlist in a static var or is it necessary to serialise and pass to the 
							 * service that uses it? Currently it's just passed by reference...
							 */
						}
					} else {
			        	// The status sent is whatever loadPlaylist left behind, for example STALE
			        	// or NOT_FOUND.
			        	Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
	            } else {
	            	// A null or empty filename fails at once, without creating a loader.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// This local shadows the static field, which is why the assignment below names the
            	// class explicitly.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = currentPlaylist.id;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty string is excluded here; a null filename still passes this check,
            	// and savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
            	final boolean saveAfterExpanding = !("".equals(filename))
            									   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
            	} else if (currentPlaylist != null) {
	            	final Resources resources = getResources();
	            	if (resources != null) {
	            		// The expander takes the current playlist's settings, attributes, options
	            		// and metadata, so the expanded playlist keeps them.
	            		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	            		if (expander != null) {
		            		final String[] files = resources.getStringArray(filesResId);
		            		final String[] titles = resources.getStringArray(titlesResId);
		            		final String[] descriptions = resources.getStringArray(descriptionsResId);
		            		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		expander.settings = currentPlaylist.settings;
		            		expander.attributes = currentPlaylist.attributes;
		            		expander.options = currentPlaylist.options;
		            		expander.metadata = currentPlaylist.metadata;
		            		playlist = expander.expand(files, titles, 
		            				   descriptions, trackTypes).getPlaylist();
	            		}
	            	}
            	}
            	// Cancellation takes precedence over a result, as it does for LOAD.
            	if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before the static
					// field is replaced.
					AudioService.onPlaylistExpanded(playlist);
            		if(playlist != null) {
            			Intent expandedIntent = new Intent();
            			expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			Audio351053_PlaylistManager.currentPlaylist = playlist; 
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						/*
						 * TODO: should it be sufficient to hold a reference to the loaded 
						 * playlist in a static var or is it necessary to serialise and pass to the 
						 * service that uses it? Currently it's just passed by reference...
						 */
            		}
					// The save runs after the EXPANDED broadcast, so listeners receive EXPANDED
					// first and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the static current playlist; if nothing has been loaded or expanded,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//This action is actually handled in onStartCommand. However, it may be
            	//received while this service is idle, in which case we just do nothing here.
            } 	
        }
    }

	
	/**
	 * Returns a playlist only when the load succeeds and the data is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader(); 
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the age.
				long now = System.currentTimeMillis();
				long age;
				// A FileNotFoundException sets NOT_FOUND; it is caught before the general
				// IOException because it is a subclass of it.
				loader.load(this, filename);
				// After a cancellation the status is left at LOADING here, and onHandleIntent
				// changes it to CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					//Loading was cancelled or failed; nothing to return.
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					age = now - loader.timestamp;
					// For example, with a maximum of 86400000 and a timestamp 90000000 ms old, the
					// age is over the limit, so the result is STALE; a timestamp in the future
					// (negative age) is also STALE, and a maximum of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						//Loader was ignored because it was stale and max age was > 0
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e1) {
				// If no file found, tolerate it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING without touching the
		// loader.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced so that an explicit CANCEL during the save reaches this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}			
			}	
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * The field is set first for in-process readers; commit then writes the preference
	 * synchronously, so getStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name()); 
				editor.commit();
			}
		}
	}
	
    /**
     * Returns UNKNOWN if no status has ever been stored; otherwise it maps the stored name back to
     * the enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a LOAD or EXPAND is recorded as the current stage.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context); 
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
		
	/**
	 * True while a SAVE or EXPAND is recorded as the current stage.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 means the loaded playlist is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio351053_PlaylistManager.ACTION_LOAD, null, 
                context, Audio351053_PlaylistManager.class);
		intent.putExtra(Audio351053_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio351053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * The current status is included so receivers know which stage failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
