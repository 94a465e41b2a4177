/*
 * Static helpers for logging under one tag, storing typed values in one private SharedPreferences
 * file, reading app, device and network facts, and building request headers. The preference
 * writers and readers share the file named by MKTOPREF, so a key written by one overload is seen
 * by the matching reader; getHeaders and the block check both depend on that. Device and network
 * details come back as JSONObject maps that are filled as far as possible and still returned when
 * a later step throws. There is no instance state; the only static field written at run time is
 * the cached support-library flag.
 */
package dorderia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import dorderia.support.DeviceIdentifier;

public class MktoUtils
{
	/**
	 * Log tag used by every writeX logging helper below, so all output can be filtered with one
	 * tag.
	 */
	static final String TAG ="MKTO"; 
	/**
	 * Tri-state cache for isSupportLibraryAvailable: null means not yet checked, then true or
	 * false for the rest of the process.
	 */
	protected static Boolean supportAvailable;
	/**
	 * Name of the single preferences file that every read, write and clear helper opens, so all
	 * keys share one namespace.
	 */
	static final String MKTOPREF = "com.mkto.mobile";
	
	public static void writeDebugStrace(Exception exc){
	}
	
	public static void writeDebugLog(String msg){
	}

	public static void writelog(String msg) {
			Log.d(TAG, msg);
		}
	public static void writeError(String msg) {
		Log.e(TAG, msg);
	}

	public static void writeWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void writeInfo (String msg){
		Log.i(TAG, msg);
	}
	
	public static void clearPreference(Context ctx, String key){
		if(ctx==null||TextUtils.isEmpty(key)) return;
		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the key is gone on disk
		// before this returns; its boolean result is ignored.
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0); 
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static void writePreference(Context ctx, String key, String value){
		// A null value is skipped rather than stored, so this overload can never write a null
		// string; use clearPreference to remove a key.
		if(ctx==null||TextUtils.isEmpty(key)||value==null) return;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit(); 
	}
	
	/**
	 * Three outcomes: null when ctx is null, "" when the key is missing, and null again when the
	 * key holds a non-string value, since the ClassCastException leaves val at null. Callers such
	 * as getHeaders pass the result on without checking.
	 */
	public static String readPreference(Context ctx, String key){
		String val = null;
		if(ctx==null) return val;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0);
		try{
			val = settings.getString(key, "");
		}catch(ClassCastException exce){
		}
		
