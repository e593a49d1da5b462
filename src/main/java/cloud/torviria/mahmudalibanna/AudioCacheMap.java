package cloud.torviria.mahmudalibanna;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records by URL: status, saved position, finished flag, the file's path in the
 * cache directory and the temp path of a running download. It holds at most the capacity its
 * constructor gets: past it the oldest records go and their downloaded files are deleted, which
 * is reported through the {@link FileDeleteListener}. {@link #writeTo} and {@link #readFrom} give
 * the file form that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteComplete(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change. */
    AudioCacheApi.StatusListener statusCallback;
    FileDeleteListener deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                deleteFileOf(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFileOf(String key, CacheItem item) {
        File file = new File(pathOf(key, item));
        if (item.finished && file.exists()) {
            boolean success = file.delete();
            if (deleteCallback != null) deleteCallback.onDeleteComplete(key, file.getPath(), success);
        }
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String key, CacheItem item) {
        if (item != null && item.path.length() > 0) return item.path;
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getCacheDirectory() {
        Context context = PodcastApplication.getContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getPath();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = record(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * @return true when a finished download is recorded for the key, whether or not its file is
     * still on disk.
     */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    /**
     * @return true when the finished download's file is on disk.
     */
    public synchronized boolean isInCache(String key) {
        return hasCachedFile(key) && new File(getFilePath(key)).exists();
    }

    public synchronized void setFinished(String key, boolean finished) {
        CacheItem item = record(key);
        item.path = pathOf(key, item);
        item.finished = finished;
    }

    /**
     * @return the recorded path of the key's file, or the path its download goes to.
     */
    public synchronized String getFilePath(String key) {
        return pathOf(key, items.get(key));
    }

    public synchronized void setFilePath(String key, String path) {
        record(key).path = path;
    }

    public synchronized String generateTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        record(key).tempPath = tempPath;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Copies the other map's records into this one; they replace this map's records of the same
     * URLs.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.finished);
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            // No player plays in a new process: a track saved as playing reads as STOPPED.
            if (item.status == CacheItem.CacheState.PLAYING || item.status == CacheItem.CacheState.STREAMING) {
                item.status = CacheItem.CacheState.STOPPED;
            }
            item.progress = in.readInt();
            item.finished = in.readBoolean();
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }
}
