package com.callania;

import com.callania.faceid.FaceIdModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/**
 * The app's start under Robolectric (README): Robolectric creates MainApplication from the
 * manifest, MainActivity is set up and resumed, and then this plays the part of the app's
 * JavaScript: it lists what the React instance registered, and calls FaceId.initModel on the
 * model file (-Dmodel) and FaceId.recognize on the image file (-Dimage).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager instanceManager = application.getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext reactContext = instanceManager.getCurrentReactContext();
        for (NativeModule module : reactContext.getNativeModules()) {
            System.out.println("native module: " + module.getName());
        }
        for (ViewManager viewManager : instanceManager.getOrCreateViewManagers(reactContext)) {
            System.out.println("view manager: " + viewManager.getName());
        }
        FaceIdModule faceId = reactContext.getNativeModule(FaceIdModule.class);
        faceId.initModel(System.getProperty("model"), "", 112, 0.7f, 1f, new Printer("FaceId.initModel"));
        faceId.recognize(System.getProperty("image"), 0.7f, new Printer("FaceId.recognize"));
    }

    /** Prints what a promise answers, as the JavaScript side would see it. */
    private static class Printer implements Promise {
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        public void resolve(Object value) {
            if (value instanceof WritableNativeMap) {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).toHashMap().entrySet()) {
                    Object item = entry.getValue();
                    text.append(' ').append(entry.getKey()).append('=')
                            .append(item instanceof int[] ? Arrays.toString((int[]) item) : item);
                }
                value = "{" + text + " }";
            }
            System.out.println(call + " resolved: " + value);
        }

        public void reject(String code, String message) {
            System.out.println(call + " rejected: " + code + " " + message);
        }

        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }

        public void reject(String code, String message, WritableMap userInfo) {
            reject(code, message);
        }

        public void reject(Throwable throwable) {
            reject(null, throwable.getMessage());
        }
    }
}
