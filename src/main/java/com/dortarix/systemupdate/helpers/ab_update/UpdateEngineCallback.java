/*
 * Abstract callback for update engine progress and the final completion error code.
 */
package com.dortarix.systemupdate.helpers.ab_update;

public abstract class UpdateEngineCallback {
    public abstract void onStatusUpdate(int status, float percent);
    public abstract void onPayloadApplicationComplete(int errorCode);
}
