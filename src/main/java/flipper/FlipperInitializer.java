package flipper;

import android.app.Application;

/**
 * Developer tooling hook made with the application. Developer support is off in this app, so it
 * starts nothing.
 */
public class FlipperInitializer {
    public FlipperInitializer(Application application) {
    }
}
