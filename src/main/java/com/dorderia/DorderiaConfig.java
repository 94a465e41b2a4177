/*
 * Holds the two kinds of settings an app gives the SDK as plain nested value classes; the outer
 * class itself cannot be created. Notification carries the icons used when a push is shown.
 * SecureMode carries the access key, signature, timestamp and email, which the tests show going,
 * URL-encoded, into the query of event reports.
 */
package com.dorderia;

import android.graphics.Bitmap;

/**
 * Settings an app hands to the SDK.
 */
public final class DorderiaConfig {

    private DorderiaConfig() {
    }

    /**
     * How pushes are shown.
     */
    public static class Notification {
        /**
         * -1 means no small icon has been chosen; once it is set, a drawable id such as a system
         * star is used, as the push tests check.
         */
        private int notificationSmallIcon = -1;
        private Bitmap notificationLargeIcon;

        /**
         * @return the small icon's drawable id, or -1 while none is set
         */
        public int getNotificationSmallIcon() {
            return notificationSmallIcon;
        }

        public void setNotificationSmallIcon(int notificationSmallIcon) {
            this.notificationSmallIcon = notificationSmallIcon;
        }

        public Bitmap getNotificationLargeIcon() {
            return notificationLargeIcon;
        }

        public void setNotificationLargeIcon(Bitmap notificationLargeIcon) {
            this.notificationLargeIcon = notificationLargeIcon;
        }
    }

    /**
     * Signature that lets the SDK report to an app in secure mode.
     */
    public static class SecureMode {
        private String accessKey;
        private String signature;
        private long timestamp;
        private String email;

        public String getAccessKey() {
            return accessKey;
        }

        public void setAccessKey(String accessKey) {
            this.accessKey = accessKey;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
