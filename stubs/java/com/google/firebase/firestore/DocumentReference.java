// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore): one document of the
// in-process store kept by FirebaseFirestore (see there). Every call is applied at once and
// answers with a finished Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;
    private final String id;

    DocumentReference(String path) {
        this.path = path;
        this.id = path.substring(path.lastIndexOf('/') + 1);
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionId) {
        return new CollectionReference(path + "/" + FirebaseFirestore.checkId(collectionId));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.read(path)));
    }

    /** Replaces the whole document, creating it if needed. */
    public Task<Void> set(Map<String, Object> data) {
        FirebaseFirestore.write(path, null, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.lock()) {
            Map<String, Object> existing = FirebaseFirestore.read(path);
            if (existing == null)
                return Tasks.forException(new FirebaseFirestoreException(
                        "No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
            FirebaseFirestore.write(path, existing, data);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    /** Deletes the document only; its sub-collections stay, as in Firestore. */
    public Task<Void> delete() {
        FirebaseFirestore.remove(path);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
