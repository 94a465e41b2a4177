package com.dorderia;

import dorderia.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta data associated with an action.
 */
public class DorderiaActionMetaData extends JSONObject {

    /**
     * Key names include spaces; each setter stores its value as a String under one of these keys.
     */
    public static final String KEY_ACTION_TYPE = "Action Type";
    public static final String KEY_ACTION_DETAILS = "Action Details";
    public static final String KEY_ACTION_METRIC = "Action Metric";
    public static final String KEY_ACTION_LENGTH = "Action Length";

    /**
     * putOpt ignores a null value, so a null argument leaves any earlier value for that key in
     * place. putOpt throws only for non-finite numbers; that case is logged, not propagated.
     */
    private void putOptionalValue(String key, String value) {
        try {
            this.putOpt(key, value);
        } catch (JSONException e) {
            Utils.logError("Value for Field " + key + " is a non-finite number.");
        }
    }

    /**
     * sets action type
     *
     * @param actionType Type of action being reported
     */
    public void setActionType(String actionType) {
        putOptionalValue(KEY_ACTION_TYPE, actionType);
    }

    /**
     * sets action details
     *
     * @param actionDetails Any string value to identify this instance of the checkpoint metric
     */
    public void setActionDetails(String actionDetails) {
        putOptionalValue(KEY_ACTION_DETAILS, actionDetails);
    }


    /**
     * sets action metric
     *
     * @param actionMetric Actual checkpoint metric being reported
     */
    public void setActionMetric(String actionMetric) {
        putOptionalValue(KEY_ACTION_METRIC, actionMetric);
    }

    /**
     * sets action length
     *
     * @param actionLength length of the action being reported
     */
    public void setActionLength(String actionLength) {
        putOptionalValue(KEY_ACTION_LENGTH, actionLength);
    }


}
