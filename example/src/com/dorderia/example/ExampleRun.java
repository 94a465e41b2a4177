/*
 * Drives the example app through one user's path under Robolectric and prints each step: launch, a
 * trip to the background and back, push registration, a push arriving and the user tapping it. The
 * server address must be in SdkConfig before the activity is built, because onCreate initializes
 * the SDK and ApiClient refuses requests while no address is set. After each step, awaitSdk drains
 * the SDK's worker queues so that the next step sees what the previous one caused.
 */
package com.dorderia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorderia.DorderiaActivity;
import com.dorderia.config.SdkConfig;
import com.dorderia.events.TaskDispatcher;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts ExampleActivity under Robolectric, as a device would, and plays the push provider's part.
 * Run by example/run, which passes the stand-in server's address as -Ddorderia.server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 or 1 lets the calling script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits until the SDK's logger and reporter threads have run what was handed to them. */
    private static void awaitSdk() throws InterruptedException {
        // Repeated so that work one thread passes to the other during a round is drained in a
        // later round.
        for (int i = 0; i < 3; i++) {
            CountDownLatch logged = new CountDownLatch(1);
            // The latch is counted down by a task queued behind everything handed over earlier, so
            // await returns only after those tasks have run in order.
            TaskDispatcher.postLogTask(logged::countDown);
            logged.await();
            CountDownLatch reported = new CountDownLatch(1);
            TaskDispatcher.runReportTask(reported::countDown);
            reported.await();
        }
    }

    private static void broadcast(Application app, Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        // Robolectric queues broadcasts on the main looper, so receivers run only when it is
        // idled, and that must happen before the SDK's threads are awaited.
        shadowOf(Looper.getMainLooper()).idle();
        awaitSdk();
    }

    @Test
    public void run() throws Exception {
        // An app's build sets the server's address; here it is the stand-in's.
        SdkConfig.serverUrl = System.getProperty("dorderia.server");
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("App starts");
        // setup() runs create, start and resume, so initialization, the first report and push
        // registration all happen here.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        awaitSdk();
        // Lets time pass between the first session's start and its stop.
        Thread.sleep(1500);
        System.out.println("App goes to the background and comes back");
        activity.pause().stop();
        awaitSdk();
        activity.restart().resume();
        awaitSdk();

        // initializeDorderiaPush asked for registration by starting a service, and this reads that
        // intent back as the push provider would receive it.
        Intent register = shadowOf(app).getNextStartedService();
        System.out.println("Push provider got " + register.getAction() + " from sender " + register.getStringExtra("sender"));
        // Answers as the provider would, with a new token each run; PushReceiver stores it and
        // reports it with the saved project id.
        broadcast(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token-" + UUID.randomUUID()));

        System.out.println("Push provider delivers a push");
        broadcast(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Spring sale").putExtra("message", "Running shoes 30% off")
                .putExtra("action", "https://shop.example.com/sale").putExtra("cid", "1001"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        System.out.println("Notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("User taps the notification");
        notification.contentIntent.send();
        // Robolectric only records the activity the PendingIntent starts, so it is created here;
        // DorderiaActivity then reports the open and starts a view of the push's action URL, which
        // the last step prints.
        Robolectric.buildActivity(DorderiaActivity.class, shadowOf(app).getNextStartedActivity()).create();
        awaitSdk();
        System.out.println("Opened " + shadowOf(app).getNextStartedActivity().getDataString());
    }
}
