/*
 * Builds and posts a system notification from a push payload's "title", "message" and "action"
 * fields. The constructor captures those fields. show() then fills in the application label as the
 * title when none was given, takes the application icon in place of the default, and builds the
 * notification along one of two paths chosen by API level. Both paths post under notification id
 * 0, so each new push replaces the one before it. Tapping it opens DorderiaActivity with the
 * action URL and a campaign id as extras. Any failure while building or posting is rethrown as
 * MktoException.
 */
package dorderia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.DorderiaConfig;
import com.dorderia.errors.MktoException;

import dorderia.support.Utils;

import org.json.JSONObject;

public final class PushNotification {
    private String title;
    private String message;
    private long timestamp;
    // default system drawable, replaced by the application icon when available
    private int icon = android.R.drawable.sym_def_app_icon;
    private String actionUrl;

    /**
     * optString yields an empty string for a missing key, so a payload without "title" leaves
     * title empty and show() can later replace it with the application label. The timestamp is
     * fixed here, not when the notification is shown.
     */
    public PushNotification(JSONObject params) {
        this.setTitleIfAbsent(params.optString("title"));
        this.message = params.optString("message");
        this.timestamp = System.currentTimeMillis();
        this.actionUrl = params.optString("action");
    }

    /**
     * Only the first non-empty value sticks. For example, a constructor value of "Sale" survives
     * the later label call, while an empty constructor value is overwritten by the label.
     */
    private void setTitleIfAbsent(CharSequence str) {
        if (TextUtils.isEmpty(this.title) && str != null) {
            this.title = str.toString();
        }

    }

    /**
     * The component, action and request code 0 never vary, so every call matches the same
     * PendingIntent. FLAG_CANCEL_CURRENT cancels the earlier one so that the new extras take
     * effect. The action URL extra is omitted when empty, but the campaign id is always attached.
     */
    private static PendingIntent buildPendingIntent(Context context, String extraName, String actionUrl, long campaignId) {
        Intent notificationIntent = new Intent(context, DorderiaActivity.class);
        if (!TextUtils.isEmpty(actionUrl)) {
            notificationIntent.putExtra(extraName, actionUrl);
        }

        notificationIntent.putExtra("mkto.campaignId", campaignId);
        notificationIntent.setAction("mkto.dummyAction");
        // With SINGLE_TOP, an instance of the activity already at the top receives the intent
        // instead of a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * identifier travels only as the "mkto.campaignId" extra. The notification id is always 0.
     */
    public final void show(Context context, long identifier) throws MktoException {
        ApplicationInfo ai = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
            this.setTitleIfAbsent(packageManager.getApplicationLabel(ai));
            // An icon value of 0 means the application declares no icon, so the system default
            // drawable is kept.
            if (ai.icon > 0) {
                this.icon = ai.icon;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Utils.logError("Failed to get application info");
        }

        // Notification.Builder.build() only exists from API 16, so older devices take this branch
        // and use getNotification() instead.
        if(Build.VERSION.SDK_INT < 16) {
            try {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = buildPendingIntent(context, "mkto.primary", this.actionUrl, identifier);
                Notification.Builder builder = new Notification.Builder(context);
                builder.setWhen(this.timestamp);
                builder.setSmallIcon(this.icon);
                builder.setTicker(this.message);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                if(this.title != null) {
                    builder.setContentTitle(this.title);
                }

                if(this.message != null) {
                    builder.setContentText(this.message);
                }

                builder.setContentIntent(pendingIntent);
                notificationManager.notify(0, builder.getNotification());
                Utils.logInfo("Push notification shown to the user.");
            } catch (Exception ex) {
                throw new MktoException("Failed to show push notification");
            }
        } else {
            try {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent intent = buildPendingIntent(context, "mkto.primary", this.actionUrl, identifier);
                // Unlike the older branch, this branch uses the title as the ticker and the
                // current time rather than the stored timestamp. It does not set an explicit
                // sound.
                Notification.Builder builder = new Notification.Builder(context).setTicker(this.title)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(this.title)
                    .setContentText(this.message)
                    .setContentIntent(intent);
                DorderiaConfig.Notification mktoConfig = Dorderia.getInstance(context).
                        getNotificationConfig();
                // -1 marks "no configured icon". A missing configuration, or any negative
                // configured value, falls back to the application or default icon.
                int icon = -1;
                if (mktoConfig != null) {
                    Utils.logInfo("Applying notification configuration");
                    icon = mktoConfig.getNotificationSmallIcon();
                    Bitmap largeIcon = mktoConfig.getNotificationLargeIcon();
                    if (largeIcon != null) {
                        builder.setLargeIcon(largeIcon);
                    }
                }
                if (icon < 0) {
                    icon = this.icon;
                }

                builder.setSmallIcon(icon);
                Notification notification = builder.build();

                // These flags are added after build(). Auto-cancel removes the notification once
                // it is tapped, and lights are turned on in addition to whatever the builder set.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notificationManager.notify(0, notification);
                Utils.logInfo("Push notification shown to the user.");
            } catch (Exception ex) {
                throw new MktoException("Failed to show push notification");
            }
        }
    }
}
