/*
 * Gives React Native the CommonModule bound to a React context.
 */
package secondary;

import com.callania.common.CommonModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers CommonModule ("DatCommon") with React Native; no view managers.
 */
public class SecondaryReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new CommonModule is built on every call, bound to the context passed in, so each React
        // context gets its own instance. Arrays.asList gives a fixed-size list.
        return Arrays.<NativeModule>asList(
                new CommonModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
