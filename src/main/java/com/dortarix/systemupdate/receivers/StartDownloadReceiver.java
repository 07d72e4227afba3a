/*
 * Reads a serialized UpdateInfo from the "update_info" extra and hands it to
 * DownloadService.startDownload with the flag set to true.
 */
package com.dortarix.systemupdate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortarix.systemupdate.models.UpdateInfo;
import com.dortarix.systemupdate.services.DownloadService;

public class StartDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateInfo updateInfo = (UpdateInfo) intent.getSerializableExtra("update_info");
        DownloadService.startDownload(context, updateInfo, true);
    }
}
