package cloud.torviria.mahmudalibanna;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that take none, such as
 * {@link NetworkUtils} and the cache directory of {@link AudioCacheMap}.
 */
public class PodcastApplication extends Application {

    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
