/*
 * Starts an update check through UpdateCheckService on any broadcast; the intent's action and
 * extras are not read.
 */
package com.dortarix.systemupdate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortarix.systemupdate.services.UpdateCheckService;

public class UpdateCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateCheckService.startUpdateCheck(context);
    }
}
