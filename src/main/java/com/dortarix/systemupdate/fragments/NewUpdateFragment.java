/*
 * Shows the release notes for an available update and a progress area whose look follows the
 * update status. The factory methods pack the update, status and an optional download into the
 * arguments, which onCreate reads into fields. onCreateView fills the release notes and draws the
 * starting status. After that, update status events from EventBus refresh the stored download and
 * redraw the progress area while a view exists.
 */
package com.dortarix.systemupdate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.databinding.FragmentNewUpdateBinding;
import com.dortarix.systemupdate.events.UpdateStatusEvent;
import com.dortarix.systemupdate.helpers.DownloadUtils;
import com.dortarix.systemupdate.models.Status;
import com.dortarix.systemupdate.models.UpdateInfo;
import com.tonyodev.fetch2.Download;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class NewUpdateFragment extends Fragment {
    private static final String TAG = "NewUpdateFragment";
    /**
     * Argument keys. Only the three-argument factory writes the download key.
     */
    private static final String ARG_PARAM_STATUS = "com.dortarix.systemupdate.param.ARG_PARAM_STATUS";
    private static final String ARG_PARAM_UPDATE = "com.dortarix.systemupdate.param.ARG_PARAM_UPDATE";
    private static final String ARG_PARAM_DOWNLOAD = "com.dortarix.systemupdate.param.ARG_PARAM_DOWNLOAD";
    /**
     * Set only between onCreateView and onDestroyView. onStatusChanged uses it without a null
     * check, so each caller must make sure it is set.
     */
    private FragmentNewUpdateBinding binding;
    /**
     * Read once from the arguments and never changed by events, so a recreated view starts from
     * the argument status, not the latest event's status.
     */
    private Status currentStatus;
    private UpdateInfo currentUpdateInfo;
    /**
     * Supplies progress, speed and ETA for the PAUSED and DOWNLOADING views. Each event that
     * carries a download replaces it.
     */
    private Download currentDownload;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param updateInfo The update to show.
     * @param status     The current update status.
     * @param download   The current download.
     * @return A new instance of fragment NewUpdateFragment.
     */
    public static NewUpdateFragment newInstance(UpdateInfo updateInfo, Status status, Download download) {
        NewUpdateFragment fragment = new NewUpdateFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM_STATUS, status);
        args.putSerializable(ARG_PARAM_UPDATE, updateInfo);
        args.putSerializable(ARG_PARAM_DOWNLOAD, download);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Without the download key, onCreate leaves currentDownload null, so a DOWNLOADING status is
     * first drawn as resumed.
     */
    public static NewUpdateFragment newInstance(UpdateInfo updateInfo, Status status) {
        NewUpdateFragment fragment = new NewUpdateFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM_STATUS, status);
        args.putSerializable(ARG_PARAM_UPDATE, updateInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment is built without a factory. Then every field
        // stays null, and the null status matches no branch of onStatusChanged.
        if (getArguments() != null) {
            currentStatus = (Status) getArguments().getSerializable(ARG_PARAM_STATUS);
            currentUpdateInfo = (UpdateInfo) getArguments().getSerializable(ARG_PARAM_UPDATE);
            if (getArguments().containsKey(ARG_PARAM_DOWNLOAD)) {
                currentDownload = (Download) getArguments().getSerializable(ARG_PARAM_DOWNLOAD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentNewUpdateBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();
        String currentVersion = ((UpdateApplication) requireActivity().getApplicationContext()).getDeviceApi().getCurrentVersion();
        if (currentUpdateInfo != null) {
            binding.textReleaseNotes.setVisibility(View.VISIBLE);
            // The format arguments go in this order: update name, installed version, readable
            // download size, release notes. They must match the placeholders in
            // R.string.release_notes.
            binding.textReleaseNotes.setText(getString(R.string.release_notes, currentUpdateInfo.getName(), currentVersion, DownloadUtils.readableBytes(currentUpdateInfo.getDownloadSize()), currentUpdateInfo.getReleaseNotes()));
        } else {
            binding.textReleaseNotes.setVisibility(View.INVISIBLE);
        }
        // Hidden by default, so a status with no matching branch, or a null status, leaves the
        // progress area hidden.
        binding.layoutProgress.setVisibility(View.GONE);

        if (currentStatus == Status.DOWNLOADING && currentDownload == null) {
            // no download details yet, show it as resumed until a status event arrives
            onStatusChanged(Status.RESUMED, null);
        } else {
            // With a null event, an INSTALLING status is drawn as the indeterminate "preparing"
            // state with progress 0.
            onStatusChanged(currentStatus, null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released so the view is not held after it is destroyed; status events arriving after
        // this point are not drawn.
        binding = null;
    }

    @Override
    public void onAttach(Context context) {
        // Registered before super.onAttach and kept until onDetach, so events can arrive while
        // binding is null, between onDestroyView and the next onCreateView; they are not drawn.
        EventBus.getDefault().register(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateStatusEvent(UpdateStatusEvent event) {
        // An event without a download keeps the previous one, so a later PAUSED event can still
        // show the last progress.
        if (event.getCurrentDownload() != null) {
            currentDownload = event.getCurrentDownload();
        }
        // The download is stored even when no view exists, so a view built later can draw the
        // DOWNLOADING state with it.
        if (binding != null) {
            onStatusChanged(event.getStatus(), event);
        }
    }

    /**
     * Maps a status onto the progress widgets. Each branch sets only some widgets and leaves the
     * rest as the previous status left them. For example, DOWNLOADING followed by DOWNLOADED
     * leaves the center and right texts visible but blank.
     */
    private void onStatusChanged(Status status, UpdateStatusEvent event) {
        Timber.tag(TAG).d("setStatus: %s", status);
        if (status == Status.QUEUED) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            binding.progressDownload.setIndeterminate(true);
            binding.textProgressLeft.setText(getString(R.string.download_waiting));
            binding.textProgressCenter.setVisibility(View.GONE);
            binding.textProgressRight.setVisibility(View.GONE);
        } else if (status == Status.RESUMED) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            binding.progressDownload.setIndeterminate(true);
            binding.textProgressLeft.setText(getString(R.string.download_resumed));
            binding.textProgressCenter.setVisibility(View.GONE);
            binding.textProgressRight.setVisibility(View.GONE);
        } else if (status == Status.PAUSED) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            binding.progressDownload.setIndeterminate(false);
            binding.progressDownload.setProgress(currentDownload.getProgress());
            binding.textProgressLeft.setText(getString(R.string.download_paused));
            binding.textProgressCenter.setVisibility(View.GONE);
            binding.textProgressRight.setVisibility(View.GONE);
        } else if (status == Status.DOWNLOADING) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            binding.progressDownload.setIndeterminate(false);
            binding.progressDownload.setProgress(currentDownload.getProgress());
            binding.textProgressCenter.setVisibility(View.VISIBLE);
            binding.textProgressRight.setVisibility(View.VISIBLE);
            // The integer progress, for example 42, is formatted through
            // R.string.download_percent.
            binding.textProgressRight.setText(getString(R.string.download_percent, currentDownload.getProgress()));
            binding.textProgressLeft.setText(DownloadUtils.getDownloadSpeedString(requireContext(), currentDownload.getDownloadedBytesPerSecond()));
            binding.textProgressCenter.setText(DownloadUtils.getETAString(requireContext(), currentDownload.getEtaInMilliSeconds()));
        } else if (status == Status.DOWNLOADED) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            binding.progressDownload.setIndeterminate(true);
            binding.textProgressLeft.setText(R.string.download_verifying);

            // set things to blank
            binding.textProgressCenter.setText("");
            binding.textProgressRight.setText("");
            binding.progressDownload.setIndeterminate(true);

        } else if (status == Status.READY_TO_UPDATE) {
            // The bar is set to full even though the whole area is hidden.
            binding.layoutProgress.setVisibility(View.GONE);
            binding.progressDownload.setIndeterminate(false);
            binding.progressDownload.setProgress(100);

        } else if (status == Status.INSTALLING) {
            binding.layoutProgress.setVisibility(View.VISIBLE);
            // Indeterminate on the first draw (no event) or when the event says so. Otherwise the
            // bar shows the event's progress.
            binding.progressDownload.setIndeterminate(event == null || event.isIndeterminate());
            binding.progressDownload.setProgress(event == null ? 0 : event.getProgress());
            binding.textProgressLeft.setVisibility(View.VISIBLE);
            if (event == null || event.isIndeterminate()) {
                binding.textProgressRight.setVisibility(View.GONE);
                // engine status 5 is the update engine's finalizing state
                if (event == null || event.getEngineStatus() != 5) {
                    binding.textProgressLeft.setText(R.string.preparing_update);
                } else {
                    binding.textProgressLeft.setText(R.string.finishing_update);
                }

            } else {
                // Determinate install progress, for example 37, puts the bar at 37 and shows the
                // same value through R.string.download_percent on the right.
                binding.textProgressLeft.setText(R.string.installing_update);
                binding.textProgressRight.setVisibility(View.VISIBLE);
                binding.textProgressRight.setText(getString(R.string.download_percent, event.getProgress()));
            }
            binding.textProgressCenter.setVisibility(View.GONE);
        } else if (status == Status.READY_TO_REBOOT) {
            // INVISIBLE keeps the area's space in the layout, unlike the GONE used for
            // READY_TO_UPDATE.
            binding.layoutProgress.setVisibility(View.INVISIBLE);
        }
    }
}
