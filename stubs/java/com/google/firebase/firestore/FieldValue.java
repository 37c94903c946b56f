// Stand-in for Cloud Firestore's FieldValue (firebase-firestore): arrayUnion, applied by the
// in-process store (see FirebaseFirestore) when a write puts it in a field: each element not
// already in the field's array is appended; a field that is missing or not an array becomes an
// array of the elements.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class FieldValue {
    private final List<Object> elements;

    private FieldValue(List<Object> elements) {
        this.elements = elements;
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue((List<Object>) FirebaseFirestore.toStored(elements));
    }

    Object applyTo(Object current) {
        List<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : elements) {
            boolean present = false;
            for (Object existing : result)
                present |= FirebaseFirestore.valuesEqual(existing, element);
            if (!present)
                result.add(element);
        }
        return result;
    }
}
