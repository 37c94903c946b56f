// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), here a small working
// document database inside the app's process: no Firebase project, no Google server.
//
// - Every getInstance() shares one static store: full document path ("extension/b1/pages/x")
//   -> fields. Sub-collections live under a document's path and outlive its deletion, as in
//   Firestore. A collection lists its documents in document-id order.
// - Values are stored as Firestore stores them: Integer/Short/Byte become Long, Float becomes
//   Double, java.util.Date becomes com.google.firebase.Timestamp, maps and lists are copied
//   deeply; reads hand out copies. Other value types are refused (IllegalArgumentException).
// - Every operation is applied at once and answered with an already finished Task
//   (Tasks.forResult / Tasks.forException); listeners added without an executor therefore run
//   on the main looper, through the Task API's default executor.
// - update() keys are top-level field names (no dotted field paths); update() on a missing
//   document fails with FirebaseFirestoreException (NOT_FOUND). Ids must be non-empty single
//   path segments: "" or a path with '/' throws IllegalArgumentException.
//
// Seed: the store starts with the documents of the JSON file named by the system property
// "firestore.seed" (default "stubs/firestore-seed.json", relative to the working directory);
// a missing file means an empty database. Shape:
//   { "<collection path>": { "<document id>": { "<field>": <value>, ... }, ... }, ... }
// where a collection path may be a sub-collection ("devices/<id>/browser"). JSON strings,
// booleans, null, objects and arrays keep their type, whole numbers become Long, others Double,
// and an object with exactly the keys "seconds" and "nanoseconds" becomes a Timestamp.
// Tests: reset() empties the store and loads the seed file again (set the property first to
// use another file, or a missing one for an empty store).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {
    public static final String SEED_PROPERTY = "firestore.seed";
    public static final String DEFAULT_SEED = "stubs/firestore-seed.json";

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final TreeMap<String, Map<String, Object>> DOCUMENTS = new TreeMap<>();
    private static final Random RANDOM = new Random();
    private static boolean seeded;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        synchronized (DOCUMENTS) {
            if (!seeded)
                loadSeed();
        }
        return INSTANCE;
    }

    public CollectionReference collection(String collectionId) {
        return new CollectionReference(checkId(collectionId));
    }

    /** For tests: drops every document and loads the seed file again. */
    public static void reset() {
        synchronized (DOCUMENTS) {
            DOCUMENTS.clear();
            loadSeed();
        }
    }

    // ---- store, used by the references and queries of this package ----

    static Map<String, Object> read(String path) {
        synchronized (DOCUMENTS) {
            Map<String, Object> data = DOCUMENTS.get(path);
            return data == null ? null : copyMap(data);
        }
    }

    /** The documents directly in the collection, id -> copy of the fields, in id order. */
    static Map<String, Map<String, Object>> list(String collectionPath) {
        String prefix = collectionPath + "/";
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        synchronized (DOCUMENTS) {
            for (Map.Entry<String, Map<String, Object>> e
                    : DOCUMENTS.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
                String id = e.getKey().substring(prefix.length());
                if (id.indexOf('/') < 0)
                    result.put(id, copyMap(e.getValue()));
            }
        }
        return result;
    }

    /** Writes the changes over existing (null: a new document), FieldValue sentinels applied. */
    static void write(String path, Map<String, Object> existing, Map<String, ?> changes) {
        Map<String, Object> data = existing == null ? new LinkedHashMap<>() : existing;
        for (Map.Entry<String, ?> e : changes.entrySet()) {
            Object value = e.getValue();
            if (value instanceof FieldValue)
                data.put(e.getKey(), ((FieldValue) value).applyTo(data.get(e.getKey())));
            else
                data.put(e.getKey(), toStored(value));
        }
        synchronized (DOCUMENTS) {
            DOCUMENTS.put(path, data);
        }
    }

    static void remove(String path) {
        synchronized (DOCUMENTS) {
            DOCUMENTS.remove(path);
        }
    }

    static Object lock() {
        return DOCUMENTS;
    }

    static String checkId(String id) {
        if (id == null || id.isEmpty() || id.indexOf('/') >= 0)
            throw new IllegalArgumentException("Invalid path segment \"" + id
                    + "\": ids must be non-empty and without '/' in this stand-in");
        return id;
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- values ----

    static Object toStored(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof String || value instanceof Timestamp)
            return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof Date)
            return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put((String) e.getKey(), toStored(e.getValue()));
            return map;
        }
        if (value instanceof List || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value))
                list.add(toStored(o));
            return list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) toStored(map);
    }

    /** Firestore's order: null, booleans, numbers, timestamps, strings, then the rest. */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0)
            return rank;
        if (a instanceof Long && b instanceof Long)
            return Long.compare((Long) a, (Long) b);
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean)
            return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Timestamp)
            return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return compareValues(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    // ---- seed ----

    private static void loadSeed() {
        seeded = true;
        File file = new File(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        if (!file.isFile())
            return;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> c = root.keys(); c.hasNext(); ) {
                String collection = c.next();
                JSONObject docs = root.getJSONObject(collection);
                for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String id = d.next();
                    DOCUMENTS.put(collection + "/" + checkId(id),
                            (Map<String, Object>) fromJson(docs.getJSONObject(id)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read Firestore seed " + file, e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL)
            return null;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            if (o.length() == 2 && o.has("seconds") && o.has("nanoseconds"))
                return new Timestamp(o.getLong("seconds"), o.getInt("nanoseconds"));
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++)
                list.add(fromJson(a.get(i)));
            return list;
        }
        if (json instanceof Integer || json instanceof Long)
            return ((Number) json).longValue();
        if (json instanceof Number)
            return ((Number) json).doubleValue();
        return json;
    }
}
