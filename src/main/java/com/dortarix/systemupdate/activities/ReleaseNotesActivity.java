package com.dortarix.systemupdate.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.databinding.ActivityReleaseNotesBinding;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.dortarix.systemupdate.services.UpdateCheckService;

import org.json.JSONException;

import java.io.IOException;

import timber.log.Timber;

/**
 * Shows the release notes of the installed version, taken from the update server's catalog.
 */
public class ReleaseNotesActivity extends AppCompatActivity {
    private static final String TAG = "ReleaseNotesActivity";

    private ActivityReleaseNotesBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityReleaseNotesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String currentVersion = ((UpdateApplication) getApplicationContext()).getDeviceApi().getCurrentVersion();
        new Thread(() -> {
            String notes = null;
            try {
                UpdateInfo updateInfo = UpdateCheckService.fetchUpdateInfo(this);
                if (updateInfo != null && currentVersion.equals(updateInfo.getName())) {
                    notes = updateInfo.getReleaseNotes();
                }
            } catch (IOException | JSONException | NumberFormatException e) {
                Timber.tag(TAG).w(e, "onCreate: release notes could not be loaded");
            }
            String text = TextUtils.isEmpty(notes) ? getString(R.string.no_release_notes, currentVersion) : notes;
            runOnUiThread(() -> binding.textReleaseNotes.setText(text));
        }).start();
    }
}
