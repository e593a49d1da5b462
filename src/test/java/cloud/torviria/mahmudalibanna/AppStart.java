package cloud.torviria.mahmudalibanna;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher would and prints what its first screen shows:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Podcast26042 screen = host.launch(Podcast26042.class, launcher).get();
        host.await(() -> ((android.widget.ListView) screen.findViewById(R.id.episode_list)).getCount() > 0);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Host.shownTexts(screen)) System.out.println(text);
        host.shutdown();
    }
}
