// Stand-in for Firebase Realtime Database (com.google.firebase.database): in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A place in the tree. Listeners are called on the main thread, as with the real database: a
 * child's setValue tells its parent's listeners, and a listener added later gets the children that
 * already exist.
 */
public class DatabaseReference {

    static final class Node {
        Object value;
        final Map<String, Node> children = new LinkedHashMap<>();
        final List<ChildEventListener> listeners = new ArrayList<>();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final FirebaseDatabase database;
    private final String key;
    private final Node node;
    private final Node parent;

    DatabaseReference(FirebaseDatabase database, String key, Node node, Node parent) {
        this.database = database;
        this.key = key;
        this.node = node;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public DatabaseReference child(String path) {
        DatabaseReference ref = this;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            synchronized (database) {
                Node next = ref.node.children.get(part);
                if (next == null) {
                    next = new Node();
                    ref.node.children.put(part, next);
                }
                ref = new DatabaseReference(database, part, next, ref.node);
            }
        }
        return ref;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        List<DataSnapshot> existing = new ArrayList<>();
        synchronized (database) {
            node.listeners.add(listener);
            for (Map.Entry<String, Node> e : node.children.entrySet()) {
                if (e.getValue().value != null) existing.add(new DataSnapshot(e.getKey(), e.getValue().value));
            }
        }
        for (DataSnapshot snapshot : existing) MAIN.post(() -> listener.onChildAdded(snapshot, null));
        return listener;
    }

    /** No more events reach this listener here. */
    public void removeEventListener(ChildEventListener listener) {
        synchronized (database) {
            node.listeners.remove(listener);
        }
    }

    /** Stores the value (an object is kept as the map of its public fields) and tells the parent's listeners. */
    public void setValue(Object value) {
        Object stored = toTree(value);
        List<ChildEventListener> listeners;
        boolean added;
        synchronized (database) {
            added = node.value == null;
            node.value = stored;
            listeners = parent == null ? new ArrayList<>() : new ArrayList<>(parent.listeners);
        }
        DataSnapshot snapshot = new DataSnapshot(key, stored);
        for (ChildEventListener l : listeners) {
            MAIN.post(() -> {
                if (added) l.onChildAdded(snapshot, null);
                else l.onChildChanged(snapshot, null);
            });
        }
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Map || value instanceof List) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field f : value.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                map.put(f.getName(), f.get(value));
            } catch (IllegalAccessException ignored) {
            }
        }
        return map;
    }
}
