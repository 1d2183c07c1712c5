package com.callania;

import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.github.kevinejohn.keyevent.KeyEventModule;

/**
 * Hosts the React Native screen registered as "DAT". It forces the legacy non-Fabric renderer
 * through its own delegate and routes hardware key presses to the key-event module once that
 * module exists.
 */
public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "DAT";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivity.NonFabricDelegate(this, getMainComponentName());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Until the key-event module has an instance, keys take the normal Android path.
    if (KeyEventModule.getInstance() == null) {
      return super.dispatchKeyEvent(event);
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      KeyEventModule.getInstance().onKeyDownEvent(event.getKeyCode(), event);
      // Returning true consumes key-down and key-up events, so default Activity handling such as
      // Back never sees them; other actions fall through to super.
      return true;
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      KeyEventModule.getInstance().onKeyUpEvent(event.getKeyCode(), event);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
  public static class NonFabricDelegate extends ReactActivityDelegate {
    public NonFabricDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      ReactRootView rootView = new ReactRootView(getContext());
      // Disables Fabric on the root view so the screen renders with the older UI manager.
      rootView.setIsFabric(false);
      return rootView;
    }
  }

}
