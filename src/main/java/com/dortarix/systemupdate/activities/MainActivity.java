package com.dortarix.systemupdate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.databinding.ActivityMainBinding;
import com.dortarix.systemupdate.events.UpdateCheckEvent;
import com.dortarix.systemupdate.events.UpdateEngineCompleteEvent;
import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.fragments.NewUpdateFragment;
import com.dortarix.systemupdate.fragments.NoUpdateFragment;
import com.dortarix.systemupdate.helpers.UpdateCache;
import com.dortarix.systemupdate.helpers.UserExceptionHelper;
import com.dortarix.systemupdate.helpers.ab_update.UpdateEngine;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.dortarix.systemupdate.receivers.LocalFileInstallReceiver;
import com.dortarix.systemupdate.receivers.RebootNowReceiver;
import com.dortarix.systemupdate.services.DownloadService;
import com.dortarix.systemupdate.services.UpdateCheckService;
import com.tonyodev.fetch2.Download;

import java.io.File;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Shows the update status and offers the one action that the status allows: check, download,
 * install or restart.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    public static final String EXTRA_COMMAND = "command";
    public static final String ACTION_COMMAND_INSTALL = "com.dortarix.systemupdate.action.ACTION_COMMAND_INSTALL";
    public static final String ACTION_COMMAND_RELEASE_NOTES = "com.dortarix.systemupdate.action.ACTION_COMMAND_RELEASE_NOTES";

    private static final int ACTION_CHECK = 0;
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_INSTALL = 2;
    private static final int ACTION_REBOOT = 3;

    private ActivityMainBinding binding;
    private Status status = Status.UNKNOWN;
    private UpdateInfo updateInfo;
    private Download download;
    private File updateFile;
    private String checkError;
    private boolean installRequested;
    // Name of the update the fragment shows, "" for the no-update fragment, null for none.
    private String shownUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        binding.buttonAction.setOnClickListener(v -> onActionClicked());
        handleCommand(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCommand(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showStatus();
        // The local check reports the state of the download queue, or UNKNOWN, which starts an
        // update check.
        DownloadService.startLocalCheck(this, null);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleCommand(Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        Timber.tag(TAG).d("handleCommand: %s", command);
        if (ACTION_COMMAND_INSTALL.equals(command)) {
            // The ready file comes with the READY_TO_UPDATE status of the local check.
            installRequested = true;
            installIfRequested();
        } else if (ACTION_COMMAND_RELEASE_NOTES.equals(command)) {
            startActivity(new Intent(this, ReleaseNotesActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateStatusEvent(UpdateStatusEvent event) {
        status = event.getStatus();
        if (event.getCurrentDownload() != null) {
            download = event.getCurrentDownload();
        }
        if (event.getUpdateFile() != null) {
            updateFile = event.getUpdateFile();
        }
        // The cache is cleared when the installation starts, so the last known update stays.
        UpdateInfo cached = UpdateCache.getInstance(this).get();
        if (status == Status.LATEST) {
            updateInfo = null;
        } else if (cached != null) {
            updateInfo = cached;
        }
        showStatus();
        installIfRequested();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCheckEvent(UpdateCheckEvent event) {
        checkError = UserExceptionHelper.getUpdateCheckErrorMessage(this, event.getException());
        if (!event.isSuccessful()) {
            status = Status.NOT_CHECKED;
        } else if (event.getUpdateInfo() != null) {
            updateInfo = event.getUpdateInfo();
            status = Status.NEW;
        } else {
            updateInfo = null;
            status = Status.LATEST;
        }
        showStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEngineComplete(UpdateEngineCompleteEvent event) {
        status = UpdateEngine.ErrorCodeConstants.isSuccess(event.getErrorCode()) ? Status.READY_TO_REBOOT : Status.FAILED;
        showStatus();
    }

    private void installIfRequested() {
        if (installRequested && status == Status.READY_TO_UPDATE && updateFile != null) {
            installRequested = false;
            LocalFileInstallReceiver.triggerUpdate(this, updateFile);
        }
    }

    private void onActionClicked() {
        int action = getAction();
        Timber.tag(TAG).i("onActionClicked: action %s in status %s", action, status);
        if (action == ACTION_DOWNLOAD) {
            DownloadService.startDownload(this, UpdateCache.getInstance(this).get());
        } else if (action == ACTION_INSTALL) {
            LocalFileInstallReceiver.triggerUpdate(this, updateFile);
        } else if (action == ACTION_REBOOT) {
            sendBroadcast(new Intent(this, RebootNowReceiver.class));
        } else {
            checkError = null;
            status = Status.UNKNOWN;
            showStatus();
            UpdateCheckService.startUpdateCheck(this);
        }
    }

    private int getAction() {
        switch (status) {
            case NEW:
            case ADDED:
            case QUEUED:
            case DOWNLOADING:
            case RESUMED:
            case PAUSED:
                return ACTION_DOWNLOAD;
            case DOWNLOADED:
            case READY_TO_UPDATE:
            case INSTALLING:
            case UPDATING:
                return ACTION_INSTALL;
            case READY_TO_REBOOT:
                return ACTION_REBOOT;
            case FAILED:
            case CANCELLED:
                if (updateFile != null && updateFile.exists()) {
                    return ACTION_INSTALL;
                }
                return updateInfo != null ? ACTION_DOWNLOAD : ACTION_CHECK;
            default:
                return ACTION_CHECK;
        }
    }

    private boolean isBusy() {
        switch (status) {
            case ADDED:
            case QUEUED:
            case DOWNLOADING:
            case RESUMED:
            case DOWNLOADED:
            case INSTALLING:
            case UPDATING:
                return true;
            default:
                return false;
        }
    }

    private int getStatusText() {
        switch (status) {
            case LATEST:
                return R.string.status_latest;
            case NOT_CHECKED:
                return R.string.status_not_checked;
            case NEW:
                return R.string.status_new;
            case ADDED:
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
            case RESUMED:
                return R.string.status_downloading;
            case PAUSED:
                return R.string.status_paused;
            case DOWNLOADED:
                return R.string.status_downloaded;
            case READY_TO_UPDATE:
                return R.string.status_ready_to_update;
            case INSTALLING:
            case UPDATING:
                return R.string.status_installing;
            case READY_TO_REBOOT:
                return R.string.status_ready_to_reboot;
            case FAILED:
            case CANCELLED:
                return R.string.status_failed;
            default:
                return R.string.status_unknown;
        }
    }

    private void showStatus() {
        String text = getString(getStatusText());
        if (status == Status.NOT_CHECKED && checkError != null) {
            text += "\n" + checkError;
        }
        binding.textStatus.setText(text);

        int action = getAction();
        binding.buttonAction.setText(action == ACTION_DOWNLOAD ? R.string.button_download
                : action == ACTION_INSTALL ? R.string.button_install
                : action == ACTION_REBOOT ? R.string.button_reboot
                : R.string.button_check);
        binding.buttonAction.setEnabled(!isBusy());

        String update = updateInfo != null ? updateInfo.getName() : status == Status.LATEST ? "" : null;
        if (Objects.equals(update, shownUpdate)) {
            return;
        }
        shownUpdate = update;
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (update == null) {
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commit();
            }
        } else {
            Fragment fragment = updateInfo == null ? new NoUpdateFragment()
                    : NewUpdateFragment.newInstance(updateInfo, status, download);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }
}
