package dorderia.support;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Identifiers this device is known by on the Dorderia server.
 */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    /**
     * The uuid header: made once and kept in the SDK's preferences, so it stays the same across
     * launches.
     */
    public static synchronized String getUuid(Context context) {
        String uuid = Utils.getString(context, "mkto.uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            Utils.storeString(context, "mkto.uuid", uuid);
        }
        return uuid;
    }

    /**
     * The tduuid header, by which the server tells a device it added as a test device.
     */
    public static String getTdUuid(Context context) {
        return Utils.md5(getUuid(context));
    }

    /**
     * The id the server keys this device's events by.
     */
    public static String getDeviceId(Context context) {
        return getUuid(context);
    }
}
