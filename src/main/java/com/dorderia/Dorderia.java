package com.dorderia;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorderia.events.EventTracker;
import com.dorderia.events.TaskDispatcher;
import com.dorderia.errors.MktoException;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import dorderia.device.DeviceInfo;
import dorderia.push.PushRegistrar;
import dorderia.support.ApiClient;
import dorderia.support.DeviceIdentifier;
import dorderia.support.Utils;

import org.json.JSONObject;

/**
 * Entry point of the Dorderia SDK for Android.
 * The SDK has to be initialized before the other methods can be used.
 * This Dorderia class is a singleton.
 */
public final class Dorderia {

    /**
     * This Integer represents the SDK version.
     */
    public static final int SDK_VERSION_INT = 5;
    /**
     * This String representing the SDK Version
     */
    public static final String SDK_VERSION_CODE = "0.5.3";
    /**
     * Concatenation of Name and version
     */
    public static final String SDK_VERSION = "DorderiaSDK" + " " + SDK_VERSION_CODE;
    /**
     * Guards creation of the single instance in getInstance; instance itself is only assigned
     * under this lock.
     */
    private static final Object LOCK = new Object();
    private static Dorderia instance;
    /**
     * application context
     */
    Context appContext;
    /**
     * Secret key of the app
     * This is set if SDK is initialized successfully and stored in preferences.
     */
    String secretKey;
    /**
     * Flag to determine the sync status
     */
    volatile boolean syncing = false;
    /**
     * Flag to determine whether the device is adding itself as test device to Dorderia server
     */
    private final AtomicBoolean addingTestDevice = new AtomicBoolean(false);
    /**
     * Time out in seconds to determine when to sync data with server
     */
    private static long defaultSyncTimeout = 3600;
    /**
     * munchkin id of the app
     */
    private String munchkinId;
    /**
     * Network timeout in milliseconds
     */
    private static int networkTimeout = 10 * 1000;
    /**
     * Session tracking.
     */
    private EventTracker sessionManager = null;
    /**
     * Notification configuration
     */
    private DorderiaConfig.Notification notificationConfig = null;

    /**
     * Private so getInstance is the only way to construct; the session tracker is taken once here
     * and kept for the life of the instance.
     */
    private Dorderia(Context context) {
        this.appContext = context;
        this.sessionManager = EventTracker.getInstance(context);
    }

    /**
     * Returns the singleton instance of Dorderia, creating it on first use.
     *
     * @param context application context
     * @return instance of DorderiaSDK
     */
    public static Dorderia getInstance(Context context) {
        // With a null context no instance is created; the existing one, or null before the first
        // valid call, is returned.
        if (context == null) {
            Utils.logError("Invalid or Null application context");
            return instance;
        }
        // Checked again under the lock so two first calls cannot create two instances. Only the
        // first caller's context is kept; later contexts are ignored.
        synchronized (Dorderia.LOCK) {
            if (Dorderia.instance == null) {
                Dorderia.instance = new Dorderia(context);
            }
        }
        return Dorderia.instance;
    }


    /**
     * This method returns true if DorderiaSDK has been initialized successfully.
     *
     * @return true if DorderiaSDK has been initialized successfully
     */
    public static boolean isSDKInitalized() {
        // secretKey is set non-empty only by finishInit, and reset to "" when the first config
        // fetch fails, so this stays false until a successful init.
        return Dorderia.instance != null
                && !TextUtils.isEmpty(Dorderia.instance.secretKey);
    }

    /**
     * Registers the device for Dorderia push if it is not registered yet.
     *
     * @param projectId project id used for push registration
     */
    public final void initializeDorderiaPush(String projectId) {
        if (appContext == null) {
            Utils.logError("Failed to initialize Dorderia push.");
            return;
        }
        if (TextUtils.isEmpty(projectId)) {
            Utils.logError("Invalid projectId");
            return;
        }
        // Checks run cheapest first; registration happens at most once, because a stored push
        // token makes isPushRegistered true.
        if (!PushRegistrar.isSupported(appContext)) {
            return;
        }
        if (isPushRegistered()) {
            return;
        }
        PushRegistrar.register(appContext, projectId);
    }

    /**
     * This removes the secure signature for the current user
     */
    public final void removeSecureSignature() {
        if (instance != null && instance.appContext != null) {
            // Removes the same four keys that setSecureSignature writes.
            Utils.removePref(instance.appContext, "mkto.accessKey");
            Utils.removePref(instance.appContext, "mkto.signature");
            Utils.removePref(instance.appContext, "mkto.timestamp");
            Utils.removePref(instance.appContext, "mkto.email");
        } else {
            Utils.logError("Can not remove SecureSignature before DorderiaSDK is initialized ");
        }
    }


