// Stand-in for React Native's WritableMap (stubs/, see README).
package com.facebook.react.bridge;

public interface WritableMap {
    void putInt(String key, int value);

    void putString(String key, String value);
}
