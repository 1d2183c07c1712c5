/*
 * Lets JavaScript control a face camera view by its React tag. Each call resolves the tag through
 * findView against whichever activity is current at that moment, then passes the arguments to the
 * view, so calls only take effect while that activity holds the view. The two promise methods
 * differ on a missing view: isCameraOpened answers false, while saveCurrentFrame rejects. When the
 * view is found, saveCurrentFrame hands its promise to the view, which then settles it.
 */
package com.callania;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed to JavaScript as "UvcCamera". Each method drives the RNCSTMCamera view whose React tag is
 * given; the view is found by that id in the current activity, and a missing view is ignored, or
 * rejects E_CAMERA_UNAVAILABLE where a promise waits.
 */
public class UvcCameraModule extends ReactContextBaseJavaModule {

    public UvcCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UvcCamera";
    }

    /**
     * A React tag serves as the Android view id here. The result is null when there is no current
     * activity or no view with that id, and null is what each caller checks for.
     */
    private FaceCameraView findView(int tag) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        return activity != null ? activity.findViewById(tag) : null;
    }

    @ReactMethod
    public void configure(int tag, boolean collecting, String saveDir, int timeoutSeconds, int targetCount, float threshold) {
        FaceCameraView view = findView(tag);
        if (view != null) {
            view.configure(collecting, saveDir, timeoutSeconds, targetCount, threshold);
        }
    }

    @ReactMethod
    public void setJpgQuality(int tag, int jpgQuality) {
        FaceCameraView view = findView(tag);
        if (view != null) {
            view.setJpgQuality(jpgQuality);
        }
    }

    @ReactMethod
    public void triggerCrash(int tag, int timeInMS) {
        FaceCameraView view = findView(tag);
        if (view != null) {
            view.triggerCrash(timeInMS);
        }
    }

    @ReactMethod
    public void clearFrame(int tag) {
        FaceCameraView view = findView(tag);
        if (view != null) {
            view.clearFrame();
        }
    }

    @ReactMethod
    public void isCameraOpened(int tag, Promise promise) {
        FaceCameraView view = findView(tag);
        // A missing view and a closed camera both resolve false, so JavaScript cannot tell them
        // apart from this call.
        promise.resolve(view != null && view.isCameraOpened());
    }

    @ReactMethod
    public void saveCurrentFrame(int tag, String path, Promise promise) {
        FaceCameraView view = findView(tag);
        if (view != null) {
            view.saveCurrentFrame(path, promise);
        } else {
            promise.reject("E_CAMERA_UNAVAILABLE", "No camera view with tag " + tag);
        }
    }
}
