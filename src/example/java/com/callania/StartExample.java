package com.callania;

import com.callania.faceid.FaceIdModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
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
    public void start() throws InterruptedException {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplicationContext reactContext = TestApp.react();
        for (NativeModule module : reactContext.getNativeModules()) {
            System.out.println("native module: " + module.getName());
        }
        for (ViewManager viewManager : application.getReactNativeHost().getReactInstanceManager().getOrCreateViewManagers(reactContext)) {
            System.out.println("view manager: " + viewManager.getName());
        }
        FaceIdModule faceId = reactContext.getNativeModule(FaceIdModule.class);
        TestApp.Answer loaded = new TestApp.Answer(), recognized = new TestApp.Answer();
        faceId.initModel(System.getProperty("model"), "", 112, 0.7f, 1f, loaded);
        print("FaceId.initModel", loaded);
        faceId.recognize(System.getProperty("image"), 0.7f, recognized);
        TestApp.await(() -> recognized.settled);
        print("FaceId.recognize", recognized);
    }

    /** Prints what a promise answered, as the JavaScript side would see it. */
    private static void print(String call, TestApp.Answer answer) {
        if (answer.code != null || answer.message != null) {
            System.out.println(call + " rejected: " + answer.code + " " + answer.message);
            return;
        }
        Object value = answer.value;
        if (value instanceof WritableNativeMap) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : answer.map().entrySet()) {
                Object item = entry.getValue();
                text.append(' ').append(entry.getKey()).append('=').append(item instanceof int[] ? Arrays.toString((int[]) item) : item);
            }
            value = text.append(" }");
        }
        System.out.println(call + " resolved: " + value);
    }
}
