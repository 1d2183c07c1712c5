package com.callania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reaches the running app as its JavaScript does, and records what a promise answers. */
public final class TestApp {
    public static ReactApplicationContext react() {
        // ML Kit's manifest provider, which Robolectric does not start, does this on a device.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    public static <T extends NativeModule> T module(Class<T> moduleClass) {
        return react().getNativeModule(moduleClass);
    }

    /** The payloads of the events emitted to JS under this name, in order, as maps. */
    public static List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map.Entry<String, Object> event : react().jsEvents) {
            if (event.getKey().equals(name)) {
                found.add(((WritableNativeMap) event.getValue()).toHashMap());
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Writes a PNG: a plain face of one colour in the box on a plain background (no box: no face). */
    public static String png(java.io.File file, int width, int height, int background, int face, android.graphics.Rect box)
            throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        for (int y = box == null ? height : box.top; y < height && y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                bitmap.setPixel(x, y, face);
            }
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Forgets the shared FaceRecognizer (model, faces, threshold), as a new process would. */
    public static void resetFaceRecognizer() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = app.face.FaceRecognizer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the action with System.exit refused; answers the status it asked for, or null. */
    public static Integer exitStatusOf(Runnable action) {
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException refused) {
            // the refused exit, thrown out of the action
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    public static class Answer implements Promise {
        public boolean settled;
        public Object value;
        public String code;
        public String message;

        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return ((WritableNativeMap) value).toHashMap();
        }

        public void resolve(Object value) {
            settled = true;
            this.value = value;
        }

        public void reject(String code, String message) {
            settled = true;
            this.code = code;
            this.message = message;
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
