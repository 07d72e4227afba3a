package com.dortarix.systemupdate.host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Host part: on a device PowerManager.reboot never returns. Robolectric's shadow records the reason
 * and returns, so this one records it and then ends the calling code with {@link Rebooted}.
 */
@Implements(PowerManager.class)
public class HostPowerManager extends ShadowPowerManager {

    /** Thrown out of PowerManager.reboot: the device is gone, nothing after the call runs. */
    public static class Rebooted extends Error {
        Rebooted(String reason) {
            super("device rebooted (reason " + reason + ")");
        }
    }

    @Implementation
    @Override
    protected void reboot(String reason) {
        super.reboot(reason);
        Host.rebooted = true;
        throw new Rebooted(reason);
    }
}
