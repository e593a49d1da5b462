package cloud.torviria.mahmudalibanna;

import android.content.Context;

/**
 * The audio cache's record of one URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * @return the text shown for this state; NONE shows none.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheState status = CacheState.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;
    /** True once the download at {@link #path} is complete. */
    public boolean finished;
    public String path = "";
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.finished = finished;
        item.path = path;
        item.tempPath = tempPath;
        return item;
    }
}
