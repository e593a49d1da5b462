/*
 * Keeps one in-memory audio cache map for the current cache file and drives helper services around
 * it: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and read the map,
 * and AudioCacheUpdater records downloads that belong to another cache file. Callers use the bound
 * API or start intents, and the service reports progress through local broadcasts. The helper
 * services answer with broadcasts that the inner receivers turn into map updates, notification
 * changes and this service's own broadcasts. Maps are kept in a static registry keyed by cache
 * file name. startSaving fills that registry before it passes only the name to the saver, and
 * switchToFile and the loader receiver read from it. lastChangeTime and lastSaveTime together
 * decide whether a save is due, while savingFile and loadingFile stop the same name from being
 * saved or loaded twice at once.
 */
package cloud.torviria.mahmudalibanna;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so registered maps outlive any one service instance. It is created lazily on first
     * registration as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The name under which the current map is saved and loaded. An empty value means no cache file
     * has been chosen yet, and setCurrentFile treats that case specially.
     */
    private String currentFile = "";
    /**
     * A cache file that gets loaded once the running save ends. Each saver result loads a
     * non-empty value and then clears it, and loadFile clears it when that name is started
     * directly.
     */
    private String pendingFile = "";
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads that hold the foreground notification. startDownload raises it through
     * showForegroundNotification. The receivers lower it, clamp it at zero, and leave foreground
     * when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last change to the map. hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save is started and copied into lastSaveTime only when that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Holds the uris with a download in flight. It is set back to null whenever its last entry is
     * removed, so null and empty mean the same thing to isDownloading.
     */
    private Set<String> downloadingFiles;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. Saver broadcasts for any other name are
     * ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a plain load is running for, or empty. Merge loads started by loadAndMerge
     * do not set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service creates or adopts. It turns the map's delete result into a
     * DELETED broadcast on success, or an ERROR broadcast with a message naming the path on
     * failure.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override public void onDeleteComplete(final String fileName, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during field initialisation, before onCreate runs. Its statusCallback is attached
     * later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    private AudioCacheApi.StatusListener clientStatusListener;
    /**
     * Every status change reported by the current map stamps lastChangeTime, which marks the cache
     * dirty so saveIfChanged will write it. It then broadcasts STATUS_CHANGE and finally notifies
     * clientStatusListener when that listener is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override public void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileName, status);
            if (clientStatusListener != null) clientStatusListener.onStatusChanged(fileName, status);
        }
    };
    /**
     * The same capacity is passed to every AudioCacheMap constructed in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads. Because every call reuses the same notification id,
     * only one notification is shown, while the counter records how many downloads are keeping it
     * up.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, the save runs directly and only when something changed. Without one, a
     * SAVE_CACHE intent with ONLY_IF_CHANGED set starts the service. It carries no FILENAME, so
     * onStartCommand falls back to currentFile, and that is still empty in a freshly created
     * instance.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("cloud.torviria.mahmudalibanna.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.mahmudalibanna.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry. The removal branch
     * matters because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(fileName, map);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Writes the flag "notfound_" plus the name into the private preferences "AudioCacheService".
     * loadAndMerge checks that flag and then never asks the loader for this file again. apply()
     * writes the value asynchronously.
     */
    private static void markFileNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already being saved is dropped. A request for a different name
     * replaces savingFile, so the earlier save's result broadcast no longer matches and is
     * ignored. The map is registered before the saver starts because the intent carries only the
     * name.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null  && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
            savingFile = fileName;
            savingStartTime = System.currentTimeMillis();
            // On Android 8 and later, startForegroundService requires the started service to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap newMap = getCacheMap(fileName);

        // No map is registered under this name yet. A fresh map becomes current, holding the
        // outgoing map's entries when merge is set, and a load is requested. When the loader
        // reports LOADED for this file, this method runs again and finds the registered map. With
        // merge set, it then folds in the entries gathered while loading.
        if (newMap == null) {
            newMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            if (merge && cache != null) newMap.mergeFrom(cache);
            cache = newMap;
            cache.statusCallback = statusCallback;
            registerCacheMap(fileName, cache);
            this.loadFile(fileName);
        } else {
            // A map found in the registry gets this instance's callbacks, so its deletes and
            // status changes reach this service.
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusCallback;
            // The identity check stops a map from being merged into itself. That happens when the
            // registered map is the one this method made current on its first call.
            if (merge && cache != null && newMap != cache) newMap.mergeFrom(cache);
            cache = newMap;
        }

        // Set on both paths. setCurrentFile compares against this value to skip switching to the
        // file that is already current.
        this.currentFile = fileName;
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ?
            cacheMaps.get(fileName) : null;
    }

    /**
     * Always saves the current map under currentFile. It does nothing when no change happened
     * after the last successful save's start time.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * The status goes out as the enum constant's name() string, and the cache key goes in FILE.
     */
    private void broadcastStatusChange(final String fileName,
                                       final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.STATUS", status.name());
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond the save started
     * counts as saved. For example, a change at 1000 with lastSaveTime 1000 is not pending, but a
     * change at 1001 is.
     */
    private boolean hasPendingChanges() { return (lastChangeTime > lastSaveTime); }

    /**
     * Built once and reused, so content text and progress set by one caller carry over to the next
     * build. startDownload therefore resets the text to empty. The channel id "audio_cache"
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * Always passes the current map, under whichever name is given.
     */
    private void saveFile(final String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * The set is created on first use. Adding a uri that is already present leaves the set
     * unchanged.
     */
    private void trackDownload(final String fileName) {
        if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
        downloadingFiles.add(fileName);
    }

    //////////////////////////////////////////// API implementation /////////////////////////////////////////////
    @Override
    public final int getProgress(final String fromUri) {
        // Returns -1 once the cache has been cleared, which onDestroy does.
        return (cache != null) ? cache.getProgress(fromUri) : -1;
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
            // The timestamp is set here so the new progress is included in the next saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final void setStatus(String fileName, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites an existing file and passes no autoplay PendingIntent.
     */
    public final boolean downloadFile(final String fromUri, final boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the uri is already downloading, when its file is already on disk, or when
     * a download was started. Returns false when there is no cache, the uri is null or empty, or
     * no network is available. Only a started download shows the foreground notification and
     * adds one to activeDownloads.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite,
                                       final boolean autoplay,
                                       final PendingIntent autoplayIntent) {
        // This check comes before every other one, so a repeated request for a uri in flight
        // neither starts a second download nor raises activeDownloads.
        if (isDownloading(fromUri)) return true;

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite && cache.hasCachedFile(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                // Only a file actually present on disk short-circuits. A map entry whose file is
                // gone falls through and is downloaded again.
                if ((new File(path)).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Without a network, the method returns false and leaves the item's status unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                // Set to QUEUED before the downloader starts, because cancelDownload only acts on
                // QUEUED or DOWNLOADING items.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored. When the directory already exists, mkdirs
                // returns false and the download goes ahead.
                new File(cache.getCacheDirectory()).mkdirs();
                final String tempPath = cache.generateTempPath(fromUri);
                // The temp path is stored in the map, while TO_PATH below carries the final file
                // path.
                cache.setTempPath(fromUri, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this name from downloader broadcasts to decide
                // whether a result belongs to the current map or must be passed to
                // AudioCacheUpdater.
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.OVERWRITE", overwrite);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("cloud.torviria.mahmudalibanna.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(intent);
                // Clears any file name left on the shared builder by an earlier progress update.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                // Tracking happens only after the service start. A later DOWNLOADING broadcast
                // adds the same uri again, which has no effect.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String fromUri) {
        // Returns NONE when there is no cache.
        return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        // Returns an empty string when there is no cache.
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFinished(final String fromUri, final boolean finished) {
        if (cache != null) cache.setFinished(fromUri, finished);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. Receivers use it when a helper service
     * fails without giving text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A second request for the name already loading is dropped. loadingFile is cleared when LOADED
     * arrives for the current file, or when CANCELLED, FILE_NOT_FOUND or ERROR arrives for that
     * name.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // The pending load is satisfied by this call, so the saver receiver will not start it
            // again.
            if (fileName.equals(pendingFile)) pendingFile = "";
        }
    }

    final void broadcastErrorMessage(final String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE", message);
        // FROM_URI carries whatever key the caller gives. That is a uri for downloads and a cache
        // entry name for map deletes.
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, unless that file is
     * current or was flagged as not found. The result is handled by AudioCacheLoaderReceiver,
     * which adopts the loaded map and deletes the file. loadingFile is not set, so repeated calls
     * start repeated loads.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for the current name. The first choice of a file merges the entries gathered so
     * far into it. For example, with currentFile empty and three items cached, setCurrentFile("a")
     * keeps all three. Otherwise the outgoing map is registered and saved under its old name
     * first, and the new file starts without merging.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                registerCacheMap(currentFile, cache);
                saveFile(currentFile);
            }
            // When cache is null the outgoing map is neither registered nor saved, and this switch
            // creates or adopts a map directly.
            switchToFile(fileName, false);
        }
    }

    /**
     * Returns false for a null uri or while no download is tracked.
     */
    final boolean isDownloading(final String fromUri) {
        return (downloadingFiles != null) && (fromUri != null) &&
                downloadingFiles.contains(fromUri);
    }

    /**
     * Only sends CANCEL to the downloader. The status becomes CANCELLED later, when
     * FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("cloud.torviria.mahmudalibanna.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.mahmudalibanna.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has a file entry for the uri, even if the path is empty or the
     * delete later fails. The outcome arrives afterwards as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                cache.hasCachedFile(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                // On success the entry stays in the map, marked unfinished with
                                // status READY.
                                cache.setFinished(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // When the file is already missing, the entry is reset the same way but no
                    // broadcast is sent.
                    cache.setFinished(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(final String key) {
        // Returns CacheItem.empty() when there is no cache.
        return (cache != null) ? cache.getCacheItem(key) :
                CacheItem.empty();
    }

    public final boolean isInCache(final String key) {
        return (cache != null) ? cache.isInCache(key) : false;
    }

    public final boolean hasCachedFile(final String key) {
        return (cache != null) ? cache.hasCachedFile(key) : false;
    }

    public final String getFilePath(final String key) {
        // Returns an empty string when there is no cache, as getTempPath does.
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getTempPath(final String key) {
        return (cache != null) ? cache.getTempPath(key) : "";
    }
    //////////////////////////////////////////// END OF API implementation ////////////////////////////////////////////

    final void broadcastLoaded(final String fileName) {
        // Sent after a plain load adopts its map and after a merge load is folded in.
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        // Shared by the saver and loader receivers when a save or load of the matching name
        // reports CANCELLED.
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh one before the status
        // callback is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        cache.statusCallback = statusCallback;

        // Each receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside this process. The null checks keep each one registered once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The service starts with no save in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The service starts with no plain load in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so this instance never hears the result of the save
        // that saveIfChanged starts below.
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
        // Has to run before cache is set to null, or there would be nothing to save.
        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // After this point the API getters return their no-cache defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.START")) {

        } else if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // When ONLY_IF_CHANGED is absent or false, the save runs unconditionally.
            if (!intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.ONLY_IF_CHANGED", false) ||
                    hasPendingChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.DOWNLOAD")) {
            // The result of startDownload is ignored here.
            startDownload(intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI"),
                    intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.OVERWRITE", false),
                    intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("cloud.torviria.mahmudalibanna.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI"));
        }
        // The system does not recreate this service after killing it unless new start intents
        // arrive.
        return START_NOT_STICKY;
    }

    /**
     * Every action first checks that the download's cache file is the current one, or that the uri
     * is already in the current map. Results that pass neither check only reach AudioCacheUpdater,
     * and only for DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as not current.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFile));
            if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.isInCache(fromUri))) {
                    final String path = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.isInCache(fromUri))) {
                    final String path = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH");
                    // The item is marked finished before its status becomes DOWNLOADED.
                    cache.setFinished(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplay = intent.getParcelableExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A CanceledException from the autoplay PendingIntent is ignored,
                                // and the download is still recorded.
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // Read before the uri is removed from downloadingFiles, because isDownloading
                    // would be false afterwards.
                    boolean wasDownloading = (isCurrentFile || isDownloading(fromUri));
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Decrements only for downloads this instance counted or that belong to the
                    // current file. For example, with two downloads started the counter goes 2 to
                    // 1, and the notification stays up. The second result brings it to 0, which
                    // saves the cache if it changed and removes the notification with
                    // stopForeground(true).
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads for another cache file are recorded by the updater service
                if (!isCurrentFile) {
                    // This also runs when the uri is in the current map but was downloaded for
                    // another cache file, so both the current map and the updater record it.
                    final String toPath = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("cloud.torviria.mahmudalibanna.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All extras, including autoplay, are copied first, so the name, KEY
                            // and PATH put after them take precedence. AudioCacheUpdaterReceiver
                            // handles the updater's SAVED, CANCELLED and ERROR broadcasts.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("cloud.torviria.mahmudalibanna.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("cloud.torviria.mahmudalibanna.extra.KEY", fromUri);
                        updaterIntent.putExtra("cloud.torviria.mahmudalibanna.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.isInCache(fromUri))) {
                    // Both byte counts default to 0 when absent. The map's stored progress is not
                    // changed here, only the notification.
                    final long progress = intent.getLongExtra("cloud.torviria.mahmudalibanna.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("cloud.torviria.mahmudalibanna.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.TO_PATH");
                    if (path == null) path = "";
                    else {
                        // Only the last path segment is shown, split on '/' or else '\\'. For
                        // example, "/cache/abc.mp3" becomes "abc.mp3".
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) {
                            path = path.substring(slash+1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int)total, (int)progress, false).build();
                    // Reusing the foreground notification id updates the shown notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.isInCache(fromUri))) {
                    // The status changes for any accepted uri. The counter and the foreground
                    // state change only for downloads that were counted.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.isInCache(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the uri. Otherwise the
                    // generic ERROR with no message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("cloud.torviria.mahmudalibanna.extra.FROM_URI", fromUri);
                        errorIntent.putExtra("cloud.torviria.mahmudalibanna.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in savingFile. Every outcome clears savingFile and starts
     * any pending load. Only SAVED moves lastSaveTime, so after a cancel or error the changes stay
     * pending and saveIfChanged will try again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Uses the time the save started, so changes made while it ran stay pending.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("cloud.torviria.mahmudalibanna.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads, which are accepted only for the current file, and merge loads from
     * loadAndMerge, which are accepted only for other files. Merge results never touch
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                if (intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache into the current one, then delete the loaded file
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFile)) {
                        AudioCacheMap otherMap = getCacheMap(fileName);
                        if (otherMap != null) {
                            otherMap.deleteCallback = deleteCallback;
                            otherMap.statusCallback = statusCallback;
                            // The current map's entries go into the loaded map, and the loaded map
                            // then becomes current and is registered under currentFile. Its old
                            // registry entry under the loaded name is removed below.
                            if (otherMap != cache && cache != null) {
                                otherMap.mergeFrom(cache);
                            }
                            cache = otherMap;
                            registerCacheMap(currentFile, cache);
                            final File otherFile = getFileStreamPath(fileName);
                            final String path = otherFile.getAbsolutePath();
                            if (otherFile.exists()) {
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(final boolean success) {
                                        // The deletion result is ignored
                                    }
                                });
                                task.execute(path);
                            }
                            // Flagged whether or not the deletion succeeds, since its result is
                            // ignored. loadAndMerge will not request this file again.
                            AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(fileName);
                            }
                            // Marks the merged map dirty so the next saveIfChanged writes it under
                            // currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                } else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFile)) {
                    // Merging folds any entries gathered while the load ran into the loaded map. A
                    // LOADED for a name that is not current is ignored and leaves loadingFile as
                    // it was.
                    switchToFile(fileName, true);
                    if (fileName.equals(pendingFile)) pendingFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    loadingFile = "";
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                // A missing file for a merge load is only flagged so it is not retried. A plain
                // load reports an error when the name matches loadingFile.
                if (intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
                // Errors from merge loads are dropped silently.
                if (!intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE", false) &&
                        (fileName != null && fileName.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of updater runs started for downloads that belong to another cache file.
     * SAVED sends autoplay and a DOWNLOADED broadcast in every case. CANCELLED and ERROR send
     * nothing. All three lower the counter only when the uri was tracked here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.PATH");
                    if (intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplay = intent.getParcelableExtra("cloud.torviria.mahmudalibanna.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a tracked uri was counted in activeDownloads, so only then is the
                    // counter lowered and foreground possibly dropped.
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.KEY");
                // No broadcast is sent for a cancelled updater run. Only the tracking set and
                // counter change.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.KEY");
                // Handled the same way as CANCELLED, and no ERROR broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
