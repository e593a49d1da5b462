package cloud.torviria.mahmudalibanna;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Fragment to provide the Preferences settings view for this
 * Podcast app. Registers the view to listen to changes in
 * preferences and updates the summaries as soon as the related
 * preferences change.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reference to the default play mode list preference.
     */
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, sets it as the root of the preference
     * hierarchy and keeps a reference to the play mode preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);

        // get play mode ListPreference
        playModePreference
                = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume, so summaries are only updated
        // while the screen is visible.
        super.onPause();

        // unregister listener for preference changes
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // show the current play mode as summary
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // register listener for preference changes
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference gives null, which fails instanceof and is ignored.
        // Preferences that are not lists keep their summary.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
