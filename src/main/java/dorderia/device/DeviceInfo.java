package dorderia.device;

import android.content.Context;
import android.content.res.Configuration;

import dorderia.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the device for the server.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * "tablet" for large and extra large screens, else "phone".
     */
    public static String getDeviceType(Configuration configuration) {
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * Build, network and location details and the device name. The location is left out when
     * there is none.
     */
    public static JSONObject getDeviceState(Context context) {
        JSONObject state = new JSONObject();
        try {
            state.put("device_name", Utils.getDeviceName());
            state.put("build_info", Utils.getBuildInfo());
            state.put("network_info", Utils.getNetworkInfo(context));
            state.putOpt("location", Utils.getLocationJson(context));
        } catch (JSONException e) {
            Utils.logError("Failed to create device state");
        }
        return state;
    }
}
