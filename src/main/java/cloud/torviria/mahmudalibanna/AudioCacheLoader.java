package cloud.torviria.mahmudalibanna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with
 * AudioCacheService.registerCacheMap before it answers LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
        String action = "cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.ERROR";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            action = "cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    AudioCacheService.registerCacheMap(fileName,
                            AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize()));
                    action = "cloud.torviria.mahmudalibanna.AudioCacheLoader.broadcast.LOADED";
                } finally {
                    in.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
        result.putExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.mahmudalibanna.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
