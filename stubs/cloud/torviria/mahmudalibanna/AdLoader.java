/*
 * Stand-in for the app's ad loader: ads are not rebuilt here. It keeps the two calls the screens
 * make and shows no ad.
 */
package cloud.torviria.mahmudalibanna;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load an ad into the layout; the stand-in leaves the layout empty.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would release the screen's ads when it stops; the stand-in holds none.
     */
    public static void onStop(Activity activity) {
    }
}
