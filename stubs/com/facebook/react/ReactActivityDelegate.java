// Stand-in for React Native's ReactActivityDelegate (stubs/, see README): creates the root view,
// starts the main component on it, sets it as content and forwards the host lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Context getContext() {
        return activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    void onCreate() {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
        activity.setContentView(rootView);
    }

    void onResume() {
        getReactInstanceManager().onHostResume(activity);
    }

    void onPause() {
        getReactInstanceManager().onHostPause();
    }

    void onDestroy() {
        getReactInstanceManager().onHostDestroy();
    }
}
