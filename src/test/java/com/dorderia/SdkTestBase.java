package com.dorderia;

import android.app.Application;

import com.dorderia.config.SdkConfig;
import com.dorderia.events.TaskDispatcher;

import dorderia.stub.DorderiaServer;
import dorderia.support.DeviceIdentifier;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against an in-process stand-in server, with the SDK's tasks inline and its
 * singletons fresh, as in a newly started app.
 */
public abstract class SdkTestBase {
    protected DorderiaServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        File settings = File.createTempFile("apps", ".properties");
        settings.deleteOnExit();
        Files.writeString(settings.toPath(), String.join("\n",
                "apps=key,secure,blocked,quick",
                "key.syncTimeOut=3600", "key.test_device_token=token",
                "secure.syncTimeOut=3600", "secure.secure_mode=true",
                "blocked.syncTimeOut=3600", "blocked.blocked_versions=1",
                "quick.syncTimeOut=0"));
        server = DorderiaServer.start(0, settings.getPath());
        SdkConfig.serverUrl = "http://127.0.0.1:" + server.getPort();
        SdkConfig.runInline = true;
        app = RuntimeEnvironment.getApplication();
        restartApp();
    }

    @After
    public void stopServer() throws Exception {
        awaitLogTasks();
        server.stop();
    }

    /** Drops the SDK's singletons, as a new process of the app would; preferences and data stay. */
    public static void restartApp() throws Exception {
        clear("com.dorderia.Dorderia", "instance");
        clear("com.dorderia.events.EventTracker", "instance");
        clear("com.dorderia.ab.MktoDataManager", "sManagerInstance");
        clear("com.dorderia.ab.MktoDataManager$VesselDBHelper", "sInstance");
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected Dorderia init(String key) {
        Dorderia dorderia = Dorderia.getInstance(app);
        dorderia.initializeSDK("123-ABC-456", key);
        return dorderia;
    }

    /** Waits for what the SDK posted to its logger thread, which runs even when tasks are inline. */
    protected static void awaitLogTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.postLogTask(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** The events the server keeps for this device. */
    protected List<JSONObject> sent() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String event : server.events(DeviceIdentifier.getUuid(app))) {
            events.add(new JSONObject(event));
        }
        return events;
    }

    /** The last event sent of this type (and, for checkpoints, name; for pushes, subtype), or null. */
    protected JSONObject sent(String eventType, String nameOrSubtype) throws Exception {
        JSONObject found = null;
        for (JSONObject event : sent()) {
            String which = event.has("push") ? event.getJSONObject("push").optString("subtype") : event.optString("name");
            if (event.getString("event_type").equals(eventType) && (nameOrSubtype == null || nameOrSubtype.equals(which))) {
                found = event;
            }
        }
        return found;
    }

    protected long count(String requestPrefix) {
        return server.requests().stream().filter(r -> r.startsWith(requestPrefix)).count();
    }
}
