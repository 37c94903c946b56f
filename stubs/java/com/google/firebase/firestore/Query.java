// Stand-in for Cloud Firestore's Query (firebase-firestore): equality filters and ordering over
// one collection of the in-process store kept by FirebaseFirestore (see there). As in
// Firestore: numbers compare by value (1 equals 1.0); orderBy leaves out documents without the
// field; equal values are ordered by document id; with no orderBy, results come in id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final String collectionPath;
    private final List<Object[]> filters;   // {field, value}
    private final List<Object[]> orders;    // {field, Direction}

    Query(String collectionPath) {
        this(collectionPath, Collections.emptyList(), Collections.emptyList());
    }

    private Query(String collectionPath, List<Object[]> filters, List<Object[]> orders) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.toStored(value)});
        return new Query(collectionPath, more, orders);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(collectionPath, filters, more);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.list(collectionPath).entrySet()) {
            if (matches(e.getValue()))
                documents.add(new DocumentSnapshot(e.getKey(), e.getValue()));
        }
        if (!orders.isEmpty()) {
            final boolean lastDescending = orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
            documents.sort((a, b) -> {
                for (Object[] order : orders) {
                    int c = FirebaseFirestore.compareValues(a.data.get(order[0]), b.data.get(order[0]));
                    if (c != 0)
                        return order[1] == Direction.DESCENDING ? -c : c;
                }
                int c = a.getId().compareTo(b.getId());
                return lastDescending ? -c : c;
            });
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0]) || !FirebaseFirestore.valuesEqual(data.get(filter[0]), filter[1]))
                return false;
        }
        for (Object[] order : orders) {
            if (!data.containsKey(order[0]))
                return false;
        }
        return true;
    }
}
