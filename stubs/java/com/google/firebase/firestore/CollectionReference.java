// Stand-in for Cloud Firestore's CollectionReference (firebase-firestore): a collection (or
// sub-collection) of the in-process store kept by FirebaseFirestore (see there). As a Query it
// reads all its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(collectionPath + "/" + FirebaseFirestore.checkId(documentId));
    }

    /** Writes a new document under a generated 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference reference = document(FirebaseFirestore.newId());
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
