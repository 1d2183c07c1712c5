// Stand-in for React Native's ReactInstanceManager (stubs/, see README). No JS engine runs here:
// building it creates the ReactApplicationContext at once and asks every package for its native
// modules (kept by name) and view managers.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final List<ViewManager> viewManagers = new ArrayList<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext context) {
        return viewManagers;
    }

    void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    void onHostPause() {
        reactContext.onHostPause();
    }

    void onHostDestroy() {
        reactContext.onHostDestroy();
    }
}
