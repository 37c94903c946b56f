// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid): what the stand-in
// FirebaseInstanceId.getInstanceId() answers with: the token made on the device.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
