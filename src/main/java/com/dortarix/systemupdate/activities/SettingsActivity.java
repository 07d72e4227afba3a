package com.dortarix.systemupdate.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.databinding.SettingsActivityBinding;
import com.dortarix.systemupdate.jobs.AnalyticsCheckInJobService;

/**
 * The user preferences that ManagedSettings falls back to.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivityBinding binding = SettingsActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Read after the change is stored, as schedulePeriodic checks the preference itself.
            if ("send_stats".equals(key)) {
                if (preferences.getBoolean(key, true)) {
                    AnalyticsCheckInJobService.schedulePeriodic(requireContext(), AnalyticsCheckInJobService.INTERVAL_ONE_DAY);
                } else {
                    AnalyticsCheckInJobService.cancel(requireContext());
                }
            }
        }
    }
}
