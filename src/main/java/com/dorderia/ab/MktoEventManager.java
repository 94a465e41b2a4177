/*
 * Turns app activity (named sessions, checkpoints, push and user updates) into JSON event strings,
 * stores them through MktoDataManager and uploads the stored batch to the report endpoint.
 * Sessions live in a concurrent map from name to a System.nanoTime start; ending one converts the
 * elapsed time to whole seconds and stores an event only when that is at least one second.
 * Activity start and stop calls keep a count that drives the built-in app session, whose closing
 * is posted with a 2 second delay so a quick switch between activities does not end it. Uploads
 * run on the reporting thread, throttled to one per five minutes, or half that in debug mode,
 * unless the caller forces them; rows are deleted only after the server reports success.
 */
package com.dorderia.ab;

import android.content.Context;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import dorderia.collector.MktoCollector;
import dorderia.utils.MktoNetworkManager;
import dorderia.utils.MktoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MktoEventManager {

	private static final String EVENT_INIT = "init";
	private static final String EVENT_CHECKPOINT = "checkpoint";
	private static final String EVENT_SESSION = "session";
	/**
	 * Preference flag set once the one-off init event with the device profile has been stored.
	 */
	public static final String INIT_REPORTED = "mkto.reported";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DEVICE = "device_state";
	private static final String KEY_NAME = "name";
	private static final String KEY_META = "metadata";
	private static final String KEY_PUSH_TOKEN = "push_token";
	private static final String KEY_PROJECT_ID = "gcm_project_number";
	private static final String KEY_CAMPAIGN_ID = "cid";
	private static final String KEY_SUBTYPE = "subtype";
	private static final String EVENT_PUSH = "push";
	private static final String EVENT_GCM_INIT = "init";
	private static final String EVENT_GCM_UNREGISTER = "unregister";
	private static final String EVENT_GCM_OPENED = "opened";
	private static final String EVENT_GCM_DELIVERED = "delivered";
	private static final String EVENT_USER = "user";
	private static final String EVENT_UPDATE_TEST_DEVICE = "update_test_device";
	private static final String KEY_DEVICENAME = "name";
	/**
	 * startAppSesson and saveEvent call through this static instance rather than through this.
	 */
	private static MktoEventManager eventManager;
	Context mContext;
	public static enum EVENT_TYPE {
		EVENT_SCREEN_VISITED,
		EVENT_APP_OPEN
	}
	/**
	 * Volatile because callers on any thread read it while the reporting thread writes it.
	 */
	volatile boolean isReporting = false;
	public MktoEventManager(Context context) {
		mContext = context;
		isDebugMode = MktoUtils.isInDebugMode(context);
	}

	/**
	 * A null context never creates the manager; it returns whatever instance exists, possibly
	 * null.
	 */
	public static synchronized MktoEventManager getManager(Context context) {
		if (context != null && eventManager == null) {
			eventManager = new MktoEventManager(context);
		}
		return eventManager;
	}

	/**
	 * Maps session name to its System.nanoTime start; the app session uses the reserved name
	 * "mkt_app_session".
	 */
	private ConcurrentHashMap<String, Long> sessions = new ConcurrentHashMap<String, Long>();

	public void discardAllSession() {
		if (sessions != null && sessions.size() > 0)
			sessions.clear();
	}

	public void startSession(String sessonName) {
		if (TextUtils.isEmpty(sessonName) || sessions == null)
			return;

		// A session that is already running keeps its original start time; the second start is
		// only logged.
		if (sessions.containsKey(sessonName)) {
			MktoUtils.writeError(sessonName
					+ " session already started.");
			return;
		}

		// The check uses <=, so a put is still accepted at 500 entries and the map can reach 501
		// before starts are refused.
		if (sessions.size() <= 500)
			sessions.put(sessonName, System.nanoTime());
		else {
			MktoUtils.writeError("Session threshold exceeded, unable to start this session.");
		}
	}
	/**
	 * Wall-clock milliseconds of the last completed upload; 0 lets the first unforced report
	 * through.
	 */
	private long lastReportTime = 0;

	/**
	 * 300000 ms, five minutes.
	 */
	private static final long REPORT_DELAY = 5 * 60 * 1000;

	/**
	 * Activities currently started minus stopped; the app session only ends when this is zero or
	 * below.
	 */
	private int totalActivities = 0;

	final int RUNNABLE_DELAY = 2000; // 2 second
	
	boolean isDebugMode = false;
	
	public void endSession(final String name, final long endTime) {
		synchronized (this) {
			try {
				if (sessions != null && !sessions.isEmpty()
						&& sessions.containsKey(name)) {

					Long session_start = (Long) sessions.get(name);
					sessions.remove(name);
					// The session is removed even when no event is stored, so a start time of zero
					// or below just discards it.
					if (session_start > 0) {
						sessionEvent(name, session_start, endTime);
					}
				} else {
					MktoUtils.writeError("No session with name " + name
							+ " in progress.");
				}
			} catch (Exception ex) {
				MktoUtils.writeError("Failed to save session time");
			}
			// Runs on every call, found or not, so ending any named session also schedules the
			// app-session close check.
			stopAppSession();
		}
	}

	/**
	 * Returns true only when it newly starts the app session, which makes activityStarted force an
	 * upload; starting also records the app-open checkpoint and counter.
	 */
	public boolean startAppSesson() {
		synchronized (this) {
			try {
				if (sessions.containsKey("mkt_app_session"))
					return false;
				MktoUtils.writeInfo("Starting app session");
				sessions.put("mkt_app_session", System.nanoTime());
				eventManager.reportAppOpened();
				return true;
			} catch (Exception ex) {
				MktoUtils.writeError("Failed to start app session");
			}
			return false;
		}
	}

	/**
	 * The check runs 2 seconds later on the event thread and reads totalActivities then, so an
	 * activity started in the meantime keeps the app session open.
	 */
	public void stopAppSession() {
		final Runnable stopApp = new Runnable() {
			@Override
			public void run() {
				try {
					if (totalActivities <= 0 && sessions != null
							&& !sessions.isEmpty()
							&& sessions.containsKey("mkt_app_session")) {

						Long session_start = (Long) sessions
								.get("mkt_app_session");
						sessions.remove("mkt_app_session");
						if (session_start > 0)
							sessionEvent("mkt_app_session",
									session_start, System.nanoTime());
						MktoUtils.writeInfo("Ending app session");
					}
				} catch (Exception ex) {
					MktoUtils.writeError("Failed to save session time");
				}
			}
		};
		MktoOperation.runOnEventThread(stopApp, RUNNABLE_DELAY);

	}

	public void activityStarted() {
		synchronized (this) {
			totalActivities++;
			// Only the first activity after the app session closed forces an upload; later ones go
			// through the time throttle.
			boolean reportEvents = startAppSesson();
			reportEvents(reportEvents);
		}
	}

	public void activityStoped() {
		synchronized (this) {
			totalActivities--;
			stopAppSession();
			reportEvents(false);
		}
	}

	/**
	 * The map is copied and cleared on the event thread, so sessions started after the clear begin
	 * fresh; each copied entry, the app session included, becomes a custom-type session event.
	 */
	public void endAllSessions(final long endTime) {
		synchronized (this) {
            Runnable saveSession = new Runnable() {
               @Override
               public void run() {
                  try {
                     HashMap<String, Long> sessionClone = new HashMap<String, Long>(sessions);
                     sessions.clear();
                     saveSessions(sessionClone, endTime);
                  } catch (Exception ex) {
                     MktoUtils.writeError("Fail to save all sessions");
                  }
               }
            };
			MktoOperation.runOnEventThread(saveSession);
		}
	}

	private void saveSessions(HashMap<String, Long> sessions, long end) {
		synchronized (this) {
			if (sessions != null && !sessions.isEmpty()) {
				List<String> results = new ArrayList<String>(sessions.size());
				Iterator<Map.Entry<String, Long>> it = sessions.entrySet()
						.iterator();

				while (it.hasNext()) {
					Map.Entry<String, Long> pairs = (Map.Entry<String, Long>) it
							.next();
					JSONObject json = sessionJSONEvent(pairs.getKey(),
							pairs.getValue(), end);
					if (json == null)
						continue;
					results.add(json.toString());
				}

				// A map whose sessions all lasted under a second gives an empty results list,
				// which saveEvents ignores.
				if (sessions.size() > 0) {
					MktoDataManager manager = MktoDataManager
							.getSharedInstance(mContext);
					manager.saveEvents(results);
					reportEvents(false);
				}
			}
		}
	}

	// Event JSON

	private JSONObject sessionJSONEvent(final String sessionName,
			long session_start, long session_end) {
		try {
			// Seconds are truncated: 2,500,000,000 ns gives 2 s, while 999,000,000 ns gives 0 and
			// no event.
			long lapsedTime = session_end - session_start;
			long lapsedTimeInSeconds = TimeUnit.SECONDS.convert(lapsedTime,
					TimeUnit.NANOSECONDS);
			if (lapsedTimeInSeconds <= 0)
				return null;

			JSONObject event = getEventJSON(EVENT_SESSION);
			event.put(KEY_NAME, sessionName);
			event.put("duration", lapsedTimeInSeconds);
			event.put(KEY_TYPE, "custom");
			return event;
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create session JSON Object");
		}
		return null;
	}

	/**
	 * Unlike sessionJSONEvent, marks the event internal, stores it at once through saveEvent and
	 * requests an unforced upload.
	 */
	private void sessionEvent(String sessionName, long session_start,
			long session_end) {
		try {

			long lapsedTime = session_end - session_start;
			long lapsedTimeInSeconds = TimeUnit.SECONDS.convert(lapsedTime,
					TimeUnit.NANOSECONDS);
			if (lapsedTimeInSeconds <= 0)
				return;
			JSONObject event = getEventJSON(EVENT_SESSION);
			event.put(KEY_NAME, sessionName);
			event.put("duration", lapsedTimeInSeconds);
			event.put(KEY_TYPE, "internal");
			saveEvent(event.toString());
			reportEvents(false);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create session JSON Object");
		}
	}

	public void reportAppOpened() {
		checkpointEvent("mkt_app_open", "internal", null);
		// Counts app opens in a preference that is incremented on each call.
		int app_open = MktoUtils.readPreferenceInt(mContext, "mkt_app_open", 0);
		MktoUtils.writePreference(mContext, "mkt_app_open", ++app_open);
	}

	/**
	 * Building and storing happen on the event thread, so the caller's metaData object is read
	 * later, when the task runs.
	 */
	public void reportCheckpoint(final String checkPointName,
			final JSONObject metaData) {
		synchronized (this) {
            Runnable checkpoint = new Runnable() {
               @Override
               public void run() {
                  checkpointEvent(checkPointName, "custom", metaData);
                  reportEvents(false);
               }
            };
			MktoOperation.runOnEventThread(checkpoint);
		}
	}

	/**
	 * The type is compared case-insensitively, and only custom checkpoints are logged; metaData,
	 * when given, is nested under "metadata".
	 */
	public void checkpointEvent(String checkpoint, String event_type,
			JSONObject metaData) {
		synchronized (this) {
			try {
				JSONObject event = getEventJSON(EVENT_CHECKPOINT);
				event.put(KEY_NAME, checkpoint);
				if (metaData != null)
					event.put(KEY_META, metaData);
				event.put(KEY_TYPE, event_type);
				saveEvent(event.toString());
				if(event_type.equalsIgnoreCase("custom"))
					MktoUtils.writeInfo(checkpoint + " saved successfully.");
			} catch (Exception e) {
				MktoUtils.writeError("Failed to create & save checkpoint");
			}
		}
	}

	/**
	 * Every event carries its type and a timestamp in whole seconds, e.g. 12,345,678 ms becomes
	 * 12345.
	 */
	public JSONObject getEventJSON(String event_type) throws JSONException {
		synchronized (this) {
			JSONObject event = new JSONObject();
			event.put("event_type", event_type);
			long timeStamp = System.currentTimeMillis() / 1000;
			event.put("timestamp", timeStamp);
			return event;
		}
	}

	/**
	 * Writes straight to MktoDataManager instead of this class's saveEvent, so storing the init
	 * event does not trigger the init check again.
	 */
	public void initEvent(JSONObject device) {
		try {
			JSONObject event = getEventJSON(EVENT_INIT);
			event.put(KEY_DEVICE, device);
			MktoDataManager manager = MktoDataManager
					.getSharedInstance(mContext);
			manager.saveEvent(event.toString());
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create user JSON Object");
		}
	}

	/**
	 * Stores the device name with the token and forces an upload so the update is not held back by
	 * the throttle.
	 */
	public void reportPushToken(String token) {
		try {
			JSONObject event = getEventJSON(EVENT_UPDATE_TEST_DEVICE);
			event.put(KEY_DEVICENAME, getDeviceName());		
			event.put(KEY_PUSH_TOKEN, token);
			saveEvent(event.toString());
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create user JSON Object");
		}
	}
	
	/**
	 * A name saved in preferences takes precedence over the device's own name.
	 */
	private String getDeviceName() {
		String devicename = MktoUtils.readPreference(mContext, "mkto.devicename");
		return	devicename != null ? devicename : MktoUtils.getDeviceName().toString();
	}
	
	/**
	 * Push events nest their details under "push", here with the init subtype, token and project
	 * number.
	 */
	public void initPushEvent(String token, String gcmprojectid) {
		try {
			
			JSONObject event = getEventJSON(EVENT_PUSH);
			JSONObject subEvent = new JSONObject();
			subEvent.put(KEY_SUBTYPE, EVENT_GCM_INIT);
			subEvent.put(KEY_PUSH_TOKEN, token);
			subEvent.put(KEY_PROJECT_ID, gcmprojectid);
			event.put(EVENT_PUSH, subEvent);
			saveEvent(event.toString());
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create user JSON Object");
		}
	}

	/**
	 * Shared body for delivered and opened push events: subtype plus campaign id.
	 */
	static JSONObject getPushSubType(long campaignid, String type)
			throws JSONException {
		JSONObject event = new JSONObject();
		event.put(KEY_SUBTYPE, type);
		event.put(KEY_CAMPAIGN_ID, campaignid);
		return event;
	}

	public void pushDelivered(long campaignid) {
		try {
			JSONObject event = getEventJSON(EVENT_PUSH);
			event.put(EVENT_PUSH, getPushSubType(campaignid, EVENT_GCM_DELIVERED));
			saveEvent(event.toString());
			MktoUtils.writelog("push notification show to the user");
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create push JSON Object");
		}
	}

	public void pushTapped(long campaignid) {
		try {
			JSONObject event = getEventJSON(EVENT_PUSH);
			event.put(EVENT_PUSH, getPushSubType(campaignid, EVENT_GCM_OPENED));
			saveEvent(event.toString());
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create push open JSON Object");
		}
	}

	public void saveLead(JSONObject lead) {
		try {
			JSONObject event = getEventJSON(EVENT_USER);
			event.put(EVENT_USER, lead);
			saveEvent(event.toString());
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create push JSON Object");
		}
	}

	public void reportPushTapped(final long campaignid) {
        Runnable pushTapped = new Runnable() {
           @Override
           public void run() {
              // Campaign ids of zero or below are rejected on the event thread before anything is
              // stored.
              if(campaignid <= 0){
                 MktoUtils.writeError("Invalid campaign id");
                 return;
              }
              pushTapped(campaignid);
           }
        };
		MktoOperation.runOnEventThread(pushTapped);
	}

	// Reporting

	public void reportEvents(final boolean shouldReport) {
		// A call made while an upload runs is dropped, not queued; its events stay stored for a
		// later upload.
		if (isReporting) {
			MktoUtils.writeDebugLog("newReportCall: Already reporting; Dont wait pass");
			return;
		}
		Runnable reportEvent = new Runnable() {
			@Override
			public void run() {
				isReporting = true;
				if (!Dorderia.isSDKInitalized()) {
					MktoUtils.writeError("Failed to report data, DorderiaSDK is not initilized.");
					isReporting = false;
					return;
				}

				// Unforced example: a last report 120,000 ms ago is within the 300,000 ms window
				// and skips the upload; lastReportTime 0 always passes.
				if (!shouldReport) {
					
					long delay = REPORT_DELAY;
					if (isDebugMode)				
						delay = delay / 2;
					
					boolean result = lastReportTime < (System
							.currentTimeMillis() - delay);
					if (!result) {
						isReporting = false;
						MktoUtils.writeDebugLog("newReportCall: shouldSync is false");
						return;
					}
				}
				try {
					MktoDataManager manager = MktoDataManager
							.getSharedInstance(mContext);
					MktoEventDecriptor ed = manager.getAllEvents();
					// An empty table gives an id array of length 0, so nothing is posted.
					if (ed == null || ed.ids.length == 0) {
						MktoUtils.writeDebugLog("No enough data to report");
						isReporting = false;
						return;
					} else
						MktoUtils.writeDebugLog(ed.events);

					JSONObject result = MktoNetworkManager.postJSON(
							"/report/events/", ed.events,
							mContext);
					// Only the rows read for this upload are deleted, so events stored while
					// posting stay for the next one.
					if (result.optBoolean("success"))
						manager.clearEvents(ed.ids);
					// Update report sync time
					updateLastReportTime();
					MktoUtils.writeInfo("Submmitted all data successfully");

				} catch (MktoException e) {
					// A MktoException skips the deletion and leaves lastReportTime unchanged, so
					// the rows are retried on a later call.
					MktoUtils.writeDebugLog("Failed to submit test reports");
				} finally {
					// Reset here so every path out of the upload, including exceptions, allows the
					// next report.
					isReporting = false;
				}
			}
		};
		synchronized (this) {
			MktoOperation.runOnReportingThread(reportEvent);
		}
	}

	private void updateLastReportTime() {
		synchronized (this) {
			lastReportTime = System.currentTimeMillis();
			// Also persists the time under "last_report"; the throttle itself reads only the
			// field.
			MktoUtils.writePreferenceLong(mContext,
					"last_report", lastReportTime);
		}
	}

	private void saveEvent(String textEvent) {
		synchronized (this) {			
			// The first event ever stored is preceded by the init event with the device profile,
			// and the flag keeps that from repeating.
			boolean isreported = MktoUtils.readPreference(mContext, INIT_REPORTED, false);
			if(!isreported)
			{
				eventManager.initEvent(MktoCollector.getProfile(mContext));
				MktoUtils.writePreference(mContext, INIT_REPORTED, true);				
			}			
			MktoDataManager manager = MktoDataManager
					.getSharedInstance(mContext);
			manager.saveEvent(textEvent);
		}
	}

	/**
	 * Records a push unregister event and forces an upload.
	 */
	public void clearPushEvent() {
		try {
			JSONObject event = getEventJSON(EVENT_PUSH);
			JSONObject subEvent = new JSONObject();
			subEvent.put(KEY_SUBTYPE, EVENT_GCM_UNREGISTER);
			event.put(EVENT_PUSH, subEvent);
			saveEvent(event.toString());
			reportEvents(true);
		} catch (Exception e) {
			MktoUtils.writeError("Failed to create user JSON Object");
		}
	}

}
