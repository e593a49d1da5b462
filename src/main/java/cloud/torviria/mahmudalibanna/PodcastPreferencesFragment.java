package cloud.torviria.mahmudalibanna;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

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
    public final void a() {
        // This fails fast when the member a is not set yet, instead of throwing a
        // NullPointerException later.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen xmlRoot = this.a.a(d_3, b());
        final android.support.v7.preference.d manager = this.a;
        // The held screen is replaced only when the inflated root differs from it. Passing the
        // same screen again leaves everything unchanged.
        boolean result = xmlRoot != manager.c;
        if (result) {
            // detach the previous screen before replacing it
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = xmlRoot;
        }
        if (result && xmlRoot != null) {
            b = true;
            // The hasMessages check keeps at most one message with what == 1 pending, however
            // often this runs.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // get play mode ListPreference
        playModePreference
                = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
                = android.support.v7.preference.d.a(getActivity());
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // register listener for preference changes
        SharedPreferences sharedPreferences
                = android.support.v7.preference.d.a(getActivity());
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
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
