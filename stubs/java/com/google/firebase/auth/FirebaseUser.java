// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth): the local anonymous user
// that the stand-in FirebaseAuth signs in, identified by a random UUID.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
