package main.org.cocos2dx.functions;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import main.org.cocos2dx.lua.GameBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts that Lua reads directly: the Wi-Fi MAC address and the system info.
 */
public class GetMacFunction {

    /** The Wi-Fi MAC address, "" when there is no Wi-Fi. */
    public static String getMac() {
        WifiManager wifi = (WifiManager) GameBase.g_activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || wifi.getConnectionInfo() == null) {
            return "";
        }
        return wifi.getConnectionInfo().getMacAddress();
    }

    /** A JSON object of the device model, its maker and the Android version. */
    public static String getSystemInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
