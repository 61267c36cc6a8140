/*
 * Wraps Firebase Analytics in a lazily created singleton so events and screens can be logged from
 * anywhere with a Context. Event parameters arrive as a string map, get a UTC time stamp, and have
 * keys cut to 40 characters and values to 100 before going into the Bundle sent to Firebase.
 */
package com.beldenix.ereader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class Analytics {

    private FirebaseAnalytics firebase;
    private static Analytics instance;

    private Analytics(Context context) {
        if(firebase == null) {
            firebase = FirebaseAnalytics.getInstance(context);
        }
    }

    public static String getCurrentUTCTime(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // The pattern is rendered in UTC rather than the device zone, so stamps from different
        // devices line up.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public static Analytics getInstance(Context context) {
        // Whichever Context arrives first initialises Firebase; contexts passed on later calls are
        // ignored.
        if(instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public static String removeExceedingCharacters(String value, int limitCharacters) {
        try {
            // Only strings longer than the limit are cut. For example, a 45-character key with
            // limit 40 keeps its first 40 characters. Null and empty values come back unchanged.
            if (value != null && !value.isEmpty() && value.length() > limitCharacters) {
                value = value.substring(0, limitCharacters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void logEvent(String eventName, Map<String, String> param) {
        Bundle bundle = new Bundle();
        if (param != null && !param.isEmpty()) {
            // The stamp is written into the caller's own map, and only when the map already has
            // entries. A null or empty map sends the event with an empty Bundle.
            param.put("TIME_STAMP", getCurrentUTCTime("dd/MM/yyyy h:mm:ss a"));
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                key = removeExceedingCharacters(key, 40);
                value = removeExceedingCharacters(value, 100);
                bundle.putString(key, value);
            }
        }
        firebase.logEvent(eventName, bundle);
    }

    public void trackCurrentScreen(Activity activity, String screenName) {
        firebase.setCurrentScreen(activity, screenName, null);
    }
}
