package dorderia.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dorderia.support.Utils;

/**
 * Registers the app with the device's push provider through its intents. The provider answers
 * with a broadcast that PushReceiver handles.
 */
public final class PushRegistrar {

    private PushRegistrar() {
    }

    public static boolean isSupported(Context context) {
        return Utils.hasPermission(context, "com.google.android.c2dm.permission.RECEIVE");
    }

    public static void register(Context context, String projectId) {
        // Kept for PushReceiver, which reports it with the token.
        Utils.storeString(context, "mkto.projectId", projectId);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", projectId);
        context.startService(intent);
    }
}
