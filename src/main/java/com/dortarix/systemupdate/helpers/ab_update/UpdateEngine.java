package com.dortarix.systemupdate.helpers.ab_update;

import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dortarix.systemupdate.R;

import timber.log.Timber;

/**
 * Wraps the platform update engine (android.os.UpdateEngine), which exists only on A/B devices
 * where the "android.os.UpdateEngineService" binder service runs. Use bind() before anything else.
 */
public class UpdateEngine {

    private static final String TAG = "UpdateEngine";

    private android.os.UpdateEngine updateEngine;

    public UpdateEngine() {
    }

    /**
     * Connects to the platform engine and forwards its events to the callback on the handler's
     * thread. Returns false when the service is missing or the bind fails.
     */
    public boolean bind(final UpdateEngineCallback callback, Handler handler) {
        try {
            // Throws IllegalStateException when the update_engine service is not found.
            updateEngine = new android.os.UpdateEngine();
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "bind: update_engine service not available");
            updateEngine = null;
            return false;
        }

        try {
            boolean bound = updateEngine.bind(new android.os.UpdateEngineCallback() {
                @Override
                public void onStatusUpdate(int status, float percent) {
                    callback.onStatusUpdate(status, percent);
                }

                @Override
                public void onPayloadApplicationComplete(int errorCode) {
                    callback.onPayloadApplicationComplete(errorCode);
                }
            }, handler);
            Timber.tag(TAG).d("bind: result=%s", bound);
            return bound;
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "bind failed");
            return false;
        }
    }

    /**
     * Starts applying the payload at url (offset and size locate payload.bin in the package).
     * The platform may throw when it refuses the payload.
     */
    public void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        Timber.tag(TAG).i("applyPayload: url=%s, offset=%d, size=%d", url, offset, size);
        updateEngine.applyPayload(url, offset, size, headerKeyValuePairs);
    }

    /**
     * Frees the space used by an applied payload once the device runs the new slot.
     */
    public int cleanupAppliedPayload() {
        int result = updateEngine.cleanupAppliedPayload();
        Timber.tag(TAG).d("cleanupAppliedPayload: result=%s", result);
        return result;
    }

    /**
     * Names and messages of the platform's android.os.UpdateEngine.ErrorCodeConstants.
     */
    public static final class ErrorCodeConstants {

        public static final SparseArray<String> CODE_TO_NAME_MAP = new SparseArray<>();
        public static final SparseIntArray CODE_TO_MESSAGE_MAP = new SparseIntArray();

        static {
            CODE_TO_NAME_MAP.put(0, "SUCCESS");
            CODE_TO_NAME_MAP.put(1, "ERROR");
            CODE_TO_NAME_MAP.put(4, "FILESYSTEM_COPIER_ERROR");
            CODE_TO_NAME_MAP.put(5, "POST_INSTALL_RUNNER_ERROR");
            CODE_TO_NAME_MAP.put(6, "PAYLOAD_MISMATCHED_TYPE_ERROR");
            CODE_TO_NAME_MAP.put(7, "INSTALL_DEVICE_OPEN_ERROR");
            CODE_TO_NAME_MAP.put(8, "KERNEL_DEVICE_OPEN_ERROR");
            CODE_TO_NAME_MAP.put(9, "DOWNLOAD_TRANSFER_ERROR");
            CODE_TO_NAME_MAP.put(10, "PAYLOAD_HASH_MISMATCH_ERROR");
            CODE_TO_NAME_MAP.put(11, "PAYLOAD_SIZE_MISMATCH_ERROR");
            CODE_TO_NAME_MAP.put(12, "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(51, "PAYLOAD_TIMESTAMP_ERROR");
            CODE_TO_NAME_MAP.put(52, "UPDATED_BUT_NOT_ACTIVE");
            CODE_TO_NAME_MAP.put(60, "NOT_ENOUGH_SPACE");
            CODE_TO_NAME_MAP.put(61, "DEVICE_CORRUPTED");

            CODE_TO_MESSAGE_MAP.put(9, R.string.update_engine_error_download);
            CODE_TO_MESSAGE_MAP.put(10, R.string.update_engine_error_verification);
            CODE_TO_MESSAGE_MAP.put(11, R.string.update_engine_error_verification);
            CODE_TO_MESSAGE_MAP.put(12, R.string.update_engine_error_verification);
            CODE_TO_MESSAGE_MAP.put(51, R.string.update_engine_error_timestamp);
            CODE_TO_MESSAGE_MAP.put(60, R.string.update_engine_error_space);
            CODE_TO_MESSAGE_MAP.put(61, R.string.update_engine_error_corrupted);
        }

        private ErrorCodeConstants() {
        }

        /**
         * SUCCESS, and UPDATED_BUT_NOT_ACTIVE (applied, the slot switch left for later).
         */
        public static boolean isSuccess(int errorCode) {
            return errorCode == 0 || errorCode == 52;
        }
    }
}
