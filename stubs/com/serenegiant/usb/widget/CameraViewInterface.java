// Stand-in for a USB camera library's camera view interface (stubs/, see README).
package com.serenegiant.usb.widget;

import android.view.Surface;

public interface CameraViewInterface {
    void setCallback(Callback callback);

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }
}
