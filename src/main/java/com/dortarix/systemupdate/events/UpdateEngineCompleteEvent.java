/*
 * Carries the update engine's final error code to MainActivity's onUpdateEngineComplete handler.
 */
package com.dortarix.systemupdate.events;

public class UpdateEngineCompleteEvent {
    private final int errorCode;

    public UpdateEngineCompleteEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
