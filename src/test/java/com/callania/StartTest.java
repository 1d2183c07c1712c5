/*
 * Boots the whole app under Robolectric and checks how React Native is wired: which native modules
 * and view managers are registered and in what order, which root view the main activity shows, and
 * whether host lifecycle calls reach the React context. The second test sends key events through
 * the activity and checks which are consumed and which reach JavaScript as emitted events,
 * including when the key event module's shared instance is gone.
 */
package com.callania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;
import com.github.kevinejohn.keyevent.KeyEventModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersPackagesInOrderAndShowsDatOnNonFabricRoot() {
        // Robolectric builds the application class named in the manifest, so this confirms the
        // tests run inside MainApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        List<String> names = new ArrayList<>();
        for (NativeModule module : TestApp.react().getNativeModules()) {
            names.add(module.getName());
        }
        // The order is registration order: the instance manager goes through the packages in the
        // order the application lists them.
        assertEquals(List.of("KeyEventModule", "UvcCamera", "DatCommon", "FaceId", "MonitoringService"), names);
        List<ViewManager> managers = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getOrCreateViewManagers(TestApp.react());
        // The camera view manager must come first among the view managers.
        assertEquals("RNCSTMCamera", managers.get(0).getName());

        // setup() takes the activity through create, start, resume and visible, so the root view
        // exists and the host has resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The delegate's onCreate sets the root view as content, so it is the first child of the
        // content frame.
        ReactRootView root = (ReactRootView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("DAT", root.getJSModuleName());
        assertFalse(root.isFabric());
        // Resuming hands the activity to the React context, which reports it as current.
        assertEquals(controller.get(), TestApp.react().getCurrentActivity());

        List<String> calls = new ArrayList<>();
        TestApp.react().addLifecycleEventListener(new LifecycleEventListener() {
            public void onHostResume() { calls.add("resume"); }
            public void onHostPause() { calls.add("pause"); }
            public void onHostDestroy() { calls.add("destroy"); }
        });
        // Idling runs anything posted to the main looper, so work queued when the listener was
        // added happens before the pause.
        shadowOf(Looper.getMainLooper()).idle();
        // Stop has no host callback, so pause, stop and destroy give three entries, not four.
        controller.pause().stop().destroy();
        assertEquals(List.of("resume", "pause", "destroy"), calls);
    }

    @Test
    public void keyDownAndUpReachJsAndAreConsumedOtherActionsTakeTheDefaultPath() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The ACTION_MULTIPLE repeat event takes the default path, which leaves it unconsumed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2)));
        // Clears the module's static instance by reflection, so dispatch runs as if the module did
        // not exist; it is restored in finally so later tests still have it.
        Field instance = KeyEventModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object module = instance.get(null);
        instance.set(null, null);
        try {
            // With no module to forward to, even a key down falls through unconsumed.
            assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        } finally {
            instance.set(null, module);
        }
        List<Map.Entry<String, Object>> events = TestApp.react().jsEvents;
        // Only the A down and up were emitted; the multiple event and the B press sent nothing.
        assertEquals(2, events.size());
        assertEquals("onKeyDown", events.get(0).getKey());
        assertEquals("onKeyUp", events.get(1).getKey());
        // Numbers come back from the map as doubles, so KEYCODE_A (29) and ACTION_UP (1) are
        // compared as 29.0 and 1.0, with the key's character as pressedKey.
        assertEquals(Map.of("keyCode", (double) KeyEvent.KEYCODE_A, "action", (double) KeyEvent.ACTION_UP, "pressedKey", "a"),
                ((WritableNativeMap) events.get(1).getValue()).toHashMap());
    }
}
