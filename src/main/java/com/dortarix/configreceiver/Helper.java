package com.dortarix.configreceiver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Helper {
    private final static String TAG = "ConfigReceiverHelper";

    /**
     * @param name name of the application's <code>&lt;meta-data&gt;</code> element
     * @return the string value of the meta-data element, or null if it is not set
     */
    public static String getMetaDataString(Context context, String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            if (metaData == null) {
                return null;
            }

            return metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaDataString: package " + context.getPackageName() + " not found", e);
            return null;
        }
    }
}
