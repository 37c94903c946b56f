// Stand-in for Cloud Firestore's FirebaseFirestoreException (firebase-firestore): the failure a
// Task of the in-process store (see FirebaseFirestore) ends with; here only for update() of a
// missing document (NOT_FOUND).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public enum Code {
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