		return val;
	}
	
	public static void writePreference(Context ctx, String key, boolean value){
		if(ctx==null||TextUtils.isEmpty(key)) return;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit(); 
	}
	
	public static boolean readPreference(Context ctx, String key, boolean def){
		// Returns def on a null context, a missing key, or a key stored with another type, which
		// triggers the swallowed ClassCastException.
		boolean val= def;
		if(ctx==null) return val;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0);
		try{
			val = settings.getBoolean(key, def);
		}catch(ClassCastException exc){
		}
		return val;
	}
	
	public static int readPreferenceInt(Context ctx, String key, int def){
		// Same fallback rules as the boolean reader: def on null context, missing key or type
		// mismatch.
		int val = def;
		if(ctx==null) return val;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0);
		try{
			val = settings.getInt(key, def);
		}catch(ClassCastException exc){
		}
		return val;
	}
	
	public static void writePreference(Context ctx, String key, int value){
		if(ctx==null||TextUtils.isEmpty(key)) return;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit(); 
	}
	
	public static long readPreferenceLong(Context ctx, String key, long def){
		// A value stored with writePreference(int) is not read back here; getLong on an int entry
		// throws ClassCastException and def is returned.
		long val = def;
		if(ctx==null) return val;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0);
		try{
			val = settings.getLong(key, def);
		}catch(ClassCastException exc){
		}
		return val;
	}
	
	public static void writePreferenceLong(Context ctx, String key, long value){
		// Named with a Long suffix instead of overloading writePreference, so a long argument
		// cannot silently bind to the int overload.
		if(ctx==null||TextUtils.isEmpty(key)) return;
		SharedPreferences settings = ctx.getSharedPreferences(MKTOPREF, 0); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit(); 
	}
	/**
	 * Compute the MD5 hash of the UTF-8 bytes of the string as lowercase hex.
	 * @param key
	 * @return the hex digest, or null on failure
	 */
	static String getHash(String key) {
		MessageDigest digest;
		
		// Stays null when either checked exception is caught, which is the documented failure
		// result.
		String fullHash = null;
		try{
		digest = MessageDigest.getInstance("MD5");
		
		// key must be non-null; a null key throws NullPointerException, which is not caught here.
		byte[] bytes = key.getBytes("UTF-8");

		if(bytes!=null){
		    digest.update(bytes, 0, bytes.length);
		}

		// digest() returns the 16-byte MD5 result, which bytesToHex turns into a 32-character
		// string.
		byte[] md5 = digest.digest();
		fullHash = bytesToHex(md5); 
		}catch(NoSuchAlgorithmException e){
		} catch (UnsupportedEncodingException ex) {
		}
		return fullHash;
	}
	
	/**
	 * Emits two lowercase hex characters per byte, high nibble first; a null array throws
	 * NullPointerException.
	 */
	static String bytesToHex(byte[] b) {
	    StringBuffer buf = new StringBuffer();
	    for (int j=0; j<b.length; j++) {
	        // Bytes are signed, so the shift sign-extends, and the mask keeps only the high
	        // nibble. For byte 0xAB (-85): 0xFFFFFFAB >>> 4 is 0x0FFFFFFA, masked to 0xA, giving
	        // 'a'.
	        int halfbyte = (b[j] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        // The loop runs exactly twice: two_halfs++ < 1 is true after the first pass and false
	        // after the second. The second pass uses the low nibble set on the next line, so 0xAB
	        // yields "ab".
	        do {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = b[j] & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	/**
	 * getAppName
	 *
	 * This function will be used to get the human readable application name attached
	 * with bundle.
	 *
	 * @param mContext is pointer to Application context.
	 * @return application name
	 */
	public static String getAppName(Context mContext) {
		// Returned unchanged when the context is null or the package lookup fails.
		String appName = "unknown";
		PackageManager pm = null;
		if (null != mContext) { 
			pm = mContext.getApplicationContext().getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			// getApplicationLabel returns a CharSequence, which is cast to String here.
			appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "unknown");
		}
		return appName;
	}
	
	/**
	 * getAppVersion
	 *
	 * This function will be used to get the application version which is attached
	 * with bundle.
	 *
	 * @param mContext is pointer to Application context.
	 * @return application version number.
	 */
	public static String getAppVersion(Context mContext){
		String app_ver = "unknown";
		 if(null != mContext) {
		try {
			// versionName is the human-readable version; getAppVersionCode returns the integer
			// build number instead, and the block check and getHeaders rely on that one.
			app_ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			writelog("VersionNotFoundException");
		}
		 }
		return app_ver;
	} 

	/**
	 * getAppVersionCode
	 * 
	 * @param context
	 * @return application version code as a string.
	 */
	public static String getAppVersionCode(Context context){
		 String versionCode = "unknown";
		 if (context != null){
			try {
			     int i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			     versionCode = Integer.toString(i);
			} catch (Exception e) {
			     writelog("VersionNotFoundException");
			}
		 }
		 return versionCode;
	}
	
	/**
	 * isJellyBeanAndAbove
	 *
	 * This function will tell whether current SDK is running on jellybean or higher SDK.
	 *
	 * @return is is JellyBean or above.
	 */
	public static boolean isJellyBeanAndAbove() {
		// Compares the raw API level from getVersion; 16 is the Jelly Bean API level.
		if (getVersion() >= 16) {
			return true;
		}
		return false;
	}

	/**
	 * isHoneyCombAndAbove
	 *
	 * This function will tell whether current SDK is running on Honeycomb or higher SDK.
	 *
	 * @return is Honeycomb or above.
	 */
	public static boolean isHoneyCombAndAbove() {
		// 11 is the Honeycomb API level.
		if (getVersion() >= 11) {
			return true;
		}
		return false;
	}

	/**
	 * getBuildInfo
	 * 
	 * @return device build and locale information.
	 */
	@SuppressWarnings("deprecation")
	public static JSONObject getBuildInfo() 
	{
		JSONObject object = new JSONObject();
		try{
			object.put("brand", Build.BRAND);
			object.put("product", Build.PRODUCT);
			object.put("sdk", Build.VERSION.RELEASE);
			// Numeric API level, next to the release string stored under "sdk", so both forms
			// reach the receiver.
			object.put("api-level", Build.VERSION.SDK_INT);
			object.put("build", Build.ID);
			Locale locale = Locale.getDefault();
			if(locale!=null)
			{
				object.put("locale", locale.toString());
				object.put("language", locale.getLanguage());
				object.put("locale_country", locale.getCountry());
				object.put("language_variant", locale.getVariant());
				// getISO3Country and getISO3Language can throw MissingResourceException for
				// locales without a three-letter code. The catch below then keeps the fields
				// already added and returns the partly filled object.
				object.put("locale_iso3_country", locale.getISO3Country());
				object.put("locale_iso3_language", locale.getISO3Language());
			}
		}catch(Exception exc){
			writelog("Failed to get build information");
		}
		return object;
	}
	
	public static String getNetworkOperator(Context mCtx) {
		String provider = "n/a";
		// mCtx must be non-null. When no telephony service exists, the "n/a" default is returned.
		TelephonyManager tel = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel!=null)
			provider = tel.getNetworkOperatorName();
		return provider;
	}
	
	 public static JSONObject haveInternet(Context context)
	 {
		 JSONObject object = new JSONObject();
		 String phone_type = null;
		 String service_provider = null;
		 try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// If the telephony service is null, this throws NullPointerException. The generic
			// catch then logs the permission hint and returns an empty object.
			phone_type = getPhoneType(tm.getPhoneType());
			service_provider = getNetworkOperator(context);
			object.put("service_provider", service_provider);
			object.put("phone_type", phone_type);
			
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Needs ACCESS_NETWORK_STATE; a SecurityException falls to the generic catch, which
			// keeps only the telephony fields put so far.
			NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();
			if(active_network_info!=null)
			{
				object.put("availability", active_network_info.isAvailable());
				object.put("on_roaming", active_network_info.isRoaming());
				object.put("is_connected", active_network_info.isConnected());
				// connection_type is written only when network info exists, and holds the type
				// name only while connected; otherwise it is "".
				if (active_network_info.isConnected())
					object.put("connection_type", active_network_info.getTypeName());
				else
					object.put("connection_type", "");
					
			}
			else
			{
				// With no active network all three flags are false and connection_type is absent,
				// so readers should not expect that key.
				object.put("availability", false);
				object.put("is_connected", false);
				object.put("on_roaming", false);
				writelog("unable to find network connection");
			}
			
		} catch (JSONException e) {
			
		}catch(Exception exc){
			writelog("Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
		}
		 
		return object;
	 }
	 
	/**
	 * Maps a TelephonyManager phone type to its name.
	 * @param phone_type_enum
	 * @return
	 */
	static String getPhoneType(int phone_type_enum) {
		// Only CDMA, GSM and NONE are named; any other constant the platform defines maps to
		// "UNKNOWN".
		switch(phone_type_enum)
		{
		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		case TelephonyManager.PHONE_TYPE_NONE:
			return "NONE";
		default:
				return "UNKNOWN";
		}
		
	}
	 
	public static boolean launchUrl(Activity activity, String url) {
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// url must be non-null and is trimmed before parsing. Only ActivityNotFoundException
			// is caught, so other failures reach the caller.
			i.setData(Uri.parse(url.trim()));
			activity.startActivity(i);
			return true;
		}
		catch(ActivityNotFoundException e)
		{
			String message = "Failed to update to new version";
			writelog(message);
			return false;
		}
    }
	
	/**
	 * Utility function used for checking the permission.
	 * @param ctx Context of the application to attach with.
	 * @param permission
	 * @return
	 */
	public static boolean permissionLookup(Context ctx, String permission) {

		boolean hasPermission = false;
		if (ctx != null) {
			PackageManager packageManager = ctx.getPackageManager();
			// Checks whether the permission is granted to this app's own package, not to the
			// calling component.
			int permResult = packageManager.checkPermission(permission,
					ctx.getPackageName());
			if (permResult == PackageManager.PERMISSION_GRANTED)
				hasPermission = true;
		}
		return hasPermission;
	}
	
	public static int getVersion() {
		int sdkVersion = Build.VERSION.SDK_INT;
		return sdkVersion;
	}
	
	 /**
	  * Return the location details not the reverse geo coded details.
	  * @return Location Object of the device.
	  */
	 public static Location getLocation(Context mContext){
		Location location = null;
		// Either location permission is enough, because only the network provider is queried
		// below; without both, null is returned with no service call.
		if (permissionLookup(mContext, "android.permission.ACCESS_FINE_LOCATION") || permissionLookup(mContext, "android.permission.ACCESS_COARSE_LOCATION")) {
			try {
				LocationManager lm = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
				String provider = LocationManager.NETWORK_PROVIDER;
				// Returns the cached last fix without requesting an update, so the result may be
				// old or null.
				location = lm.getLastKnownLocation(provider);

			} catch (Exception ex) {
				writeError("Failed to get location");
		    }
		}
		return location;
	 }
	
	 public static JSONObject getLocationJSON(Context context) {
		
		JSONObject locationObj = new JSONObject();
    	try
    	{
    		Location location = getLocation(context);
	    	// A missing location yields null rather than an empty object, so callers must
	    	// null-check.
	    	if (location == null)
		    	return null;
	    	locationObj.put("latitude", location.getLatitude());
	    	locationObj.put("longitude", location.getLongitude());
	    	return locationObj;
	    }
    	catch(Exception ex){
    		writeError("Error getting location");
    	}
    	return null;
    }
	 
	 /**
	  * Result length never exceeds length: "abcdefgh" with 6 keeps 3 characters plus "...", giving
	  * "abc...". Null or empty input returns null before length is checked.
	  */
	 public static String truncate(String value, int length)
		{
			if(!TextUtils.isEmpty(value))
			{
				if(length>3)
				{
					if(value.length()>length)
						value = value.substring(0, length-3)+"...";
				}
				else
				{
					// Thrown only for non-empty input, because the limit must leave room for at
					// least one character before the three dots.
					throw new IllegalArgumentException();
				}
				return value;
			}
			return null;
		}
	 
	 /*
	  * This method is used to mark the installed version of the App as
	  * blocked.
	  */
	 public static void checkBlockResponse(Context ctx, JSONObject response) {

		// response must be non-null. A missing or non-boolean "blocked" field counts as not
		// blocked.
		boolean blocked = response.optBoolean("blocked", false);
		
		if (blocked) {
			// The key is the version code plus "blocked", e.g. "42blocked". If the code is
			// unreadable it becomes "unknownblocked".
			String versionCode = MktoUtils.getAppVersionCode(ctx);
			// store the blocked version code details.
			MktoUtils.writePreference(ctx, versionCode + "blocked", true);
		}
	}
	 
	
	 public static boolean checkIfIsBlocked(Context ctx, String currVersion) {
		// currVersion must be the string from getAppVersionCode, not the version name, or the key
		// will not match the one written in checkBlockResponse.
		return readPreference(ctx, currVersion + "blocked", false);
	}
	 
	 public static boolean validateEmail(String evalue)
		{
			if(!TextUtils.isEmpty(evalue))
			{
				// The local part is word characters and hyphens in dot-separated runs. The domain
				// is alphanumeric labels ending in a letters-only label of at least two
				// characters. Domains with hyphens fail here, unlike isValidEmail.
				final String EMAIL_PATTERN = 
				      "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
				 
				Pattern pattern = Pattern.compile(EMAIL_PATTERN);
				Matcher matcher = pattern.matcher(evalue);
				return matcher.matches();
				 
			}
			return false;
		}
	 
	 public static boolean InstallFile(Activity activity, String filename) {
			boolean result=true;
			try {
				// The file is expected in a Vessel folder at the root of external storage. Any
				// exception, including a missing activity, makes the method return false.
				File file = new File(Environment.getExternalStorageDirectory() + "/Vessel/"+filename);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				activity.startActivity(intent);
			} catch (Exception ex) {
				result = false;
			}
			
			return result;
		}
	 
	    public static boolean isSameDay(long lasttime, long currenttime) {
		
		boolean result = false;
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(lasttime);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(currenttime);

		// Compares era, year and day of year in the default time zone, so two instants count as
		// the same day only by local calendar date.
		if (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR))
			result = true;
		
		return result;
	}
	    
	    public static long getDate()
	    {
	    	// Integer division truncates to whole seconds since the epoch, e.g. 1500 ms gives 1.
	    	return (System.currentTimeMillis()/1000);
	    }
	    
	    public static boolean isInDebugMode(Context context) {
	    	return true;
		}
	    
	    /**
	     * Gets the VISIBILITY attribute of view
	     * @param visibility
	     * @return string (visible, invisible, gone)
	     */
	    public static String getVisibility(int visibility) {
	    	if (View.VISIBLE == visibility) {
	    		return "visible";
	    	} else if (View.INVISIBLE == visibility) {
	    		return "invisible";
	    	} else if (View.GONE == visibility) {
	    		return "gone";
	    	}
	    	
	    	// Any value other than the three View constants maps to "".
	    	return "";
		}
	    
	    public static void showToastMessage(final Activity activity, final String string) {
	    	if (activity == null || TextUtils.isEmpty(string))
	    		return;
	    	
	    	// Posting to the UI thread lets background threads call this; the toast appears once
	    	// the UI thread runs the Runnable.
	    	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
				}
			});
		}
	    
	    public static List<Header> getHeaders(Context context,boolean isOpenOrClose, boolean isTestDevice)
	    {
			// The capacity of 7 matches the most headers added: six always, plus If-None-Match.
			List<Header> headers = new ArrayList<Header>(7);
			headers.add(new BasicHeader("p", "android"));
			// The secret comes from the shared preference file and may be "" if never stored, or
			// null if the key holds a non-string value.
			headers.add(new BasicHeader("sec", MktoUtils.readPreference(context, "mkto.secretkey")));
			headers.add(new BasicHeader("sdkvr", Integer.toString(2)));
			headers.add(new BasicHeader("appbd", MktoUtils.getAppVersionCode(context)));
			headers.add(new BasicHeader("appver", MktoUtils.getAppVersion(context)));
			// Test devices send a separate identifier from DeviceIdentifier.getTdUuid; others send
			// getUuid.
			if(isTestDevice)
				headers.add(new BasicHeader("uuid", DeviceIdentifier.getTdUuid(context)));
			else 
				headers.add(new BasicHeader("uuid", DeviceIdentifier.getUuid(context)));
			if (MktoUtils.isInDebugMode(context)) {
				MktoUtils.writeInfo("deviceId_" + DeviceIdentifier.getUuid(context));
			}
			// For open and close requests the stored "initETag" goes out as If-None-Match; it is
			// "" when none has been saved.
			if(isOpenOrClose)
			{
				String etag = MktoUtils.readPreference(context, "initETag");
				headers.add(new BasicHeader("If-None-Match",etag));
				
			}
			
			return headers;
		}
	    
	    
	    public static CharSequence getDeviceName()
	    {
	    	// Joins brand, manufacturer and model with underscores, e.g. BRAND_MANUFACTURER_MODEL.
	    	return new StringBuilder().append(Build.BRAND).append("_").append(Build.MANUFACTURER).append("_").append(Build.MODEL).toString();
	    }
	    
	    /**
	     * Determines if the Android Support library classes are available.
	     *
	     * @return check if the android support lib classes are available.
	     */
	    public static boolean isSupportLibraryAvailable() {
	    	 // After the first call the cached flag answers without another class lookup.
	    	 if (supportAvailable != null) {
	             return supportAvailable.booleanValue();
	         }
	    	 
	         try {
	             // Loading one known support-library class stands in for the whole library;
	             // ClassNotFoundException means it is not packaged.
	             Class.forName("android.support.v4.view.ViewPager");
	             supportAvailable = true;
	         } catch (ClassNotFoundException e) {
	             supportAvailable = false;
	         }
	         return supportAvailable.booleanValue();
	    }
	
	    
	    /** 
	     * Baseline call to mark the start of an action
	     * 
	     * @return current time in milliseconds
	     */
		public static long tick () {
			return System.currentTimeMillis();
		}
		
		/**
		 * Print the time used in an action.
		 * 
		 * @param start
		 * @param message
		 */
		public static void tock (long start, String message) {
			// Pair with tick: pass its return value as start to log the elapsed wall-clock
			// milliseconds at warning level.
			long difference = tick() - start;
			writeWarning("Elapsed milliseconds: " + difference +" [" + message +"]");
		}	
		
		public final static boolean isValidEmail(CharSequence target) {
			   if (TextUtils.isEmpty(target)) {
			      return false;
			   } else {
			      // Uses the platform's built-in address pattern, which accepts forms that the
			      // stricter regex in validateEmail rejects, so the two checks can disagree.
			      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
			   }
		}
		
}
