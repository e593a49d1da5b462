package cloud.torviria.mahmudalibanna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a {@link IntentService} that runs on a separate worker thread.
 * It handles services like loading, expanding and saving the playlist in the
 * background, without blocking the UI and freezing the app.
 * Access to the current instance of the Playlist
 * can be got from here with the {@link #getCurrentPlaylist() getCurrentPlaylist()}.
 */
public class Podcast26042_PlaylistManager extends IntentService {

    /**
     * Reference to the local broadcast manager to be used in this service.
     */
    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * Holds the name of the preferences file that is used to save the status.
     */
    private static final String PREFERENCES_FILE
            = "cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager";

    /**
     * Keeps track of the status of the current instance.
     * This is also saved as a preference in {@link #PREFERENCES_FILE}.
     */
    private volatile ManagerStatus status
            = ManagerStatus.UNKNOWN;

    /**
     * The current instance of the playlist loader.
     * Stays null until the instance is required, at which point, a new loader
     * will be instantiated.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    /**
     * The current instance of the playlist expander.
     * Stays null until an expansion is requested.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Keeps track of the cancellation request.
     */
    private volatile boolean cancelled;

    /**
     * This holds a reference to the current instance of the playlist
     * that is being loaded by this IntentService.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Podcast26042_PlaylistManager() {
        // The name passed to IntentService labels its single worker thread, so each intent is
        // handled one at a time, off the main thread.
        super(Podcast26042_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns an intent to launch this service for loading a playlist.
     *
     * @param context          The context.
     * @param playlistFileName The playlist file name.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // return an intent appropriate for firing on this service
        Intent intent = new Intent("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.LOAD", null,
                context, Podcast26042_PlaylistManager.class);
        intent.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 makes loadPlaylist accept a local copy of any age. When the extra is
        // absent entirely, onHandleIntent falls back to one day.
        intent.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Helper method to load the playlist from its local file.
     * <p>
     * If the local copy is older than the maxAge supplied, the status is set
     * to STALE and no playlist is returned.
     * </p>
     * <p>
     * Once loaded, the playlist can be fetched with {@link #getCurrentPlaylist()}.
     * </p>
     *
     * @param playlistFileName The name of the playlist file to load.
     * @param maxAge           The max age of the local copy to be used;
     *                         zero or less accepts a copy of any age.
     * @return The loaded {@link Playlist Playlist}
     * object or null if loading fails.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null) return playlist;
        try {
            // The clock is read before the load, so the age is measured from when loading started
            // and not from when it finished.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFileName);
            // A cancelled or FAILED load sets no status here and returns null. The caller's
            // LOADING status then stands, unless it reports cancellation itself.
            if (!playlistLoader.isCancelled() &&
                    Playlist.PlaylistStore.LoadState.FAILED != playlistLoader.state) {
                // Example: with maxAge 86400000 and a file timestamp two days old, loadTime is
                // 172800000, which is over the limit, so the result is STALE. A timestamp in the
                // future gives a negative loadTime, which is also STALE unless maxAge <= 0.
                long loadTime = now - playlistLoader.timestamp;
                if ((maxAge <= 0) || (loadTime >= 0 && loadTime <= maxAge)) {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(ManagerStatus.FRESH);
                    // hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(ManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass; if
            // the order were swapped, a missing file would be reported as ERROR_LOADING.
            setStatus(ManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The current status of the playlist loader/expander, held in the
     * private preference of {@link #PREFERENCES_FILE}.
     *
     * @param contextWrapper the ContextWrapper to get the preferences.
     * @return The saved current status of this instance of the manager.
     */
    static ManagerStatus readStatus(ContextWrapper contextWrapper) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(
                "STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not an exact
            // ManagerStatus name, so only setStatus should write this key.
            status = ManagerStatus.valueOf(sharedPreferences.getString(
                    "STATUS",
                    ManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The prefix that corresponds to the service actions, etc.,
     * to be used when firing an intent to start and stop the service.
     */
    public static String getActionPrefix() {
        return "cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.";
    }

    /**
     * @param playlist The playlist instance to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file in the internal data directory.
     *
     * @param playlist The playlist to be saved.
     * @param fileName The file name to be used in saving the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, skips the save and reaches ERROR_SAVING below.
        // broadcastError then leaves out a null file name.
        if (playlist != null && fileName != null
                && !"".equals(fileName)) {
            setStatus(ManagerStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, fileName);
                setStatus(ManagerStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached both for rejected arguments and when save threw IOException.
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Helper method to set the given status into {@link #status}, and also to
     * the permanent preference file under the key "STATUS".
     *
     * @param status The state of the playlist manager.
     */
    private void setStatus(ManagerStatus status) {
        this.status = status;
        // The status is persisted as well as held in the field. The static isLoading, isExpanding
        // and isSaving read it from preferences, without a manager instance. commit() writes
        // synchronously, so the value is on disk before the next step.
        saveStatusPreference("STATUS",
                this.status);
    }

    /**
     * Broadcast sent when a playlist is saved successfully.
     *
     * @param fileName The file name used when saving the playlist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Helper method to save the status preference
     *
     * @param key    Preference to save.
     * @param status Status to be saved to the preference.
     */
    private void saveStatusPreference(String key, ManagerStatus status) {
        SharedPreferences sharedPreferences
                = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast sent when an error loading/expanding/saving is reported
     *
     * @param fileName   The file name of the playlist.
     * @param playlistId The playlist id to be attached.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.STATUS",
                this.status.name());
        if (fileName != null) {
            i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns an instance to the current playlist being loaded at an instance of
     * this class.
     *
     * @return The instance of the playlist currently being loaded by this
     * IntentService
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check if the playlist is being expanded from
     * the plain array now.
     *
     * @param context Context to get the status.
     * @return true if the saved status is EXPANDING,
     * false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, not the instance field.
        return readStatus(context) == ManagerStatus.EXPANDING;
    }

    /**
     * Convenience method to check if the playlist is being loaded/expanded from
     * the file or plain array now.
     *
     * @param context Current context to read the preferences.
     * @return true if the saved status is LOADING or EXPANDING,
     * false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return status == ManagerStatus.LOADING
                || status == ManagerStatus.EXPANDING;
    }

    /**
     * Convenience method to check if the playlist is being saved to the file now.
     *
     * @param context Current context to read the preferences.
     * @return true if the saved status is SAVING or EXPANDING,
     * false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        // EXPANDING counts as saving as well as loading, so both isLoading and isSaving return
        // true during an expansion.
        return status == ManagerStatus.SAVING
                || status == ManagerStatus.EXPANDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field. It is assigned here, and onCreate runs before
        // any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so an in-progress save is not marked CANCELLED
        // when the service is destroyed.
        if (this.status != ManagerStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistStore.LoadState.PENDING ||
                        playlistLoader.state ==
                                Playlist.PlaylistStore.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state ==
                Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state ==
                        Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, for example after the process restarts. There
        // is nothing to do then.
        if (intent == null) return;
        String action = intent.getAction();
        if ("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.LOAD".equals(action)) {
            // load playlist
            setStatus(ManagerStatus.LOADING);
            String fileName = intent.getStringExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                // handle error
                setStatus(ManagerStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load returns. The volatile flags are set by
                // onStartCommand on the main thread while this worker thread is still running.
                if (cancelled || (playlistLoader != null &&
                        playlistLoader.isCancelled()) ||
                        (playlistExpander != null &&
                                playlistExpander.isCancelled())) {
                    // handle cancelled status
                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Handle loaded playlist
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load. A
                        // failed load keeps the previous playlist.
                        currentPlaylist = playlist;
                        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME",
                                fileName);
                        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        // broadcast playlist loading error
                        Intent i = new Intent();
                        i.setAction("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.STATUS",
                                this.status.name());
                        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME",
                                fileName);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
        } else if ("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.EXPAND".equals(action)) {
            // expand playlist
            setStatus(ManagerStatus.EXPANDING);
            // Expansion works on the static currentPlaylist, so a LOAD, or a call to
            // setCurrentPlaylist, must have happened earlier in the same process.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist;
            String expandedPlaylistId = null;
            if (playlist == null) {
                // handle null playlist
                setStatus(ManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                expandedPlaylistId = playlist.id;
            }
            // All four array ids default to 0. That is not a valid resource id, so getStringArray
            // would throw if any of them is missing.
            int filesArrayRes = intent.getIntExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayRes = intent.getIntExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayRes = intent.getIntExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesArrayRes = intent.getIntExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME");
            // A null file name passes this check. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean savePlaylist = !"".equals(fileName)
                    && intent.getBooleanExtra(
                    "cloud.torviria.mahmudalibanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);
            // This only catches a cancel that arrived before expansion started. A cancel during
            // expand() is seen through playlistExpander.isCancelled() below.
            if (cancelled) {
                // handle cancelled status
                setStatus(ManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files
                                    = resources.getStringArray(filesArrayRes);
                            String[] titles
                                    = resources.getStringArray(titlesArrayRes);
                            String[] descriptions
                                    = resources.getStringArray(
                                    descriptionsArrayRes);
                            String[] types
                                    = resources.getStringArray(typesArrayRes);
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            expandedPlaylist = playlistExpander.expand(files,
                                    titles, descriptions,
                                    types)
                                    .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // handle cancelled status
                setStatus(ManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else {
                // handle expanded playlist
                if (expandedPlaylist != null) {
                    setStatus(ManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is swapped before the optional save, so a later SAVE
                        // action writes the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    if (savePlaylist) {
                        // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            }
        } else if ("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.SAVE".equals(action)) {
            // save playlist
            setStatus(ManagerStatus.SAVING);
            // This saves whatever currentPlaylist holds at this moment. If it is null, the result
            // is ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("cloud.torviria.mahmudalibanna.PlaylistManager.extra.FILENAME"));
        } else if ("cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // CANCEL is handled here, on the main thread, because onHandleIntent only reaches it
            // after the running job finishes. Setting the flags now lets the current job see the
            // cancel.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state
                        = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            this.stopSelf();
        }
        // The CANCEL intent is still queued by super. onHandleIntent ignores it.
        return super.onStartCommand(intent,
                flags, startId);
    }
}
