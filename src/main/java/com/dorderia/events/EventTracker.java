/*
 * Records analytics events as JSON and sends them to the server in batches. Each tracking method
 * builds an object stamped with event_type and a timestamp in seconds. queueEvent saves the
 * object's string into the shared MktoDataManager store, and the first time it also queues a
 * device-state "init" event ahead of it. reportData runs on the report worker, posts every stored
 * event to the report path, and clears the sent ids when the response has success. onForeground
 * and onBackground keep a counter and a start time in sessionStarts, so a session event with its
 * length in seconds is queued once the counter falls to zero.
 */
package com.dorderia.events;

import android.content.Context;

import com.dorderia.Dorderia;
import com.dorderia.ab.MktoDataManager;
import com.dorderia.ab.MktoEventDecriptor;

import dorderia.device.DeviceInfo;
import dorderia.support.ApiClient;
import dorderia.support.Utils;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracker {
    private static EventTracker instance = null;
    final int maxQueuedEvents = 2000;
    Context context;
    // Managing flags
    volatile boolean reporting = false;
    /**
     * Set in the constructor from whether the app is debuggable; it shortens the unforced report
     * interval from five minutes to 150 seconds.
     */
    boolean useShortInterval = false;
    /**
     * Wall-clock millis of the last post that returned a response; 0 until then, so the first
     * unforced report in a process is not held back.
     */
    private long lastReportTime = 0;
    /**
     * onForeground raises it and onBackground lowers it; the session ends only at zero or below,
     * so nested foreground calls keep one session open.
     */
    volatile int foregroundCount = 0;
    /**
     * Maps a session key to its System.nanoTime start; only "mkt_app_session" is used here.
     */
    ConcurrentHashMap<String, Long> sessionStarts = new ConcurrentHashMap<String, Long>();

    private EventTracker(Context ctx) {
        context = ctx;
        useShortInterval = Utils.isDebuggable(ctx);
    }

    /**
     * Returns null until it is first called with a non-null context; the first context is kept and
     * later ones are ignored.
     */
    public static synchronized EventTracker getInstance(Context ctx) {
        if (ctx != null && instance == null) {
            instance = new EventTracker(ctx);
        }
        return instance;
    }

    /**
     * Builds the push payload for delivered and opened events, e.g. {"subtype":"opened","cid":42}.
     */
    private static JSONObject buildPushPayload(long campaignId, String subtype) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("subtype", subtype);
        payload.put("cid", campaignId);
        return payload;
    }

    // Start the app session.
    private boolean startAppSession() {
        // Returns true only when a new start time is recorded, and onForeground forces a report on
        // that result; a second call before the session ends keeps the first start time and
        // returns false.
        synchronized (this) {
            try {
                if (!sessionStarts.containsKey("mkt_app_session")) {
                    Utils.logInfo("Starting app session");
                    sessionStarts.put("mkt_app_session", System.nanoTime());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                Utils.logError("Failed to start app session");
            }
            return false;
        }
    }

    public final void onForeground() {
        synchronized (this) {
            foregroundCount++;
            // A new session forces an immediate report; a continuing one is subject to the
            // interval limit.
            reportData(startAppSession());
        }
    }

    public final void onBackground() {
        synchronized (this) {

            foregroundCount--;
            // The session end runs later on the log thread and reads foregroundCount at that
            // moment, so an onForeground in between keeps the session open.
            TaskDispatcher.postLogTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (foregroundCount <= 0 && sessionStarts != null && !sessionStarts.isEmpty() && sessionStarts.containsKey("mkt_app_session")) {
                            long timeDiff;
                            long startTime = sessionStarts.get("mkt_app_session");
                            // The key is removed before the event is built, so a failed JSON step
                            // still ends the session and a repeated background task finds nothing
                            // to report.
                            sessionStarts.remove("mkt_app_session");
                            if (startTime > 0) {
                                try {
                                    // Whole seconds, truncated: 1.9 s becomes 1, and anything
                                    // under one second gives 0, which queues no session event.
                                    timeDiff = TimeUnit.SECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);

                                    if (timeDiff > 0) {
                                        JSONObject json = buildEventJson("session");
                                        json.put("name", "mkt_app_session");
                                        json.put("duration", timeDiff);
                                        json.put("type", "internal");
                                        queueEvent(json.toString());
                                        reportData(false);
                                    }
                                } catch (Exception ex) {
                                    Utils.logError("Failed to create session JSON Object");
                                }
                            }
                            Utils.logInfo("Ending app session");
                        }
                    } catch (Exception e) {
                        Utils.logError("Failed to save session time");
                    }
                }
            });
            // This report is queued right away, while the session event is queued later by the
            // posted task, which starts its own report.
            reportData(false);
        }
    }

    public final void trackAppOpen() {
        // The queued event and the stored open count are kept separately; a stored 3 becomes 4.
        saveCheckpoint("mkt_app_open", "internal", null);
        int count = Utils.getInt(context, "mkt_app_open");
        count++;
        Utils.storeInt(context, "mkt_app_open", count);
    }

    public final void trackEventAsync(final String eventName, final JSONObject properties) {
        synchronized (this) {
            // Building and saving happen on the log thread, or inline when the caller is already
            // on it or inline mode is set.
            TaskDispatcher.runLogTask(new Runnable() {
                @Override
                public void run() {
                    saveCheckpoint(eventName, "custom", properties);
                    reportData(false);
                }
            });
        }
    }

    /**
     * eventType fills the "type" field, and only "custom" (in any case) is logged. If anything
     * fails, the failure is logged and the event is dropped.
     */
    public final void saveCheckpoint(String eventName, String eventType, JSONObject properties) {
        synchronized (this) {
            try {
                JSONObject json = buildEventJson("checkpoint");
                json.put("name", eventName);
                if (properties != null) {
                    json.put("metadata", properties);
                }
                json.put("type", eventType);
                queueEvent(json.toString());
                if(eventType.equalsIgnoreCase("custom")) {
                    Utils.logInfo(eventName + " saved successfully.");
                }
            } catch (Exception ex) {
                Utils.logError("Failed to create & save checkpoint");
            }
        }
    }

    private JSONObject buildEventJson(String eventType) throws JSONException {
        synchronized (this) {
            JSONObject json = new JSONObject();
            json.put("event_type", eventType);
            // Integer division gives whole seconds, e.g. 12345678 ms becomes 12345.
            json.put("timestamp", System.currentTimeMillis() / 1000);
            return json;
        }
    }

    public final void updateTestDevice(String pushToken) {
        try {
            // Only devices flagged as test devices in preferences send this event.
            if (!Utils.getBoolean(context, "mkto.testDevice")) {
                return;
            }
            boolean can_send = true;
            // An empty token, which unregisterPush passes, skips the event.
            if (pushToken == null || pushToken.length() == 0) {
                can_send = false;
                Utils.logInfo("Updating test device push token is null or empty, not sending update_test_device event.");
            }
            if (can_send) {
                JSONObject json = buildEventJson("update_test_device");
                json.put("push_token", pushToken);
                queueEvent(json.toString());
                Utils.logInfo("Updating test device push token.");
            }
        } catch (Exception ex) {
            Utils.logError("failed to create user JSON Object");
        }
    }

    /**
     * Queues the token and sender id, mirrors the token in the test-device event, then forces a
     * report so the server does not wait for the interval.
     */
    public final void registerPush(String pushToken, String senderId) {
        try {
            JSONObject json = buildEventJson("push");
            JSONObject payload = new JSONObject();
            payload.put("subtype", "init");
            payload.put("push_token", pushToken);
            payload.put("gcm_project_number", senderId);
            json.put("push", payload);
            queueEvent(json.toString());
            updateTestDevice(pushToken);
            reportData(true);
        } catch (Exception ex) {
            Utils.logError("Failed to create user JSON Object");
        }
    }

    public final void unregisterPush() {
        try {
            JSONObject json = buildEventJson("push");
            JSONObject payload = new JSONObject();
            payload.put("subtype", "unregister");
            json.put("push", payload);
            queueEvent(json.toString());
            updateTestDevice("");
            reportData(true);
        } catch (Exception ex) {
            Utils.logError("Failed to create user JSON Object");
        }
    }

    public final void pushDelivered(long campaignId) {
        try {
            JSONObject json = buildEventJson("push");
            json.put("push", buildPushPayload(campaignId, "delivered"));
            queueEvent(json.toString());
            reportData(true);
        } catch (Exception ex) {
            Utils.logError("Failed to create push JSON Object");
        }
    }

    public final void pushOpened(long campaignId) {
        try {
            JSONObject json = buildEventJson("push");
            json.put("push", buildPushPayload(campaignId, "opened"));
            queueEvent(json.toString());
            reportData(true);
        } catch (Exception ex) {
            Utils.logError("Failed to create push open JSON Object");
        }
    }

    public final void updateUser(JSONObject userData) {
        try {
            JSONObject json = buildEventJson("user");
            json.put("user", userData);
            queueEvent(json.toString());
            reportData(true);
        } catch (Exception ex) {
            Utils.logError("Failed to create push JSON Object");
        }
    }

    public final void openCampaign(final long campaignId) {
        TaskDispatcher.runLogTask(new Runnable() {
            @Override
            public void run() {
                // Ids of zero or below are rejected on the log thread and nothing is queued.
                if (campaignId <= 0) {
                    Utils.logError("Invalid campaign id");
                } else {
                    pushOpened(campaignId);
                }
            }
        });
    }

    // Without force, data is sent at most once per reporting interval.
    public final void reportData(final boolean force) {
        // The flag is set inside the task, so it only stops calls made while a report task is
        // executing.
        if(reporting) {
            return;
        }

        Runnable reportTask = new Runnable() {
            @Override
            public void run() {
                // Each early return below clears the flag so that later calls are not blocked.
                reporting = true;
                if(!Dorderia.isSDKInitalized()) {
                    Utils.logError("Failed to report data, DorderiaSDK is not initialized.");
                    reporting = false;
                    return;
                }

                // In secure mode, reports are skipped until all four stored credentials are
                // present.
                if(Dorderia.isSecureModeEnabled()) {
                    String accessKey = Utils.getString(context, "mkto.accessKey");
                    String signature = Utils.getString(context, "mkto.signature");
                    String email = Utils.getString(context, "mkto.email");
                    long timestamp = Utils.getLong(context, "mkto.timestamp", 0);
                    if(!Utils.allFieldsPresent(accessKey, signature, timestamp, email)) {
                        Utils.logError("App is in Secure mode but could not found valid Security Token , Please set valid Security Signature using setSecureSignature method.");
                        reporting = false;
                        return;
                    }
                }
                if (!force) {
                    // Unforced calls wait 300000 ms, or 150000 ms in debuggable builds, after the
                    // last report; e.g. with the long interval, a call 200 s after a report
                    // returns early.
                    long duration = 5 * 60 * 1000;
                    if (useShortInterval) {
                        duration = 150 * 1000;
                    }
                    if (lastReportTime >= (System.currentTimeMillis() - duration)) {
                        reporting = false;
                        return;
                    }
                }

                try {
                    MktoDataManager eventStore = MktoDataManager.getSharedInstance(context);
                    MktoEventDecriptor batch = eventStore.getAllEvents();
                    // With nothing stored there is nothing to send, and lastReportTime stays
                    // unchanged.
                    if (batch == null || batch.ids.length == 0) {
                        reporting = false;
                        return;
                    }
                    String url;
                    if(Dorderia.isSecureModeEnabled()) {
                        String accessKey = Utils.getString(context, "mkto.accessKey");
                        String signature = Utils.getString(context, "mkto.signature");
                        String email = Utils.getString(context, "mkto.email");
                        long timestamp = Utils.getLong(context, "mkto.timestamp", 0);
                        // The access key, signature and email are URL-encoded, as UTF-8.
                        url = String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s", URLEncoder.encode(accessKey, "UTF-8"), URLEncoder.encode(signature, "UTF-8"), timestamp, URLEncoder.encode(email, "UTF-8"));
                    } else {
                        url = "/report/events/";
                    }

                    // The whole store goes in one post. Ids are cleared only when the response has
                    // success, so a false result keeps them for the next attempt.
                    JSONObject respJson = ApiClient.post(url, batch.events, context);
                    if(respJson.optBoolean("success")) {
                        eventStore.clearEvents(batch.ids);
                    }
                    synchronized (EventTracker.this) {
                        // Updated after any response, successful or not, which starts a new
                        // interval; it is also stored under "last_report".
                        lastReportTime = System.currentTimeMillis();
                        Utils.storeLong(context, "last_report", lastReportTime);
                    }
                    Utils.logInfo("Submitted all data successfully");
                } catch (Exception e) {
                    // The events stay in the store and go with a later report.
                } finally {
                    reporting = false;
                }
            }
        };

        synchronized (this) {
            TaskDispatcher.runReportTask(reportTask);
        }
    }

    private void queueEvent(String eventJson) {
        synchronized (this) {
            // The device state is queued once, ahead of the first event.
            if(!Utils.getBoolean(context, "mkto.reported")) {
                JSONObject deviceState = DeviceInfo.getDeviceState(this.context);
                try {
                    JSONObject json = buildEventJson("init");
                    json.put("device_state", deviceState);
                    MktoDataManager eventStore = MktoDataManager.getSharedInstance(this.context);
                    eventStore.saveEvent(json.toString());
                } catch (Exception ex) {
                    Utils.logError("Failed to create user JSON Object");
                }
                // The flag is stored even when building the init event fails, so the device state
                // is not tried again.
                Utils.storeBoolean(context, "mkto.reported", true);
            }
            MktoDataManager eventStore = MktoDataManager.getSharedInstance(this.context);
            // Events are saved in call order under this object's lock.
            eventStore.saveEvent(eventJson);
        }
    }
}
