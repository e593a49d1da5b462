package cloud.torviria.mahmudalibanna;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the audio cache's current file, and saves that file. It answers SAVED or ERROR with all the
 * extras it was given, AUTOPLAY and AUTOPLAY_INTENT among them. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.KEY");
        String action = "cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map in memory is the newest copy of that file, when there is one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    try {
                        map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                    } finally {
                        in.close();
                    }
                }
            }
            map.setFilePath(key, intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.PATH"));
            map.setFinished(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            writeMap(fileName, map);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "cloud.torviria.mahmudalibanna.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
