/*
 * Runs a playlist screen: a RecyclerView of audio tracks plus a control bar for play, pause,
 * previous, next, seek, shuffle and repeat. In onStart it binds to AudioService for playback and
 * starts and binds AudioCacheService for downloads; onStop undoes both bindings and unregisters
 * the receivers. The track list is either built straight from resource arrays or obtained through
 * Audio351032_PlaylistManager, which replies by local broadcast, and PlaylistManagerReceiver picks
 * the result up from the manager's static current playlist. Player broadcasts drive the seek bar,
 * buttons and title through AudioServiceReceiver, and CacheSyncTask reconciles cache entries with
 * the player state in the background. Repeat and shuffle choices persist in shared preferences,
 * and a per-track context menu offers downloads, track details, sharing and setting a track as
 * ringtone, notification or alarm sound behind a permission flow.
 */
package com.mivorio.dev450419.app822831;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to the PlaylistAdapter as the track-click and context-menu listener (see
 * refreshAdapter), and handles clicks for every button on the control bar.
 */
public class Audio351032 extends MivorioActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.OnTrackClickListener,
                                      PlaylistAdapter.OnTrackContextListener
{
	/**
	 * Registered on the LocalBroadcastManager in onStart for STATE_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and unregistered in
	 * onStop, so it only updates the screen while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Don't process any intents where this is not my playlist
			if (!isPlayingThisPlaylist())
			{
				// isPlayingThisPlaylist needs both a bound service and a loaded playlist that
				// matches the service's; until then every broadcast is dropped and the screen
				// catches up only when updateControls runs on connect or load.
				return;
			}

			if ("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED".equals(action))
			{
				// Service Player State has changed
				String stateText = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.STATE");
				intent.getIntExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException when the STATE extra names no
				// PlayerState constant and NullPointerException when the extra is missing, so the
				// sender must always include a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					// A new track is starting: the title comes straight from the service, the
					// pause button shows (updatePlayPauseButtons(true) still requires this
					// playlist), and the bar and current time go back to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset SeekBar
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// resetSeekBar also looks the seek bar up again, because onStop clears the
					// seekBar field and this state can arrive before updateControls has run.
					case Stopped:
						resetSeekBar();

						// Restore Play button
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear Now Playing text (if it was set by us)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateControls re-reads duration and position from the service and,
						// while playing, schedules progressUpdater for one-second refreshes.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// In the paused state the current time blinks through the BlinkController
						// until the next Preparing, Stopped or Playing broadcast stops it.
						startBlinking();
						break;

					default:
						break;
				}

				// Update "Now Playing" icon to reflect service state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if ("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is current, update SeekBar
				if (seekBar != null)
				{
					// Position is in the same units the seek bar's max was given from getDuration
					// in updateControls, and TimeFormat turns it into the m:ss text shown beside
					// the bar.
					int position = intent.getIntExtra("com.mivorio.dev450419.app822831.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// New text for the Now Playing field
				String nowPlaying = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track string. A non-empty text is blanked
				// when the service is Stopped and the title already holds real text; for example,
				// with the title "Song A" and the service stopped, a broadcast of "Song B" leaves
				// the title empty.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev450419.app822831.broadcast.ERROR".equals(action))
			{
				// The guard is true only for ERROR, so TRACK_CHANGED, though it is in the filter,
				// takes no branch here; an error message replaces the title only when the extra is
				// present.
				String errorText = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, which answer
	 * the requests sent by setTrackAsSound, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev450419.app822831.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
	 * and savePlaylist. The playlist itself never travels in the intent; it is read from
	 * Audio351032_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to a service that is not playing another playlist
				boolean playThis = true;
				// Worked out against the old playlist before it is replaced: false when no service
				// is bound or when the service holds some other playlist, so another playlist's
				// playback is never taken over. A service with no playlist at all gets the new
				// one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playThis = false;
				}

				// Save the current modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// Get a reference to the new playlist
				Playlist loadedPlaylist = Audio351032_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Restore the modes
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// When the service already holds the same playlist, this moves the service's
					// current track index into the loaded list and gives the loaded list to the
					// service; a different service playlist is left untouched.
					syncServicePlaylist(playlist);

					// Refresh the UI
					refreshAdapter();
					updateModeIndicators();

					// Save the playlist
					savePlaylist();

					if (playThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					// Blinking is restarted here because a Paused broadcast sent while the
					// playlists did not yet match was dropped by AudioServiceReceiver.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist is not yet saved - let's get one
				expandPlaylist();
			}
			else if ("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, except that it does not save (the EXPAND
				// request already asked the manager to) and does not call updateControls; the
				// spinner stops even when no playlist came back.
				boolean playThis = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playThis = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio351032_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();

					if (playThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is passed through PlaylistStatus.valueOf, which throws on
				// unknown text; only ERROR_EXPANDING stops the refresh spinner, since only
				// expansion started it.
				String errorText = intent.getStringExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.STATUS");
				if (errorText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * One pass over the playlist that brings cache entries in line with the network policy, the
	 * files on disk and the player state. startCacheSync sets activity before execute, and
	 * everything is reached through it; doInBackground calls the cache and audio services off the
	 * main thread and returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
        Audio351032 activity;

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The network policy is read once, so one pass applies a single policy to every
				// track.
				boolean wifiOnly = NetworkPolicy.isWifiOnly();
				boolean wifiAndCellular = NetworkPolicy.isWifiAndCellular();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, its current item belongs to that
					// list, so AudioItem.empty() is compared against instead and no track here
					// counts as current.
					boolean playThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem cacheItem = playThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.getTrackCount();
					// isCancelled() is checked on every track, so cancel(true) from startCacheSync
					// or onStop ends the loop early while keeping any changes already made.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getTrack(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCitem = item.isSameTrack(cacheItem);

							if (activity.cacheService.isTracked(url))
							{
								// Make sure pinned items in the cache are still valid
								CacheItem ci = activity.cacheService.getCacheItem(url);
								// A pinned entry stays pinned only under the Wi-Fi-only policy
								// with its file still on disk; for example, a pinned track under
								// Wi-Fi-and-cellular, or one whose file is gone, is unpinned and
								// counts as a change.
								if (ci.pinned)
								{
									if (!(wifiOnly && activity.cachedFileExists(ci.localFile)))
									{
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.Status.DOWNLOADED)
								{
									// A downloaded, unpinned file gets pinned under Wi-Fi-only
									// when the file exists; otherwise its state is reset to READY.
									if (wifiOnly && activity.cachedFileExists(ci.localFile))
									{
										// Either outcome counts as a change, so every downloaded,
										// unpinned entry triggers a list refresh after the pass.
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.READY);
									}
									changed = true;
								}

								// Under the Wi-Fi-and-cellular policy a queued, cacheable
								// non-stream track starts downloading; a track still marked
								// PLAYING or STREAMING that is no longer the service's current
								// item in this playlist is set to STOPPED.
								CacheItem.Status qs = ci.state;
								if (wifiAndCellular && qs == CacheItem.Status.QUEUED)
								{
									if (item.isCacheable() && !item.type.isStream())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if ((qs == CacheItem.Status.PLAYING || qs == CacheItem.Status.STREAMING)
										&& (!playThis || !isCitem))
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item is marked from the live player whether or not it
							// was tracked: STREAMING or PLAYING while it plays, PAUSED while
							// paused; a stopped player changes nothing here.
							if (playThis && isCitem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the pinned and downloaded checks apply, so
					// play-state statuses stay as they were.
					int trackCount = activity.playlist.getTrackCount();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getTrack(i);
						if (item != null)
						{
							String url = item.url;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.pinned)
								{
									// Make sure pinned items in the cache are still valid
									if (!(wifiOnly && activity.cachedFileExists(ci.localFile)))
									{
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.Status.DOWNLOADED)
								{
									if (wifiOnly && activity.cachedFileExists(ci.localFile))
									{
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.READY);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Returns false when either the playlist or the cache service was null at the start,
			// so nothing is redrawn.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled pass never redraws, even if it changed entries before stopping; the pass
			// that replaced it will report its own changes.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Event name for statistics/analytics
	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio351032_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	private static boolean enabled = true;
	// Parent Activity
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static ParentChecker with the key "material".
		return sParentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// The name of this app
	int appNameIndex = -1;

	// Set while waiting for the user to decide whether to allow permission to save a file
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the context-menu group (ringtone, notification or alarm) and
	 * pendingTrackIndex the track position across the permission dialog, the write-settings screen
	 * and onRequestPermissionsResult; -1 in both means nothing is pending, and every exit path
	 * resets them.
	 */
	private int pendingTrackIndex = -1;

	// The type of player, either stream or download
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is created on first use and reused by showToast, so a rapid series of mode changes
	 * replaces the text instead of queuing several toasts.
	 */
	private Toast toast = null;

	// Values to use when changing toolbar colors
	private int toolbarColor;
	/** The starting colors until applyToolbarColors runs. */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * primaryColor tints the play, pause, previous and next buttons, the title and the time texts
	 * and the active mode indicators; secondaryColor tints the inactive indicators.
	 * applyToolbarColors overwrites both.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	// The list of tracks to be displayed
	private Playlist playlist;
	// Manager for downloaded audio tracks
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheListener;

	// A background task to sync the UI with the cache service
	private CacheSyncTask cacheSyncTask;

	// For managing the connection to AudioService
	private boolean serviceBinding = false;
	/**
	 * serviceBinding is true from bindService until the connection arrives and serviceBound after
	 * it, so onStart never binds twice; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
	 * between onStop and the next connection.
	 */
	private AudioService audioService;

	// For managing the connection to AudioCacheService
	private boolean cacheBound;

	// UI widgets
	protected LinearLayoutManager layoutManager;
	/**
	 * Every notifyDataSetChanged goes through this view's adapter, which refreshAdapter creates
	 * once and then only gives new playlists.
	 */
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * When true, refreshAdapter or the service connection plays track 0 once and clears it;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner then, and the flag is kept in the saved state across rotation.
	 */
	private boolean startProgressWhenReady;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True when the track list goes through the PlaylistManager (load, expand, save) rather than
	 * being built directly from resources; decided by Playlist.isExpandable on the type and file
	 * arrays and kept in the saved state.
	 */
	private boolean playlistExpandable;

	// Set to true if this activity is not destroyed during a configuration change
	private boolean retainingInstance;

	// Blinks the current time text for the Paused state
	private boolean blinkVisible = false;
	/**
	 * Posts UI work from other callbacks, such as the metadata and stream-stats listeners, onto
	 * the main thread's queue.
	 */
	private final Handler handler = new Handler();
	/**
	 * BlinkController runs this task while blinking; each call flips blinkVisible, so the time
	 * text alternates between shown and hidden, and stopBlinking forces it back to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// The initial rotation
	private int initialRotation = -1;

	// Index of the track to be autoplayed when the service connects, or -1 if not set
	private int autoPlayTrack = -1;

	/**
	 * Tells the base activity to show its toolbar for this screen.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * -1 stands for "no color" for both arguments. A real primary color paints the music_controls
	 * bar background; the secondary value is then passed on, and applyToolbarColors falls back to
	 * the theme's icon color when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// If the primary toolbar color changed, use it to paint the playback controls
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null)
            {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
		}
		applyToolbarColors(secondaryColor);
	}
	/**
	 * Uses one color for play, pause, previous, next, title and both times, and a secondary color,
	 * derived from the toolbar style against the primary one, for the shuffle and repeat
	 * indicators; the two update methods later recolor the indicators for the active mode.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			// No color given, so take it from the toolbar theme
			int styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
			if (styleResId != 0)
			{
				primaryColor = ThemeUtils.getIconColor(ThemeUtils.getStyle(this, styleResId));
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}

		// With no toolbar_theme style the secondary color equals the primary one, and the
		// indicators can no longer show active against inactive by color.
		secondaryColor = primaryColor;
		int styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
		if (styleResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getStyle(this, styleResId), primaryColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	/*** Activity Overrides ***/

	// Context menu groups
	private static final int ID_GROUP_RINGTONE = 1;
	/**
	 * Each context-menu entry uses one of these as its group id and the track position as its item
	 * id, which is how onContextItemSelected knows both. The ringtone, notification and alarm ids
	 * also serve as permission request codes.
	 */
	private static final int ID_GROUP_NOTIFICATION = 2;
	private static final int ID_GROUP_ALARM = 3;
	private static final int ID_GROUP_SHARE = 4;
	private static final int ID_GROUP_SHOW_DETAILS = 6;
	private static final int ID_GROUP_CACHE_PLAY_DOWNLOAD = 11;
	private static final int ID_GROUP_CACHE_DOWNLOAD = 12;
	private static final int ID_GROUP_CACHE_CANCEL = 13;
	private static final int ID_GROUP_LISTEN = 14;
	private static final int ID_GROUP_PLAY = 15;
	private static final int ID_GROUP_PAUSE = 16;
	private static final int ID_GROUP_STOP = 17;
	private static final int ID_GROUP_RESTART = 18;
	private static final int ID_GROUP_CACHE_REMOVE = 19;

	/**
	 * Local broadcasts stay inside this app's process; all three receivers are registered and
	 * unregistered through this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores dialog and title state, and then either waits for
	 * a manager already at work, starts a playlist load, or builds the playlist straight from
	 * resources. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio351032_activity_title);

		// With setInflatedId(View.NO_ID) the inflated root keeps the id set in its own layout
		// instead of being given a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain this recycler: it is dereferenced at once here and without null
		// checks in many later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; it is used with AppInfo.getName for the fallback share
		// text.
		if (appNameIndex == -1)
		{
			appNameIndex = AppInfo.getNameIndex(this);
		}

		// Restore the saved state, if available
		boolean isShowingDialog = false;
		// isShowingDialog becomes true when the track-info dialog was open or a metadata request
		// was still running, which later forces a fresh playlist load with max age zero.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isShowingDialog = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// Restore the metadata item if it was not completed
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info request was still running; the progress
			// dialog is prepared again for it, and onPrepareDialog restarts the fetch.
			if (pendingItem != null)
			{
				isShowingDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is put back in the view at once, so it shows before the service has
			// reconnected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Track to be started once the service is connected
		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlayTrack (-1 means none) is consumed once, by refreshAdapter or by the service
			// connection, whichever first finds both a playlist and a bound service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every creation, so it does not carry over a configuration change.
		autoPlayPending = false;
		// A manager already loading or expanding, for example across a rotation, will broadcast
		// its result, so no second request is sent.
		if (!Audio351032_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio351032_track_types, R.array.Audio351032_track_files);

			// Fetch a new playlist
			if (playlistExpandable)
			{
				// The refresh menu item is offered only for lists that can be expanded again.
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS;
				// it drops to zero when a dialog is being restored.
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || isShowingDialog)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist is not expandable, so refresh the adapter with the full list of tracks
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built from the four resource arrays with the current modes. The id is the class
				// name, the same value expandPlaylist sets, and it is what the download-and-play
				// intent sends as PLAYLIST_ID.
				expander.path = "Audio351032/playlist_822831_450419_351032";
				expander = expander.addTracks(this,
						R.array.Audio351032_track_files,
						R.array.Audio351032_track_titles,
						R.array.Audio351032_track_descriptions,
						R.array.Audio351032_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy the expandable flag still has to be
				// worked out; after a configuration change it came from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio351032_track_types, R.array.Audio351032_track_files);
			}
			// If the PlaylistManager is expanding, start the progress spinner
			if (Audio351032_PlaylistManager.isExpanding(this))
			{
				// Only expansion shows the spinner; a load in progress shows nothing.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save initial rotation
	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation is saved once at creation and not updated when the device turns.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take colors from the toolbar theme until a toolbar swatch
		// arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a preference changed on another screen takes effect on return.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			// The player service is only bound here; it keeps playing after onStop only if
			// something also started it, as playTrack and the control buttons do with
			// startService.
			Intent i = new Intent("com.mivorio.dev450419.app822831.audio.action.START", null,
					this, AudioService.class);
			i.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to AudioCacheService, started as well so downloads go on after the screen closes
		if (!cacheBound)
		{
			// startService before bindService keeps the cache service alive after unbinding, so
			// downloads go on once the screen closes.
			Intent i = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.START", null,
					this, AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver field is null after onStop, so these blocks register again on every
			// start and at most once while started.
			IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED");
				filter.addAction("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED");
				filter.addAction("com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED");
				filter.addAction("com.mivorio.dev450419.app822831.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev450419.app822831.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Only expandable lists are re-checked. An EXPANDED status fetches a fresh expansion and a
	 * SAVED status reloads the file with the 24-hour age; any other status leaves the current list
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdBannerHelper.refresh();

			PlaylistStatus currentStatus = Audio351032_PlaylistManager.getStatus(this);
			if (currentStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (currentStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and current track before the screen can be destroyed, so
		// refreshAdapter can scroll back to it.
		savePlaylistState();

		// Pairs with onRetainCustomNonConfigurationInstance, which sets it during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the current playlist, in case it changed
		if (playlistExpandable)
		{
			// Skips the save while the manager is already saving or expanding, since that run
			// writes the file itself.
			if (!Audio351032_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			// Cancels any running cache pass before the services are unbound, so no pass goes on
			// against a closed screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from AudioService
		if (serviceBound || serviceBinding)
		{
			// Also unbinds a binding still in progress, so a connection that never arrived does
			// not leave a bound service behind.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from AudioCacheService
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Release broadcast receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null titleView makes the next updateControls write the now-playing title again; a null
		// seekBar is looked up again by updateControls or resetSeekBar.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Release resources needed by the metadata task
		if (pendingTask != null)
		{
			// The metadata task is cancelled before super.onDestroy so its listener does not run
			// against a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Dropping the reference keeps this activity from holding the service after it is gone.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being destroyed for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save any track data still being processed
		if (pendingItem != null)
		{
			// Saved only while a track-info request is still running; onCreate then restores the
			// dialog state with it.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key name must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view, so the description reopens where
		// the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Ask the PlaylistManager to expand the playlist and save it afterwards
	private void expandPlaylist()
	{
		// The reply arrives as PLAYLIST_EXPANDED or ERROR on the PlaylistManagerReceiver.
		Intent i = new Intent("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio351032_PlaylistManager.class);

		// This playlist holds only path, modes and id; it becomes the manager's current playlist,
		// and the track resource ids travel in the intent.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio351032/playlist_822831_450419_351032";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.playlistMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.id = this.getClass().getName();
		Audio351032_PlaylistManager.setCurrentPlaylist(pe.build());
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351032_track_files);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351032_track_titles);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351032_track_descriptions);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351032_track_types);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351032_playlist.json");
		// Asks the manager to write Audio351032_playlist.json once expansion finishes, which is
		// why the EXPANDED handler does not save.
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// Runs after the request is sent; when the menu does not exist yet, the spinner is only
		// remembered and started later.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
	 * saved listIndex, and then carries out a pending autoplay once a playlist and the service are
	 * both present.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio351032));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}
		// Restore the list position from preferences
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// listIndex comes from the activity-private preferences written by savePlaylistState; 0 is
		// used when none is saved.
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// If a valid playlist is ready to be played, do it now
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped or paused on another playlist;
				// a playing service, or this playlist paused, is left alone. Either way the
				// request is used up: with the service paused on this list and autoPlayTrack 3,
				// nothing plays and autoPlayTrack goes back to -1.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThis))
				{
					// Nothing is playing, or another playlist is paused - start playing
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThis))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions from the adapter mean no row and are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Moves the playlist to the position, gives the service this playlist and starts playback
	 * through startService with TRACK_INDEX, so playback outlives the binding. The service steps
	 * run only when the adapter has an item at the position and the service is bound; otherwise
	 * only the playlist's current track moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentTrack(position);
		}

        // Assumes recyclerView was set in onCreate; the track is read through the adapter rather
        // than the playlist.
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (pa != null) ? (AudioItem) pa.getItem(position) : null;

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Autoplay is turned off because the explicit play intent below names the track to
			// start.
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", position);

			startService(i);
			
			// A null titleView makes the next updateControls write the new track's title.
			titleView = null;
			// When the service was not bound yet, binding with the play intent leads to
			// onServiceConnected, which updates the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named preferences file, while the list position and
	 * current track go to the activity's own preferences.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev450419.app822831.AudioActivity", MODE_PRIVATE);
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null)
		{
			// The default is OFF; valueOf throws IllegalArgumentException if the stored text is
			// not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks run only when no preferences object was returned.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null)
		{
			// The default is SEQUENTIAL, and unknown stored text makes valueOf throw.
			shuffleMode = Playlist.PlaylistMode.valueOf(
					sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.playlistMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getPlaylistMode();
				}
				else
				{
					shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * mode and shows speechText when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String speechText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the current repeat mode
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the file synchronously, so the mode is stored before the toast
				// shows.
				preferencesEditor.commit();
			}
		}

		if (speechText != null && speechText.length() > 0)
		{
			showToast(speechText);
		}
	}
	
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String speechText)
	{
		Playlist sp = null;
		if (playlist != null)
		{
			playlist.playlistMode = shuffleMode;
			// Shuffling reorders the local playlist at once; switching back to SEQUENTIAL does not
			// reorder here.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			sp = audioService.getPlaylist();
		}
		if (sp != null)
		{
			sp.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// The service's playlist is shuffled again only when its order differs from the
				// local one, so a list that already has the local order keeps it.
				if (playlist == null || !sp.hasSameOrder(playlist))
				{
					sp.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Rows are redrawn because shuffling changes their order.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}

		// Save the current shuffle mode
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
			}
		}

		if (speechText != null && speechText.length() > 0)
		{
			showToast(speechText);
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the playlist's player
	 * state name and its current track index to the activity's preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// RecyclerView.NO_POSITION is returned when no row is completely visible, for example
			// on an empty list.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION)
			{
				listPosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", listPosition);
					if (playlist != null)
					{
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/*** Options Menu ***/

	private boolean needRefreshAction;

	/**
	 * Inflates the options menu, puts the share action on the bar with an icon, and keeps the
	 * refresh item only for lists that can be expanded again; refreshMenuItem is what the spinner
	 * methods drive.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Stored so startRefreshAnimation and stopRefreshAnimation can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the spinner if it was requested before the menu existed
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Cleared so the spinner methods leave the removed item alone and only remember
			// requests.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Passes the inflater and false to an overload of the base class.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown, using the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int resId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(resId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// OFF, and any mode not listed in the switch, keeps the repeat_mode_off entry
				// checked.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = submenu.findItem(resId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the items it handles; otherwise the base class gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Jumps only when the service holds this playlist and is active, because otherwise
				// the playlist's current index may not be what is playing.
				if (isPlayingThisPlaylist() && audioService.isActive())
				{
					layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Stores the scroll position first so refreshAdapter can go back to it when the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The repeat entries need a playlist; the shuffle entries below are not marked
			// handled, so after changing the mode the item still goes to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Built in order: the service's now-playing text plus the URL of a remote item;
				// else the text for the playlist's current track; else the app's name. For
				// example, now playing "Song" from a remote URL gives the listening_to text for
				// "Song" followed by a space and the URL.
				String shareText = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += ai.url;
					}
				}
				else if (playlist != null && playlist.getCurrentTrackIndex() != -1)
				{
					shareText = formatListeningText(playlist.getCurrentTrack());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			default:
				break;
		}

		// Returns true for handled items; others go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/*** Context Menu ***/

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is bound, a playlist exists and the service holds the same
		// playlist; most controls, broadcasts and the cache pass check this.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Starts a new cache pass, cancelling one that is still running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		// A new task object each time, because an AsyncTask can execute only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	/**
	 * Every entry uses the action group as its group id and the position as its item id.
	 * addTrackEntries adds the play, pause and cache entries for the row; the cache service is
	 * passed only while bound.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu ctxMenu, int position)
	{
		// Positions outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem ai = playlist.getTrack(position);
		if (ai != null)
		{
			ctxMenu.setHeaderTitle(ai.title);
			ctxMenu.add(ID_GROUP_SHOW_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			addTrackEntries(ctxMenu, position, ai, isPlayingThisPlaylist() && playlist.isCurrentTrack(position),
					audioService, cacheBound ? cacheService : null);
		}
		else
		{
			ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio.
		if (ringtoneMenuEnabled && hasTelephony())
		{
			ctxMenu.add(ID_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			ctxMenu.add(ID_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			ctxMenu.add(ID_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			ctxMenu.add(ID_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set when the menu was built; -1 means an entry not
		// built here.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case ID_GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// The write-settings permission is needed first; once it is granted, the
					// storage permission step follows, and it calls setTrackAsSound.
					if (canWriteSettings()) {
						requestStoragePermission(ID_GROUP_RINGTONE, position);
					} else {
						requestSettingsPermission(ID_GROUP_RINGTONE, position);
					}
				}
				return true;
			case ID_GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(ID_GROUP_NOTIFICATION, position);
					}
					else
					{
						requestSettingsPermission(ID_GROUP_NOTIFICATION, position);
					}
				}
				return true;
			case ID_GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(ID_GROUP_ALARM, position);
					}
					else
					{
						requestSettingsPermission(ID_GROUP_ALARM, position);
					}
				}
				return true;
			case ID_GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem ai = playlist.getTrack(position);
						if (ai != null)
						{
							String shareText = formatListeningText(ai);
							// formatListeningText returns "" for a track with no title and no URL,
							// and the app-name text is shared then.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			case ID_GROUP_CACHE_PLAY_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem ai = playlist.getTrack(position);
					// Only cacheable, non-stream tracks can be downloaded; other tracks are
					// ignored silently.
					if (ai != null && ai.isCacheable() && !ai.type.isStream())
					{
						// A unique request code keeps this PendingIntent from matching, and so
						// replacing, the one made for another track.
						int requestCode = UniqueIdGenerator.next();
						Playlist p = playlist;
						String title = ai.title;

						// Intent that plays the track once it has been downloaded
						Intent playIntent = new Intent("com.mivorio.dev450419.app822831.audio.action.PLAY",
								null, this, AudioService.class);
						// TRACK_INDEX and PLAYLIST_ID let the player start the right track once
						// the download ends, even if this screen is gone by then.
						playIntent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							playIntent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_MANAGER_PREFIX",
								Audio351032_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev450419.app822831.extra.TITLE", title);
						}
						// The load intent below names this file; a fixed list is not saved elsewhere.
						if (!playlistExpandable)
						{
							// A fixed list is not saved anywhere else, so it is written now for
							// the load intent to read.
							savePlaylist();
						}
						Intent loadIntent = Audio351032_PlaylistManager.createLoadIntent(this, "Audio351032_playlist.json");
						// The player gets a way to reload this playlist from the file through the
						// manager, wrapped in a PendingIntent with its own unique code.
						playIntent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (cacheService != null)
							{
								// Hands the play PendingIntent to the cache service, which holds
								// it until the download completes.
								cacheService.download(ai.url, false, true, pendingIntent);
							}
							else
							{
								// Without a bound cache service the request goes through an
								// intent, with AUTOPLAY and the same PendingIntent.
								Intent i = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", ai.url);
								i.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			case ID_GROUP_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem ai = playlist.getTrack(position);
					if (ai != null && ai.isCacheable() && !ai.type.isStream())
					{
						if (cacheService != null)
						{
							// Plain download with no playback afterwards; the intent path below
							// sends AUTOPLAY false.
							cacheService.download(ai.url);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", ai.url);
							i.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				return true;
			}
			case ID_GROUP_CACHE_CANCEL:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem ai = playlist.getTrack(position);
					if (ai != null)
					{
						// Cancelling needs the bound service; there is no intent fallback.
						cacheService.cancelDownload(ai.url);
					}
				}
				return true;
			}
            case ID_GROUP_CACHE_REMOVE:
            {
            	if (playlist != null)
            	{
					AudioItem ai = playlist.getTrack(position);
					if (ai != null)
					{
						if (cacheService != null)
						{
							// Deletion works both bound and through a DELETE intent.
							cacheService.deleteCached(ai.url);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", ai.url);
							startService(i);
						}
					}
            	}
            	return true;
            }
            // Listen and play take the same path as tapping the row.
            case ID_GROUP_LISTEN:
            case ID_GROUP_PLAY:
            {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				return true;
            }
            case ID_GROUP_PAUSE:
            {
            	if (audioService != null)
            	{
					// Pause and stop act only on the track that is current in the playlist the
					// service is playing, so choosing them on another row does nothing.
					if (playlist != null && isPlayingThisPlaylist() && playlist.isCurrentTrack(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
            	}

            	return true;
            }
            case ID_GROUP_STOP:
            {
            	if (audioService != null)
            	{
            		if (playlist != null && isPlayingThisPlaylist() && playlist.isCurrentTrack(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
            	}

            	return true;
            }
            case ID_GROUP_RESTART:
            {
            	if (audioService != null && playlist != null)
            	{
					boolean changed = false;
					// The current track seeks to zero live; any other track only has its stored
					// cache position reset, which needs the cache service.
					if (isPlayingThisPlaylist() && playlist.isCurrentTrack(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getTrackUrl(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getTrackUrl(position), 0);
						changed = true;
					}
					// Redrawn so each row can show its reset position.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
            	}

            	return true;
            }
            case ID_GROUP_SHOW_DETAILS:
            {
				if (playlist != null)
				{
					AudioItem ai = playlist.getTrack(position);
					if (ai != null)
					{
						ai.type.isStream();
						// The progress dialog's prepare step reads pendingItem and starts the
						// right metadata fetch.
						pendingItem = ai;
						showDialog(DIALOG_PROGRESS_INFO);
					}
				}
            	return true;
            }
			default:
				// Don't consume the event in this case
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Stores the request and, without storage permission, shows a rationale dialog or asks the
	 * system directly, using the group id as request code; the answer comes back in
	 * onRequestPermissionsResult. With permission already granted it sets the sound at once and
	 * clears the pending state.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, storagePermission)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode rather than the argument,
										// because the dialog answer arrives later.
										ActivityCompat.requestPermissions(Audio351032.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{ storagePermission },
						requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case ID_GROUP_RINGTONE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case ID_GROUP_NOTIFICATION:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ID_GROUP_ALARM:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because no permission callback will follow in this path.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back-button and outside-touch dismissals.
	 */
	private void showPermissionDialog(String message,
                               DialogInterface.OnClickListener onClickListener,
                               DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	/**
	 * Only the first grant result is checked, since each request asks for one permission. The
	 * pending state is cleared afterwards in every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		switch(requestCode)
		{
			case ID_GROUP_RINGTONE:
				// The position comes from pendingTrackIndex, saved before the request was made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ID_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ID_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants write-settings
                                // access to this package; request code 50 is matched in
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev450419.app822831"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Before Android 6.0 the permission is granted at install, so there is nothing to check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/*** Dialogs and Progress Displays ***/

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS_INFO = 3;

	/**
	 * True while the track-info dialog is shown; the dialog's OK and cancel listeners clear it,
	 * and it is kept in the saved state.
	 */
	boolean showingTrackInfo;
	// Keeps the same bad HTML from being fetched twice in a row
	volatile String lastBadUrl;
	/**
	 * These trackInfo fields hold the text the dialog shows; onSaveInstanceState keeps them so a
	 * recreated dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description area, reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Mirrors the title text set by setTrackTitle, so it can be saved and compared with the
	 * no_track placeholder.
	 */
	private String statusText;

	// The running metadata task and the item it was started for
	MetadataTask pendingTask;
	/**
	 * The item whose details are being fetched; set before the progress dialog shows and cleared
	 * when the result arrives or the dialog is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The pending fields are cleared at once, while the dialog swap is posted to the handler so it
	 * runs on the main thread's queue.
	 */
	void onTrackInfoLoaded(final AudioItem ai, final StreamStats stats)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_INFO);
					fillTrackInfo(ai, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(ai.url);
				}
			});
		}
	}

	/** Drops the finished metadata request, as the inline callbacks do before filling the fields. */
	void clearTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/** Called once the trackInfo fields are set: the dialog opens at the top. */
	void applyTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/** Shows the trackInfo fields in the track-info view, as onPrepareDialog does for dialog 2. */
	void updateTrackInfoUi()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			fillTrackInfoView(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription);
		}
	}
	/**
	 * With no stats, or the empty stats, only the item's title shows; otherwise the server's song
	 * title is added after two line separators, and a five-line status block fills the Shoutcast
	 * field. For example, item "Radio" with song "Tune" gives a title of "Radio", a blank line,
	 * then "Tune". Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem ai, StreamStats stats)
	{
		if (stats == null || stats == StreamStats.empty())
		{
			// Just display what we know from AudioItem
			trackInfoTitle = ai.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			String metadataTitle = stats.getSongTitle();
			if (metadataTitle.length() > 0)
			{
				// Display the title as reported by the server
				trackInfoTitle = ai.title + newline + newline + metadataTitle;
			}
			else
			{
				trackInfoTitle = ai.title;
			}

			StringBuilder sb = new StringBuilder();
			// Any non-zero serverStatus is shown as online.
			sb.append(getString(stats.serverStatus != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(getString(R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_peak_listeners,
					stats.peakListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_max_listeners,
					stats.maxListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_bitrate,
					stats.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ai.description;
	}
	/**
	 * True for a non-null URL other than the last one that gave no statistics; a null URL is never
	 * fetched.
	 */
	private boolean isNewUrl(String url)
	{
		if (url != null && !url.equals(lastBadUrl))
		{
			return true;
		}
		return false;
	}

	/**
	 * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Dialogs created here are cached by the activity and prepared again on each show, so their
	 * content is set in onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
                dialog = builder
						.setCancelable(true)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the spinner stops a running fetch and drops the dialog so it is built
				// again next time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the metadata task
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every show of a managed dialog, so the fields are copied into the views each time
	 * and the progress dialog starts its fetch here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// A stale dialog shown by the activity after the flag was cleared is left
				// unchanged.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}

				View view = trackInfoView;
				TextView tv;
				View v;
				String text;
				int visibility;

				tv = (TextView)view.findViewById(R.id.title_text);
				if (tv != null)
				{
					text = trackInfoTitle;
					if (text != null && text.length() > 0)
					{
						tv.setText(text);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, Shoutcast and description each hide their heading, divider
				// and text together when empty, so no empty section shows.
				text = trackInfoArtist;
				visibility = View.GONE;
				if (text != null && text.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				v = view.findViewById(R.id.artist_heading);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				v = view.findViewById(R.id.artist_line);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				tv = (TextView)view.findViewById(R.id.artist_text);
				if (tv != null)
				{
					tv.setVisibility(visibility);
					if (visibility != View.GONE)
					{
						tv.setText(text);
					}
				}
				
				text = trackInfoAlbum;
				visibility = View.GONE;
				if (text != null && text.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				v = view.findViewById(R.id.album_heading);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				v = view.findViewById(R.id.album_line);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				tv = (TextView)view.findViewById(R.id.album_text);
				if (tv != null)
				{
					tv.setVisibility(visibility);
					if (visibility != View.GONE)
					{
						tv.setText(text);
					}
				}
				
				text = trackInfoYear;
				visibility = View.GONE;
				if (text != null && text.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				v = view.findViewById(R.id.year_heading);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				v = view.findViewById(R.id.year_line);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				tv = (TextView)view.findViewById(R.id.year_text);
				if (tv != null)
				{
					tv.setVisibility(visibility);
					if (visibility != View.GONE)
					{
						tv.setText(text);
					}
				}
				
				text = trackInfoShoutcast;
				visibility = View.GONE;
				if (text != null && text.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				v = view.findViewById(R.id.shoutcast_heading);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				v = view.findViewById(R.id.shoutcast_line);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				tv = (TextView)view.findViewById(R.id.shoutcast_text);
				if (tv != null)
				{
					tv.setVisibility(visibility);
					if (visibility != View.GONE)
					{
						tv.setText(text);
					}
				}
				
				text = trackInfoDescription;
				visibility = View.GONE;
				if (text != null && text.length() > 0)
				{
					visibility = View.VISIBLE;
				}
				v = view.findViewById(R.id.description_heading);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				v = view.findViewById(R.id.description_line);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
				tv = (TextView)view.findViewById(R.id.description_text);
				if (tv != null)
				{
					tv.setVisibility(visibility);
					if (visibility != View.GONE)
					{
						tv.setText(text);
						
						// Restore the saved scroll position once the dialog is laid out
						ScrollView sv = (ScrollView)view.findViewById(R.id.scrollview);
						// Posted so the scroll waits until the dialog is laid out; scrollTo before
						// layout would have no content height to scroll in.
						if (sv != null)
						{
							sv.post(new Runnable(){ @Override
							public void run(){ sv.scrollTo(0, trackInfoScrollY); } });
						}
					}
				}
				break;
			case DIALOG_PROGRESS_INFO:
				final AudioItem ai = pendingItem;
				// Without an item there is nothing to fetch; removal is posted so it runs after
				// the show that triggered this prepare.
				if (ai == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_PROGRESS_INFO);
							}
						});
					}
					break;
				}

				// Streams get live server statistics, not file tags.
				if (ai.type.isStream())
				{
					// A URL equal to lastBadUrl is not fetched again; the dialog shows only what
					// the item itself has.
					if (isNewUrl(ai.url))
					{
						pendingItem = ai;

						StreamMetadataTask metadataTask = new StreamMetadataTask(new OnStreamStatsListener()
						{
							@Override
							public void onStreamStatsLoaded(StreamStats stats)
							{
								// A page that gave no statistics is the last bad one, as
								// Audio351032_StreamStatsListener records it
								if (stats == StreamStats.empty())
								{
									// Stats that come back empty mark this URL as bad, so the next
									// request for it is answered without a fetch.
									lastBadUrl = ai.url;
								}
								onTrackInfoLoaded(ai, stats);
							}
						});
						// Kept so a cancel or onDestroy can stop the fetch.
						pendingTask = metadataTask;
						metadataTask.execute(ai.url);
					}
					else
					{
						// Skip fetching from a known bad URL
						onTrackInfoLoaded(ai, StreamStats.empty());
					}
					break;
				}

				// Files get their tags from an asset or a URL, and the shared listener below fills
				// the dialog fields.
				pendingItem = ai;
				OnMetadataLoadedListener listener = new OnMetadataLoadedListener()
				{
					@Override
					public void onMetadataLoaded(String title, String album, String artist, String year)
					{
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS_INFO);
						// An empty tag title falls back to the item's own title.
						trackInfoTitle = (title != null && title.length() > 0) ? title : ai.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = ai.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (ai.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;

					try
					{
						// The asset name is prefixed with the playlist's folder when it has one;
						// for example, folder "audio" and url "a.mp3" open "audio/a.mp3".
						String filename = ai.url;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
						{
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetTask.execute(afd);
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the dialog still shows the item's own
						// title and description.
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Show what is known without the file's metadata
									removeDialog(DIALOG_PROGRESS_INFO);
									fillTrackInfo(ai, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					UrlInfoTask urlTask = new UrlInfoTask(listener);
					pendingTask = urlTask;
					urlTask.execute(ai.url);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The settings screen's result code is not used; canWriteSettings shows whether access was
        // granted.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With access now granted, the same request goes on to the storage permission
                // step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports no phone type; a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephony = false;
		}
		return hasTelephony;
	}
	/**
	 * Needs mounted external storage, a valid index and a non-stream track, and refuses a ringtone
	 * on devices without telephony. The work itself goes to SetRingtoneService, whose result comes
	 * back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setTrackAsSound(int position, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem ai = null;
			if (playlist.isValidIndex(position))
			{
				ai = playlist.getTrack(position);
			}
			if (ai != null)
			{
				if (ai.type.isStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist's folder and the RingtoneManager
					// type.
					intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	private String getSoundTypeName(int soundType)
	{
		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Callers only pass the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	// Builds the "listening to" text for sharing a track
	private String formatListeningText(AudioItem ai)
	{
		// Builds "title (album, artist, year)" with whichever parts exist, then adds the URL for
		// remote items. For example, title "Song", artist "Band", year "1999" and no album give
		// "Song (Band, 1999)". A missing title falls back to the bare URL, and an empty result
		// returns "".
		StringBuilder shareText = new StringBuilder();
		if (ai != null)
		{
            String listeningTo = ai.title;
            if (listeningTo != null && listeningTo.length() > 0)
            {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningTo += " (";
                    if (hasAlbum)
                    {
                        listeningTo += album;
                        if (hasArtist)
                        {
                            listeningTo += ", " + artist;
                            if (hasYear)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        listeningTo += artist;
                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                shareText.append(listeningTo);

                if (ai.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText.append(" ");
                    }
                    shareText.append(ai.url);
                }
            }
            else if(ai.url != null && ai.url.length() > 0)
            {
                shareText.append(ai.url);
            }
		}
		// The listening_to wrapper is applied only when there is text to wrap.
		return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText.toString());
	}

	/**
	 * Handles the control-bar buttons; play, pause and stop go to the service as startService
	 * intents so playback outlives the binding.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the playlist's current track, or 0 without a playlist; the index is
				// sent as it is.
				i.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentTrackIndex() : 0);
				i.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist it moves the player; otherwise only the local
			// playlist's selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode shows a toast naming the
			// new state.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Manages the connection with the AudioService
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Fills audioService from the binder, marks it bound, refreshes the controls, adopts or
		// hands over the playlist, and then carries out a pending autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();

			// A service already paused on connect shows the paused state at once.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// If the service already has this playlist, use its copy
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted when it is the same playlist and left
				// alone when it is a different one; an empty or missing one is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Using the service's copy keeps the screen and the player on the same
						// playlist object and current track.
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Update the adapter with the current list
						PlaylistAdapter pa = ((PlaylistAdapter) recyclerView.getAdapter());
						if (pa != null)
						{
							pa.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// If there is no service playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike refreshAdapter, this path plays the requested track without checking the
				// player state.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refresh button states
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Manages the connection with the AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Merges the shared cache file first and then makes this screen's file current, before
			// the first cache pass.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentCache("Audio351032_cache.dat");
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Updates the seekbar and time display once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the bar and time from the service and schedules itself again a second later
		// only while playing, so the loop ends by itself on pause or stop.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						// -1 means no position; the bar clamps the value to its minimum and the
						// time shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge goes with the
	 * request as MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.action.LOAD", null,
				this, Audio351032_PlaylistManager.class);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME",
				"Audio351032_playlist.json");
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(i);
	}
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.action.SAVE", null,
				this, Audio351032_PlaylistManager.class);
		i.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME",
				"Audio351032_playlist.json");
		// The playlist goes to the manager as its static current playlist before the SAVE request,
		// because the intent carries only the file name.
		Audio351032_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	// Hands the new playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Keeps the service on the track it is playing when a reloaded copy of the same playlist
		// arrives. A different service playlist makes it return without touching the service.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				// When the contents differ, the current index must be found again in the loaded
				// list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentTrackIndex();
					// The service's own index is trusted only when it points at the item the
					// player really has.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getTrack(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem servicePlaylistTrack = audioService.getCurrentItem();
						if (servicePlaylistTrack != null)
						{
							// The item is looked up first as an item and then by URL; for example,
							// a current "b.mp3" at index 2 in the service's list and at index 4 in
							// the loaded one sets the loaded list to 4.
							currentTrackIndex = loadedPlaylist.indexOf(servicePlaylistTrack);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = loadedPlaylist.indexOfUrl(servicePlaylistTrack.url);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentTrackIndex))
					{
						loadedPlaylist.setCurrentTrack(currentTrackIndex);
					}
				}
				// Make sure the new playlist has the same player state as the service
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// The service gets the loaded list with its player state copied over, starting from
			// position 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String localFile)
	{
		// False for a missing cache service, a null or empty name, or a file absent from the cache
		// service's local path.
		return cacheService != null && localFile != null && localFile.length() > 0
				&& new File(cacheService.getLocalPath(localFile)).exists();
	}

	/*** Various UI functions ***/

	private void updateModeIndicators()
	{
		// Both indicators are drawn from the modes stored in preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Does nothing until setCurrentTime has looked up currentTimeView; when it acts, the time
		// text is forced visible again.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(boolean hasTrack)
	{
		// The pause button shows only when a track is active and the service holds this playlist;
		// in every other case the play button shows.
		boolean isThisPlaylist = (hasTrack && isPlayingThisPlaylist() == true);
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Looks the seek bar up again on each call, enables it only for this playlist, sets its max
     * and progress from the service, starts the one-second updater while playing, and routes user
     * drags to seekTo.
     */
    private void updateControls()
    {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
        	return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {
			seekBar.setEnabled(true);

	        if (audioService.isActive())
	        {
	        	seekBar.setMax(audioService.getDuration());

				// The title is written only after titleView was cleared, for example by onStop or
				// playTrack, so a newer broadcast title is not overwritten.
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
	        	int position = audioService.getCurrentPosition();
	        	if (position != -1)
	        	{
	        		seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
	        	}
	        	else
	        	{
	        		seekBar.setProgress(0);
					setCurrentTime("0:00");
	        	}
	        	int duration = audioService.getDuration();
	        	if (duration != -1)
	        	{
					setTotalTime(TimeFormat.format(duration));
	        	}
	        	else
	        	{
					setTotalTime("0:00");
	        	}
	        	
	        	if (audioService.isPlaying())
	        	{
	        		// Update seekbar
	        		seekBar.postDelayed(progressUpdater, 1000L);
	        	}
	        }
	        else
	        {
	        	seekBar.setProgress(0);
	        }
	        // A new listener is set on each call; a drag seeks only while the service holds this
	        // playlist, though the time text follows the thumb either way.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			});

	        // Passes the playing state, so a paused player shows the play button.
	        updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
        	// With another playlist playing or no service bound, the bar cannot be dragged.
        	seekBar.setEnabled(false);
        }
    }

	private void updateShuffleIndicator(Playlist.PlaylistMode newMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other mode reset
			// the icon and use the secondary color.
			switch (newMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (newMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					// The theme color filter is replaced at once by the primary-color filter on
					// the next line, so all-tracks looks like the active repeat icon.
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Ignores empty text, so callers can pass null when no message is wanted.
	 */
	private void showToast(String text)
	{
	   	if (text != null && text.length() > 0)
	   	{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
	   	}
	}

	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
            refreshMenuItem.setActionView(R.layout.refresh_progress);
			// Shows the progress layout in place of the refresh icon; without a menu item the
			// request waits in startProgressWhenReady.
			startProgressWhenReady = false;
		}
		else
		{
			// Start it once the refresh menu item exists
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also drops any waiting request, so a spinner asked for before the menu existed is not
	 * started later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
            refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	private void setTrackTitle(String title)
	{
		// statusText is set even when no view exists yet, so the title survives in the saved
		// state.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	/**
	 * Caches the view on first lookup; before the controls exist the text is dropped.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

}