    /**
     * This returns a boolean value indicating if the secure mode is enabled or not
     *
     * @return boolean
     */
    public static boolean isSecureModeEnabled() {
        return instance != null && instance.appContext != null && Utils.getBoolean(instance.appContext, "mkto.smode");
    }

    /**
     * This stores the secure signature and reports the data to the session manager
     *
     * @param secureMode mode
     */
    public final void setSecureSignature(DorderiaConfig.SecureMode secureMode) {
        // All four fields must be present or nothing is stored, so the stored signature is never
        // partial.
        if (instance != null && instance.appContext != null && Utils.allFieldsPresent(secureMode.getAccessKey(), secureMode.getSignature(), secureMode.getTimestamp(), secureMode.getEmail())) {

            Utils.storeString(instance.appContext, "mkto.accessKey", secureMode.getAccessKey());
            Utils.storeString(instance.appContext, "mkto.signature", secureMode.getSignature());
            Utils.storeLong(instance.appContext, "mkto.timestamp", secureMode.getTimestamp());
            Utils.storeString(instance.appContext, "mkto.email", secureMode.getEmail());

            // Report only after every field is stored, so the report sees the new signature.
            this.getSessionManager(instance.appContext)
                    .reportData(true);
        } else {
            Utils.logError("DorderiaSDK is not initialized or invalid parameters");
        }
    }

    /**
     * This returns the device unique identifier for dorderia
     *
     * @return String
     */
    public final String getDeviceId() {
        String deviceId = null;
        if (instance != null && instance.appContext != null) {
            deviceId = DeviceIdentifier.getDeviceId(instance.appContext);
        } else {
            Utils.logError("Can not get DeviceID before DorderiaSDK is initialized.");
        }
        return deviceId;
    }

    /**
     * This reads the network timeout parameter set by the user.
     *
     * @return network timeout in milliseconds
     */
    public static int getNetworkTimeout() {
        return Dorderia.networkTimeout;
    }

    /**
     * Overrides the default network timeout.
     *
     * @param timeoutMilliseconds sets the network timeout used for api calls. Default is 10000 (10 seconds)
     */
    public static void setNetworkTimeout(int timeoutMilliseconds) {

        // Stored as is with no range check; the field is static, so it applies to every instance.
        Dorderia.networkTimeout = timeoutMilliseconds;
    }

    /**
     * Adds this device as a test device, if the SDK is initialized.
     * The network communication is done in a synchronous manner.
     *
     * @param testDeviceName name of the test device
     * @param token Alpha-numeric string, used to authenticate requests from a test device.
     * @return String
     */
    static String startSession(String testDeviceName, String token) {
        // Returns null both when the SDK is not initialized and when the call fails; exceptions
        // are logged, not rethrown.
        if (!Dorderia.isSDKInitalized()) {
            return null;
        }
        String result = null;
        try {
            result = instance.fetchTestDeviceConfig(testDeviceName, token);
        } catch (Exception e) {
            Utils.logError("Error whiles starting app session");
        }

        return result;
    }

    /**
     * This method checks to see if push notifications have been registered.
     *
     * @return boolean true/false
     */
    public static boolean isPushRegistered() {
        // A device counts as registered only when a non-empty push token is stored. Logs on every
        // true result.
        if (instance != null && instance.appContext != null
                && !TextUtils.isEmpty(Utils.getString(instance.appContext, "mkto.push_token"))) {
            Utils.logInfo("Dorderia push is active on this device.");
            return true;
        }
        return false;
    }

