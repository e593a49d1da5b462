package cloud.torviria.mahmudalibanna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (see AudioCacheService.registerCacheMap) to
 * that file in the app's private files, then answers SAVED or ERROR. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("cloud.torviria.mahmudalibanna.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        if (map != null) {
            try {
                writeMap(fileName, map);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(saved ? "cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.SAVED"
                : "cloud.torviria.mahmudalibanna.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.mahmudalibanna.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes through a temporary file, so a failed write leaves the previous file whole.
     */
    final void writeMap(String fileName, AudioCacheMap map) throws IOException {
        File file = getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
    }
}
