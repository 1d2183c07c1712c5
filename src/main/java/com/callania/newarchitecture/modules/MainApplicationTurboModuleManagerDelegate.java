/*
 * The nested DelegateFactory builds the delegate, and the app's native module library is loaded
 * the first time the base class asks for extra libraries; initHybrid and canCreateTurboModule are
 * implemented in that native code.
 */
package com.callania.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Class responsible to load the TurboModules. This class has native methods and needs a
 * corresponding C++ implementation/header file to work correctly.
 */
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

  /**
   * volatile combined with the synchronized loader below ensures the library loads once per
   * process, even when several delegates are created.
   */
  private static volatile boolean soLibsLoaded = false;

  protected MainApplicationTurboModuleManagerDelegate(ReactApplicationContext context, List<ReactPackage> packages) {
    super(context, packages);
  }

  @Override
  protected native HybridData initHybrid();

  native boolean canCreateTurboModule(String moduleName);

  @Override
    protected synchronized void maybeLoadOtherSoLibraries() {
    if (!soLibsLoaded) {
      // The flag is set only after loadLibrary returns, so a failed load is retried on the next
      // call.
      SoLoader.loadLibrary("dat_appmodules");
      soLibsLoaded = true;
    }
  }

  public static class DelegateFactory extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages) {
        return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }
}
