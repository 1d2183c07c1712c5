// Stand-in for React Native's Arguments (stubs/, see README): turns Java values into bridge
// values; numbers become double, nested maps become maps, other values are kept as they are.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
    public static WritableNativeMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap nativeMap = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.put(entry.getKey(), toBridgeValue(entry.getValue()));
        }
        return nativeMap;
    }

    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object arg : args) {
            array.add(toBridgeValue(arg));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object toBridgeValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        return value;
    }
}
