/*
 * Shows a playlist of audio tracks in a list, plays them through a bound AudioService and keeps
 * each row's download and playback state in step through a bound AudioCacheService. Loading,
 * expanding and saving the playlist are handed to a separate playlist manager service, whose
 * results come back as local broadcasts that replace the shared playlist field and pass it on to
 * the player. The player reports state, position, now-playing text and errors through other local
 * broadcasts, which drive the seek bar, time labels, title and play/pause buttons. onStart binds
 * both services and registers every receiver, and onStop undoes each of those steps, so the work
 * between them assumes that order. Track details are fetched in the background while a progress
 * dialog (id 3) is shown, and are then displayed in a track-info dialog (id 2) whose fields
 * survive recreation through the saved instance state.
 */
package com.mivorio.dev450419.app822831;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as the click listener for its own transport buttons and as the adapter's track-click and
 * context-menu listener, so PlaylistAdapter calls straight back into onTrackSelected and
 * onCreateTrackContextMenu with row positions.
 */
public class Audio351053 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

	private static boolean resumeEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable always asks
	 * it about the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last palette color from onToolbarSwatchReady, painted behind the music controls; it is only
	 * stored when the callback passes something other than -1.
	 */
	private int swatchColor;
	@Override
	protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * -1 means the name index has not been looked up yet; onCreate fills it once from AppInfo, and
	 * the share paths pass it to AppInfo.getName for fallback text.
	 */
	int appId = -1;
	@Override
	protected String getActivityTitleForAnalytics() {return getString(R.string.Audio351053_activity_title);}
	@Override
	protected String getActivityTypeForAnalytics() {return "Audio";}
	@Override
	protected boolean isDetailActivity() {return false;}
	@Override
	protected boolean getHandleCustomWindowColor() {return false;}
	@Override
	protected boolean isToolbarEnabled() {return true;}
	@Override
	protected void setContentView() {setContentView(R.layout.audio_main);}
	/**
	 * Last text given to setTitleText, even when no title view exists. It is saved across
	 * recreation, and the receiver compares it with the no_track string to decide whether a
	 * stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy, so most callers check it
	 * before use.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheListener cacheListener;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache pass now running, if any; startCacheSync cancels it before starting a new one and
	 * onStop cancels it, so no two passes run at once from this screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Layout of the track-info dialog, inflated anew each time onCreateDialog builds dialog 2;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, kept across recreation; it is reset to 0 whenever
	 * new info arrives, so a new track opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * These six fields hold what dialog 2 shows. applyTrackInfo writes them, the instance state
	 * carries them over, and onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching; it is saved under "GettingTrackInfo", so onCreate
	 * treats a restored, non-null value as a fetch that was still under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch for dialog 3; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * URL of the last stream whose stats came back empty; isNewUrl compares against it, and
	 * volatile makes a write from any thread visible to later reads.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist that must go through the manager; it
	 * selects load/expand instead of building the list in place, and it gates the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the playlist and the player service are ready;
	 * it is cleared after one attempt.
	 */
	private boolean autoPlayFirst;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set by onRetainCustomNonConfigurationInstance while the activity is being recreated for a
	 * configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only when needRefresh is set; it is null until the menu has been
	 * built, which is why showRefreshing may have to defer.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * shows it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * carried over in the saved state.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. onServiceConnected may swap it for the service's own
	 * instance when both describe the same list, so from then on the screen and the player share
	 * one object.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Which sound a permission request is pending for: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. It is also passed as the runtime-permission request code, so the result callback maps
	 * it back.
	 */
	private int requestCode = -1;
	/**
	 * Row index of the track waiting for that permission; it is cleared to -1 together with
	 * requestCode on every outcome.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track to play from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayFirst and is cleared once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One reused Toast, so quick repeated taps replace the message instead of queueing new toasts.
	 */
	private Toast toast = null;
	/** The starting colors until applyColors replaces them. */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the inactive shuffle and repeat icons; applyColors derives it from accentColor
	 * through the toolbar theme.
	 */
	private int dimColor = 0xDFFFFFFF;
	/**
	 * playerBound is true only between onServiceConnected and unbinding; binding is true from
	 * bindService until onStop, so onStop unbinds even a bind that has not connected yet.
	 */
	private boolean playerBound = false;
	private boolean binding = false;
	/**
	 * These flags decide which sound and share entries the track context menu offers, and they are
	 * checked again when an entry is chosen.
	 */
	private boolean ringtoneMenu = true;
	private boolean notificationMenu = true;
	private boolean alarmMenu = true;
	private boolean shareMenu = true;
	/**
	 * When true the share action is pinned to the toolbar; otherwise it is removed from the
	 * options menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink step applies to the current-time label; each run flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the looper of the thread that builds the activity, the main thread, so
	 * runnables posted from metadata callbacks change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded at creation from the default display; it stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * True only when the cache service is bound, the path is non-empty and the local file it maps
	 * to exists; a null or empty path returns false without asking the service.
	 */
	private boolean isCached(String path) {
		return cacheService != null && (path != null) && (path.length() > 0)
				&& new File(cacheService.getLocalPath(path)).exists();
	}


	/**
	 * Fills the fields read by onPrepareDialog for dialog 2. Artist, album and year are always
	 * blanked, so those sections are hidden. With StreamStats the station name is appended after
	 * two line breaks, for example "Title" + sep + sep + "Station".
	 */
	private void applyTrackInfo(AudioItem item, StreamStats data) {
		// Platform line separator; two of them put a blank line between the item title and the
		// station's song title.
		String separator = System.getProperty("line.separator");
		// The identity check against StreamStats.empty() covers the placeholder passed for a live
		// URL that is not refetched.
		if ((data == null) || (data == StreamStats.empty())) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			if (data.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + data.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Lists the server status (online when serverStatus is non-zero), current and unique
			// listeners, peak, maximum and bitrate, one per line, in the shoutcast section.
			trackInfoShoutcast = getString(data.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, data.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, data.maxListeners) + separator
					+  getString(R.string.metadata_bitrate, data.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item, so it shows for streams and files
		// alike.
		trackInfoDescription = item.description;
	}


	/**
	 * When the player connects, the two playlists are reconciled. An empty service receives this
	 * screen's list; a service holding the same list keeps its own instance, which the screen then
	 * adopts so both share one current track; a service playing another list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			// Controls are drawn first so the seek bar and title match playback that may already
			// be running; a paused player starts the time label blinking again.
			updateControls();
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.getTrackCount() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Auto-play is turned off when the playlist is handed over; any playback at
					// connect time comes only from the playTrack calls below.
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// The adapter is pointed at the service's instance so the row marked as
					// current follows the player.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track requested by the intent wins over autoPlayFirst, and both are cleared,
				// so a later reconnect does not start playback again. Example: AutoPlayTrack 3
				// plays row 3, then autoPlayTrack goes back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Redraws the shuffle and repeat icons once the service is known.
			refreshModes();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}

	};

	/**
	 * On connect, the shared cache index "audio_cache.dat" is merged into the service and this
	 * screen's own index file is selected before a sync pass runs, so rows show download state as
	 * soon as possible.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentCache("Audio351053_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the local flags are reset; cacheService keeps its last reference, so isCached
			// may still call it.
			cacheBound = false;
			cacheListener = null;
		}

	};


	/**
	 * Background pass over the playlist that reconciles each tracked URL's cache record with the
	 * files on disk and with what the player is doing. It returns true when any record changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the pass reads the activity's fields directly
		 * instead of copying them.
		 */
		Audio351053 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Two network-policy flags: the first decides whether a cached file counts as
				// usable, the second whether queued downloads may start in this pass.
				boolean cacheUsable = NetworkPolicy.isWifiOnly();
				boolean downloadAllowed = NetworkPolicy.isWifiAndCellular();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The player's current item is compared only when it plays this list;
					// otherwise AudioItem.empty() is compared, so that rows of another list are
					// not treated as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getTrackCount();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getTrack(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned record stays saved only while its file is usable,
								// otherwise it is unsaved. An unpinned DOWNLOADED record becomes
								// saved when its file is usable and drops back to READY when not.
								// Example: DOWNLOADED, usable, file present gives setSaved(url,
								// true).
								if (cacheItem.pinned) {
									if (!(cacheUsable && activity.isCached(cacheItem.localFile))) {
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (cacheUsable && activity.isCached(cacheItem.localFile)) {
										activity.cacheService.setSaved(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.READY);
									}
									changed = true;
								}
								// Reads the state captured by getCacheItem above, so a setStatus made
								// earlier in this pass is not seen here.
								CacheItem.Status state = cacheItem.state;
								// Queued records start downloading only when downloads are allowed
								// and the item is cacheable and not a stream.
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isStream()) {
										activity.cacheService.download(audioItem.url);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing and PAUSED when paused. When the player is neither,
							// the continue leaves the record and the changed flag as they were.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.getTrackCount();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getTrack(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (cacheUsable && activity.isCached(cacheItem.localFile)) {
										continue;
									}
									activity.cacheService.setSaved(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.isCached(cacheItem.localFile)) {
										activity.cacheService.setSaved(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed into the AsyncTask's Object result and unboxed in
			// onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the UI thread, as AsyncTask guarantees. Only a pass that was not cancelled
			// and changed something redraws the list, and it redraws every row.
			Boolean result = (Boolean) object;
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}




	/**
	 * Each run flips the current-time label between visible and invisible; startBlinking and
	 * stopBlinking drive it while the player is paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}

	});


	/**
	 * Stopping also forces the label visible, so a blink that ended on the hidden phase does not
	 * leave the time missing.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * The seek bar is looked up again when missing because onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}


	/**
	 * Hands a freshly loaded playlist to the service while keeping the player's position. If the
	 * service holds another copy of the same list, the current index is taken from the service
	 * when its track still matches the playing item; otherwise the loaded list is searched by
	 * item, then by URL. Example: service on row 4 whose track is the playing item gives
	 * setCurrentTrack(4) on the loaded list.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {return;}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.logState();
			if (!servicePlaylist.isEqualTo(playlist)) {
				// A service playing a different list keeps it; the loaded list is not handed over.
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {return;}
				int currentIndex = servicePlaylist.getCurrentTrackIndex();
				boolean sameTrack = (currentIndex != -1) ? AudioItem.areSame(servicePlaylist.getTrack(currentIndex), audioService.getCurrentItem()) : false;
				if (!sameTrack) {
					currentIndex = -1;
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = loadedPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
						}
					}
				}
				if (loadedPlaylist.isValidIndex(currentIndex)) {
					loadedPlaylist.setCurrentTrack(currentIndex);
				}
			}
			// The player state is copied so the new list reports the same state as the one it
			// replaces.
			loadedPlaylist.playerState = audioService.getPlayerState();
		}
		// With no playlist in the service, the loaded list is given directly, with no index
		// matching.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}


	/**
	 * Reads both saved modes and redraws the two indicator icons.
	 */
	private void refreshModes() {
		Playlist.PlaylistMode playlistMode = loadPlaylistMode();
		updateShuffleIcon(playlistMode);
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		updateRepeatIcon(repeatMode);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev450419.app822831.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}


	/**
	 * Applies the playlist manager's results to this screen. The loaded and expanded branches
	 * share steps, but only the loaded branch saves again, because expandPlaylist asks the manager
	 * to save the result itself.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no list or
				// has this screen's old list, so that such a service can be switched to the new
				// one below.
				boolean resetPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// The saved modes are read first and then forced onto the received list, so the
				// user's shuffle and repeat choices override whatever the stored list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				// getCurrentPlaylist hands over the playlist stored by the manager; a null result means
				// another receiver already took it or none was stored, and the broadcast is then
				// ignored.
				Playlist receivedPlaylist = Audio351053_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					refreshModes();
					savePlaylist();
					// A service that was idle or on this screen's earlier list gets the new one; a
					// service playing another screen's list keeps it.
					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// Restarts blinking when the player is paused on this list, since the redrawn
					// controls show the time label steadily.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {startBlinking();}
				}
			}
			else if ("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy could be used, so the list is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resetPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				Playlist receivedPlaylist = Audio351053_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					refreshModes();
					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is cleared whether or not a playlist arrived.
				hideRefreshing();
			}
			else if ("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus whichStatus = PlaylistStatus.valueOf(status);
					switch (whichStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only expansion errors clear the spinner, because only expansion
							// shows it.
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}

	}





	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so another
	 * list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.STATE");
					intent.getIntExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws for a missing or unknown state name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(status);
					switch (playerState) {
						// Paused shows the play button and blinks the time; Playing refreshes
						// every control, shows pause and stops blinking.
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						case Playing:
							updateControls();
							updatePlayButtons(true);
							stopBlinking();
							break;
						// On stop, the progress resets and the title is blanked unless it already
						// shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTitleText("");
								}
							}
							break;
						// While preparing, the title shows the coming track, the pause button is
						// shown and the progress starts at zero.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// Any state change redraws the rows and starts a new cache pass, so the
					// PLAYING, PAUSED or STREAMING markers follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheSync();
				}
				else if ("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same value sets the seek bar and the label, matching the duration
						// that updateControls uses as the bar's maximum.
						int position = intent.getIntExtra("com.mivorio.dev450419.app822831.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if ("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text that arrives while stopped is
					// blanked unless the title shows no_track. Example: stopped with title "Song
					// A" and new text "Song B" sets the title to "".
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = Audio351053.this.getString(R.string.no_track);
					}
					else {
						if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTitleText(nowPlayingText);
				}
				else if ("com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev450419.app822831.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE");
					if (message != null) {
						// An error message replaces the title text; a missing message leaves it as
						// it was.
						setTitleText(message);
					}
				}
			}
		}

	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the restored state had the info dialog open or a fetch under way; it
		// then forces a max age of 0 for the playlist load.
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio351053_activity_title);
		// Inflates the music controls into the stub; NO_ID leaves the inflated root with the id
		// from its own layout instead of the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub is inflated, and each is wired only if it
		// exists in the layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		View prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		View nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip remeasuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
			appId = AppInfo.getNameIndex(this);
		}
		// Restores the keys that onSaveInstanceState writes; statusText is shown again at once so
		// the title survives rotation.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read here and used once the service and list are both ready, in onServiceConnected
			// or refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle, an expandable list is requested from it, and any other list is
		// built from the resource arrays and shown at once. When the manager is busy, its result
		// will arrive as a broadcast, so only the flags are set and the spinner is shown during
		// expansion.
		if (!Audio351053_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio351053_track_types, R.array.Audio351053_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// One day is 86,400,000 ms; 0 is used instead when a track-info dialog was open or
				// loading.
				long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Builds the list right away from the file, title, description and type arrays;
				// the class name serves as the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio351053/playlist_822831_450419_351053";
				expander = expander.addTracks(this, R.array.Audio351053_track_files, R.array.Audio351053_track_titles, R.array.Audio351053_track_descriptions, R.array.Audio351053_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playlistMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio351053_track_types, R.array.Audio351053_track_files);
				// Flags are worked out afresh only on a first start; after recreation they come
				// from the saved state.
				needRefresh = playlistExpandable;
			}
			if (Audio351053_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme instead of a palette color.
		applyColors(-1);
	}


	/**
	 * -1 selects the theme's icon color. Because -1 is 0xFFFFFFFF, opaque white passed as
	 * baseColor also falls back to the theme. dimColor equals accentColor unless the theme gives a
	 * secondary icon color. Transport buttons, title and times get the accent; shuffle and repeat
	 * get the dim color.
	 */
	private void applyColors(int baseColor) {
		if (baseColor == -1) {
			int toolbarThemeResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getIconColor(ThemeUtils.getStyle(this, toolbarThemeResId));
			}
		}
		else {
			accentColor = baseColor;
		}
		dimColor = accentColor;
		int toolbarThemeResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			dimColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getStyle(this, toolbarThemeResId), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int baseColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyColors(baseColor);
	}


	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Player type is read from preferences on every start, so changes made elsewhere apply on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);
		if ((! playerBound) && (! binding)) {
			binding = true;
			Intent service = new Intent("com.mivorio.dev450419.app822831.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well, so downloads go on after the screen closes.
		if (! cacheBound) {
			Intent cache = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cache);
			bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// CATEGORY_DEFAULT is added to every filter, so broadcasts sent to these receivers
			// must carry that category to match.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev450419.app822831.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev450419.app822831.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the controls now; once the service connects, onServiceConnected draws them again.
		updateControls();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus playlistStatus = Audio351053_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Audio351053_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (playerBound || binding) {
			unbindService(playerConnection);
			playerBound = false;
			binding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshing();
	}


	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		final Object object = super.onRetainCustomNonConfigurationInstance();
		return object;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * A fallback playlist built from resources is stored in the manager before the request, so a
	 * failed expansion still leaves a list for getCurrentPlaylist. The manager saves the expanded result
	 * itself.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio351053_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio351053/playlist_822831_450419_351053";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.id = this.getClass().getName();
		Playlist fallbackPlaylist = expander.build();
		Audio351053_PlaylistManager.setCurrentPlaylist(fallbackPlaylist);
		// Resource ids are passed instead of data, so the manager reads the arrays itself; the
		// file name matches the one loadPlaylist and savePlaylist use.
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351053_track_files);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351053_track_titles);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351053_track_descriptions);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351053_track_types);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351053_playlist.json");
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		showRefreshing();
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row that savePosition stored in this activity's preferences.
	 */
	private void refreshList() {
		if (recyclerView == null) {return;}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351053);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is private to this activity and separate from the named file that
		// getPrefs opens; positions go here, modes go there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play is tried here only when the service is bound. The play happens if the player
		// is stopped, or if it is paused on another playlist, so a paused track of the same list is
		// not restarted. autoPlayTrack is cleared in either case; autoPlayFirst is cleared only
		// when it was set.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && ! playlistsSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused() && ! playlistsSame) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayFirst = false;
		}
	}



	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {return;}
		playTrack(position);
		String eventName = Audio351053.getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}


	/**
	 * Marks the track as current in this screen's list, then hands the whole list to the service
	 * and sends its play action with the index. The adapter lookup makes sure the row exists;
	 * without it or without a service, only the current marker moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentTrack(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next updateControls fetch the now-playing text again.
			titleView = null;
			// If the player is not bound yet, it is bound with the same intent; otherwise the
			// controls are redrawn now.
			if (! playerBound) {
				binding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}


	/**
	 * Modes are stored in this named preferences file, separate from the list position kept by
	 * getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev450419.app822831.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Applies the repeat mode to the player, to this screen's list and to the icon, then stores
	 * it; commit writes synchronously, so the next loadRepeatMode sees it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}


	/**
	 * Shuffles this screen's list, then shuffles the service's list only when its order differs.
	 * When both are one object, as after onServiceConnected adopts the service's list, it is not
	 * shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		// Rows are redrawn because a shuffle changes the order that the adapter shows.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {adapter.notifyDataSetChanged();}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}


	/**
	 * Reads the stored name, defaulting to OFF; valueOf throws for a stored string that names no
	 * constant. The playlist, service and OFF fallbacks apply only when no value was obtained.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	/**
	 * Same as loadRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode loadPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(modeString);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}


	private void savePosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row; RecyclerView reports NO_POSITION when none is
			// fully visible, and that case is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {listIndex = 0;}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
					}
					if (playlist != null) {
						editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				int menuItemId = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = shuffleSubmenu.findItem(menuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatMenuItemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatMenuItem = repeatSubmenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Saves the scroll position before expanding, so refreshList returns to the same row
			// once the new list arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// isPlayingCurrentPlaylist is true only with a non-null service, so isActive is
				// called safely here; otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && audioService.isActive()) {
					layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share text is the now-playing title plus the URL of a remote item while the
				// player is active; otherwise it describes this list's current track; if still
				// empty, it names the app.
				String shareText = "";
				if ((audioService != null) && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
							&& ! trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1)) {
					shareText = describeItem(playlist.getCurrentTrack());
				}
				if (shareText.length() == 0) {
					String appTitle = AppInfo.getName(this, appId);
					shareText = getString(R.string.listening_to, appTitle);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are only handled when a playlist exists; the shuffle choices
				// leave handled false, so the superclass also sees them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * False when either the service or the playlist is missing; otherwise true when both describe
	 * the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if ((audioService != null) && (playlist != null)) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Starts a new cache pass, cancelling one that is still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads this reference for every field, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}


	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getTrack(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				addTrackEntries(menu, position, item, isPlayingCurrentPlaylist() && playlist.isCurrentTrack(position),
						audioService, cacheBound ? cacheService : null);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenu) {
				// The ringtone entry appears only on devices that report a phone type.
				if (isPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}



	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			int groupId = menuItem.getGroupId();
			Intent intent;
			AudioItem item;
			switch (groupId) {
				// ringtone
				case 1:
					if (ringtoneMenu) {
						// Write-settings permission is checked first; setSoundWithPermission then
						// checks storage permission before setting the sound.
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemIndex);
						}
						else {
							requestSettingsPermission(1, itemIndex);
						}
					}
					break;
				// notification sound
				case 2:
					if (notificationMenu) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemIndex);
						}
						else {
							requestSettingsPermission(2, itemIndex);
						}
					}
					break;
				// alarm sound
				case 3:
					if (alarmMenu) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemIndex);
						}
						else {
							requestSettingsPermission(3, itemIndex);
						}
					}
					break;
				// share
				case 4:
					if (shareMenu) {
						intent = null;
						if (playlist != null) {
							item = playlist.getTrack(itemIndex);
							if (item != null) {
								String text = describeItem(item);
								if (text.length() == 0) {
									String appTitle = AppInfo.getName(this, appId);
									text = getString(R.string.listening_to, appTitle);
								}
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// track info
				case 6:
					if (playlist != null) {
						item = playlist.getTrack(itemIndex);
						if (item != null) {
							boolean isLive = item.type.isStream();
							// Only records the item and opens the progress dialog; onPrepareDialog
							// for id 3 starts the actual fetch.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				// play
				case 14:
					playTrack(itemIndex);
					String eventName = Audio351053.getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				// play in background
				case 15:
					playTrack(itemIndex);
					eventName = Audio351053.getEventName();
					activityTitle = getActivityTitleForAnalytics();
					break;
				// pause
				case 16:
					if (audioService != null) {
						// True only when the service plays this list and the chosen row is its
						// current track, so pause and stop never act on a different track.
						boolean playlistsSame = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) ? playlist.isCurrentTrack(itemIndex) : false;
						if (playlistsSame) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// stop
				case 17:
					if (audioService != null) {
						boolean playlistsSame = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) ? playlist.isCurrentTrack(itemIndex) : false;
						if (playlistsSame) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// restart
				case 18:
					if ((audioService != null) && (playlist != null)) {
						// For the playing track, the player seeks to 0 and the saved position is
						// cleared. For any other track, only the saved position is cleared so its
						// next play starts from the beginning. Rows are redrawn in either case.
						boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex);
						if (playlistsSame) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getTrackUrl(itemIndex), 0);
							}
							handled = true;
						}
						else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getTrackUrl(itemIndex), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {adapter.notifyDataSetChanged();}
						}
					}
					break;
				// download
				case 12:
					if (playlist != null) {
						item = playlist.getTrack(itemIndex);
						if (item != null) {
							boolean isLive = item.type.isStream();
							// Only cacheable, non-stream items download, through the bound service
							// or through an intent to the cache service when it is not bound.
							if (item.isCacheable() && !isLive) {
								if (cacheService != null) {
									cacheService.download(item.url);
								}
								else {
									intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", item.url);
									intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// cancel download
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						item = playlist.getTrack(itemIndex);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
					break;
				// download and play
				case 11:
					if (playlist != null) {
						item = playlist.getTrack(itemIndex);
						if (item != null) {
							boolean isLive = item.type.isStream();
							if (item.isCacheable() && !isLive) {
								// The play request is wrapped in a PendingIntent that the cache
								// fires after the download, together with a second PendingIntent
								// that reloads the saved playlist. Fresh request codes from
								// UniqueIdGenerator keep these PendingIntents from matching
								// earlier ones with equal intents.
								int requestCode = UniqueIdGenerator.next();
								String title = item.title;
								intent = new Intent("com.mivorio.dev450419.app822831.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", itemIndex);
								intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_MANAGER_PREFIX", Audio351053_PlaylistManager.getActionPrefix());
								if ((title != null) && (! title.isEmpty())) {
									intent.putExtra("com.mivorio.dev450419.app822831.extra.TITLE", title);
								}
								Intent playlistIntent = Audio351053_PlaylistManager.createLoadIntent(this, "Audio351053_playlist.json");
								PendingIntent playlistPendingIntent = PendingIntent.getService(this, UniqueIdGenerator.next(), playlistIntent, 0);
								intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
								PendingIntent cachePendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (cachePendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(item.url, false, true, cachePendingIntent);
									}
									else {
										intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", item.url);
										intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT", cachePendingIntent);
										startService(intent);
									}
									eventName = Audio351053.getEventName();
									activityTitle = getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// delete downloaded track
				case 19:
					if (playlist != null) {
						item = playlist.getTrack(itemIndex);
						if (item != null) {
							if (cacheService != null) {
								// Deletes through the bound service, or with an intent to the
								// cache service when unbound.
								cacheService.deleteCached(item.url);
							}
							else {
								intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(menuItem);
		}
	}


	/**
	 * Records the sound and row, then checks storage permission. Without it, a rationale dialog or
	 * a direct request is shown, with the sound number as the request code so
	 * onRequestPermissionsResult can map it back. With it, the sound is set and the pending values
	 * cleared.
	 */
	private void setSoundWithPermission(int whichSound, int index) {
		requestCode = whichSound;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio351053.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio351053.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio351053.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio351053.this.requestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								Audio351053.this.requestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio351053.this.requestCode = -1;
						pendingTrackIndex = -1;
					}

				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Audio351053.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (whichSound) {
			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
		}
		requestCode = -1;
		pendingTrackIndex = -1;
	}


	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that switches on the button; dismissing by back or
		// outside touch goes to the cancel listener instead.
		final Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}


	@Override
	public void onRequestPermissionsResult(int whichSound, String permissions[], int[] grantResults) {
		switch (whichSound) {
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(whichSound, permissions, grantResults);
				break;
		}
		requestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Explains the need, then opens the system page for changing system settings for this package
	 * with request code 50; onActivityResult checks the outcome.
	 */
	private void requestSettingsPermission(final int whichSound, final int index) {
		requestCode = whichSound;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev450419.app822831"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						requestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						requestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				requestCode = -1;
				pendingTrackIndex = -1;
			}

		};
		showPermissionDialog(message, listener, cancelListener);
	}


	/**
	 * Below Android M (API 23) the permission is granted at install, so true is returned without
	 * asking.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}


	/**
	 * Called when a fetch finishes. The dialog swap is posted to the UI-thread handler: the
	 * progress dialog is removed, the fields are filled, the scroll offset is reset, and dialog 2
	 * is shown, which runs onPrepareDialog.
	 */
	void onMetadataLoaded(final AudioItem item, final StreamStats data) {
		metadataTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {

				public final void run() {
					Audio351053.this.removeDialog(3);
					applyTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio351053.this.showDialog(2);
					Audio351053.this.isNewUrl(item.url);
				}

			});
		}
	}


	/**
	 * Drops the finished metadata task and its item, as onMetadataLoaded does before the progress
	 * dialog gives way to the track info.
	 */
	void stopProgress() {
		metadataTask = null;
		pendingItem = null;
	}


	/**
	 * Applies the track-info fields just set: a new track opens at the top of the dialog.
	 */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}


	/**
	 * Shows the track-info fields in the dialog view as onPrepareDialog does for dialog 2: the
	 * title, then the artist, album, year, shoutcast and description sections, each hidden when
	 * empty.
	 */
	void prepareTrackInfoDialog() {
		if (!showingTrackInfo || (trackInfoView == null)) {return;}
		fillTrackInfoView(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			scrollView.scrollTo(0, trackInfoScrollY);
		}
	}


	/**
	 * False for a null URL or one equal to lastBadUrl. Example: after a stream at URL X returned
	 * no stats, isNewUrl(X) is false and X is not fetched again.
	 */
	private boolean isNewUrl(String url) {
		boolean result = false;
		if (url != null) {
			result = ! url.equals(lastBadUrl);
		}
		return result;
	}


	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			// track info dialog
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			// progress dialog
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								Audio351053.this.removeDialog(3);
							}
					}

				});
				dialog = progressDialog;
				break;
			default:
					dialog = super.onCreateDialog(id);
					break;
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
						if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {headingView.setVisibility(View.GONE);}
						if (lineView != null) {lineView.setVisibility(View.GONE);}
						if (textView != null) {textView.setVisibility(View.GONE);}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
						if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {headingView.setVisibility(View.GONE);}
						if (lineView != null) {lineView.setVisibility(View.GONE);}
						if (textView != null) {textView.setVisibility(View.GONE);}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
						if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {headingView.setVisibility(View.GONE);}
						if (lineView != null) {lineView.setVisibility(View.GONE);}
						if (textView != null) {textView.setVisibility(View.GONE);}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
						if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {headingView.setVisibility(View.GONE);}
						if (lineView != null) {lineView.setVisibility(View.GONE);}
						if (textView != null) {textView.setVisibility(View.GONE);}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
						if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the pending layout of the new
							// text; before that layout, the scroll view could not reach the saved
							// offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else {
						if (headingView != null) {headingView.setVisibility(View.GONE);}
						if (lineView != null) {lineView.setVisibility(View.GONE);}
						if (textView != null) {textView.setVisibility(View.GONE);}
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isStream()) {
					// Live streams are fetched only when the URL differs from lastBadUrl; for the
					// same URL an empty StreamStats is passed straight to onMetadataLoaded, so
					// the dialog opens with only the item title and description.
					if (isNewUrl(item.url)) {
						pendingItem = item;
						OnStreamStatsListener listener = new OnStreamStatsListener() {

							@Override
							public void onStreamStatsLoaded(StreamStats data) {
								// A page that gave no statistics is the last bad one, as
								// Audio351053_StreamStatsListener records it
								if (data == StreamStats.empty()) {
									lastBadUrl = item.url;
								}
								Audio351053.this.onMetadataLoaded(item, data);
							}

						};
						StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
						this.metadataTask = metadataTask;
						metadataTask.execute(item.url);
					}
					else {
						onMetadataLoaded(item, StreamStats.empty());
					}
				}
				else {
					pendingItem = item;
					OnMetadataLoadedListener listener = new OnMetadataLoadedListener() {

						@Override
						public void onMetadataLoaded(String title, String album, String artist, String year) {
							// File and URL fetches pass null stats, so applyTrackInfo uses only
							// the item's title and description.
							Audio351053.this.onMetadataLoaded(item, null);
						}

					};
					if (item.isAsset()) {
						AssetInfoTask metadataTask = new AssetInfoTask(listener);
						this.metadataTask = metadataTask;
						AssetFileDescriptor descriptor = null;
						try {
							String filePath = item.url;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "music" and url "a.mp3" open "music/a.mp3".
							if (playlist.folder != null && ! "".equals(playlist.folder)) {
								filePath = playlist.folder + "/" + filePath;
							}
							descriptor = getAssets().openFd(filePath);
							metadataTask.execute(descriptor);
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and a
							// posted step replaces the progress dialog with an error alert naming
							// the title and URL.
							this.metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									public final void run() {
										Audio351053.this.removeDialog(3);
										AlertDialog.Builder builder = new AlertDialog.Builder(Audio351053.this);
										String message = Audio351053.this.getString(R.string.error_getting_track_information, item.title, item.url);
										builder.setMessage(message);
										builder.setTitle(R.string.error);
										builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface iFace, int which) {
												return;
											}

										});
										AlertDialog alert = builder.create();
										alert.show();
									}

								});
							}
						}
					}
					else {
						UrlInfoTask metadataTask = new UrlInfoTask(listener);
						this.metadataTask = metadataTask;
						metadataTask.execute(item.url);
					}
				}
			}
			else if(handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Audio351053.this.removeDialog(3);
					}

				});
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((this.requestCode != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(this.requestCode, pendingTrackIndex);
					}
				}
				else {
					this.requestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private boolean isPhone() {
		// Defaults to true when no TelephonyManager is available; otherwise true unless the phone
		// type is NONE.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}


	/**
	 * Needs mounted external storage, a playlist and a valid row. Streams are refused, and so is a
	 * ringtone on a device without a phone. The item, its folder and the type go to
	 * SetRingtoneService, which reports back with the actions SetRingtoneReceiver listens for.
	 */
	private void setSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getTrack(index) : null;
				if (item != null) {
					if (item.type.isStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, message , Toast.LENGTH_LONG).show();
						return;
					}
					else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the alarm, notification and ringtone types are passed in this class; any other type
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}


	/**
	 * Builds e.g. "Title (Album, Artist, Year) url" inside the listening_to text, leaving out
	 * missing parts; the URL is added only for remote items. Without a title the URL alone is
	 * used. With neither the result is empty.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumGiven = ((album != null) && (album.length() > 0));
				boolean artistGiven = ((artist != null) && (artist.length() > 0));
				boolean yearGiven = ((year != null) && (year.length() > 0));
				// Example: album missing, artist "X" and year "1999" give "Title (X, 1999)".
				if (albumGiven || artistGiven || yearGiven) {
					title += " (";
					if (albumGiven) {
						title += album;
						if (artistGiven) {
							title += ", " + artist;
						}
						if (yearGiven) {
							title += ", " + year;
						}
					}
					else if (artistGiven) {
						title += artist;
						if (yearGiven) {
							title += ", " + year;
						}
					}
					else if (yearGiven) {
						title += year;
					}
					title += ")";
				}
				info = title;
				if (item.isRemote()) {
					if (info.length() > 0) {info += " ";}
					info += item.url;
				}
			}
			else {
				if ((item.url != null) && (item.url.length() > 0)) {
					info = item.url;
				}
			}
		}
		// Non-empty info is wrapped in the listening_to text; empty info stays empty so callers
		// can fall back to the app name.
		return info.length() == 0 ? "" : getString(R.string.listening_to, info);
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentTrackIndex() : 0;
					intent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = Audio351053.getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {adapter.notifyDataSetChanged();}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {adapter.notifyDataSetChanged();}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}


	/**
	 * Without the menu item yet, only the request is recorded, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}


	/**
	 * Clears the deferred request too, so a menu built later shows no spinner.
	 */
	private void hideRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}


	/**
	 * Looks the seek bar up again on every call, since onStop clears it. The bar is disabled
	 * unless the service plays this list. Otherwise it takes the duration as its maximum, uses -1
	 * as an unknown position shown as 0:00, and schedules progressUpdater one second later while
	 * playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {return;}
		if ((audioService == null) || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
		}
		else {
			seekBar.setEnabled(true);
			boolean hasCurrentTrack = audioService.isActive();
			if (hasCurrentTrack) {
				int max = audioService.getDuration();
				seekBar.setMax(max);
				// The title is rewritten from the service only after titleView was cleared, as
				// onStop and playTrack do.
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				int jumpPosition = audioService.getCurrentPosition();
				if (jumpPosition != -1) {
					seekBar.setProgress(jumpPosition);
					setCurrentTime(TimeFormat.format(jumpPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormat.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by the code itself comes with fromUser
					// false and is ignored, so the bar never feeds back into the player.
					if (fromUser) {
						if (Audio351053.this.audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}

			});
			updatePlayButtons(audioService.isPlaying());
		}
	}


	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a not-loaded answer leads
	 * to expansion through the receiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent service = new Intent("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.LOAD", null, this, Audio351053_PlaylistManager.class);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351053_playlist.json");
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}


	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev450419.app822831.Audio351053.PlaylistManager.action.SAVE", null, this, Audio351053_PlaylistManager.class);
		service.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351053_playlist.json");
		// The list is placed in the manager before the service starts, so the SAVE action finds it
		// there.
		Audio351053_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}


	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible; pause shows only when the service is playing
		// this screen's list.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Shuffle on is tinted with the accent color and keeps the current drawable; off and any other
	 * mode reset the drawable and use the dim color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn == null) {return;}
		switch (playlistMode) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}


	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent
	 * color, OFF uses the dim color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn == null) {return;}
		switch (repeatMode) {
			case OFF:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.getAttributeColor(Audio351053.this, R.attr.colorPrimary));
				btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}


	/**
	 * Null or empty text shows nothing; otherwise the single reused toast is updated and shown.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}


	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}


	private void setTitleText(String text) {
		// statusText is updated even when the view is missing, so the saved state still carries
		// the latest title.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	/**
	 * Refreshes the bar and label and reposts itself every second while the player is playing. The
	 * loop ends when playback stops, or when the service or seek bar is gone, which onStop causes
	 * by clearing seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};


}
