package com.callania;

import android.app.Application;
import android.content.Context;

import com.callania.utils.MonitoringReactPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.soloader.SoLoader;

import java.util.List;

import flipper.FlipperInitializer;
import secondary.SecondaryReactPackage;
import tertiary.TertiaryReactPackage;

/**
 * Application entry point that owns the single ReactNativeHost. The host turns off developer
 * support, adds four app-level packages after the autolinked ones, and loads the JavaScript entry
 * module "index". onCreate disables TurboModules and initialises SoLoader before asking the host
 * for its instance manager.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // PackageList supplies the autolinked packages, and the four added below follow them in
          // registration order.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new AppPackage());
          packages.add(new SecondaryReactPackage());
          packages.add(new TertiaryReactPackage());
          packages.add(new MonitoringReactPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };
  public MainApplication() {
    new FlipperInitializer(this);
  }


  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The flag is set before the instance manager is requested at the end of onCreate, so the
    // instance that call creates is built without TurboModules.
    ReactFeatureFlags.useTurboModules = false;
    SoLoader.init(this, /* native exopackage */ false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
