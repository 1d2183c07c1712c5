// Stand-in for React Native's ReactContextBaseJavaModule (stubs/, see README).
package com.facebook.react.bridge;

/**
 * Unlike React Native's class, this offers no getCurrentActivity.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
