package cloud.torviria.mahmudalibanna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks that need no caller's Context.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when the device has a connected network.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) PodcastApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return true when external storage is mounted and writable.
     */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
