/*
 * Stand-in for Tencent MTA's settings (not served): the custom user id is kept and logged; the
 * device id is made once per install and kept in SharedPreferences.
 */
package com.tencent.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class StatConfig {
    /** The custom user id last set. */
    public static String customUserId;

    public static void setDebugEnable(boolean enable) {
    }

    public static void setCustomUserId(Context context, String userId) {
        Log.i("MTA", "custom user id " + userId);
        customUserId = userId;
    }

    public static String getMid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mta", Context.MODE_PRIVATE);
        String mid = prefs.getString("mid", null);
        if (mid == null) {
            mid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("mid", mid).apply();
        }
        return mid;
    }
}
