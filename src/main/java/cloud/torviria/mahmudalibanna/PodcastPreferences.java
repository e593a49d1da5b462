/*
 * Hosts the preferences screen. The activity inflates its layout, puts a
 * PodcastPreferencesFragment into the content container, and sets up the toolbar with an up arrow
 * that closes the screen. The static getDefaultPlayMode lets other code read the chosen play mode
 * without opening this screen.
 */
package cloud.torviria.mahmudalibanna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the "DEFAULT_PLAY_MODE" string and parses it as a PlayMode name; the fragment's list
     * preference uses the same key. When the key is missing, STREAM is returned. A stored string
     * that names no PlayMode makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            mode = PlayMode.valueOf(sharedPreferences.getString(
                    "DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }
        return mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may have no toolbar view; in that case, whatever action bar the theme
        // supplies is configured below instead.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close the screen when home is selected
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity instead of navigating to a parent, and the event is still
            // passed on to super.
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        AdLoader.onStop(this);
    }
}
