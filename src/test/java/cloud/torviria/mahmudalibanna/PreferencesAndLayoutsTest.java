/*
 * Checks the preferences screen opened from an episode, its play-mode list preference, and the
 * scrim drawing of ScrimInsetsFrameLayout. Each instance holds one Host, which is shut down after
 * the test.
 */
package cloud.torviria.mahmudalibanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndLayoutsTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private PodcastPreferences openPreferencesFromAnEpisode() throws Exception {
        // The path is launcher list, then first episode, then the episode's preferences menu item;
        // each hop takes the activity just started from launchNext.
        ListView list = (ListView) host.launch(Podcast26042.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()))
                .get().findViewById(R.id.episode_list);
        // Clicking before the adapter fills would find no row to open.
        assertTrue(host.await(() -> list.getCount() > 0));
        shadowOf(list).performItemClick(0);
        Activity episode = host.launchNext().get();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        return (PodcastPreferences) host.launchNext().get();
    }

    @Test
    public void thePreferencesScreenHasItsTitleAndAnUpButtonThatClosesIt() throws Exception {
        PodcastPreferences preferences = openPreferencesFromAnEpisode();

        Toolbar toolbar = (Toolbar) preferences.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        // android.R.id.home is the item the toolbar's up button sends, and handling it finishes
        // the screen.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void thePlayModeSummaryFollowsTheChoiceThatTheEpisodeScreenGets() throws Exception {
        PodcastPreferences preferences = openPreferencesFromAnEpisode();
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen yet, the summary shows "Stream" and the static getter returns
        // STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        // setValue stores the choice and refreshes the summary. The getter is then read through
        // the application context to show the choice is not tied to this screen.
        playMode.setValue("DOWNLOAD_FIRST");

        assertEquals("Download first, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_FIRST, PodcastPreferences.getDefaultPlayMode(host.app));
    }

    @Test
    public void aScrimLayoutDrawsItsDrawableOverTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The insets are left 5, top 10, right 0, bottom 20 on a 100 by 200 layout.
        layout.fitSystemWindows(new Rect(5, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        final List<Rect> scrims = new ArrayList<>();

        layout.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                // Only red, non-empty rectangles are kept, so other drawing and the zero-width
                // right inset are ignored.
                if (paint.getColor() == Color.RED && !rect.isEmpty()) scrims.add(new Rect(rect));
            }
        });

        // Expected in this order: top (0,0,100,10); bottom from 200 - 20 = 180 down to 200; then
        // left, 5 wide, between the two, from 10 to 180.
        assertEquals(List.of(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200), new Rect(0, 10, 5, 180)), scrims);
    }
}
