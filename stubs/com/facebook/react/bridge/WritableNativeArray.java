// Stand-in for React Native's WritableNativeArray (stubs/, see README): holds real values.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements ReadableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    void add(Object value) {
        values.add(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    /**
     * Nested maps stay WritableNativeMap objects, unlike React Native, which gives HashMaps.
     */
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
