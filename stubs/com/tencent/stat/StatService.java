/*
 * Stand-in for Tencent MTA statistics (not served): it sends nothing; the events are logged and
 * kept in EVENTS, e.g. "login" or "login {name=win}".
 */
package com.tencent.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatService {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static void startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
        if (TextUtils.isEmpty(appKey)) {
            throw new MtaSDkException("MTA app key is empty");
        }
        Log.i("MTA", "started with " + appKey + " " + sdkVersion);
    }

    public static void trackCustomEvent(Context context, String event, String... args) {
        keep(args.length == 0 ? event : event + " " + TextUtils.join(",", args));
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        keep(event + " " + properties);
    }

    private static void keep(String event) {
        Log.i("MTA", "event " + event);
        EVENTS.add(event);
    }
}
