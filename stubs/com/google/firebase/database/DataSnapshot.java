// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): the value at one place of the in-process tree as it was when the event was raised.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    // A fresh copy in the type the indicator names; null when nothing is stored there.
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        Type type = ((ParameterizedType) typeIndicator.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        return (T) convert(value, type);
    }

    // A map's values take the map's value type; a leaf must already be of the asked class.
    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        Type valueType = Object.class;
        Class<?> raw;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            if (Map.class.isAssignableFrom(raw)) {
                valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            }
        } else {
            raw = (Class<?>) type;
        }
        if (value instanceof Map && raw.isAssignableFrom(HashMap.class)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put((String) e.getKey(), convert(e.getValue(), valueType));
            }
            return result;
        }
        return raw.cast(value);
    }
}
