/*
 * Reboots the device on any broadcast it receives, passing a null reason to PowerManager.reboot.
 */
package com.dortarix.systemupdate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class RebootNowReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        manager.reboot( null);
    }
}
