package com.callania;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes FaceCameraView to JavaScript as the native component "RNCSTMCamera" and creates a new
 * view for each mounted instance.
 */
public class UvcCameraViewManager extends SimpleViewManager<FaceCameraView> {
    /**
     * getName returns this string, and JavaScript must ask for the component by exactly this name.
     */
    public static final String REACT_CLASS = "RNCSTMCamera";
    private static final String TAG = "UvcCameraViewManager";
    public static final String ComponentTag = "RNCSTMCamera";
    public final int CAPTURE_COMMAND = 1111;
    ReactApplicationContext mCallerContext;

    public UvcCameraViewManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public FaceCameraView createViewInstance(ThemedReactContext reactContext) {
        // Each view uses the themed per-instance context, not the stored application context.
        return new FaceCameraView(reactContext);
    }
}
