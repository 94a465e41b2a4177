/*
 * Checks the public SDK calls against a test server that SdkTestBase provides. The init key
 * chooses the server's behaviour: "wrong" gets 403, "blocked" marks the app version blocked,
 * "quick" lets the config expire within about a second, and "secure" turns on secure mode.
 * Assertions read what reached the server in two ways: sent finds an event by kind and name, and
 * count counts requests by method, path and status.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import dorderia.support.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorderiaTest extends SdkTestBase {

    /**
     * Built but not started; tests call onStart and onStop with it themselves.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void initializeSdkSendsDeviceStateAndAppOpen() throws Exception {
        init("key");

        assertTrue(Dorderia.isSDKInitalized());
        JSONObject deviceState = sent("init", null).getJSONObject("device_state");
        assertTrue(deviceState.has("build_info"));
        assertTrue(deviceState.getJSONObject("network_info").getBoolean("availability"));
        assertNotNull(sent("checkpoint", "mkt_app_open"));
    }

    @Test
    public void initializeSdkWithWrongKeyStaysUninitialized() {
        init("wrong");

        assertFalse(Dorderia.isSDKInitalized());
        // The 403 on the init request is what leaves the SDK uninitialized.
        assertEquals(1, count("GET /delivery/init/get/wrong/ -> 403"));
    }

    @Test
    public void initializeSdkRefusesEmptyKeyOrMunchkinIdBeforeAnyRequest() {
        Dorderia.getInstance(app).initializeSDK("123-ABC-456", "");
        Dorderia.getInstance(app).initializeSDK("", "key");

        assertFalse(Dorderia.isSDKInitalized());
        // An empty key or munchkin id is refused before any request goes out.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void initializeSdkAgainFetchesConfigOnlyForOtherCredentials() throws Exception {
        init("key");
        restartApp();
        init("key");

        assertTrue(Dorderia.isSDKInitalized());
        // The restart with the same key reuses the stored config, so there is still one init
        // request.
        assertEquals(1, count("GET /delivery/init/get/key/"));

        restartApp();
        // The same key with another munchkin id counts as other credentials and fetches again.
        Dorderia.getInstance(app).initializeSDK("789-XYZ-012", "key");
        assertEquals(2, count("GET /delivery/init/get/key/"));
    }

    @Test
    public void versionMarkedBlockedIsRefusedAtNextInit() throws Exception {
        init("blocked");
        // The first init's answer already marks version "1" blocked.
        assertTrue(Utils.isBlocked(app, "1"));
        restartApp();
        init("blocked");

        assertFalse(Dorderia.isSDKInitalized());
        // The second init is refused from what was stored, without asking the server.
        assertEquals(1, count("GET /delivery/init/get/blocked/"));
    }

    @Test
    public void onStartFetchesConfigAgainOnceSyncTimeOutHasPassed() throws Exception {
        init("quick");
        Dorderia.onStart(activity);
        assertEquals(1, count("GET /delivery/init/get/quick/"));

        // Waits past the sync timeout that "quick" sets, so the next onStart fetches again, this
        // time with the stored ETag.
        Thread.sleep(1100);
        Dorderia.onStart(activity);

        // Nothing changed on the server, so it answers the stored ETag with 304.
        assertEquals(1, count("GET /delivery/init/get/quick/ -> 304"));
        assertTrue(Dorderia.isSDKInitalized());
    }

    @Test
    public void sessionFromOnStartToOnStopIsReported() throws Exception {
        init("key");
        Dorderia.onStart(activity);
        Thread.sleep(1100);
        Dorderia.onStop(activity);
        // The session that onStop ends must be recorded on the logger thread before the next start
        // reports it.
        awaitLogTasks();
        // The next session's start forces a report, which takes the ended session along.
        Dorderia.onStart(activity);

        JSONObject session = sent("session", "mkt_app_session");
        assertTrue(session.getLong("duration") >= 1);
    }

    @Test
    public void reportActionSendsCheckpointWithMetadataAndRefusesEmptyName() throws Exception {
        init("key");
        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Purchase");
        Dorderia.reportAction("Bought shoes", metaData);
        // An empty name is dropped, as the last assertion checks.
        Dorderia.reportAction("", metaData);
        // Sends the held checkpoints the same way the session test does.
        Dorderia.onStart(activity);

        JSONObject checkpoint = sent("checkpoint", "Bought shoes");
        assertEquals("custom", checkpoint.getString("type"));
        assertEquals("Purchase", checkpoint.getJSONObject("metadata").getString(DorderiaActionMetaData.KEY_ACTION_TYPE));
        assertNull(sent("checkpoint", ""));
    }

    @Test
    public void associateLeadSendsUser() throws Exception {
        Dorderia dorderia = init("key");
        DorderiaLead lead = new DorderiaLead();
        lead.setEmail("jane@example.com");
        lead.setFirstName("Jane");
        dorderia.associateLead(lead);

        JSONObject user = sent("user", null).getJSONObject("user");
        assertEquals("jane@example.com", user.getString(DorderiaLead.KEY_EMAIL));
        assertEquals("Jane", user.getString(DorderiaLead.KEY_FIRST_NAME));
    }

    @Test
    public void secureModeSendsOnlyWithSignature() throws Exception {
        Dorderia dorderia = init("secure");
        assertTrue(Dorderia.isSecureModeEnabled());
        // In secure mode nothing is posted until a signature is given.
        assertEquals(0, count("POST"));

        DorderiaConfig.SecureMode secureMode = new DorderiaConfig.SecureMode();
        secureMode.setAccessKey("access");
        secureMode.setSignature("sig/+=");
        secureMode.setTimestamp(1700000000L);
        secureMode.setEmail("jane+shop@example.com");
        dorderia.setSecureSignature(secureMode);
        // Setting the signature sends the held events at once, with '/', '+' and '=' in the
        // signature encoded as %2F, %2B and %3D.
        assertEquals(1, count("POST /report/events/?ak=access&sign=sig%2F%2B%3D&ts=1700000000&email=jane%2Bshop%40example.com -> 200"));
        assertNotNull(sent("checkpoint", "mkt_app_open"));

        dorderia.removeSecureSignature();
        dorderia.associateLead(new DorderiaLead());
        // Without a signature again, the lead is held back, so the POST count stays at one and no
        // user event arrives.
        assertEquals(1, count("POST"));
        assertNull(sent("user", null));
    }

    @Test
    public void startSessionAddsTestDeviceOrGivesTheError() throws Exception {
        init("key");

        assertTrue(Dorderia.startSession("Jane's phone", "wrong").contains("wrong token"));
        // A wrong token returns the server's error text and leaves the device unmarked.
        assertFalse(Utils.getBoolean(app, "mkto.testDevice"));

        JSONObject response = new JSONObject(Dorderia.startSession("Jane's phone", "token"));
        assertTrue(response.getJSONObject("config").getBoolean("test_device"));
        assertTrue(Utils.getBoolean(app, "mkto.testDevice"));
        // The name is form-encoded, with the apostrophe as %27 and the space as '+', and the
        // device type is "phone" for the test's default screen size.
        assertEquals(1, count("GET /api/v1/test_device?name=Jane%27s+phone&token=token&device_type=phone -> 200"));
    }

    @Test
    public void getDeviceIdIsTheIdTheServerKeysEventsBy() {
        Dorderia dorderia = init("key");

        // getDeviceId must match the id the server filed init's events under.
        assertFalse(server.events(dorderia.getDeviceId()).isEmpty());
    }
}
