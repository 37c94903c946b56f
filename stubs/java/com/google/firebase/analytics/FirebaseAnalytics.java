// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics): nothing is
// sent anywhere; each event is written to android.util.Log under the tag "FirebaseAnalytics".
// The Event and Param names are Analytics' standard event and parameter names.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet())
                sb.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, sb.toString());
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String ADD_TO_CART = "add_to_cart";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
    }
}
