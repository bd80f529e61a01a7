package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes and the player state
 * of the service that plays it. Playlists are made by {@link PlaylistExpander} (from resource
 * arrays, expanding .m3u/.pls tracks) and stored and read by {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    /** Asset folder that asset track urls are relative to (may be null or empty). */
    public String folder;
    public String settings;
    public String attributes;
    public String options;
    public String metadata;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Private copy, so later changes to the list passed in do not affect the playlist.
     */
    private final List<AudioItem> tracks;
    /**
     * Either -1 or a valid index. The constructor, setCurrentTrack, next and previous keep it in
     * that range.
     */
    private int currentTrackIndex;

    /** The playlist made last (built, expanded or loaded), for logState(). */
    private static volatile WeakReference<Playlist> lastPlaylist = new WeakReference<>(null);

    private static final Random random = new Random();

    /**
     * A playlist with a non-empty track list starts on its first track.
     */
    Playlist(String id, String name, String folder, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.tracks = new ArrayList<>(tracks);
        this.currentTrackIndex = this.tracks.isEmpty() ? -1 : 0;
        // Set here, so every way of making a playlist (build, expand, load) updates it.
        lastPlaylist = new WeakReference<>(this);
    }

    /**
     * True when any track of the resource arrays has the type "playlist" (and a file), so the
     * list must be expanded instead of built directly.
     */
    public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        final Resources resources = ctx.getResources();
        final String[] types = resources.getStringArray(typesArrayRes);
        final String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // The arrays may differ in length; a "playlist" type with no file entry does not
            // count.
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST && i < files.length && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the state of the playlist made last (built, expanded or loaded).
     */
    public static void logState() {
        final Playlist playlist = lastPlaylist.get();
        if (playlist == null) {
            Log.d(TAG, "No playlist");
            return;
        }
        Log.d(TAG, "Playlist " + playlist.id + " (" + playlist.name + "), folder " + playlist.folder + ": "
                + playlist.getTrackCount() + " tracks, current " + playlist.currentTrackIndex
                + ", repeat " + playlist.repeatMode + ", mode " + playlist.playlistMode
                + ", player " + playlist.playerState);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at index, or null if the index is invalid. */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUrl(int index) {
        final AudioItem track = getTrack(index);
        return (track != null) ? track.url : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentTrackIndex);
    }

    /** An invalid index leaves no current track (-1). */
    public void setCurrentTrack(int index) {
        currentTrackIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentTrackIndex;
    }

    /**
     * Index of this item: the same object, or a track with the same url, title and type; -1 if
     * none.
     */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < tracks.size(); i++) {
            final AudioItem track = tracks.get(i);
            // The same object matches first. Otherwise url, type and title must all agree, and two
            // null titles count as equal.
            if (track == item || (track.isSameTrack(item) && track.type == item.type
                    && (track.title == null ? item.title == null : track.title.equals(item.title)))) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this url; -1 if none. */
    public int indexOfUrl(String url) {
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** A playlist with the same id and the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        return isSamePlaylist(playlist) && hasSameOrder(playlist);
    }

    /** Same track urls in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            final String url = tracks.get(i).url;
            final String otherUrl = other.tracks.get(i).url;
            if (url == null ? otherUrl != null : !url.equals(otherUrl)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a new random order; the current track stays current at its new index.
     */
    public void shuffle() {
        // The current track is remembered by object and found again with ==, so a duplicate with
        // the same url cannot take its place.
        final AudioItem current = getCurrentTrack();
        Collections.shuffle(tracks, random);
        if (current != null) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i) == current) {
                    currentTrackIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Moves to the next track. With no current track it moves to the first one. Returns false
     * when there is no next track (repeat OFF on the last track). A track that ends by itself
     * (Trigger.AUTOMATIC) under ONE_TRACK stays current; otherwise ONE_TRACK and ALL_TRACKS wrap
     * from the last track to the first.
     */
    public boolean next(Trigger trigger) {
        final int count = tracks.size();
        if (count == 0) {
            return false;
        }
        if (currentTrackIndex < 0) {
            currentTrackIndex = 0;
            return true;
        }
        // A track that ends by itself under ONE_TRACK repeats. A manual next under ONE_TRACK still
        // moves and wraps like ALL_TRACKS.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentTrackIndex + 1 < count) {
            currentTrackIndex++;
            return true;
        }
        // With count 3 on index 2, OFF returns false and stays on 2; any repeat mode goes to 0.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentTrackIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track. With no current track it moves to the first one. Returns false
     * on the first track with repeat OFF; otherwise the first track wraps to the last.
     */
    public boolean previous() {
        final int count = tracks.size();
        if (count == 0) {
            return false;
        }
        if (currentTrackIndex < 0) {
            currentTrackIndex = 0;
            return true;
        }
        if (currentTrackIndex > 0) {
            currentTrackIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // The first track wraps to the last, e.g. index 0 of 3 tracks becomes 2.
        currentTrackIndex = count - 1;
        return true;
    }

    /**
     * Makes playlists from the screens' resource arrays: {@link #addTracks} and {@link #build}, or
     * on a manager's worker thread {@link #expand}, which replaces "playlist" tracks by the entries
     * of their .m3u or .pls files. The managers create it with (id, name) only, so the Context
     * constructor, which every screen calls first, keeps the application context for reading
     * asset lists.
     */
    public static class PlaylistExpander {

        private static final String TAG = "PlaylistExpander";

        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Remote entries whose file name ends in one of these are audio files (type URL, cacheable);
         * other remote entries (e.g. "http://host:8000/" or ".../live") are live streams.
         */
        private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
                "mp3", "ogg", "oga", "opus", "m4a", "aac", "wav", "flac", "mp4", "3gp", "amr", "mid", "midi", "wma"));

        /** Application context kept by the Context constructor, for reading asset lists. */
        private static volatile Context assetContext;

        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String settings;
        public String attributes;
        public String options;
        public String metadata;

        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            // id and name stay null here and can be set through the public id field.
            this(null, null);
            final Context applicationContext = context.getApplicationContext();
            // assetContext is static, so this also provides the context for every later expander
            // made with (id, name). The application context avoids holding on to a screen; the
            // Context itself is kept only when it has none.
            assetContext = (applicationContext != null) ? applicationContext : context;
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the files array, with the title, description and type
         * ("asset", "url", "stream" or "playlist") at the same index.
         */
        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = ctx.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // A missing title, description or type becomes "" through entry(), never null.
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromString(entry(types, i))));
            }
            return this;
        }

        /**
         * The playlist of the added tracks, with folder = path. In SHUFFLE mode its tracks come in
         * a random order.
         */
        public Playlist build() {
            return build(path);
        }

        private Playlist build(String folder) {
            // Playlist copies the list, so the expander's tracks can be reused or replaced.
            final Playlist built = new Playlist(id, name, folder, tracks);
            built.settings = settings;
            built.attributes = attributes;
            built.options = options;
            built.metadata = metadata;
            built.repeatMode = repeatMode;
            built.playlistMode = playlistMode;
            // Shuffled after the constructor made the first track current, so that track stays
            // current at its new index.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                built.shuffle();
            }
            return built;
        }

        /**
         * Replaces each "playlist" track (a full asset path or an http(s) URL) by the entries of
         * its list. The playlist folder is {@link #path}, else the folder of the first asset list;
         * asset entries outside it are skipped. Remote entries with an audio extension are "url"
         * tracks, others "stream". Afterwards {@link #getPlaylist()} is the playlist, or null when
         * a list could not be read, no track was found, or the expander was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // An explicit path wins. Otherwise the first local list sets the folder before its
                // entries are resolved, so local entries never see a null folder.
                String folder = path;
                final List<AudioItem> expanded = new ArrayList<>();
                // Cancellation is checked before each track and, inside readEntries, before each
                // line.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.fromString(entry(types, i));
                    final String title = entry(titles, i);
                    final String description = entry(descriptions, i);
                    if (type != AudioItem.Type.PLAYLIST) {
                        expanded.add(new AudioItem(files[i], title, description, type));
                        continue;
                    }

                    // Trimmed because resource strings may carry surrounding white space that
                    // would break the scheme test and the asset path.
                    final String location = files[i].trim();
                    final boolean remote = isHttp(location);
                    if (!remote && folder == null) {
                        folder = parentOf(location);
                    }
                    for (String[] listEntry : readEntries(location, remote)) {
                        final AudioItem track = toTrack(location, remote, folder, listEntry[0], listEntry[1], title, description);
                        if (track != null) {
                            expanded.add(track);
                        }
                    }
                }
                // The added tracks are replaced only on success. A cancelled run or one with no
                // tracks keeps them and leaves playlist null.
                if (!cancelled && !expanded.isEmpty()) {
                    tracks.clear();
                    tracks.addAll(expanded);
                    playlist = build(folder);
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot expand playlist " + id, e);
            } finally {
                // Set on every exit, so isPending() is false afterwards even when an exception
                // propagates.
                running = false;
                finished = true;
            }
            return this;
        }

        /** The expanded playlist; null if expand() failed or was cancelled. */
        public Playlist getPlaylist() {
            // A cancel after expand() has finished still hides the result.
            return cancelled ? null : playlist;
        }

        /** Not yet expanding. */
        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        /** Stops a running expand() at the next track or line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String entry(String[] values, int index) {
            // A null array or a short one gives "", so parallel arrays may be shorter than files.
            return (values != null && index < values.length) ? values[index] : "";
        }

        private static boolean isHttp(String location) {
            // Locale.ROOT keeps the scheme test independent of the device language.
            final String lower = location.toLowerCase(Locale.ROOT);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /** Folder part of an asset path ("" for a file at the assets root). */
        private static String parentOf(String assetPath) {
            final int slash = assetPath.lastIndexOf('/');
            // "lists/rock.m3u" gives "lists"; "rock.m3u" and "/rock.m3u" give "".
            return (slash > 0) ? assetPath.substring(0, slash) : "";
        }

        /** Resolves "." and ".." in an asset path; null when it leaves the assets root. */
        private static String normalize(String assetPath) {
            final List<String> parts = new ArrayList<>();
            // Empty segments from leading or doubled slashes are dropped. "lists/../music/./a.mp3"
            // becomes "music/a.mp3", and "../a.mp3" gives null.
            for (String part : assetPath.split("/")) {
                if (part.isEmpty() || ".".equals(part)) {
                    continue;
                }
                if ("..".equals(part)) {
                    if (parts.isEmpty()) {
                        return null;
                    }
                    parts.remove(parts.size() - 1);
                } else {
                    parts.add(part);
                }
            }
            final StringBuilder normalized = new StringBuilder();
            for (String part : parts) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(part);
            }
            return normalized.toString();
        }

        /** Last path segment without its extension ("" if none). */
        private static String fileTitle(String location) {
            final String file = fileName(location);
            final int dot = file.lastIndexOf('.');
            // dot > 0 keeps a name like ".hidden" whole; "song.mp3" gives "song".
            return (dot > 0) ? file.substring(0, dot) : file;
        }

        /** Last path segment, without query or fragment. */
        private static String fileName(String location) {
            final String path = location.split("[?#]", 2)[0];
            return path.substring(path.lastIndexOf('/') + 1);
        }

        private static AudioItem.Type remoteType(String url) {
            final String file = fileName(url);
            final int dot = file.lastIndexOf('.');
            // "a." has an empty extension and a name without a dot has none, so both are streams.
            final String extension = (dot >= 0) ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            return AUDIO_EXTENSIONS.contains(extension) ? AudioItem.Type.URL : AudioItem.Type.STREAM;
        }

        private static AudioItem toTrack(String listLocation, boolean remoteList, String folder, String location,
                String entryTitle, String listTitle, String listDescription) {
            String title = entryTitle;
            // Title fallback order is the list's own title, then the file name without extension,
            // then the title of the "playlist" track. The last may be "".
            if (title == null || title.isEmpty()) {
                title = fileTitle(location);
            }
            if (title.isEmpty()) {
                title = listTitle;
            }

            // An absolute http(s) entry is used as it stands, whether the list is local or remote.
            if (isHttp(location)) {
                return new AudioItem(location, title, listDescription, remoteType(location));
            }
            if (remoteList) {
                try {
                    final String resolved = new URL(new URL(listLocation), location).toString();
                    return new AudioItem(resolved, title, listDescription, remoteType(resolved));
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Skipping entry " + location + " of " + listLocation);
                    return null;
                }
            }
            // Local entries are relative to the list's own folder. With list "music/lists/x.m3u",
            // "../a.mp3" gives "music/a.mp3", stored as "a.mp3" under folder "music".
            final String assetPath = normalize(parentOf(listLocation) + "/" + location);
            if (assetPath != null) {
                // An empty folder is the assets root, so the whole normalized path is kept.
                if (folder.isEmpty()) {
                    return new AudioItem(assetPath, title, listDescription, AudioItem.Type.ASSET);
                }
                // The trailing slash stops folder "music" from matching "music2/a.mp3".
                final String prefix = folder + "/";
                if (assetPath.startsWith(prefix)) {
                    return new AudioItem(assetPath.substring(prefix.length()), title, listDescription, AudioItem.Type.ASSET);
                }
            }
            // Also reached when normalize() returned null because the entry climbs above the
            // assets root.
            Log.w(TAG, "Skipping entry " + location + " of " + listLocation + ": outside folder " + folder);
            return null;
        }

        /** The entries of a list file, each as {location, title or null}. */
        private List<String[]> readEntries(String location, boolean remote) throws IOException {
            final List<String> lines = new ArrayList<>();
            HttpURLConnection connection = null;
            final InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(location).openConnection();
                // A stalled server ends with a SocketTimeoutException, an IOException, after 15
                // seconds at connect or read.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                in = connection.getInputStream();
            } else {
                final Context context = assetContext;
                if (context == null) {
                    // Thrown when no expander was ever made with a Context, so the expansion fails
                    // instead of crashing.
                    throw new IOException("No context to read the asset " + location);
                }
                in = context.getAssets().open(location);
            }
            try {
                // List files are always decoded as UTF-8.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                // On cancel, the lines read so far are still parsed, but expand() discards the
                // result.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // The parsers rely on lines being trimmed and non-empty.
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Only a first line of "[playlist]", in any case, selects PLS. Everything else,
            // including an empty file, is parsed as M3U.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                return parsePls(lines);
            }
            return parseM3u(lines);
        }

        private static List<String[]> parseM3u(List<String> lines) {
            final List<String[]> entries = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#")) {
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song" for the next
                    // entry only. Other # lines are ignored.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        final int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                entries.add(new String[] { line, title });
                title = null;
            }
            return entries;
        }

        private static List<String[]> parsePls(List<String> lines) {
            // Sorted by number, so File2 comes before File10 whatever order the lines are in.
            final Map<Integer, String[]> numbered = new TreeMap<>();
            for (String line : lines) {
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are matched in any case. Keys such as NumberOfEntries, Length1 or Version
                // are skipped.
                final String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                final String value = line.substring(equals + 1).trim();
                final int slot;
                final String digits;
                if (key.startsWith("file")) {
                    slot = 0;
                    digits = key.substring(4);
                } else if (key.startsWith("title")) {
                    slot = 1;
                    digits = key.substring(5);
                } else {
                    continue;
                }
                final int number;
                try {
                    // "file" or "title" without digits fails to parse and is skipped. A repeated
                    // key keeps its last value.
                    number = Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = numbered.get(number);
                if (entry == null) {
                    entry = new String[2];
                    numbered.put(number, entry);
                }
                entry[slot] = value;
            }
            final List<String[]> entries = new ArrayList<>();
            for (String[] entry : numbered.values()) {
                // A title with no matching file is dropped.
                if (entry[0] != null && !entry[0].isEmpty()) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }

    /**
     * Stores a playlist as JSON in the app's files ({@code new PlaylistLoader(playlist).save(ctx,
     * name)}) and reads it back ({@code new PlaylistLoader()}, {@code load(ctx, name)}, then
     * {@link #timestamp} and {@link #createPlaylist}). A manager may set {@link #loadStatus} to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        private static final String TAG = "PlaylistLoader";

        public enum LoadStatus {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because a manager writes CANCELLED from another thread.
         */
        public volatile LoadStatus loadStatus = LoadStatus.PENDING;

        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadStatus == LoadStatus.PENDING;
        }

        public boolean isRunning() {
            return loadStatus == LoadStatus.RUNNING;
        }

        public boolean isCancelled() {
            return loadStatus == LoadStatus.CANCELLED;
        }

        public boolean isFailed() {
            return loadStatus == LoadStatus.FAILED;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException and a read error
         * IOException (both leave the loader FAILED); unreadable content makes it FAILED without
         * an exception.
         */
        public void load(Context ctx, String filename) throws IOException {
            // A cancelled loader does not touch the file.
            if (isCancelled()) {
                return;
            }
            loadStatus = LoadStatus.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, which is handled by
                // the last catch.
                final InputStream in = ctx.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Set before the tracks are parsed, so timestamp can hold the file's value even
                // when the load ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoadStatus.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Unreadable playlist file " + filename, e);
                finish(LoadStatus.FAILED);
            } catch (IOException e) {
                // The status is updated before the rethrow, so callers see FAILED when they catch
                // it.
                finish(LoadStatus.FAILED);
                throw e;
            }
        }

        /** The loaded playlist (null before a successful load). */
        public Playlist createPlaylist(Context ctx) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void save(Context ctx, String filename) throws IOException {
            // A cancelled save still writes the file, but its status stays CANCELLED.
            if (!isCancelled()) {
                loadStatus = LoadStatus.RUNNING;
            }
            final long now = System.currentTimeMillis();
            final byte[] data;
            try {
                // Serialized before the file is opened, so a JSON error leaves the existing file
                // unchanged. openFileOutput would truncate it.
                data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                finish(LoadStatus.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            final OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                finish(LoadStatus.FAILED);
                throw e;
            } finally {
                out.close();
            }
            timestamp = now;
            finish(LoadStatus.FINISHED);
        }

        /** A cancel from another thread is not overwritten. */
        private void finish(LoadStatus status) {
            if (!isCancelled()) {
                loadStatus = status;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no key, so null fields are simply absent
            // from the file.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("settings", playlist.settings);
            json.put("attributes", playlist.attributes);
            json.put("options", playlist.options);
            json.put("metadata", playlist.metadata);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("playerState", playlist.playerState.name());
            // -1 is stored when there is no current track.
            json.put("currentTrack", playlist.currentTrackIndex);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                final JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final List<AudioItem> items = new ArrayList<>();
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(string(track, "url"), string(track, "title"), string(track, "description"),
                        AudioItem.Type.valueOf(track.getString("type")));
                item.album = string(track, "album");
                item.artist = string(track, "artist");
                item.year = string(track, "year");
                items.add(item);
            }
            final Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), string(json, "folder"), items);
            loaded.settings = string(json, "settings");
            loaded.attributes = string(json, "attributes");
            loaded.options = string(json, "options");
            loaded.metadata = string(json, "metadata");
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            // Goes through setCurrentTrack, so a stored index outside the loaded tracks becomes
            // -1.
            loaded.setCurrentTrack(json.getInt("currentTrack"));
            return loaded;
        }

        /** A string value; null when the key is missing (null values are not stored). */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
