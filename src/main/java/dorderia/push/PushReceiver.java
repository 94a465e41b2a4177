/*
 * Turns the push provider's two broadcasts into SDK calls. A registration with a token stores the
 * token and reports it with the project id that PushRegistrar saved; one marked unregistered drops
 * the stored token and reports that. A received push is reported delivered first, then built into
 * a notification from its title, message and action. JSON and show failures are logged rather than
 * thrown.
 */
package dorderia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorderia.errors.MktoException;
import com.dorderia.events.EventTracker;

import dorderia.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the push provider's broadcasts: a registration result, or an incoming push.
 */
public final class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventTracker tracker = EventTracker.getInstance(context.getApplicationContext());
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String token = intent.getStringExtra("registration_id");
            // A registration with neither a token nor the unregistered extra is ignored.
            if (token != null) {
                Utils.storeString(context, "mkto.push_token", token);
                tracker.registerPush(token, Utils.getString(context, "mkto.projectId"));
            } else if (intent.hasExtra("unregistered")) {
                Utils.removePref(context, "mkto.push_token");
                tracker.unregisterPush();
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            // Stays 0 when cid is missing or not a number: Long.parseLong throws
            // NumberFormatException for null as well as for "abc".
            long campaignId = 0;
            try {
                campaignId = Long.parseLong(intent.getStringExtra("cid"));
            } catch (NumberFormatException e) {
                Utils.logError("Push without a valid campaign id");
            }
            // Reported before showing, so a push that cannot be shown still counts as delivered.
            tracker.pushDelivered(campaignId);
            try {
                JSONObject fields = new JSONObject();
                // putOpt skips null, so a missing extra leaves its key out of the fields.
                fields.putOpt("title", intent.getStringExtra("title"));
                fields.putOpt("message", intent.getStringExtra("message"));
                fields.putOpt("action", intent.getStringExtra("action"));
                new PushNotification(fields).show(context, campaignId);
            } catch (JSONException | MktoException e) {
                Utils.logError("Failed to show push: " + e.getMessage());
            }
        }
    }
}
