package com.mivorio.dev450419.app822831;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages cache files through a set of workers.
 * <p>Commands are received via Intents and actions; results are reported through local broadcasts.</p>
 */
public class AudioCacheService extends Service implements StatusReporter
{
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * A hash map that maps file names / uris to cache maps.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A reference to the file currently associated with the cache.
	 */
	private String currentFile = "";

	/**
	 * Overriding cache listener that sends out Broadcast Intents.
	 */
	private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener()
	{
		@Override
		public void onFileDeleted(String uri, String path, boolean result)
		{
			if (result) {
				broadcastDeleted(uri, path); // send deleted broadcast
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, path)); // send error broadcast
			}
		}
	};

	/**
	 * Current cache map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	private StatusReporter.StatusCallback externalCallback;

	private StatusReporter.StatusCallback statusCallback = new StatusReporter.StatusCallback()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			// Every status change is timestamped, which drives hasPendingChanges and the flush
			// when downloads finish.
			changedAt = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev450419.app822831.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev450419.app822831.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (externalCallback != null) externalCallback.onStatusChanged(uri, status);
		}
	};

	/**
	 * We keep a single FileDownloader receiver active.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * We keep a single AudioCacheSaver receiver active.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * We keep a single AudioCacheLoader receiver active.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * We keep a single AudioCacheUpdater receiver active.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The number of active downloads. When this reaches 0 the service stops being a foreground service.
	 */
	private int activeDownloads;

	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A set containing the URLs of pending downloads.
	 */
	private Set<String> pendingDownloads;

	/**
	 * The date and time (milliseconds) when the cache was changed.
	 */
	private long changedAt;

	/**
	 * The date and time (milliseconds) when the cache was saved.
	 */
	private long savedAt;

	/**
	 * The date and time (milliseconds) when the save in progress started.
	 */
	private long saveStartedAt;

	/**
	 * The name of the file that is currently being saved.
	 */
	private String savingFile;

	/**
	 * The name of the file that is currently being loaded.
	 */
	private String loadingFile;

	/**
	 * The file to be loaded after the currently active SAVE operation completes.
	 */
	private String queuedFile = "";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initialiser already creates a map. It is replaced only if it is null or the
		// shared EMPTY map, so every live map reports through statusCallback.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusCallback = statusCallback;

		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev450419.app822831.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev450419.app822831.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev450419.app822831.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev450419.app822831.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev450419.app822831.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}

		}

		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Saving and loading state starts empty while the matching receivers are
				// registered, and is cleared again when they are unregistered in onDestroy.
				savingFile = "";
			}

		}

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}

		}

		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}

		}

	}

	/**
	 * {@inheritDoc}
	 * Handles the service commands.
	 *
	 * @param intent  The specified Intent.
	 * @param flags   Additional information about the request.
	 * @param startId A number that identifies this request uniquely.
	 * @return START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		final String action = intent.getAction();
		String file;

		if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.SAVE_CACHE")) {

			file = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");
			// With no file name given, the current file is used; an empty name makes startSave do
			// nothing.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			// With ONLY_IF_CHANGED, the save runs only when there are unsaved changes; without it,
			// it always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
				saveCache(file);
			}

		} else if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.LOAD_CACHE")) {

			file = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			startLoad(file);

		} else if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD")) {

			download(intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.mivorio.dev450419.app822831.AudioCache.action.DELETE")) {

			deleteCached(intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI"));

		}

		// Not sticky: after the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	/**
	 * Save the cache but only if there are unsaved changes.
	 */
	private void flushCache()
	{
		if (hasPendingChanges()) {
			// The returned time is not used.
			System.currentTimeMillis();
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Save the cache to it's target file.
	 *
	 * @param forFile The name of the file.
	 */
	private void saveCache(String forFile)
	{
		startSave(forFile, cacheMap);
	}

	/**
	 * Save a map to it's target file.
	 *
	 * @param file The name of the file.
	 * @param map  The cache map to save.
	 */
	private void startSave(String file, AudioCacheMap map)
	{
		if (file == null || file.length() == 0 || map == null) return;

		// A save for a file that is already being saved is dropped, so only one SAVE per file is
		// in flight. savingFile is cleared only by the saver's result broadcasts or onDestroy.
		if (file.equals(savingFile)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// The map is registered under the file name before the saver starts, so the saver can find
		// it through getCacheMap.
		putCacheMap(file, map);

		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", file);

		savingFile = file;
		saveStartedAt = System.currentTimeMillis();

		// Started as a foreground service so the save can run while the app is in the background
		// on newer platform versions.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Loads the contents of a cache file into the in-memory cache we currently have.
	 *
	 * @param file The name of the file.
	 */
	final void startLoad(String file)
	{
		if (file == null || file.length() == 0) return;

		// A repeated load of the file already loading is ignored. loadingFile is cleared by the
		// loader's result broadcasts.
		if (file.equals(loadingFile)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", file);

		loadingFile = file;

		startService(intent);

		// A queued load that is now started directly is removed from the queue, so it does not run
		// a second time after the next save.
		if (file.equals(queuedFile)) queuedFile = "";
	}

	/**
	 * Stores a cache map in a cache of cache maps!
	 *
	 * @param uri  The uri or filename to return a map for.
	 * @param map  The cache map associated with the same cache file that uri identifies.
	 */
	public static void putCacheMap(String uri, AudioCacheMap map)
	{
		if (uri == null || uri.length() == 0) return;
		// The shared map of maps is created on first use and is static, so maps survive a
		// recreated service in the same process. A null map removes the entry.
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (map != null) {
			cacheMaps.put(uri, map);
		} else {
			cacheMaps.remove(uri);
		}
	}

	/**
	 * Looks up a cache map from amongst the cached maps, so that we don't need to keep loading and saving
	 * the cache file as we switch between playlists.
	 *
	 * @param uri The uri or filename to return a map for.
	 * @return The cache map associated with the same cache file that uri identifies,
	 * or null if this hasn't been loaded already.
	 */
	public static AudioCacheMap getCacheMap(String uri)
	{
		if (uri == null || uri.length() == 0 || cacheMaps == null) return null;
		return cacheMaps.get(uri);
	}

	/**
	 * Merges the items from the specified cache file, to our currently active cache.
	 *
	 * @param file The name of the cache file to merge with the current file.
	 */
	public final void loadAndMerge(String file)
	{

		// A null file throws here. The existence check reads a flag written by markNotFound, which
		// is never cleared in this class.
		if (file.length() == 0) return; // nothing to do

		// don't bother if we specifically know the file wasn't found

		boolean notExists = false;

		//noinspection ConstantConditions
		if (file.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				notExists = prefs.getBoolean("notfound_" + file, false);
			}
		}

		if (notExists) return; // don't bother -- we know it doesn't exist

		// don't merge cache that we're already using

		if (!file.equals(currentFile)) {

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", file);
			intent.putExtra("com.mivorio.dev450419.app822831.extra.MERGE_AND_DELETE", true);
			startService(intent);

		}

	}

	/**
	 * Switches to using the cache associated with the specified file.
	 * <p>If no map is held for the file yet, a new one is created and a load from the file is started.</p>
	 *
	 * @param file      The name of the file from which to load a playlist.
	 * @param mergeWith True to merge the contents of the previous playlist with the contents of the newly loaded playlist.
	 */
	private void switchCache(String file, boolean mergeWith)
	{
		// Maps already held in cacheMaps are reused without reading the file again. Only a file
		// not seen before gets a fresh map and a load.
		AudioCacheMap map = getCacheMap(file);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener); // new cache map to be saved later
			cacheMap.statusCallback = statusCallback;
			putCacheMap(file, cacheMap);
			startLoad(file);
		} else {
			map.listener = mapListener;
			map.statusCallback = statusCallback;
			// The outgoing map's items are merged into the incoming one only when asked to, and
			// never into itself.
			if (mergeWith && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// currentFile is set even while the load is still running, so the LOADED broadcast for
		// this file is recognised as the current one.
		currentFile = file;
	}

	/**
	 * Sets the cache to be associated with this service and it's current playlist / radio station name.
	 * If the cache hasn't been used before within this service lifespan then it will be loaded from a
	 * file in internal storage. The previously used cache is saved before switching.
	 *
	 * @param file The name of the file from which to load a playlist current playlist.
	 */
	public final void setCurrentCache(String file)
	{
		// Not a valid file file
		if (file.length() == 0) return;
		if (cacheMap != null) {
			// Are we already using this playlist?
			if (file.equals(currentFile)) return;
			// No current file yet: switch and keep what we have by merging it in
			if (currentFile == null || currentFile.length() <= 0) {
				switchCache(file, true);
				return;
			}
			// Save the current cache before switching
			putCacheMap(currentFile, cacheMap);
			saveCache(currentFile);
		}
		switchCache(file, false);
	}

	/**
	 * @return true if there are unsaved changes to the cache.
	 */
	private boolean hasPendingChanges()
	{
		// Unsaved changes exist when the last status change is newer than the last completed save.
		// The first change makes this true, since both start at zero.
		return changedAt > savedAt;
	}

	/**
	 * Adds a pending download URL to the pending download set.
	 * <p>This set is used to perform de-bouncing of download requests.</p>
	 *
	 * @param uri The uri or filename to download.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Check if this item is pending.
	 *
	 * @param uri The file to check.
	 * @return true if the item is pending download.
	 */
	final boolean isPending(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * Attempts to download the item to the cache.
	 * <p>If exactly the same item (URL) is already in the cache, then nothing will be downloaded.</p>
	 * <p>When the download completes, either a <strong>downloaded</strong> broadcast will be set,
	 * or an already in cache broadcast.</p>
	 *
	 * @param uri The uri or filename to download.
	 */
	public final boolean download(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Returns the builder used for download notifications.
	 *
	 * @return the builder used for download notifications.
	 */
	private NotificationCompat.Builder downloadNotification()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Attempts to download the item to the cache.
	 * <p>If exactly the same item (URL) is already in the cache, then nothing will be downloaded.</p>
	 * <p>When the download completes, either a <strong>downloaded</strong> broadcast will be set,
	 * or an already in cache broadcast.</p>
	 *
	 * @param uri             The uri or filename to download.
	 * @param overwrite       Indicates whether we should overwrite a file with the same URI.
	 * @param autoplay        Indicates whether the autoplay intent should be sent after the download has completed.
	 * @param autoplay_intent The intent to send when the download has completed and autoplay is set.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
	{
		// Repeated requests for a URI already pending are de-bounced here. They report success
		// without changing the counter or starting another download.
		if (isPending(uri)) return true; // already downloading

		if (cacheMap != null && uri != null && uri.length() > 0) {

			if (!overwrite && cacheMap.hasFile(uri)) {

				final String cachedPath = cacheMap.getPath(uri);

				if (new File(cachedPath).exists()) {

					cacheMap.setStatus(uri, CacheItem.Status.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev450419.app822831.extra.TO_PATH", cachedPath);

					broadcastManager.sendBroadcast(intent);

					return true;
				}

			}

			if (ConnectivityHelper.isAvailable()) {

				// Notify

				Notification notification = downloadNotification()
						.setContentText("")
						.build();

				// Only a download that starts is counted, and its end takes the service out of the
				// foreground again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

				new File(cacheMap.getDirectory()).mkdirs();

				String tempFile = cacheMap.createTempPath(uri);

				// The item's path points at the temporary file while the download runs, and the
				// downloader is given that same path.
				cacheMap.setPath(uri, tempFile);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", uri);

				intent.putExtra("com.mivorio.dev450419.app822831.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.mivorio.dev450419.app822831.extra.ACCEPT_HEADER", "audio/*");

				intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", autoplay);

				intent.putExtra("com.mivorio.dev450419.app822831.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev450419.app822831.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplay_intent != null) {
					intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT", autoplay_intent);
				}

				// The extra sent to the downloader is always false; the overwrite parameter only
				// decides whether the cached copy is reused above.
				intent.putExtra("com.mivorio.dev450419.app822831.extra.OVERWRITE", false);

				// Responses of type text/html are rejected, so an error page is not stored as
				// audio.
				ArrayList<String> rejects = new ArrayList<>();
				rejects.add("text/html");

				intent.putStringArrayListExtra("com.mivorio.dev450419.app822831.extra.UNACCEPTABLE_MIME_TYPES", rejects);

				startService(intent);

				// The URI is marked pending only after the downloader has been started; the
				// DOWNLOADING broadcast also adds it, and the set keeps one copy.
				addPending(uri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Cancels the specified download.
	 *
	 * @param uri The uri or filename to cancel downloading of (or for).
	 */
	public final void cancelDownload(String uri)
	{
		if (cacheMap == null || uri == null || uri.length() == 0) return;
		CacheItem.Status status = cacheMap.getStatus(uri);
		if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;

		Intent intent = new Intent("com.mivorio.dev450419.app822831.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev450419.app822831.extra.AUDIO_CACHE_FILENAME", currentFile);

		startService(intent);
	}

	/**
	 * Delete the cached file for this URI.
	 *
	 * @param uri This parameter is the URI of the file that you want to delete.
	 * @return Returns true if the item has a file in the cache; the file itself is deleted asynchronously.
	 * <p>Returns false otherwise. If the deletion fails an error broadcast follows.</p>
	 */
	public final boolean deleteCached(final String uri)
	{
		// Deletion is refused when no connection is available, as well as when the item has no
		// cached file. In either case false is returned.
		if (cacheMap == null || uri == null || uri.length() == 0 || !ConnectivityHelper.isAvailable() || !cacheMap.hasFile(uri)) return false;

		final String path = cacheMap.getPath(uri);

		if (path != null && path.length() > 0) {

			if (new File(path).exists()) {
				new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleteResult(boolean result)
					{
						if (result) {
							cacheMap.setSaved(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastError(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				cacheMap.setSaved(uri, false);
				cacheMap.setStatus(uri, CacheItem.Status.READY);
			}
		}

		return true;
	}

	/**
	 * @param uri The file to check.
	 * @return The cache item for this uri.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
	}

	/**
	 * @param uri The file to check.
	 * @return true if the item is being tracked by the cache.
	 */
	public final boolean isTracked(String uri)
	{
		return (cacheMap != null ? cacheMap.contains(uri) : false);
	}

	/**
	 * @param uri The file to check.
	 * @return true if the item is being tracked by the cache, and the path for the key exists.
	 */
	public final boolean isInCache(String uri)
	{
		return (cacheMap != null ? cacheMap.hasFile(uri) : false);
	}

	/**
	 * @param uri  The file to check.
	 * @param save true if the item has been saved.
	 */
	public final void setSaved(String uri, boolean save)
	{
		if (cacheMap != null) cacheMap.setSaved(uri, save);
	}

	/**
	 * @param uri      The file to check.
	 * @param progress The current progress in bytes.
	 */
	public final void setProgress(String uri, int progress)
	{
		if (cacheMap != null) cacheMap.setProgress(uri, progress);
	}

	/**
	 * @param uri    The file to check.
	 * @param status The new cache status associated with the file.
	 */
	public final void setStatus(String uri, CacheItem.Status status)
	{
		if (cacheMap != null) cacheMap.setStatus(uri, status);
	}

	/**
	 * @param uri The uri or filename from which to determine the cache file.
	 * @return The full path to a cache file we use to store this item.
	 */
	public final String getCachePath(String uri)
	{
		return (cacheMap != null ? cacheMap.getPath(uri) : "");
	}

	/**
	 * @param file The name of a cached file, as CacheItem.localFile holds it.
	 * @return The full path of that file in the cache folder.
	 */
	public String getLocalPath(String file)
	{
		return (cacheMap != null ? new File(cacheMap.getDirectory(), file).getPath() : "");
	}

	/**
	 * @param uri      The uri of the cached item.
	 * @param position The playback position in milliseconds.
	 */
	public void setPlaybackPosition(String uri, int position)
	{
		if (cacheMap != null) cacheMap.setPlaybackPosition(uri, position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Unsaved changes are flushed only after the receivers are unregistered, so this save's
		// result broadcast is not handled here.
		flushCache();

		// The callbacks are detached, so the map, which may live on in the static cacheMaps, no
		// longer calls into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.listener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returns a new local binder.
	 *
	 * @param intent The specified Intent.
	 * @return a new ServiceBinder object.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				// Results for a file other than the one being saved are ignored. The checks below
				// compare against savingFile and then reset it.
				if (filename == null || !filename.equals(savingFile)) return; // not what we're waiting for

				// The save holds the changes made before it started; one made while it ran is
				// newer than savedAt, so hasPendingChanges stays true for it.
				savedAt = saveStartedAt;

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);

				savingFile = "";
				
				// A load queued behind this save is started only now, so the file is read after it
				// has been written.
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoad(queuedFile);
					queuedFile = "";
				}

			} else if ("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				if (filename == null || !filename.equals(savingFile)) return; // not what we're waiting for

				broadcastCancelled(filename);

				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoad(queuedFile);
					queuedFile = "";
				}

			} else if ("com.mivorio.dev450419.app822831.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				if (filename == null || !filename.equals(savingFile)) return; // not what we're waiting for

				broadcastError();

				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoad(queuedFile);
					queuedFile = "";
				}

			}

		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				// Errors from merge loads started by loadAndMerge are silent; they do not affect
				// loadingFile.
				if (intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.MERGE_AND_DELETE", false)) return;

				if (filename == null || !filename.equals(loadingFile)) return; // not what we're waiting for

				broadcastError();

				loadingFile = "";

			} else if ("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				if (filename == null || !filename.equals(loadingFile)) return; // not what we're waiting for

				broadcastCancelled(filename);

				loadingFile = "";

			} else if ("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				// A merge load that finds no file records the name, so later loadAndMerge calls
				// skip it without starting the loader.
				if (intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFile)) return; // not what we're waiting for

				broadcastError();

				loadingFile = "";

			} else if ("com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				boolean wasLoaded = false;
				String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FILENAME");

				if (filename == null || filename.length() == 0) return; // nothing to do

				// In a merge, the loaded file's map absorbs the current map and becomes the
				// current map under currentFile. Its file is then deleted, marked not found and
				// removed from cacheMaps, so it is not merged again.
				if (intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.MERGE_AND_DELETE", false)) {
					// merge the current cache into the map of the loaded file, make that the main cache,
					// then delete the loaded file

					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

						AudioCacheMap otherMap = getCacheMap(filename);
						if (otherMap != null) {

							if (otherMap != null) {

								otherMap.listener = mapListener;
								otherMap.statusCallback = statusCallback;

								if (otherMap != cacheMap && cacheMap != null) {
									otherMap.mergeFrom(cacheMap);
								}

								cacheMap = otherMap;

								// The merged map replaces the entry for currentFile, so the next
								// save writes the combined contents to the current file.
								putCacheMap(currentFile, cacheMap);

							}

							// the merged file is deleted and marked as not found

							final File audioCache = getFileStreamPath(filename);
							final String path = audioCache.getAbsolutePath();

							if (audioCache.exists()) {
								new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
								{
									@Override
									public void onDeleteResult(boolean result)
									{
									}
								}).execute(path);
							}

							markNotFound(AudioCacheService.this, filename);

							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}

							wasLoaded = true;

						}

					}

					if (wasLoaded) {
						changedAt = System.currentTimeMillis();
						broadcastLoaded(filename);
					}

				} else {

					// the loaded file is the current one, so switch to its cache

					if (filename.equals(currentFile)) {

						switchCache(filename, true);

						if (filename.equals(queuedFile)) queuedFile = "";

						// Marking a change makes the next flush or ONLY_IF_CHANGED save write the
						// loaded and merged state back.
						changedAt = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFile = "";

					}
				}

			}

		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.KEY");

				if (key == null || key.length() == 0) return;

				// Only a key recorded as pending was counted in activeDownloads, so only then is
				// the counter decremented; other keys leave the count alone.
				if (isPending(key)) { // we've already been captured into pending

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;

					// The counter is clamped at zero so mismatched completion broadcasts cannot
					// drive it negative. Once it reaches zero, unsaved changes are flushed and the
					// notification is removed with the foreground state.
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushCache(); // are we saved yet?
						stopForeground(true);
					}

				}

			} else if ("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.KEY");

				if (key == null || key.length() == 0) return;

				if (isPending(key)) { // we've already been captured into pending

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushCache(); // are we saved yet?
						stopForeground(true);
					}

				}

			} else if ("com.mivorio.dev450419.app822831.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.KEY");

				if (key == null || key.length() == 0) return; // nothing to do!

				String path = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.PATH");

				if (intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false)) {

					PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT");
					if (autoplay_intent != null) {
						try {
							autoplay_intent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}

				}

				// download was complete but this item is potentially still pending

				if (isPending(key)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushCache(); // are we saved yet?
						stopForeground(true);
					}

				} else {

					// just send the download broadcast
					broadcastDownloaded(key, path);
				}

			}

		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (filename != null && filename.equals(currentFile));

			if ("com.mivorio.dev450419.app822831.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI");

				if (uri == null || uri.length() == 0) return;  // ignore without URI
				// Broadcasts from downloads started for another cache file are acted on only if
				// the current map also tracks the URI.
				if (!isCurrentFile && !cacheMap.contains(uri)) return; // not our's to action

				String path = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.TO_PATH");

				cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

				addPending(uri);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", uri);
				downloadingIntent.putExtra("com.mivorio.dev450419.app822831.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(downloadingIntent);
			}

			if ("com.mivorio.dev450419.app822831.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI");

				if (uri == null || uri.length() == 0) return;  // ignore without URI

				if (isCurrentFile || cacheMap.contains(uri)) {

					String path = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.TO_PATH");

					cacheMap.setSaved(uri, true);
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

					if (intent.getBooleanExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false)) {

						PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT");
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}

					}

					final boolean shouldDecrement;

					// A download only counts toward activeDownloads when it belongs to the current
					// file or was recorded as pending here; other downloads are reported but must
					// not decrement the counter.
					if (!isCurrentFile && !isPending(uri)) {
						shouldDecrement = false;
					} else {
						shouldDecrement = true;
					}

					// download was complete but this item is potentially still pending

					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					broadcastDownloaded(uri, path);


					if (shouldDecrement) {

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							flushCache(); // are we saved yet?
							stopForeground(true);
						}

					}

				}

				// A download that completed for another cache file is handed to AudioCacheUpdater,
				// so that file's map records it; its SAVED broadcast then does the pending and
				// counter bookkeeping.
				if (!isCurrentFile) {

					String path = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.TO_PATH");

					if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {

						Intent otherIntent = new Intent("com.mivorio.dev450419.app822831.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							otherIntent.putExtras(intent.getExtras());
						}

						otherIntent.putExtra("com.mivorio.dev450419.app822831.extra.AUDIO_CACHE_FILENAME", filename);
						otherIntent.putExtra("com.mivorio.dev450419.app822831.extra.KEY", uri);
						otherIntent.putExtra("com.mivorio.dev450419.app822831.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, otherIntent);

					}

				}

			}

			if ("com.mivorio.dev450419.app822831.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI");

				if (uri == null || uri.length() == 0) return;  // ignore without URI
				if (!isCurrentFile && !cacheMap.contains(uri)) return; // not our's to action

				long progressed = intent.getLongExtra("com.mivorio.dev450419.app822831.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev450419.app822831.extra.TOTAL_BYTES", 0);

				String path = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.TO_PATH");
				String caption;

				if (path == null) {
					caption = "";
				} else {
					// The caption is the text after the last '/' or, failing that, the last '\';
					// for example "/data/cache/a1.tmp" gives "a1.tmp". A path with neither
					// separator is shown whole.
					int lastSeparator = path.lastIndexOf('/');
					if (lastSeparator < 0) lastSeparator = path.lastIndexOf('\\');
					caption = (lastSeparator >= 0 ? path.substring(lastSeparator + 1) : path);
				}

				// The progress values are cast from long to int. A total of 0, the default when
				// the extra is missing, shows an empty bar.
				Notification notification = downloadNotification()
						.setContentText(caption)
						.setProgress((int) total, (int) progressed, false)
						.build();

				notificationManager.notify(R.id.audio_download_notification, notification);

			}

			if ("com.mivorio.dev450419.app822831.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI");

				if (uri == null || uri.length() == 0) return;  // ignore without URI
				if (!isCurrentFile && !cacheMap.contains(uri)) return; // not our's to action

				cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

				// The current file's downloads are counted even if they are no longer pending, so
				// the counter still falls when a pending entry was already cleared.
				if (isCurrentFile || isPending(uri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushCache(); // are we saved yet?
						stopForeground(true);
					}
				}

			}

			if ("com.mivorio.dev450419.app822831.FileDownloader.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.FROM_URI");

				if (uri == null || uri.length() == 0) return;  // ignore without URI
				if (!isCurrentFile && !cacheMap.contains(uri)) return; // not our's to action

				cacheMap.setStatus(uri, CacheItem.Status.ERROR);

				String error = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE");

				if (error != null && error.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE", error);
					errorIntent.putExtra("com.mivorio.dev450419.app822831.extra.FILE", uri);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				if (isCurrentFile || isPending(uri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushCache(); // are we saved yet?
						stopForeground(true);
					}
				}

			}


		}
	}

	final void broadcastDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// With an empty FILE extra, the error is not tied to any particular item.
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String uri, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev450419.app822831.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev450419.app822831.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The flag is kept per file name and written asynchronously with apply().
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}
}
