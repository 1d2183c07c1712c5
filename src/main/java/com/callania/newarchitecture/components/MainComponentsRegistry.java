/*
 * Registers the app's Fabric components with native code. The fabricjni library is loaded when the
 * class loads, then the ComponentFactory is passed to initHybrid and the returned HybridData is
 * held for the registry's lifetime.
 */
package com.callania.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

import annotations.KeepAnnotation;

@KeepAnnotation
public class MainComponentsRegistry {
    @KeepAnnotation
    private final HybridData mHybridData;

    static {
        SoLoader.loadLibrary("fabricjni");
    }

    @KeepAnnotation
    private MainComponentsRegistry(ComponentFactory componentFactory) {
        mHybridData = initHybrid(componentFactory);
    }

    @KeepAnnotation
    private native HybridData initHybrid(ComponentFactory componentFactory);
  
    @KeepAnnotation
    public static MainComponentsRegistry register(ComponentFactory componentFactory) {
        return new MainComponentsRegistry(componentFactory);
    }
}
