/*
 * Turns an update-check exception into a user-facing message; null input yields null.
 */
package com.dortarix.systemupdate.helpers;

import android.content.Context;

import com.dortarix.systemupdate.R;

import java.net.UnknownHostException;

public class UserExceptionHelper {

    public static String getUpdateCheckErrorMessage(Context context, Exception e) {
        if (e == null) {
            return null;
        } else if (e instanceof UnknownHostException) {
            return context.getString(R.string.update_check_error_message_timeout);
        }
        // Example: IOException("Timed out") gives "IOException: Timed out".
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
