package com.szboanda.android.platform.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the platform library's JsonUtils.
 */
public class JsonUtils {

    /**
     * Puts the value, logging instead of throwing when org.json refuses it.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
