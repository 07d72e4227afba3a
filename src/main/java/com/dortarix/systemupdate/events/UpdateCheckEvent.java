/*
 * Result of one update check, delivered to UpdateApplication on a background thread and to
 * MainActivity on the main thread. The successful flag tells subscribers whether to read
 * updateInfo or exception; the constructor does not check that the three values agree, so either
 * object may be null.
 */
package com.dortarix.systemupdate.events;

import com.dortarix.systemupdate.models.UpdateInfo;

public class UpdateCheckEvent {
    private final boolean successful;
    private final UpdateInfo updateInfo;
    private final Exception exception;

    public UpdateCheckEvent(boolean successful, UpdateInfo updateInfo, Exception exception) {
        this.successful = successful;
        this.updateInfo = updateInfo;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "UpdateCheckEvent{" +
                "successful=" + successful +
                ", updateInfo=" + updateInfo +
                ", exception=" + exception +
                '}';
    }
}
