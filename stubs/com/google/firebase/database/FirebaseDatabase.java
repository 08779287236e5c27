// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served here): one in-process tree that holds only what is written to it; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    // null, a String/Boolean/Long/Double leaf or a TreeMap of children; a write copies the maps on
    // its path instead of changing them, so a value handed to a snapshot never changes afterwards.
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // The listener first gets the value as it is now, then every change of it.
    synchronized void addListener(List<String> path, ValueEventListener listener) {
        registrations.add(new Registration(path, listener));
        post(listener, valueAt(root, path));
    }

    // Applies the writes (path -> tree value, null removes) in order, tells the listeners whose
    // value changed, then runs onDone.
    synchronized void write(Map<List<String>, Object> writes, Runnable onDone) {
        Object newRoot = root;
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
            newRoot = put(newRoot, w.getKey(), 0, w.getValue());
        }
        for (Registration r : registrations) {
            Object before = valueAt(root, r.path);
            Object after = valueAt(newRoot, r.path);
            if (before == null ? after != null : !before.equals(after)) {
                post(r.listener, after);
            }
        }
        root = newRoot;
        if (onDone != null) {
            mainHandler.post(onDone);
        }
    }

    private void post(final ValueEventListener listener, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // A node left without children is removed, as Firebase keeps no empty nodes.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<String, Object>((Map<String, Object>) node) : new TreeMap<String, Object>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
