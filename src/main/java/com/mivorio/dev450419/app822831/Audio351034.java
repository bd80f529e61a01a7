/*
 * An Android activity that lists an audio playlist in a RecyclerView and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks per-track downloads. The list is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio351034_PlaylistManager service. That service hands the resulting list back through its
 * static current playlist and announces it by local broadcast. Playback state, position and errors
 * also reach the screen as local broadcasts, and the inner receivers turn them into seek bar,
 * title and button updates. onCreate builds the views and the list, onStart binds both services
 * and registers the receivers, and onStop saves the list, cancels the cache pass, unbinds and
 * unregisters. Track-info dialog state is kept in fields that survive recreation through the saved
 * instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Handles clicks on the control bar and the adapter's track-click and context-menu callbacks
 * itself, which is why updateAdapter passes this as every listener when it builds the
 * PlaylistAdapter.
 */
public class Audio351034
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
  /**
   * Turns the audio service's local broadcasts into UI updates. Every broadcast is dropped unless
   * the service holds this screen's playlist, so playback started from another screen never moves
   * this seek bar, title or button state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistActive())
        return;
      // The state arrives as an enum constant name in the STATE extra. PlayerState.valueOf throws
      // IllegalArgumentException for a name it doesn't know and NullPointerException when the
      // extra is missing.
      if ("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.STATE");
        intent.getIntExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(stateText))
        {
        // While a track prepares, the title takes the service's now-playing text and the pause
        // button shows. The elapsed time is zeroed because the new track has not reported a
        // position yet.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          // On stop the title is blanked, unless it currently shows the no-track text, in which
          // case that message stays.
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(Audio351034.this.getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          // refreshPlaybackUi sets the bar's maximum to the new duration, shows the position and
          // restarts the one-second progress loop.
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Any state change redraws the rows and starts a new cache pass, so the cache records mark
        // the current track as playing, streaming or paused to match the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        startCacheSync();
        return;
      }
      if ("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position comes from the SEEK_POSITION extra, or 0 when it is absent. It goes
          // straight into the seek bar, whose maximum refreshPlaybackUi set to the track duration
          // in the same units.
          int position = intent.getIntExtra("com.mivorio.dev450419.app822831.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      if ("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes the no-track string. When the service is stopped and the
        // title shows anything other than no-track, the incoming text is blanked instead, which
        // matches the Stopped case above.
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
        {
          nowPlaying = Audio351034.this.getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(Audio351034.this.getString(R.string.no_track)))
        {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED changes nothing here. An ERROR broadcast puts its message in the title, and
      // a null message leaves the title as it is.
      if (!"com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev450419.app822831.broadcast.ERROR".equals(action))
      {
        String errorText = intent.getStringExtra("com.mivorio.dev450419.app822831.extra.ERROR_MESSAGE");
        if (errorText != null)
          setTrackTitle(errorText);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev450419.app822831.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles the replies from Audio351034_PlaylistManager. The loaded or expanded list is not in
   * the intent; it is read from the manager's static getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int playThis = 1;
      if (loaded)
      {
        // playThis drops to 0 when the service is unbound or already holds a different playlist.
        // It stays 1 only when a bound service has no list or holds this same playlist, so only
        // then is the service switched to the loaded list below.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          playThis = 0;
        // The repeat and shuffle modes come from preferences, not from the saved file, so the
        // loaded list takes on the user's current choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio351034_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          // This runs before the adapter update. When the service holds the same playlist, it
          // carries the service's current track and player state into the new list, so the rows
          // show the right current track as soon as they are redrawn.
          syncServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          // The merged list is written back at once; savePlaylist puts it in the manager's static
          // slot before sending SAVE.
          savePlaylist();
          if (playThis != 0)
          {
            // audioService is non-null here, because playThis only stays 1 when the service is
            // bound.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // refreshPlaybackUi never starts the blink, so a paused service gets it restarted here.
          if ((audioService != null) && (isCurrentPlaylistActive()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            startBlinking();
        }
        return;
      }
      if ("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports that no list was loaded, an expansion is started. It answers
        // later with PLAYLIST_EXPANDED or ERROR.
        Audio351034.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // This is the same merge as PLAYLIST_LOADED, but nothing is saved here, because
        // expandPlaylist sets SAVE_AFTER_EXPANDING for the manager to save. The spinner stops
        // whether or not a list came back.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          playThis = 0;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio351034_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          if (playThis != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpin();
        return;
      }
      if (!"com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status is a PlaylistStatus name, and valueOf throws for an unknown one. Only an
        // expansion error stops the spinner; save and load errors are swallowed.
        String statusName = intent.getStringExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.STATUS");
        if (statusName != null)
          switch (PlaylistStatus.valueOf(statusName))
          {
          case ERROR_SAVING:
            return;
          case ERROR_LOADING:
            return;
          case ERROR_EXPANDING:
            stopRefreshSpin();
            break;
          default:
            break;
          }
      }
    }
  }

  /**
   * A background pass over this playlist that brings each track's cache record in line with the
   * files on disk, the network policy and the service's current track. doInBackground returns a
   * Boolean saying whether any record was touched, and onPostExecute redraws the list only then.
   * The activity field must be set before execute, because everything is read through it.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio351034 activity;

    CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Nothing happens until both a playlist and a bound cache service exist; the pass then
      // returns false.
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // Pinned or downloaded records keep their saved state only while cacheUsable is true.
        // Queued records start downloading only while downloadAllowed is true.
        boolean cacheUsable = NetworkPolicy.isWifiOnly();
        boolean downloadAllowed = NetworkPolicy.isWifiAndCellular();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is the empty item, so isCurrent is
          // false for every track here and no track gets a play status.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.getTrackCount();
          // isCancelled is checked before each track, so a pass that startCacheSync or onStop
          // cancels stops between tracks rather than running to the end.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getTrack(i);
            if (audioItem == null)
              continue;
            String url = audioItem.url;
            boolean isCurrent = audioItem.isSameTrack(currentItem);
            if (activity.audioCacheService.isTracked(url))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.pinned)
              {
                // A record marked pinned whose file is gone, or whose storage is unavailable,
                // loses its pinned flag.
                if ((!cacheUsable) || (!activity.isCachedFileAvailable(cacheItem.localFile)))
                {
                  activity.audioCacheService.setSaved(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
              {
                // A downloaded record whose file exists while the cache is usable becomes saved;
                // otherwise it falls back to READY. Both outcomes count as a change.
                if ((cacheUsable) && (activity.isCachedFileAvailable(cacheItem.localFile)))
                  activity.audioCacheService.setSaved(url, true);
                else
                  activity.audioCacheService.setStatus(url, CacheItem.Status.READY);
                changed = true;
              }
              CacheItem.Status state = cacheItem.state;
              // A queued record starts downloading only for a cacheable track that is not a
              // stream. A record left PLAYING or STREAMING for a track that is no longer the
              // service's current one is reset to STOPPED.
              if ((downloadAllowed) && (state == CacheItem.Status.QUEUED))
              {
                if ((audioItem.isCacheable()) && (!audioItem.type.isStream()))
                  activity.audioCacheService.download(audioItem.url);
              }
              else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                changed = true;
              }
            }
            // The service's current track takes STREAMING, PLAYING or PAUSED from the live service
            // state. A current track that is neither playing nor paused is skipped and does not
            // count as a change.
            if ((samePlaylist) && (isCurrent))
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                  activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                else
                  activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
              }
              else
              {
                if (!activity.audioService.isPaused())
                  continue;
                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
              }
              changed = true;
            }
          }
        }
        else
        {
          // With no bound audio service, only the pinned and downloaded checks run; play states
          // are left as they are.
          int count = activity.playlist.getTrackCount();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getTrack(i);
            if (audioItem == null)
              continue;
            String url = audioItem.url;
            if (!activity.audioCacheService.isTracked(url))
              continue;
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
            if (cacheItem.pinned)
            {
              // A pinned record keeps its flag only while the cache is usable and its file exists;
              // otherwise it is unpinned below.
              if ((cacheUsable) && (activity.isCachedFileAvailable(cacheItem.localFile)))
                continue;
              activity.audioCacheService.setSaved(url, false);
            }
            else
            {
              // Unpinned records are only touched when DOWNLOADED, and they become saved or READY
              // by the same rule as in the branch above.
              if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                continue;
              if ((cacheUsable) && (activity.isCachedFileAvailable(cacheItem.localFile)))
                activity.audioCacheService.setSaved(url, true);
              else
                activity.audioCacheService.setStatus(url, CacheItem.Status.READY);
            }
            changed = true;
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // result is the Boolean from doInBackground. A cancelled pass or one that changed nothing
      // skips the redraw, and a null recyclerView is tolerated.
      if ((!isCancelled()) && ((Boolean)result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

  }

  private CacheListener pendingLoader;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
   * cleared again in the next onPause.
   */
  private boolean configChanging;
  private AudioService audioService;
  /**
   * serviceBound is set by the connection callback. bindRequested covers the gap between
   * bindService and that callback, so onStart doesn't bind twice and onStop still unbinds when the
   * connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService audioCacheService;
  /**
   * True from the cache service's connection callback until onStop unbinds or the service
   * disconnects.
   */
  private boolean cacheBound;
  /**
   * True when the track resources describe a playlist that the manager must expand. Such a list is
   * loaded from and saved to Audio351034_playlist.json, and the menu offers the refresh action.
   */
  private boolean playlistExpandable;
  /**
   * A request to start track 0 once both the playlist and the service are present. updateAdapter
   * or the service connection consumes it, and onCreate clears it.
   */
  private boolean playFirstPending;
  /**
   * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * starts the spinner once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists and it
   * is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track-info dialog is open. Together with the trackInfo fields below it is saved in
   * onSaveInstanceState and restored in onCreate, so dialog 2 can be filled again after
   * recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * -1 until onCreate fetches the app name index from AppInfo; the share actions use it for their
   * last-resort text.
   */
  int fallbackTitle = -1;
  /**
   * The track whose info is being fetched while progress dialog 3 shows. Non-null means a fetch is
   * pending; it is parcelled across recreation, and onPrepareDialog starts the fetch from it.
   */
  AudioItem gettingTrackInfo;
  /**
   * The last stream URL whose statistics came back empty, kept so it is not fetched again. It is
   * written from the stats callback, and showTrackInfo treats that callback as off the UI thread
   * by posting its work to mainHandler.
   */
  volatile String lastBadUrl;
  /**
   * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity is
   * destroyed.
   */
  MetadataTask metadataTask;
  /**
   * These flags gate the set-as-ringtone, notification, alarm and share entries of the track
   * context menu; shareActionVisible decides whether share sits in the action bar.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * At most one cache pass runs at a time: startCacheSync cancels the previous pass, and onStop
   * cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list this screen shows. It can differ from the service's list when another screen is
   * playing. Loads and expansions replace it, and when both hold the same playlist it is replaced
   * by the service's own instance.
   */
  private Playlist playlist;
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  /**
   * The views are looked up lazily. onStop clears titleView and seekBar, and playTrack clears
   * titleView, so the next refresh looks them up again and resets the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The phase of the elapsed-time blink; each blinker tick shows or hides the time and then flips
   * this flag.
   */
  private boolean titleBlinkOn = false;
  // Toggles the elapsed time between visible and invisible while paused
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (titleBlinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Built while the activity is constructed on the UI thread, so Runnables posted from the
   * metadata callbacks run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * The set-as-sound request that is waiting on a permission: the group (1 ringtone, 2
   * notification, 3 alarm), and in pendingRingtoneType the track's list position. It survives the
   * permission dialog and the settings screen, and -1 means none.
   */
  private int pendingRequest = -1;
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so quick mode toggles replace the message instead of queuing
   * several toasts.
   */
  private Toast toast = null;
  private int lastRotation = -1;
  /**
   * The track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
   * the playlist and the service exist, and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /** White at alpha 0xDF, used until the toolbar colours are known. */
  private int activeColor = 0xDFFFFFFF;
  /**
   * The colour for inactive indicators such as shuffle off and repeat off. It comes from the
   * toolbar theme's secondary icon colour and otherwise equals activeColor.
   */
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * On connect the screen refreshes its UI and then reconciles playlists. If the service holds the
   * same playlist, this screen adopts the service's instance; if the service has no list or an
   * empty one, it is given this one; a different non-empty list stays in the service. Pending
   * autoplay requests run last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder exposes the service through serviceReference, and the cast assumes the bound
      // service is an AudioService.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
        startBlinking();
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.getTrackCount() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // With one shared instance, changes made through either side, such as setCurrentTrack
            // or shuffle, are seen by both.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // Setting autoplay off and startPosition to 0 keeps the handover from starting playback
          // or resuming partway into a track.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // The intent's track index takes priority over playFirstPending. Both are cleared, so a
        // later reconnect doesn't start the track again.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstPending = false;
        }
        else if (playFirstPending)
        {
          playTrack(0);
          playFirstPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      // The shared audio_cache.dat is merged into the service before setCurrentCache selects this
      // screen's own file. A cache pass then runs, now that the service is available.
      audioCacheService.loadAndMerge("audio_cache.dat");
      audioCacheService.setCurrentCache("Audio351034_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  /**
   * Polls the service once a second while it plays, copying the position into the seek bar and the
   * elapsed time. It reposts itself only while isPlaying is true, so pausing ends the loop and
   * refreshPlaybackUi starts it again; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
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
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
    }
  };
  private int toolbarColor;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the
   * no-track string to decide whether a stop blanks the title.
   */
  private String statusText;
  private static boolean autoRefresh = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * A defaultColor of -1 means no colour was given. The active colour then comes from the toolbar
   * theme's icon colour, or keeps its earlier value when the theme attribute is unset. An opaque
   * white argument is the same int, -1, and is handled the same way. Play, pause, prev, next, the
   * title and both times take the active colour; shuffle and repeat start inactive until the
   * indicator updates recolour them.
   */
  private void applyToolbarColors(int defaultColor) {
    if (defaultColor == -1) {
      int swatchRef = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
      if (swatchRef != 0) {
        this.activeColor = ThemeUtils.getIconColor(ThemeUtils.getStyle(this, swatchRef));
      }
    } else {
      this.activeColor = defaultColor;
    }
    this.inactiveColor = this.activeColor;
    int swatchRef = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
    if (swatchRef != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getStyle(this, swatchRef), this.activeColor);
    }
    applyActiveColor((ImageView) findViewById(R.id.play));
    applyActiveColor((ImageView) findViewById(R.id.pause));
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView trackElapsedTime = (TextView) findViewById(R.id.time_current);
    if (trackElapsedTime != null) {
      trackElapsedTime.setTextColor(this.activeColor);
    }
    applyActiveColor((ImageView) findViewById(R.id.prev));
    applyActiveColor((ImageView) findViewById(R.id.next));
    applyInactiveColor((ImageView) findViewById(R.id.indicator_shuffle));
    applyInactiveColor((ImageView) findViewById(R.id.indicator_repeat));
    TextView trackDuration = (TextView) findViewById(R.id.time_total);
    if (trackDuration != null) {
      trackDuration.setTextColor(this.activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int actionBarColor) {
    // A bgColor of -1 leaves the control bar's background alone. actionBarColor is passed straight
    // on, so -1 there falls back to the theme colour.
    if (bgColor != -1) {
      this.toolbarColor = bgColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(actionBarColor);
  }

  /**
   * SRC_IN keeps the icon's alpha shape and replaces its colour with the tint.
   */
  private void applyActiveColor(ImageView view) {
    if (view != null) {
      view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void applyInactiveColor(ImageView view) {
    if (view != null) {
      view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio351034_activity_title);
  }

  private static String buildEventName()
  {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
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
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio351034_activity_title);
    // The control bar is a ViewStub filled with music_controls. The play, pause, prev, next and
    // indicator views looked up below exist only after this inflate.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps its own root id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // Every control is optional and a missing view is skipped; all clicks go to onClick.
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize tells RecyclerView that adapter changes don't change its own size, so it can
    // skip a relayout of its parent when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackTitle == -1)
      fallbackTitle = AppInfo.getNameIndex(this);
    boolean showingDialog;
    if (savedInstanceState != null)
    {
      // showingDialog also becomes true when an info fetch was pending; it later picks the max age
      // passed to loadPlaylist.
      showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingDialog;
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfo != null)
        showingDialog = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The saved status text is put back in the title at once, before any service broadcast
      // arrives.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showingDialog = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack picks a track to start once the playlist and the service are both ready; -1
      // means none.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // When the manager is already loading, no new request is sent, and the result is expected
    // through PlaylistManagerReceiver once onStart registers it.
    if (!Audio351034_PlaylistManager.isLoading(this))
    {
      // Playlist.isExpandable checks the track type and file resources. An expandable list is
      // loaded from the saved JSON; otherwise the list is built at once from the resource arrays.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio351034_track_types, R.array.Audio351034_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The max age is one day, 86,400,000 ms, when no dialog is being restored, and 0 when one
        // is.
        loadPlaylist(!this.showingTrackInfo && !showingDialog ? 86400000L : 0L);
      }
      else
      {
        // The fixed list gets the same path, modes and id (the class name) as the list
        // expandPlaylist builds, so both kinds of list carry the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio351034/playlist_822831_450419_351034";
        expander = expander.addTracks(this, R.array.Audio351034_track_files,
            R.array.Audio351034_track_titles, R.array.Audio351034_track_descriptions, R.array.Audio351034_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        this.playlist = expander.build();
        updateAdapter();
      }
    }
    else
    {
      // Only on first creation are these flags worked out here; after recreation they were already
      // restored from the saved state.
      if (savedInstanceState == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio351034_track_types, R.array.Audio351034_track_files));
      // An expansion still running gets its spinner back; startRefreshSpin holds the request until
      // the menu item exists.
      if (Audio351034_PlaylistManager.isExpanding(this))
        startRefreshSpin();
    }
    // The volume keys change media volume here.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 means no toolbar colour is known yet, so theme colours apply until onToolbarSwatchReady
    // supplies real ones.
    applyToolbarColors(-1);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Everything bound or registered in onStart is undone in onStop. The flag and null checks keep
    // a repeated onStart from binding or registering twice.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev450419.app822831.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so downloads go on after the screen closes.
    if (!this.cacheBound)
    {
      Intent cacheIntent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev450419.app822831.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev450419.app822831.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev450419.app822831.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev450419.app822831.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev450419.app822831.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    // This uses whatever service reference is left from an earlier bind. The connection callback
    // refreshes again once the new bind completes.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable lists only. An EXPANDED status from the manager starts a new expansion, SAVED
    // reloads the file with a one-day max age, and other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdBannerHelper.refresh();
      PlaylistStatus status = Audio351034_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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
    // Stores the list's scroll row and the playlist's state and current track before the screen
    // may be stopped or killed.
    savePlaylistPosition();
    this.configChanging = false;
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
    // The list is not saved while the manager reports that it is busy.
    if ((this.playlistExpandable) && (!Audio351034_PlaylistManager.isBusy(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinds when a bind was only requested, too. audioService keeps its reference, so the
    // receivers and refreshes can still reach it.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The lazily found views are dropped so the next refresh finds them again. stopRefreshSpin
    // also clears any deferred spinner request.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshSpin();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any info fetch and drops the service reference. A service started with startService
    // keeps running after the activity is gone.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.gettingTrackInfo = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.gettingTrackInfo != null)
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The info dialog's scroll offset is read live only while it is showing; otherwise the last
    // stored trackInfoScrollY is saved as it is.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Seeds the manager's static current playlist with a track-less list that carries this screen's
   * id, path and modes. It then asks the manager to fill that list from the four resource arrays
   * and save it to the JSON file. The reply is PLAYLIST_EXPANDED or ERROR, and the spinner runs
   * until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio351034_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio351034/playlist_822831_450419_351034";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.playlistMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio351034_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351034_track_files);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351034_track_titles);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351034_track_descriptions);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351034_track_types);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351034_playlist.json");
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpin();
  }

  /**
   * Builds the adapter on the first call and otherwise only swaps its playlist. It then restores
   * the saved scroll row, 0 by default, and, when the service is bound, consumes one pending
   * autoplay request.
   */
  private void updateAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio351034));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Autoplay starts only when the service is stopped or is paused on another list, so a
        // launch never interrupts this list's own track. Example: the service is paused on this
        // list and the index is 3; nothing plays, but the index is still cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // With nothing pending, the method ends here and leaves playFirstPending unchanged.
        if (!this.playFirstPending)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.playFirstPending = false;
    }
  }

  @Override
  public final void onTrackSelected(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    String buttonName = buildEventName();
    String activityName = getActivityTitleForAnalytics();
  }

  /**
   * Marks the track current in this list. If the adapter has an item there and the service is
   * bound, it hands the whole list to the service and sends a PLAY intent with TRACK_INDEX. The
   * intent starts the service, so playback goes on after the screen unbinds.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null)
      this.playlist.setCurrentTrack(position);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(position);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing titleView makes refreshPlaybackUi take the title from the service again, since it
      // only does so when titleView is null.
      this.titleView = null;
      // When the service isn't bound yet, the same intent is used to bind it, and the connection
      // callback then refreshes the UI.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.mivorio.dev450419.app822831.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The mode is read from the REPEAT_MODE preference, with OFF as default. The fallbacks to the
   * playlist and the service apply only when no preferences object is returned. A stored name that
   * is not a RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getAudioPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    if (repeatMode == null)
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * Applies the mode to the service, this list and the indicator, then persists it with commit, a
   * synchronous write, so the next getRepeatMode sees it. A null or empty toastText shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * Same lookup as getRepeatMode, but for PLAYLIST_MODE, with SEQUENTIAL as default.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    SharedPreferences prefs = getAudioPrefs();
    Playlist.PlaylistMode playlistMode;
    if (prefs != null)
      playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    else
      playlistMode = null;
    if (playlistMode == null)
      if (this.playlist != null)
        playlistMode = this.playlist.playlistMode;
      else if (this.audioService != null)
        playlistMode = this.audioService.getPlaylistMode();
      else
        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
    return playlistMode;
  }

  /**
   * Turning shuffle on shuffles this list. The service's list is shuffled as well only when its
   * order now differs from this list's, so a shared instance is not shuffled twice.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText)
  {
    Playlist servicePlaylist = null;
    if (this.playlist != null)
    {
      this.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE)
        this.playlist.shuffle();
    }
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.playlistMode = mode;
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * Stores the first fully visible row, with NO_POSITION stored as 0, and the list's player state
   * and current index in this activity's private preferences; updateAdapter reads listIndex back.
   */
  private void savePlaylistPosition()
  {
    if (this.layoutManager == null)
      return;
    int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION)
      listIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentTrackIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the action bar when shareActionVisible is set, and removed otherwise.
    if (this.shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a spinner asked for before
    // the menu existed starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshSpin();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
    // or ALL_TRACKS checks the off entry.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.PlaylistMode shuffleMode = getPlaylistMode();
        int shuffleModeMenuId;
        if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
          shuffleModeMenuId = R.id.shuffle_mode_off;
        } else {
          shuffleModeMenuId = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = shuffleMenu.findItem(shuffleModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeMenuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem menuItem = repeatMenu.findItem(repeatModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Scrolls to the playing track when this list is the one playing; otherwise the "no current track" toast.
      case R.id.goto_current_track:
        if ((isCurrentPlaylistActive()) && (this.audioService.isActive()))
          this.layoutManager.scrollToPosition(this.playlist.getCurrentTrackIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh: {
        // The scroll row is saved first, so updateAdapter restores it once the expanded list
        // arrives.
        savePlaylistPosition();
        expandPlaylist();
        String buttonName = buildEventName();
        String actvityName = getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String text = "";
        // Share uses the service's now-playing text and the URL when active; otherwise it uses
        // the selected list item, and as a last choice the app title.
        if (this.audioService != null && this.audioService.isActive()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentTrack = this.audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            // Example: the service plays "Song" from a remote URL u, which gives the listening_to
            // text for Song, then a space, then u.
            text += currentTrack.url;
          }
        } else if (this.playlist != null && this.playlist.getCurrentTrackIndex() != -1) {
          text = buildNowPlayingText(this.playlist.getCurrentTrack());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getName(this, this.fallbackTitle));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // The shuffle entries leave handled false, so the base class also receives them.
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen. The receivers,
   * the transport buttons and the seek bar check it, so another screen's playback is left alone.
   */
  private boolean isCurrentPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Starts a new cache pass, cancelling one that is still running.
   */
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = new CacheSyncTask();
    // activity must be set before execute, because doInBackground reads everything through it.
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  /**
   * Item ids carry the list position and group ids carry the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. The entries added by addTrackEntries sit beside these, and
   * onContextItemSelected also handles groups 11 to 19. A position outside the list gets no
   * entries.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getTrack(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        addTrackEntries(menu, position, item, (isCurrentPlaylistActive()) && (this.playlist.isCurrentTrack(position)),
            this.audioService, this.cacheBound ? this.audioCacheService : null);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with telephony.
      if ((this.ringtoneMenuEnabled) && (hasPhone()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The position comes from the item id and the action from the group id. An id of -1 or an
    // unknown group goes to the base class.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Stores the track and opens progress dialog 3; onPrepareDialog then starts the fetch from
    // gettingTrackInfo.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getTrack(position);
        if (audioItem != null) {
          audioItem.type.isStream();
          this.gettingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    AudioItem audioItem;
    switch (groupId) {
      // Each set-as-sound entry first needs write-settings access, asked for through the system
      // page with result code 50. setAsSoundWithPermission then checks storage permission.
      case 1:
        if (this.ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (this.notificationMenuEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (this.alarmMenuEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (this.shareMenuEnabled) {
          if (this.playlist != null) {
            audioItem = this.playlist.getTrack(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, this.fallbackTitle));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download, then play. The cache service downloads the track and afterwards fires autoplay,
      // a PendingIntent that starts AudioService with the track index, playlist id, manager
      // prefix, title and a second PendingIntent that reloads this screen's saved list. Separate
      // request codes from UniqueIdGenerator keep the two PendingIntents distinct.
      case 11:
        if (this.playlist != null) {
          audioItem = this.playlist.getTrack(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isStream())) {
            int requestCode = UniqueIdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent play = new Intent("com.mivorio.dev450419.app822831.audio.action.PLAY", null, this, AudioService.class);
            play.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", position);
            play.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              play.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            play.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_MANAGER_PREFIX", Audio351034_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              play.putExtra("com.mivorio.dev450419.app822831.extra.TITLE", title);
            }
            // The load intent below names this file; a fixed list is not saved elsewhere.
            if (!this.playlistExpandable)
              savePlaylist();
            Intent loadIntent = Audio351034_PlaylistManager.createLoadIntent(this, "Audio351034_playlist.json");
            play.putExtra("com.mivorio.dev450419.app822831.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
            PendingIntent autoplay = PendingIntent.getService(this, requestCode, play, 0);
            if (autoplay != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(audioItem.url, false, true, autoplay);
              } else {
                // Without a bound cache service, the same request goes by DOWNLOAD intent with
                // AUTOPLAY set to true.
                intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY_INTENT", autoplay);
                startService(intent);
              }
              String buttonName = buildEventName();
              String activityName = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // A plain download, without autoplay, for cacheable tracks that are not streams.
      case 12:
        if (this.playlist != null) {
          audioItem = this.playlist.getTrack(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(audioItem.url);
            } else {
              intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.mivorio.dev450419.app822831.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          audioItem = this.playlist.getTrack(position);
          if (audioItem != null) {
            this.audioCacheService.cancelDownload(audioItem.url);
          }
        }
        break;
      case 14: {
        playTrack(position);
        String buttonName = buildEventName();
        String activityName = getActivityTitleForAnalytics();
        break;
      }
      case 15: {
        playTrack(position);
        String buttonName = buildEventName();
        String activityName = getActivityTitleForAnalytics();
        break;
      }
      case 16:
        // Pause and stop act only when the chosen row is the service's current track in this list.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position))) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position))) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Rewind. On the service's current track it seeks to 0; for any track the cache's stored
      // position is zeroed when the cache service is bound. The rows are redrawn only if something
      // was reset.
      case 18: {
        boolean refresh = false;
        if ((this.audioService != null) && (this.playlist != null)) {
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(position))) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUrl(position), 0);
            }
            refresh = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUrl(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy, directly or by DELETE intent when the cache service isn't bound.
      case 19:
        if (this.playlist != null) {
          audioItem = this.playlist.getTrack(position);
          if (audioItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCached(audioItem.url);
            } else {
              intent = new Intent("com.mivorio.dev450419.app822831.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev450419.app822831.extra.FROM_URI", audioItem.url);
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

  /**
   * A checkSelfPermission result of 0 is PackageManager.PERMISSION_GRANTED. Without storage
   * permission, either a rationale dialog or the system request runs, with the group as request
   * code. With it, groups 1, 2 and 3 map to sound types 1, 2 and 4, the values RingtoneManager
   * uses for ringtone, notification and alarm.
   */
  private void setAsSoundWithPermission(int group, int position)
  {
    this.pendingRequest = group;
    this.pendingRingtoneType = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            // Any button but BUTTON_POSITIVE clears the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequest = -1;
              pendingRingtoneType = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
            }
            // pendingRequest still holds the group here, so it becomes the request code that
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(Audio351034.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingRequest = -1;
            pendingRingtoneType = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
      return;
    }
    switch (group)
    {
    case 1:
      setAsSound(position, 1);
      break;
    case 2:
      setAsSound(position, 2);
      break;
    case 3:
      setAsSound(position, 4);
      break;
    default:
      break;
    }
    this.pendingRequest = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * A grantResults entry of 0 means granted. A denial, or an empty result from a cancelled
   * request, sets nothing. The pending request is cleared for every code, including codes passed
   * on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingRingtoneType, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingRingtoneType, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingRingtoneType, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequest = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Stores the request, then explains the need in a dialog. Only OK leads to the settings page,
   * and onActivityResult continues the request when that page returns.
   */
  private void requestWriteSettingsPermission(int group, int position)
  {
    this.pendingRequest = group;
    this.pendingRingtoneType = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        // BUTTON_POSITIVE opens this app's write-settings page, and the result returns
        // as request 50.
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequest = -1;
          pendingRingtoneType = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
        }
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        intent.setData(Uri.parse("package:com.mivorio.dev450419.app822831"));
        startActivityForResult(intent, 50);
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingRequest = -1;
        pendingRingtoneType = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }

  /**
   * Before API 23 there is no runtime check, so the method returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * The same listener serves OK and Cancel and tells them apart by its which argument.
   */
  private void showPermissionDialog(String text, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Called from the metadata callbacks. It clears the pending fetch at once and posts the dialog
   * swap to the UI thread: progress dialog 3 is removed, not just dismissed, so it is rebuilt next
   * time, the fields are filled, and dialog 2 opens at the top.
   */
  void showTrackInfo(final AudioItem trackItem, final StreamStats stat)
  {
    this.metadataTask = null;
    this.gettingTrackInfo = null;
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(trackItem, stat);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(trackItem.url);
        }
      });
  }

  /** Drops the finished metadata request, as showTrackInfo does before filling the fields. */
  void clearTrackInfo()
  {
    this.metadataTask = null;
    this.gettingTrackInfo = null;
  }

  /** Called once the trackInfo fields are set: the dialog opens at the top. */
  void applyTrackInfo()
  {
    this.trackInfoScrollY = 0;
  }

  /** Shows the trackInfo fields in the track-info view, as onPrepareDialog does for dialog 2. */
  void updateTrackInfoUi()
  {
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
      fillTrackInfoView(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
          this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
  }

  /**
   * False for null or for the last URL whose stats came back empty, so that URL is not fetched
   * again.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadUrl));
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog. Managed dialogs
   * are created once by showDialog and reused, and onPrepareDialog refills them each time they are
   * shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // OK and back both clear showingTrackInfo, so a closed dialog is not restored after
          // recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog stops the fetch and removes the dialog, so its callback
          // shows nothing later.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            gettingTrackInfo = null;
            Audio351034.this.removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Fields with no text have heading, rule and text set to GONE instead of empty lines.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      // A missing or empty title shows track_has_no_title.
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          titleText.setText(this.trackInfoTitle);
        else
          titleText.setText(getString(R.string.track_has_no_title));
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll restore is posted so it runs after layout, when the content height is
          // known.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
        }
        return;
      }
      if (descriptionHeading != null)
        descriptionHeading.setVisibility(View.GONE);
      if (descriptionLine != null)
        descriptionLine.setVisibility(View.GONE);
      if (descriptionText != null)
        descriptionText.setVisibility(View.GONE);
      return;
    }
    // Starts the fetch for gettingTrackInfo. Streams get server statistics unless their URL last
    // failed, in which case the info shows at once with empty stats. Files read their tags from
    // the asset or from the URL. With no pending item the progress dialog is removed.
    if (id == 3)
    {
      final AudioItem item = this.gettingTrackInfo;
      if (item != null)
      {
        if (item.type.isStream())
        {
          if (isNewUrl(item.url))
          {
            this.gettingTrackInfo = item;
            OnStreamStatsListener statsListener = new OnStreamStatsListener()
            {
              @Override
              public final void onStreamStatsLoaded(StreamStats stats)
              {
                // A page that gave no statistics is the last bad one, as
                // Audio351034_StreamStatsListener records it
                if (stats == StreamStats.empty())
                  lastBadUrl = item.url;
                showTrackInfo(item, stats);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(statsListener);
            this.metadataTask = streamTask;
            streamTask.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, StreamStats.empty());
          return;
        }
        this.gettingTrackInfo = item;
        OnMetadataLoadedListener metadataListener = new OnMetadataLoadedListener()
        {
          @Override
          public final void onMetadataLoaded(String title, String album, String artist, String year)
          {
            showTrackInfo(item, StreamStats.empty());
          }

          // Not a listener method: the tasks report an unreadable file as null tags, shown above
          public final void onMetadataError()
          {
            metadataTask = null;
            gettingTrackInfo = null;
            if (mainHandler != null)
              mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showingTrackInfo = false;
                }
              });
          }
        };
        // The asset path is prefixed with the playlist folder when it is non-empty. Example:
        // folder "audio" and url "a.mp3" give "audio/a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          this.metadataTask = assetTask;
          try
          {
            String uri = item.url;
            String folder = this.playlist.folder;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.metadataTask = null;
            this.gettingTrackInfo = null;
            if (this.mainHandler != null)
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showingTrackInfo = false;
                }
              });
            return;
          }
        }
        UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
        this.metadataTask = urlTask;
        urlTask.execute(new String[] { item.url });
        return;
      }
      if (this.mainHandler != null)
        this.mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            showingTrackInfo = false;
          }
        });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 returns from the write-settings page. When access was granted, the stored request
    // resumes, for example group 2 at position 5 becomes setAsSoundWithPermission(2, 5); otherwise
    // the request is cleared.
    if (requestCode == 50)
      if (canWriteSettings())
      {
        if ((this.pendingRequest != -1) && (this.pendingRingtoneType != -1))
          setAsSoundWithPermission(this.pendingRequest, this.pendingRingtoneType);
      }
      else
      {
        this.pendingRequest = -1;
        this.pendingRingtoneType = -1;
      }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhone()
  {
    // The phone type is PHONE_TYPE_NONE on devices without telephony.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasPhone = true;
    // Without the service, a phone is assumed.
    if (telephonyManager != null)
      hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasPhone;
  }

  /**
   * Needs mounted external storage and a track that is not a stream; a ringtone also needs a
   * phone. The item, the playlist folder and the type go to SetRingtoneService, and each failure
   * shows a toast naming the sound type.
   */
  private void setAsSound(int position, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getTrack(position);
        if (item != null)
        {
          if (item.type.isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((hasPhone()) || (type != 1))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev450419.app822831.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
          }
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Only 1, 2 and 4 are valid, the values setAsSoundWithPermission and onRequestPermissionsResult
   * pass; any other type throws.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Example: title T, artist A, no album and year Y give "T (A, Y)". A remote item then gets a
   * space and its URL appended. Without a title the URL alone is used, and the result is wrapped
   * in listening_to.
   */
  private String buildNowPlayingText(AudioItem currentTrack)
  {
    String text = "";
    if (currentTrack != null)
    {
      String title = currentTrack.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = currentTrack.artist;
        String album = currentTrack.album;
        String year = currentTrack.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String open = title + " (";
          if (hasArtist)
          {
            open += artist;
            if (hasAlbum)
              open += ", " + album;
            if (hasYear)
              open += ", " + year;
          }
          else if (hasAlbum)
          {
            open += album;
            if (hasYear)
              open += ", " + year;
          }
          else if (hasYear)
          {
            open += year;
          }
          title = open + ")";
        }
        text = currentTrack.isRemote() ? (title.length() > 0 ? title + " " : title) + currentTrack.url : title;
      }
      else
      {
        String uri = currentTrack.url;
        if ((uri != null) && (uri.length() > 0))
          text = currentTrack.url;
      }
    }
    // Empty when there is nothing to describe, so the share fallbacks use the app name.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    switch (v.getId())
    {
    case R.id.play:
      if (this.audioService != null)
      {
        // Play hands the list to the service and starts at this list's current index, or 0 without
        // a playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev450419.app822831.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentTrackIndex() : 0);
        intent.putExtra("com.mivorio.dev450419.app822831.extra.PLAYER_TYPE", 0);
        startService(intent);
        String buttonName = buildEventName();
        String activityName = getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      break;
    case R.id.prev:
      // When the service plays this list, prev and next move its track. Otherwise only this list's
      // current-track marker moves, and nothing plays.
      if (isCurrentPlaylistActive())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        break;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        break;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      break;
    case R.id.next:
      if (isCurrentPlaylistActive())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        break;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.Trigger.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        break;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      break;
    case R.id.indicator_shuffle:
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
      // state.
      if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;
      }
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      break;
    case R.id.indicator_repeat:
      // Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
      // for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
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
      break;
    default:
      break;
    }
  }

  /**
   * Puts a progress action view on the refresh item. Before the menu exists, the request is only
   * stored in startProgressWhenReady.
   */
  private void startRefreshSpin()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(R.layout.refresh_progress);
      this.startProgressWhenReady = false;
      return;
    }
    this.startProgressWhenReady = true;
  }

  private void stopRefreshSpin()
  {
    if (this.refreshMenuItem != null)
      this.refreshMenuItem.setActionView(null);
    this.startProgressWhenReady = false;
  }

  /**
   * Finds the seek bar again. Only when the service plays this list is the bar enabled, its
   * maximum set to the duration, and the position, times and buttons filled in; otherwise the bar
   * is disabled. The title is taken from the service only when titleView was cleared, and a new
   * seek listener is set on each call.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isCurrentPlaylistActive()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isActive())
        {
          // The bar's range is the track length, so progress uses the same units as getCurrentPosition.
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormat.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          // Starts the one-second progress loop, which ends by itself once playback stops.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this list is the one playing. The updater's own
            // setProgress calls have fromUser false, so they don't feed back into the service.
            if ((fromUser) && (audioService != null))
            {
              if (isCurrentPlaylistActive())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
    }
  }

  /**
   * Asks the manager to load the JSON file if it is no older than maxAge milliseconds; the reply
   * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.action.LOAD", null, this, Audio351034_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351034_playlist.json");
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The manager saves its static current playlist, so this list is put there before the SAVE
   * intent goes out.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev450419.app822831.Audio351034.PlaylistManager.action.SAVE", null, this, Audio351034_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351034_playlist.json");
    Audio351034_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing and the service's list is
   * this one, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean playingThisPlaylist = (playing) && (isCurrentPlaylistActive());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (playingThisPlaylist)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playingThisPlaylist)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
   * the icon and tint it inactive.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
  {
    ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          applyInactiveColor(shuffleBtn);
          return;
        case SHUFFLE:
          applyActiveColor(shuffleBtn);
          return;
        default:
          break;
      }
      shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      applyInactiveColor(shuffleBtn);
    }
  }

  /**
   * ONE_TRACK switches to the single-repeat icon. ALL_TRACKS and OFF share the plain icon and
   * differ in the tint that ends up applied, active or inactive.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      switch (repeatMode) {
        case OFF:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          applyInactiveColor(repeatImage);
          return;
        case ONE_TRACK:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          applyActiveColor(repeatImage);
          return;
        case ALL_TRACKS:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          applyActiveColor(repeatImage);
          return;
        default:
          break;
      }
      repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      applyInactiveColor(repeatImage);
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the one shared Toast changes its text and shows
   * again.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The view is looked up on first use and reused after that.
   */
  private void setTotalTime(String timeStr)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(timeStr);
  }

  private void setCurrentTime(String timeStr)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(timeStr);
  }

  /**
   * The text is recorded in statusText even when no title view exists, so it still survives
   * recreation.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  private boolean isCachedFileAvailable(String path)
  {
    // The cache service turns the record's local name into a full path. A null or empty name
    // counts as missing.
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
        && (new File(this.audioCacheService.getLocalPath(path)).exists());
  }

  /**
   * With real stream stats, the song title follows the item title after a blank line, and the
   * server status, listeners, peak, maximum and bitrate lines form the stats block. Without stats
   * only the item title is used. Artist, album and year are set empty, and the description comes
   * from the item.
   */
  private void setTrackInfo(AudioItem trackItem, StreamStats stat)
  {
    if ((stat != null) && (stat != StreamStats.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (stat.getSongTitle().length() > 0)
        this.trackInfoTitle = trackItem.title + separator + separator + stat.getSongTitle();
      else
        this.trackInfoTitle = trackItem.title;
      this.trackInfoShoutcast = new StringBuilder()
          .append(getString(stat.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, stat.currentListeners, stat.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, stat.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, stat.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, stat.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = trackItem.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = trackItem.description;
  }

  /**
   * Stops the blinker and forces the time visible, since the last tick may have left it hidden.
   */
  private void stopBlinking()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the seek bar, looking it up again if onStop cleared it, and shows 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void startBlinking()
  {
    if (this.titleBlinker != null)
      this.titleBlinker.start();
  }

  // Hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.logState();
        // When the service's list is not equal to this screen's list, a different playlist in the
        // service ends the method without touching the service. For the same playlist, the
        // service's index is kept if it still points at the playing item; otherwise the item is
        // searched by identity, then by URL. Example: the playing track sat at 4 and the new list
        // has it at 2, so indexOf gives 2.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentTrackIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getTrack(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentTrack(index);
        }
        // Player state is copied whenever the method gets this far, and the service then receives
        // the new list with startPosition reset to 0.
        newPlaylist.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Updates both indicators from the stored preferences, not from the current list.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }


}
