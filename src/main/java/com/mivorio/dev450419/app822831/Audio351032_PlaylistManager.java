/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist, so EXPAND and SAVE act on whatever the last load, expansion or
 * setCurrentPlaylist left there. Every step writes a PlaylistStatus both to a volatile field and
 * to private SharedPreferences, so other components can poll it through getStatus and the is...
 * helpers. CANCEL intents are handled in onStartCommand on the main thread, where they raise a
 * flag and cancel the running loader or expander while onHandleIntent is still busy.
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

public class Audio351032_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; getActionPrefix exposes it so receivers can match
	 * them.
	 */
	private static final String BASE_PREFIX = "com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the last status under PREF_STATUS.
	 */
	private static final String PREF_PREFIX = "com.mivorio.dev450419.app822831.Audio351032.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = BASE_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use their own prefix, distinct from BASE_PREFIX, so receivers must read them with
	 * these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev450419.app822831.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = BASE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * 86,400,000 ms is 24 hours, applied when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
	 * on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist; // Save currently loaded playlist
												// in a "global"

	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by updateStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio351032_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Get current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio351032_PlaylistManager.currentPlaylist;
	}

	/**
	 * Constructor for IntentService subclass
	 */
	public Audio351032_PlaylistManager() {
		super("Audio351032_PlaylistManager");
	}

	/**
	 * In onCreate() we create a broadcast manager, used to notify our code of
	 * results
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * In onDestroy() we try to clean things up properly, canceling any
	 * "current" loader or expander
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading and expanding
		// If saving playlist, let it finish saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The SAVING check matters because savePlaylist also stores its loader in
			// playlistLoader. A loader is marked cancelled by writing its loadStatus directly.
			playlistLoader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so it can stop work that
		// onHandleIntent is doing at that moment.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set our instance cancelled flag
			cancelled = true;

			// If there is a current instance of the loader or expander, tell it
			// to cancel
			if (playlistLoader != null) {
				playlistLoader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * onHandleIntent processes incoming intents to LOAD, EXPAND or SAVE a
	 * playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisting LOADING first lets other components see the load in progress through
				// getStatus.
				updateStatus(PlaylistStatus.LOADING);

				// Retrieve filename of playlist from intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A filename is required
				if ((filename == null || "".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked after loading, so a playlist that finished while a
					// cancel arrived is neither stored nor broadcast as loaded.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Don't broadcast if user has cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast new playlist
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before sending so that a receiver calling getCurrentPlaylist
							// sees the new playlist.
							Audio351032_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null; the status it left, such as
						// STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Broadcast current status if load failed for some
						// reason
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// An expand cannot occur if there is no playlist to expand
				final Playlist currentPlaylist = Audio351032_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String id = currentPlaylist.id;
					String filename = null;

					// Get resource IDs for playlist expansion parameters
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Assigns filename as a side effect. An empty filename disables saving; a
					// missing one leaves filename null and the flag is still read, so a true flag
					// then ends in ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;

					// Expand unless cancelled
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Kept in the field so a CANCEL or onDestroy can stop this expansion
							// while expand is running.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							// Expand playlist given resource IDs
							if (playlistExpander != null) {

								final String[] playlistFiles = resources.getStringArray(filesId);
								final String[] playlistTitles = resources.getStringArray(titlesId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesId);

								// Carry the current playlist's settings over to the expander
								playlistExpander.settings = currentPlaylist.settings;
								playlistExpander.attributes = currentPlaylist.attributes;
								playlistExpander.options = currentPlaylist.options;
								playlistExpander.metadata = currentPlaylist.metadata;

								playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).getPlaylist();
							}
						}
					}

					// Don't broadcast if user has cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast expanded playlist
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the one it was built from, so a later
							// SAVE writes the expanded version.
							Audio351032_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// If requested, save expanded playlist
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// currentPlaylist is null, so there is nothing to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// SAVE always writes currentPlaylist; savePlaylist reports ERROR_SAVING if it or
				// the filename is missing.
				final Playlist playlistToSave = Audio351032_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Try to save the playlist
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel handled by #onStartCommand, don't handle here
			}
		}
	}

	/*
	 * Worker functions, to be run in background thread
	 */

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Current time for comparisons
				final long now = System.currentTimeMillis();

				// now was captured before this call, so time spent reading does not add to the age
				// computed below.
				playlistLoader.load(this, filename);

				// Only create playlist if load succeeded
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Unreadable content fails without an exception; the caller reports a cancel
					if (playlistLoader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The loader's timestamp is compared with now, and a negative age, meaning a
					// timestamp in the future, counts as stale just like an over-age one. Example:
					// maxAgeMillis 86,400,000 and a timestamp 25 hours old give an age of
					// 90,000,000, so STALE is set and null is returned.
					final long loadTime = playlistLoader.timestamp;
					final long loadAgeMillis = (now - loadTime);

					// Valid max age millisecs given?
					if (maxAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh load builds a playlist, and AudioService is told about it
						// before onHandleIntent broadcasts.
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; the
				// reverse order would not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// A null result reaches the PLAYLIST_NOT_LOADED branch of onHandleIntent unless one of its
		// cancel checks holds first.
		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * filename. Rejected input or an IOException ends as ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// Make sure we have a playlist and filename to work with
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again because a call from the EXPAND branch arrives with the status EXPANDED.
			updateStatus(PlaylistStatus.SAVING);

			// Replaces any loader from an earlier load, which is why onDestroy checks for SAVING
			// before cancelling playlistLoader.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					// Broadcast saved playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Broadcast filename if save succeeded
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the failure reporting below, which an IOException
					// reaches by falling through.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Helper functions
	 */

	private void updateStatus(final PlaylistStatus newStatus) {
		// Every transition goes through here, and each broadcastError call follows one, so the
		// status it sends is current.
		status = newStatus;

		// Save update in shared preferences
		final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status that was last persisted, or UNKNOWN when none was ever written. valueOf
	 * would throw for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve current status from shared preferences
		final SharedPreferences prefs = ctx.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Given a context (such as an Activity or Service), check whether the
	 * saved PlaylistManager status is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context ctx, final String PLAYLIST_FILENAME) {
		// An explicit component intent for the LOAD action, carrying the filename extra.
		final Intent playlistManager = new Intent(ACTION_LOAD, null, ctx, Audio351032_PlaylistManager.class);
		playlistManager.putExtra(Audio351032_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// A max age of 0 skips the staleness check
		playlistManager.putExtra(Audio351032_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return playlistManager;
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast the error with the current status
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Always carries the current status; the filename and playlist id extras are added only
		// when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns BASE_PREFIX, which begins every action and broadcast name, not the longer
	 * ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return BASE_PREFIX;
	}
}
