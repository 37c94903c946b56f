/*
 * Logs the current Firebase instance ID token when onTokenRefresh is called and keeps no state.
 */
package com.mirobex.zokea.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService {

    static final String TAG = "RegIntentService";

    public void onTokenRefresh() {
        Log.d(TAG, "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());
    }

}
