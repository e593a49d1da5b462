package cloud.torviria.mahmudalibanna;

/**
 * What the audio cache tells about a URL.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached URL.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    /**
     * @return the saved playback position in milliseconds.
     */
    int getProgress(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
