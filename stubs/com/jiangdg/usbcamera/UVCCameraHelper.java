// Stand-in for a USB (UVC) camera library's helper (stubs/, see README); the camera is a device
// that cannot be had here. It listens for the system's USB attach/detach broadcasts, reports the
// devices already connected, and opens the camera once UsbManager grants permission. The host
// hands it 640x480 NV21 frames with deliverFrame, which reach the preview listener while the
// camera is open.
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

public class UVCCameraHelper {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    private static final String ACTION_USB_PERMISSION = "com.jiangdg.usbcamera.USB_PERMISSION";
    private static UVCCameraHelper instance;

    private final AbstractUVCCameraHandler cameraHandler = new AbstractUVCCameraHandler() {
    };
    private int frameFormat = FRAME_FORMAT_MJPEG;
    private int jpgQuality = 100;
    private Activity activity;
    private OnMyDevConnectListener listener;
    private AbstractUVCCameraHandler.OnPreViewResultListener previewListener;
    private BroadcastReceiver usbReceiver;
    private boolean opened;
    private boolean previewing;

    private UVCCameraHelper() {
    }

    public static UVCCameraHelper getInstance(int width, int height) {
        if (instance == null) {
            instance = new UVCCameraHelper();
        }
        return instance;
    }

    public void setDefaultFrameFormat(int format) {
        // The format is only stored and read back here, whereas the library uses it to choose the
        // camera's stream mode.
        frameFormat = format;
    }

    public int getDefaultFrameFormat() {
        return frameFormat;
    }

    public void setJpgQuality(int quality) {
        jpgQuality = quality;
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        previewListener = listener;
    }

    private UsbManager usbManager() {
        return (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    public void registerUSB() {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttachDev(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    listener.onDettachDev(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openCamera(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        activity.registerReceiver(usbReceiver, filter);
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            listener.onAttachDev(device);
        }
    }

    public void unregisterUSB() {
        if (usbReceiver != null) {
            activity.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    public void requestPermission(UsbDevice device) {
        if (usbManager().hasPermission(device)) {
            openCamera(device);
        } else {
            usbManager().requestPermission(device, PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Unlike the library, which opens the device and starts its preview before reporting the
     * connection, this only sets the flags and reports success at once, so isCameraOpened is true
     * with no device opened.
     */
    private void openCamera(UsbDevice device) {
        opened = true;
        previewing = true;
        listener.onConnectDev(device, true);
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /**
     * Only stops frames reaching the preview listener, whereas the library halts the device's own
     * preview.
     */
    public void stopPreview() {
        previewing = false;
    }

    public void closeCamera() {
        opened = false;
        previewing = false;
    }

    public void release() {
        closeCamera();
        instance = null;
    }

    public AbstractUVCCameraHandler getCameraHandler() {
        return cameraHandler;
    }

    /** Host side: the camera hands the preview listener one 640x480 NV21 frame. */
    public void deliverFrame(byte[] frame) {
        if (previewing && previewListener != null) {
            previewListener.onPreviewResult(frame);
        }
    }

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }
}
