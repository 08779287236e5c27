// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path into FirebaseDatabase's in-process tree.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * No key is checked here, while Firebase throws on a path holding '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void setValue(Object value) {
        database.write(Collections.singletonMap(path, toTree(value)), null);
    }

    // Each key is a path below this reference; all the writes are applied together.
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        // Overlapping paths are applied one after another here, where Firebase rejects such an
        // update.
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(join(path, e.getKey()), toTree(e.getValue()));
        }
        database.write(writes, listener == null ? null : new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    private static List<String> join(List<String> base, String relative) {
        List<String> result = new ArrayList<>(base);
        for (String key : relative.split("/")) {
            if (!key.isEmpty()) result.add(key);
        }
        return Collections.unmodifiableList(result);
    }

    // The stored form of a value: String, Boolean, Long or Double leaves and maps of them; an
    // object is stored as its public fields and getters, less those marked @Exclude. Null values
    // and empty maps are dropped.
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float
                    ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        Map<String, Object> properties = new HashMap<>();
        // Any key type is turned into a string here, where Firebase throws on a map whose keys are
        // not strings.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                properties.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            // A List takes this branch too and is stored by its getters (isEmpty gives an "empty"
            // property), not as children keyed 0, 1, 2 as in Firebase.
            readProperties(value, properties);
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) map.put(e.getKey(), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static void readProperties(Object bean, Map<String, Object> properties) {
        try {
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                    properties.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0
                        || m.getReturnType() == void.class || Modifier.isStatic(m.getModifiers())
                        || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                        m.invoke(bean));
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read " + bean.getClass().getName(), e);
        }
    }
}
