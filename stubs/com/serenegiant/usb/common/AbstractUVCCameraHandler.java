// Stand-in for a USB camera library's camera handler (stubs/, see README): its listener types,
// and doCrash, which throws an uncaught exception on the camera's thread after the given time.
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {
    public interface OnCaptureListener {
        void onCaptureResult(String path);
    }

    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] frame);
    }

    public void doCrash(long timeInMS) {
        new Thread(() -> {
            try {
                Thread.sleep(timeInMS);
            } catch (InterruptedException e) {
                return;
            }
            throw new IllegalStateException("camera crash requested after " + timeInMS + " ms");
        }, "UVCCamera").start();
    }
}
