package cloud.torviria.hassansaleh;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Throws if called before super.onCreate. Only a changed, non-null screen sets b, and message
     * 1 is posted only if none is already pending, so repeated calls queue nothing extra.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen and attach it to the preference manager
        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager manager = this.a;
        boolean screenChanged;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up only after the screen is attached, otherwise the lookup would find nothing.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on resume because the listener is registered only between onResume and
        // onPause, so changes made while paused are never heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only list preferences get their summary synced; all other keys are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }

}
