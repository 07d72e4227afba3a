package com.dortarix.systemupdate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dortarix.systemupdate.R;
import com.dortarix.systemupdate.UpdateApplication;
import com.dortarix.systemupdate.activities.ReleaseNotesActivity;
import com.dortarix.systemupdate.databinding.FragmentNoUpdateBinding;

/**
 * Says that the system is up to date and opens the release notes of the installed version.
 */
public class NoUpdateFragment extends Fragment {
    private FragmentNoUpdateBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentNoUpdateBinding.inflate(inflater, container, false);
        String currentVersion = ((UpdateApplication) requireActivity().getApplicationContext()).getDeviceApi().getCurrentVersion();
        binding.textView.setText(getString(R.string.no_update, currentVersion));
        binding.buttonReleaseNotes.setOnClickListener(v -> startActivity(new Intent(requireContext(), ReleaseNotesActivity.class)));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
