package com.dorderia;

import dorderia.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lead to associate with this device.
 */
public class DorderiaLead extends JSONObject {

    public static final String KEY_EMAIL = "Email";
    public static final String KEY_FIRST_NAME = "First Name";
    public static final String KEY_LAST_NAME = "Last Name";

    private void putOptionalValue(String key, String value) {
        try {
            this.putOpt(key, value);
        } catch (JSONException e) {
            Utils.logError("Value for Field " + key + " is a non-finite number.");
        }
    }

    /**
     * sets the lead's email; an invalid address is logged and not kept
     *
     * @param email email address of the lead
     */
    public void setEmail(String email) {
        if (Utils.isValidEmail(email)) {
            putOptionalValue(KEY_EMAIL, email);
        } else {
            Utils.logError("Invalid email " + email);
        }
    }

    public void setFirstName(String firstName) {
        putOptionalValue(KEY_FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) {
        putOptionalValue(KEY_LAST_NAME, lastName);
    }
}
