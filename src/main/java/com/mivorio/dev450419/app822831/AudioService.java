package com.mivorio.dev450419.app822831;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it is handed with a MediaPlayer, from the download
 * cache's file when it holds one. The screens start it with the audio actions below and bind to
 * it; it reports back through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service {

    /**
     * Sent in STATE_CHANGED by name(), so renaming a constant changes the broadcast value.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev450419.app822831.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** Interval of the POSITION_CHANGED broadcasts while playing. */
    private static final long POSITION_INTERVAL_MILLIS = 500L;

    /** The live service, set in onCreate and cleared in onDestroy (main thread only). */
    private static AudioService instance;

    /** Position (ms) at which the next prepared track starts; used once, then reset to 0. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;

    /** The download cache, bound in onCreate: a track whose file it holds plays from that file. */
    private AudioCacheService cacheService;
    /** True while the current track plays from the network (a url or a live stream). */
    private boolean fromNetwork;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Fails the cast unless AudioCacheService hands out a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, tracks play from assets or the network only.
            cacheService = null;
        }
    };

    /**
     * Set while a PLAY for a playlist the service does not hold waits for that playlist to be
     * loaded; a screen clears it with setAutoPlay(false) when it takes over.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 makes play fall back to the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself once playback leaves Playing or the player is gone.
            // startPositionUpdates restarts it.
            if (playerState == PlayerState.Playing && player != null) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that startTrack has already replaced are ignored.
            if (mp != player) {
                return;
            }
            // The seek happens before start so playback begins at the saved position. The reset
            // keeps later tracks starting at 0.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
                startPosition = 0;
            }
            mp.start();
            setPlayerState(PlayerState.Playing);
            startPositionUpdates();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The playlist decides what follows, by its repeat and shuffle modes
            if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
                // The playlist has already moved, so the new current track is started directly.
                startTrack(playlist.getCurrentTrack());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Posts run on the main thread, where all playback state is changed.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        // Binding creates AudioCacheService if needed. cacheService stays null until
        // onServiceConnected, so a track started before then does not use the cache.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // A newer instance may already be registered; only this one's own entry is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service waits only for a different playlist, and only when the intent can have
            // it loaded. Otherwise the held playlist plays.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded, and play once onPlaylistLoaded hands it in
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The loader is gone, so the wait is dropped and nothing plays.
                    autoPlay = false;
                    pendingPlaylistId = null;
                }
            } else {
                // -1 or an out-of-range index plays the playlist's current track.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() and next() report whether they moved; changeTrack does nothing when
                // they did not.
                changeTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        // audio.action.START only brings the service up
        return START_NOT_STICKY;
    }

    /*
     * Hooks of the playlist managers, called on their worker thread
     */

    /**
     * A playlist is about to be replaced by its expansion (the argument is the playlist before
     * expansion). A service holding another copy of it takes this one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        // The callers run on a worker thread, but instance and the playlist fields are touched
        // only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeNewerCopy(playlist);
                }
            }
        });
    }

    /**
     * A fresh playlist was loaded. It starts a PLAY that waits for it; otherwise a service holding
     * no playlist, or another copy of this one, takes it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null) {
                    return;
                }
                // Only the playlist the PLAY waits for uses pendingTrackIndex and starts playback.
                if (service.autoPlay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                } else if (service.playlist == null) {
                    service.setPlaylist(playlist);
                } else {
                    service.takeNewerCopy(playlist);
                }
            }
        });
    }

    /**
     * Replaces the held playlist by another copy of it (same id), keeping the service's current
     * track, modes and state.
     */
    private void takeNewerCopy(Playlist newer) {
        // Does nothing when the service holds no playlist, holds this same object, or holds a
        // different playlist.
        if (playlist == null || playlist == newer || !playlist.isSamePlaylist(newer)) {
            return;
        }
        if (currentItem != null) {
            // The current item is matched by indexOf first, then by url. If neither finds it, the
            // newer copy keeps its own current track.
            int index = newer.indexOf(currentItem);
            if (index == -1) {
                index = newer.indexOfUrl(currentItem.url);
            }
            if (newer.isValidIndex(index)) {
                newer.setCurrentTrack(index);
            }
        }
        // The modes carry over so the user's repeat and shuffle choices survive the swap.
        newer.repeatMode = playlist.repeatMode;
        newer.playlistMode = playlist.playlistMode;
        setPlaylist(newer);
    }

    /*
     * Playback
     */

    /**
     * Plays the track at index (the playlist's current track when index is not valid). The track
     * already current resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current track 4 plays 4, and an invalid current track
            // falls back to 0.
            index = playlist.getCurrentTrackIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }
        // The current index is set before the same-track check, so the playlist follows the
        // request even when nothing restarts.
        playlist.setCurrentTrack(index);
        // The same track while Preparing is left to finish; while Playing it goes on.
        if (playerState != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                // player is not null here, since Paused is reached only from Playing through
                // pause().
                player.start();
                setPlayerState(PlayerState.Playing);
                startPositionUpdates();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // Releasing first makes callbacks from the old player fail the mp != player check and
        // resets fromNetwork.
        releasePlayer();
        currentItem = item;
        // Both broadcasts go out before the new player exists; the text already uses the new
        // currentItem.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setPlayerState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and url "a.mp3" give "music/a.mp3". A null or empty
                // folder uses the url alone.
                String path = (folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has returned, as MediaPlayer
                    // leaves that to the caller.
                    afd.close();
                }
            } else if (cacheService != null && cacheService.isInCache(item.url)) {
                player.setDataSource(cacheService.getCachePath(item.url));
            } else {
                // If setDataSource then throws, fail() resets this through releasePlayer.
                fromNetwork = true;
                player.setDataSource(item.url);
            }
            // onPrepared starts playback; errors during preparation arrive through errorListener.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /**
     * After previous/next: a playing or paused service plays the new current track; a stopped one
     * only moves to it. With no track to move to, nothing changes.
     */
    private void changeTrack(boolean moved) {
        if (!moved) {
            return;
        }
        // A stopped service only moves currentItem and does not start the player.
        if (playerState == PlayerState.Stopped) {
            currentItem = playlist.getCurrentTrack();
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            // Sent again so the screens redraw the list's current track
            setPlayerState(PlayerState.Stopped);
        } else {
            startTrack(playlist.getCurrentTrack());
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (playerState == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        // This ends the started state only; the service lives on while screens are bound to it.
        stopSelf();
    }

    /**
     * The track cannot be played: playback stops, then ERROR carries the message that the
     * screens show as their title.
     */
    private void fail() {
        // stop() runs first, so the Stopped broadcast comes before ERROR. currentItem is kept, so
        // the message still names the track.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        // For example, "Unable to play My Song", or the url when the title is empty.
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        // Every release clears fromNetwork, so isStreaming is false while no player runs.
        fromNetwork = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startPositionUpdates() {
        // Removing first keeps a single update loop running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so anything reading the playlist sees it
            // too.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /*
     * Members the screens use
     */

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // An incoming playlist takes the service's current state.
            playlist.playerState = playerState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The title of the current track ("" without one). */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the url, which may itself be null.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** True while a prepared track is playing or paused. */
    public boolean isActive() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** True while the current track plays from the network; a downloaded one plays from its file. */
    public boolean isStreaming() {
        return fromNetwork;
    }

    /** Position in ms, -1 when unknown (no prepared track). */
    public int getCurrentPosition() {
        // This is -1 while Preparing, even though a player exists.
        return (player != null && isActive()) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (no prepared track). */
    public int getDuration() {
        return (player != null && isActive()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && isActive()) {
            // The requested position is broadcast at once instead of waiting for the next update.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist; setRepeatMode then changes nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Clearing this leaves pendingPlaylistId set, but onPlaylistLoaded also checks autoPlay,
        // so no playback starts.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
