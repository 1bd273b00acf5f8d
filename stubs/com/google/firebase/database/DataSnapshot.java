// Stand-in for Firebase Realtime Database (com.google.firebase.database): in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.Map;

/** The key and value of one place in the tree at the time of an event. */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A stored map becomes an instance of the class, its entries set on the public fields of the same name. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) return valueType.cast(value);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + valueType.getName());
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    Field f = valueType.getField(String.valueOf(e.getKey()));
                    f.set(object, e.getValue());
                } catch (NoSuchFieldException ignored) {
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Can't convert to " + valueType.getName() + ": " + e);
        }
    }
}