    /**
     * Notifies the session manager that the app goes to background and syncs the configuration if needed.
     *
     * @param activity the activity passed to this method should be the activity which calls onStop().
     */
    public static void onStop(final Activity activity) {
        if (activity == null || instance == null || instance.appContext == null) {
            Utils.logError("Dorderia SDK not yet initialized");
            return;
        }
        final Dorderia dorderia = instance;
        try {
            // The background event is queued on the log task; the sync check runs there, after
            // onBackground.
            synchronized (dorderia) {
                TaskDispatcher.runLogTask(new Runnable() {
                    @Override
                    public void run() {
                        dorderia.getSessionManager(dorderia.appContext).onBackground();
                        // The flag is only a quick skip. The report task sets it again itself and
                        // clears it on every exit path, so a later call can sync again.
                        if (!dorderia.syncing) {
                            synchronized (dorderia) {
                                TaskDispatcher.runReportTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        dorderia.syncing = true;
                                        if (!dorderia.shouldSync()) {
                                            dorderia.syncing = false;
                                            return;
                                        }
                                        // lastSync is written before the request, so a failed
                                        // fetch also waits a full timeout before the next try.
                                        updateLastSync(dorderia);
                                        try {
                                            String url = buildDeliveryUrl(dorderia.secretKey);
                                            JSONObject response = ApiClient.get(url, dorderia.appContext);
                                            dorderia.applyConfig(dorderia.appContext, response);
                                        } catch (MktoException e) {
                                            Utils.logError("Failed to update configuration "
                                                    + e.getMessage());
                                        } finally {
                                            // Cleared in finally so a failed fetch does not block
                                            // later syncs.
                                            dorderia.syncing = false;
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } catch (Exception t) {
            Utils.logError("Error whiles stopping app session");
        }

    }

    /**
     * This method should be called in onStart() of each activity in the activity stack.
     * Notifies the session manager that the app comes to foreground and syncs the configuration if needed.
     *
     * @param activity in activity stack that is about to come to foreground.
     */
    public static void onStart(final Activity activity) {
        if (activity == null || instance == null || instance.appContext == null) {
            Utils.logError("Invalid activity or Dorderia is not initialized yet");
            return;
        }
        final Dorderia dorderia = instance;

        try {

            // Same flow as onStop, with onForeground queued first; each call through here can
            // start one sync once the timeout has passed.
            TaskDispatcher.runLogTask(new Runnable() {
                @Override
                public void run() {
                    dorderia.getSessionManager(dorderia.appContext).onForeground();
                    if (!dorderia.syncing) {
                        synchronized (dorderia) {
                            TaskDispatcher.runReportTask(new Runnable() {
                                @Override
                                public void run() {
                                    dorderia.syncing = true;
                                    if (!dorderia.shouldSync()) {
                                        dorderia.syncing = false;
                                        return;
                                    }
                                    updateLastSync(dorderia);
                                    try {
                                        String url = buildDeliveryUrl(dorderia.secretKey);
                                        JSONObject response = ApiClient.get(url, dorderia.appContext);
                                        dorderia.applyConfig(dorderia.appContext, response);
                                    } catch (MktoException e) {
                                        Utils.logError("Failed to update configuration "
                                                + e.getMessage());
                                    } finally {
                                        dorderia.syncing = false;
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception t) {
            Utils.logError("Error whiles starting app session");
        }
    }

    /**
     * method to add check-point to user property
     *
     * @param reportAction checkpoint name
     * @param metaData checkpoint meta data
     */
    public static void reportAction(String reportAction, DorderiaActionMetaData metaData) {
        // An empty action name is rejected; metaData is passed on unchecked.
        if (!TextUtils.isEmpty(reportAction) && instance != null && instance.appContext != null) {
            instance.getSessionManager(instance.appContext).trackEventAsync(reportAction, metaData);
        } else {
            Utils.logError("DorderiaSDK is not initialized or invalid checkpoint name");
        }
    }


    /**
     * Return an instance of the EventTracker.
     *
     * @param context context used when no tracker is cached
     * @return eventTracker
     */
    final EventTracker getSessionManager(Context context) {
        // Falls back to a fresh lookup only when no tracker was kept at construction.
        if (this.sessionManager != null) {
            return this.sessionManager;
        } else {
            return EventTracker.getInstance(context);
        }
    }

    /**
     * Method to initialize the Dorderia SDK.
     * The initialization runs as a background task.
     *
     * @param munchkinId munchkinId of the app
     * @param appSecretKey The secret key of your app
     */
    public final void initializeSDK(final String munchkinId, final String appSecretKey) {
        // Validation, preference reads and the network call all run on the report task; the
        // calling thread only queues the work.
        synchronized (this) {
            if (appContext == null) {
                return;
            }
            TaskDispatcher.runReportTask(new Runnable() {
                @Override
                public void run() {
                    Utils.logInfo("Initializing DorderiaSDK " + Dorderia.SDK_VERSION_CODE);
                    // Invalid arguments, a repeat init with the same values, a blocked version, a
                    // missing INTERNET permission or an empty version code all end the task with
                    // no further change.
                    if (!validateInit(Dorderia.this, Dorderia.this.appContext, appSecretKey, munchkinId)) {
                        return;
                    }
                    Dorderia.this.munchkinId = munchkinId;
                    //Check if any authentication information changes
                    String appCred = munchkinId + appSecretKey;
                    String versionCodeString = Utils.getVersionCode(Dorderia.this.appContext);
                    boolean fetchConfig = false;
                    String oldVersion = Utils.getString(Dorderia.this.appContext, "version_code");
                    String oldAppCred = Utils.getString(Dorderia.this.appContext, "mkto.munchkinid") + Utils.getString(Dorderia.this.appContext, "mkto.secretkey");
                    Utils.storeString(Dorderia.this.appContext, "mkto.munchkinid", Dorderia.this.munchkinId);
                    // No stored version code, or changed credentials, is handled as a new install:
                    // the old key is dropped, the install date is stored in seconds, and config is
                    // fetched.
                    if (TextUtils.isEmpty(oldVersion) || !oldAppCred.equalsIgnoreCase(appCred)) {
                        Utils.removePref(Dorderia.this.appContext, "mkto.secretkey");
                        Utils.storeLong(Dorderia.this.appContext, "mkto_install_date", Utils.currentTimeSeconds());
                        Utils.storeBoolean(Dorderia.this.appContext, "mkto.newuser", true);
                        fetchConfig = true;
                    } else if (!oldVersion.equalsIgnoreCase(versionCodeString)) {
                        fetchConfig = true;
                        Utils.storeBoolean(Dorderia.this.appContext, "mkto.newuser", false);
                    } else {
                        Utils.storeBoolean(Dorderia.this.appContext, "mkto.newuser", false);
                    }
                    finishInit(Dorderia.this, fetchConfig, versionCodeString, appSecretKey);
                }
            });
        }
    }

    /**
     * set Notification configuration
     *
     * @param config Customize notification display and handling
     */
    public final void setNotificationConfig(DorderiaConfig.Notification config) {
        if (config != null) {
            this.notificationConfig = config;
        } else {
            Utils.logError("Invalid configuration");
        }
    }

    /**
     * get notification configuration
     *
     * @return Notification configuration object
     */
    public final DorderiaConfig.Notification getNotificationConfig() {
        return this.notificationConfig;
    }

    /**
     * Builds a delivery url to fetch configuration from server
     *
     * @param secretKey secretKey identifying the app
     * @return delivery url, or null if secretKey is empty
     */
    static String buildDeliveryUrl(String secretKey) {
        // Empty key gives null instead of a path. Example: "abc" gives "/delivery/init/get/abc/".
        // The key is inserted without URL encoding.
        if (TextUtils.isEmpty(secretKey)) {
            return null;
        }
        String deliveryUrl = "/delivery/init/get/%s/";
        return String.format(deliveryUrl, secretKey);
    }

    /**
     * Check if sync is required
     *
     * @return true or false
     */
    final boolean shouldSync() {
        synchronized (this) {
            // Debuggable builds sync on every check and ignore the timeout.
            if (Utils.isDebuggable(appContext)) {
                return true;
            }
            long lastSync = Utils.getLong(appContext, "mkto.lastSync", 0);
            // 0 is the default for a missing value and means no sync was ever recorded.
            if (lastSync == 0) {
                return true;
            }
            // lastSync was stored from System.currentTimeMillis(), which unlike a boot-relative
            // clock keeps counting across reboots and process restarts.
            long timeElapsed = System.currentTimeMillis() - lastSync;
            // convert truncates: 3,600,900 ms gives 3600 s, which with the default 3600 does not
            // sync because the test is strictly greater.
            long secondsElapsed = TimeUnit.SECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);

            // The server's syncTimeOut, stored by applyConfig, overrides the 3600 s default.
            long syncTimeOut = Utils.getLong(appContext, "mkto.syncTimeOut", defaultSyncTimeout);
            return secondsElapsed > syncTimeOut;
        }
    }

    /**
     * Adds this device as a test device to Dorderia server
     * This is a blocking call and it returns after adding the test device to dorderia server.
     *
     * @param testDeviceName name of the test device
     * @param token          Alpha-numeric string, used to authenticate requests from a test device
     * @return response from server, or the error message on failure
     */
    private String fetchTestDeviceConfig(String testDeviceName, String token) {
        // Claimed atomically before taking the lock, so a concurrent call returns null at once
        // instead of waiting to send a second request.
        if (!addingTestDevice.compareAndSet(false, true)) {
            return null;
        }
        String response = null;
        synchronized (this) {
            try {
                String url = buildTestDeviceUrl(testDeviceName, getPushToken(), token);
                JSONObject object = ApiClient.get(url, appContext);
                // The device name and test flag are stored only after the request and applyConfig
                // complete without MktoException.
                applyConfig(appContext, object);
                Utils.storeString(appContext, "mkto.devicename", testDeviceName);
                Utils.storeBoolean(appContext, "mkto.testDevice", true);
                response = object.toString();
            } catch (MktoException ex) {
                // On failure the error message is returned in place of the server response.
                response = ex.getMessage();
                Utils.logError("Failed to update configuration " + ex.getMessage());
            } finally {
                // Cleared in finally so a failed request does not block later attempts.
                addingTestDevice.set(false);
            }
        }
        return response;
    }

    /**
     * Gets the push token from preferences
     *
     * @return push token
     */
    private static String getPushToken() {
        if (instance != null && instance.appContext != null) {
            return Utils.getString(instance.appContext, "mkto.push_token");
        }
        return null;
    }

    /**
     * Build the test device url
     *  @param deviceName       Friendly name for test device
     * @param c2dmToken push token of the device
     * @param token Alpha-numeric string, used to authenticate requests from a test device
     * @return test device url
     */
    private static String buildTestDeviceUrl(String deviceName, String c2dmToken, String token) throws MktoException {
        // Reads the shared instance's context, so it must be called only once an instance exists.
        String deviceType = DeviceInfo.getDeviceType(instance.appContext.getResources().getConfiguration());

        try {
            // push_token is added only when a token is stored; every value is encoded as UTF-8.
            if (isPushRegistered() && c2dmToken != null) {
                String testDeviceUrl = "/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s";
                return String.format(testDeviceUrl, URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(c2dmToken, "UTF-8"));
            } else {
                String testDeviceUrl = "/api/v1/test_device?name=%s&token=%s&device_type=%s";
                return String.format(testDeviceUrl, URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(deviceType, "UTF-8"));
            }
        } catch (Exception ex) {
            Utils.logError("Unable to encode url");
            throw new MktoException("Error while encoding the test devices url");
        }
    }

    /**
     * Finish the Dorderia initialization
     *  @param dorderia     Object of dorderia
     * @param fetchConfig true or false
     * @param versionCode Version code (android)
     * @param appSecretKey to authenticate the application
     */
    private static void finishInit(Dorderia dorderia,
                                   boolean fetchConfig,
                                   String versionCode,
                                   String appSecretKey) {
        if (dorderia.appContext == null) {
            return;
        }
        synchronized (dorderia) {
            // On the fetch path the key is kept only after the request and applyConfig succeed;
            // any exception leaves secretKey as "", so isSDKInitalized stays false.
            if (fetchConfig) {
                try {
                    JSONObject response = ApiClient.get(buildDeliveryUrl(appSecretKey), dorderia.appContext);
                    dorderia.getSessionManager(dorderia.appContext).trackAppOpen();
                    dorderia.applyConfig(dorderia.appContext, response);
                    dorderia.secretKey = appSecretKey;
                    Utils.storeString(dorderia.appContext, "mkto.secretkey", dorderia.secretKey);
                    // Stores lastSync and version_code only on success, so the next init with the
                    // same version skips the fetch.
                    Utils.storeLong(dorderia.appContext, "mkto.lastSync", System.currentTimeMillis());
                    Utils.storeString(dorderia.appContext, "version_code", versionCode);
                    Utils.logInfo("Initialized DorderiaSDK " + SDK_VERSION_CODE + " successfully");
                    dorderia.getSessionManager(dorderia.appContext).reportData(true);
                } catch (MktoException e) {
                    dorderia.secretKey = "";
                    Utils.logError("failed to initialize DorderiaSDK " + SDK_VERSION_CODE + " "
                            + e.getMessage());
                } catch (Exception ex) {
                    // Any other exception is handled the same way, so an init failure is never
                    // rethrown on the report task.
                    dorderia.secretKey = "";
                    Utils.logError("failed to initialize DorderiaSDK " + SDK_VERSION_CODE + " "
                            + ex.getMessage());
                }
            } else {
                // The key was verified on an earlier run, so it is set in memory without a new
                // request or rewrite of preferences.
                dorderia.secretKey = appSecretKey;
                Utils.logInfo("initialized DorderiaSDK " + SDK_VERSION_CODE + " successfully");
                dorderia.getSessionManager(dorderia.appContext).trackAppOpen();
                dorderia.getSessionManager(dorderia.appContext).reportData(false);
            }
        }
    }

    /**
     * Marks the last sync check performed in Dorderia
     *
     * @param dorderia Instance of Object Dorderia
     */
    private static void updateLastSync(Dorderia dorderia) {
        synchronized (dorderia) {
            if (dorderia.appContext != null) {
                Utils.storeLong(dorderia.appContext, "mkto.lastSync", System.currentTimeMillis());
            }
        }
    }

    /**
     * Checks to see if the initialization is valid or not
     *  @param dorderia     Object of dorderia
     * @param context     for accessing shared preferences
     * @param appSecretKey Secret key for application
     * @param munchkinId munchkinId of the app
     */
    private static boolean validateInit(Dorderia dorderia, Context context, String appSecretKey, String munchkinId) {
        if (TextUtils.isEmpty(appSecretKey) || TextUtils.isEmpty(munchkinId)) {
            Utils.logError("Invalid appSecretKey or munchkinId, failed to initialize.");
            return false;
        }
        // Case-insensitive match against the in-memory values, so repeating init with the same
        // credentials is a no-op.
        if (appSecretKey.equalsIgnoreCase(dorderia.secretKey)
                && munchkinId.equalsIgnoreCase(dorderia.munchkinId)) {
            Utils.logWarn("Already initialized.");
            return false;
        }
        String versionCode = Utils.getVersionCode(context);
        if (Utils.isBlocked(context, versionCode)) {
            Utils.logError("Current version is blocked. Please contact support.");
            return false;
        }
        if (!Utils.hasPermission(context, "android.permission.INTERNET")) {
            Utils.logError("Please add android.permission.INTERNET in manifest file, " +
                    "failed to initialize DorderiaSDK.");
            return false;
        }
        if (TextUtils.isEmpty(versionCode)) {
            Utils.logError("Invalid versionCode, failed to initialize DorderiaSDK.");
            return false;
        }
        return true;
    }

    /**
     * Apply configuration.
     *
     * @param context  context for accessing shared preferences
     * @param response response
     * @return json object
     */
    private synchronized JSONObject applyConfig(Context context, JSONObject response) {
        if (response == null) {
            return null;
        }
        try {
            // The blocked state is recorded before the config, so it is stored even when "config"
            // is absent.
            Utils.markBlocked(context, response);
            JSONObject config = response.optJSONObject("config");
            if (config != null) {
                // A missing syncTimeOut resets the stored value to the 3600 s default.
                Utils.storeLong(context, "mkto.syncTimeOut", config.optLong("syncTimeOut", defaultSyncTimeout));

                boolean isSecureMode = config.optBoolean("secure_mode");
                boolean oldSecureMode = Utils.getBoolean(context, "mkto.smode");
                // The flag is overwritten from every response; the missing key reads as false and
                // turns secure mode off.
                Utils.storeBoolean(context, "mkto.smode", isSecureMode);
                if (!oldSecureMode && isSecureMode) {
                    Utils.logInfo("Enabling a secure communication mode on this device.");
                }

                boolean isTestDevice = config.optBoolean("test_device");
                boolean oldIsTestDevice = Utils.getBoolean(context, "mkto.testDevice");
                Utils.storeBoolean(context, "mkto.testDevice", isTestDevice);
                // The tracker is told only on a false-to-true change, not on every sync while the
                // device stays a test device.
                if (!oldIsTestDevice && isTestDevice) {
                    Utils.logInfo("Enabling test device functionality on the device.");
                    this.sessionManager.updateTestDevice(Dorderia.getPushToken());
                }
            }
            if (response.has("etag")) {
                Utils.storeString(appContext, "initETag", response.optString("etag"));
            }
            JSONObject json = response.optJSONObject("response");
            return json;
        } catch (Exception t) {
            return null;
        }
    }

    /**
     * Associates a lead with the current device.
     *
     * @param lead Encapsulates user meta data
     */
    public final void associateLead(final DorderiaLead lead) {
        // A null lead or context is dropped silently; the update runs on the log task.
        if (lead == null || appContext == null) {
            return;
        }
        TaskDispatcher.runLogTask(new Runnable() {
            @Override
            public void run() {
                getSessionManager(appContext).updateUser(lead);
            }
        });
    }
}
