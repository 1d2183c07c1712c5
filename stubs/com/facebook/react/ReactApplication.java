// Stand-in for React Native's ReactApplication (stubs/, see README).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
