// Stand-in for React Native's feature flags (stubs/, see README).
package com.facebook.react.config;

public class ReactFeatureFlags {
    public static boolean useTurboModules = false;
}
