/*
 * Static helpers shared by the SDK: logging under a single tag, typed reads and writes against one
 * SharedPreferences file, device, build, network and location snapshots as JSON, HTTP request
 * headers, and a per-app-version "blocked" flag. Writers do nothing for a null context or an empty
 * key, and commit synchronously. Readers return their default for a null context or when the
 * stored value has another type. markBlocked and isBlocked share the key built from the version
 * code, and buildHeaders reads the stored secret key and ETag that other code writes through
 * storeString.
 */
package dorderia.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dorderia.Dorderia;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    protected static Boolean initialized = null;

    public static void logDebug(String msg) {
        Log.d("MKTO", msg);
    }

    public static void logError(String msg) {
        Log.e("MKTO", msg);
    }

    public static void logWarn(String msg) {
        Log.w("MKTO", msg);
    }

    public static void logInfo(String msg) {
        Log.i("MKTO", msg);
    }

    /**
     * commit() writes to disk before returning, so a read right after this call sees the removal.
     */
    public static void removePref(Context context, String key) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor ed = context.getSharedPreferences("com.mkto.mobile", 0).edit();
            ed.remove(key);
            ed.commit();
        }
    }

    public static void storeString(Context context, String key, String value) {
        if (context != null && !TextUtils.isEmpty(key) && value != null) {
            SharedPreferences.Editor ed = context.getSharedPreferences("com.mkto.mobile", 0).edit();
            ed.putString(key, value);
            ed.commit();
        }
    }

    /**
     * Returns an empty string when the key was never stored. It returns null only for a null
     * context or when the stored value is not a String.
     */
    public static String getString(Context context, String key) {
        String result = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.mkto.mobile", 0);

            try {
                result = sp.getString(key, "");
            } catch (ClassCastException ignored) {
            }
        }

        return result;
    }

    public static void storeBoolean(Context context, String key, boolean enabled) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor ed = context.getSharedPreferences("com.mkto.mobile", 0).edit();
            ed.putBoolean(key, enabled);
            ed.commit();
        }
    }

    /**
     * False covers three cases: a missing key, a null context, and a value stored under a
     * non-boolean type.
     */
    public static boolean getBoolean(Context context, String key) {
        boolean result = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.mkto.mobile", 0);

            try {
                result = sp.getBoolean(key, false);
            } catch (ClassCastException ignored) {
            }
        }

        return result;
    }

    public static int getInt(Context context, String key) {
        int result = 0;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.mkto.mobile", 0);

            try {
                result = sp.getInt(key, 0);
            } catch (ClassCastException ignored) {
            }
        }

        return result;
    }

    public static void storeInt(Context context, String key, int i) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor ed = context.getSharedPreferences("com.mkto.mobile", 0).edit();
            ed.putInt(key, i);
            ed.commit();
        }
    }

    /**
     * Unlike the other readers, the caller chooses the fallback, and it is returned for a null
     * context or a type mismatch.
     */
    public static long getLong(Context context, String key, long defValue) {
        long result = defValue;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.mkto.mobile", 0);

            try {
                result = sp.getLong(key, defValue);
            } catch (ClassCastException ignored) {
            }
        }

        return result;
    }

    public static void storeLong(Context context, String key, long l) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor ed = context.getSharedPreferences("com.mkto.mobile", 0).edit();
            ed.putLong(key, l);
            ed.commit();
        }
    }

    /**
     * Returns the digest as 32 lowercase hex characters, two per byte, high nibble first. Returns
     * null if MD5 or UTF-8 is unavailable.
     */
    static String md5(String original) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] b = original.getBytes("UTF-8");
            if (b != null) {
                digest.update(b, 0, b.length);
            }

            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                // pass counts the iterations. The loop condition sees 0 and then 1, so the body
                // runs exactly twice per byte.
                int pass = 0;
                // The byte is sign-extended to an int before shifting, and masking with 15 keeps
                // only four bits. For the byte 0xAB (-85), this gives 10, which becomes 'a'. The
                // low nibble is 11, which becomes 'b'.
                int nibble = messageDigest[i] >>> 4 & 15;

                // two passes per byte: high nibble, then low nibble
                do {
                    // 0-9 map to '0'-'9'. 10-15 map to 'a'-'f'; for example, 11 gives 'b'.
                    if (0 <= nibble && nibble <= 9) {
                        hexString.append((char) ('0' + nibble));
                    } else {
                        hexString.append((char) ('a' + (nibble - 10)));
                    }

                    nibble = messageDigest[i] & 15;
                } while (pass++ <= 0);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
        } catch (UnsupportedEncodingException ex) {
        }

        return null;
    }

    /**
     * Falls back to "unknown" for a null context or a missing package.
     */
    private static String getVersionName(Context context) {
        String version = "unknown";
        if (context != null) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.d("MKTO", "VersionNotFoundException");
            }
        }

        return version;
    }

    /**
     * Any exception yields "unknown", and markBlocked then stores its flag under "unknownblocked".
     */
    public static String getVersionCode(Context context) {
        String version = "unknown";
        if (context != null) {
            try {
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                version = Integer.toString(versionCode);
            } catch (Exception ex) {
                Log.d("MKTO", "VersionNotFoundException");
            }
        }

        return version;
    }

    /**
     * api-level is stored as an int and the other fields as strings. If a locale lookup such as
     * getISO3Country throws, the exception is caught and the object keeps only the fields added
     * before it.
     */
    public static JSONObject getBuildInfo() {
        JSONObject info = new JSONObject();

        try {
            info.put("brand", Build.BRAND);
            info.put("product", Build.PRODUCT);
            info.put("sdk", Build.VERSION.RELEASE);
            info.put("api-level", Build.VERSION.SDK_INT);
            info.put("build", Build.ID);
            Locale locale = Locale.getDefault();
            if (locale != null) {
                info.put("locale", locale.toString());
                info.put("language", locale.getLanguage());
                info.put("locale_country", locale.getCountry());
                info.put("language_variant", locale.getVariant());
                info.put("locale_iso3_country", locale.getISO3Country());
                info.put("locale_iso3_language", locale.getISO3Language());
            }
        } catch (Exception ex) {
            Log.d("MKTO", "Failed to get build information");
        }

        return info;
    }

    /**
     * An exception other than JSONException, such as a permission failure, logs the manifest hint
     * and returns whatever fields were already added. connection_type is set only when an active
     * network exists, and is empty when that network is not connected.
     */
    public static JSONObject getNetworkInfo(Context context) {
        JSONObject json = new JSONObject();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneType = null;
            // Only NONE, GSM and CDMA get names. Any other type is reported as "UNKNOWN".
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneType = "NONE";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = "CDMA";
                    break;
                default:
                    phoneType = "UNKNOWN";
            }

            json.put("service_provider", telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "n/a");
            json.put("phone_type", phoneType);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                json.put("availability", info.isAvailable());
                json.put("on_roaming", info.isRoaming());
                json.put("is_connected", info.isConnected());
                json.put("connection_type", info.isConnected() ? info.getTypeName() : "");
            } else {
                json.put("availability", false);
                json.put("is_connected", false);
                json.put("on_roaming", false);
                Log.d("MKTO", "unable to find network connection");
            }
        } catch (JSONException ex) {
        } catch (Exception ex) {
            Log.d("MKTO", "Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
        }

        return json;
    }

    /**
     * Any result of checkPermission but PERMISSION_GRANTED, or a null context, counts as not
     * granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only the network provider is queried. The method returns null when neither location
     * permission is granted or the lookup throws.
     */
    private static Location getLastLocation(Context context) {
        if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                logError("Failed to get location");
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty object, when no location is known or on any error.
     */
    public static JSONObject getLocationJson(Context context) {
        JSONObject json = new JSONObject();

        try {
            Location location = getLastLocation(context);
            if (location == null) {
                return null;
            }

            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        } catch (Exception ex) {
            logError("Error getting location");
            return null;
        }

        return json;
    }

    /**
     * Only a response with "blocked" set to true changes state. The flag is set for the current
     * version code and is never cleared here.
     */
    public static void markBlocked(Context context, JSONObject response) {
        if (response.optBoolean("blocked", false)) {
            String versionCode = getVersionCode(context);
            storeBoolean(context, versionCode + "blocked", true);
        }

    }

    /**
     * Looks up the key formed from versionCode followed by "blocked". It is false when that key
     * was never stored.
     */
    public static boolean isBlocked(Context context, String versionCode) {
        return getBoolean(context, versionCode + "blocked");
    }

    /**
     * Integer division truncates; for example, 1999 ms gives 1.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static boolean isDebuggable(Context context) {
        // A null context counts as not debuggable.
        return context != null && 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Capacity 8 holds the seven fixed headers plus the optional If-None-Match. getString yields
     * an empty string for keys never stored, so "sec" and "If-None-Match" are still added, with
     * empty values.
     */
    public static List<Header> buildHeaders(Context context, boolean useInitETag) {
        List<Header> headers = new ArrayList<Header>(8);
        headers.add(new BasicHeader("p", "android"));
        headers.add(new BasicHeader("sec", getString(context, "mkto.secretkey")));
        headers.add(new BasicHeader("sdkvr", Integer.toString(Dorderia.SDK_VERSION_INT)));
        headers.add(new BasicHeader("appbd", getVersionCode(context)));
        headers.add(new BasicHeader("appver", getVersionName(context)));
        headers.add(new BasicHeader("uuid", DeviceIdentifier.getUuid(context)));
        headers.add(new BasicHeader("tduuid", DeviceIdentifier.getTdUuid(context)));
        if (useInitETag) {
            String eTag = getString(context, "initETag");
            headers.add(new BasicHeader("If-None-Match", eTag));
        }

        return headers;
    }

    /**
     * Joins the three fields with underscores; for example, brand "x", manufacturer "y" and model
     * "z" give "x_y_z".
     */
    public static CharSequence getDeviceName() {
        return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
    }

    /**
     * Null and empty input return false before the pattern is tried.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A timestamp of 0 is treated as missing, in the same way as an empty string.
     */
    public static boolean allFieldsPresent(String accessKey, String signature, long timestamp, String email) {
        return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(signature) && timestamp != 0L && !TextUtils.isEmpty(email);
    }
}
