package com.dorderia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderia.events.EventTracker;

import dorderia.utils.MktoUtils;

/**
 * Opened by tapping a push: reports the campaign as opened, then opens the push's action URL, or
 * the app when it has none.
 */
public class DorderiaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        EventTracker.getInstance(getApplicationContext()).openCampaign(intent.getLongExtra("mkto.campaignId", 0));
        String actionUrl = intent.getStringExtra("mkto.primary");
        if (!TextUtils.isEmpty(actionUrl)) {
            MktoUtils.launchUrl(this, actionUrl);
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                startActivity(launch);
            }
        }
        finish();
    }
}
