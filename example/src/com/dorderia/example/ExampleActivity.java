/*
 * Shows the order an app uses the SDK in: onCreate gives the credentials to initializeSDK first,
 * then reports an action with its metadata, associates a lead and starts push registration with a
 * project id. onStart and onStop pass each start and stop of the activity to the SDK, and sessions
 * are measured between these calls.
 */
package com.dorderia.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;
import com.dorderia.DorderiaLead;

/**
 * An app's activity that uses the Dorderia SDK.
 */
public class ExampleActivity extends Activity {
    static final String MUNCHKIN_ID = "123-ABC-456";
    static final String SECRET_KEY = "example-secret-key";
    static final String PUSH_PROJECT_ID = "4711";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dorderia dorderia = Dorderia.getInstance(this);
        dorderia.initializeSDK(MUNCHKIN_ID, SECRET_KEY);

        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Shopping");
        metaData.setActionDetails("Red running shoes");
        Dorderia.reportAction("Viewed product", metaData);

        DorderiaLead lead = new DorderiaLead();
        lead.setEmail("jane.doe@example.com");
        lead.setFirstName("Jane");
        lead.setLastName("Doe");
        dorderia.associateLead(lead);

        dorderia.initializeDorderiaPush(PUSH_PROJECT_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Dorderia.onStart(this);
    }

    @Override
    protected void onStop() {
        // The SDK hears of the stop before the activity's own onStop runs, the mirror of onStart,
        // where it hears after.
        Dorderia.onStop(this);
        super.onStop();
    }
}
