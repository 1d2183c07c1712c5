/*
 * Hosts a 640x480 USB camera preview under a face overlay as a React Native view, and runs timed
 * face-collection sessions on its frames. On host resume it registers USB monitoring and a
 * preview-frame listener; attach events either store a different camera type and restart the app,
 * or emit a "camera" event and request permission. After configure starts a session, frames go to
 * FaceRecognizer one at a time, no sooner than 250 ms after the previous result, and
 * handleFaceResult counts the results and keeps a best one. A session ends when the match count
 * reaches targetCount, saving that frame on a single-thread executor, or on timeout, reporting the
 * best result; both emit "faceIdSuccess". Outside detection, frames are only kept in lastFrame for
 * saveCurrentFrame.
 */
package com.callania;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import app.face.FaceRecognizer;
import app.face.Recognition;
import app.face.RecognizerUtils;
import codec.EmbeddingCodec;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceCameraView extends FrameLayout implements LifecycleEventListener {
    /**
     * Kept as its concrete type because drawOverlay reads its width and height for scaling;
     * cameraView refers to the same object through the library interface.
     */
    private final UVCCameraTextureView textureView;
    private CameraViewInterface cameraView;
    private GraphicOverlay graphicOverlay;
    private UVCCameraHelper cameraHelper;
    private ThemedReactContext reactContext;
    /**
     * Stays true until onHostResume finds a current activity and registers USB monitoring, so a
     * resume without an activity is retried on the next one.
     */
    private Boolean registerPending = true;
    /**
     * Set when an attach is accepted and cleared on detach, so repeated attach callbacks for one
     * connection emit no second event and request no second permission.
     */
    private Boolean deviceAttached = false;
    // CPU detect + CPU encode/save (YUV NV21 -> JPEG)
    private boolean detecting = false;
    /**
     * True from configure(true, ...) until the target count is reached or the timeout fires;
     * frames go to recognition only while it is set.
     */
    private boolean collecting = false;
    /**
     * Compared with whole seconds elapsed since startTimeSeconds, not milliseconds.
     */
    private int timeoutSeconds = 0;
    private int targetCount = 5;
    private long startTimeSeconds = 0;
    /**
     * Counts matched results in the current session; reset by configure.
     */
    private int successCount = 0;
    private String cameraType = "";
    private int jpgQuality = 100;
    private String saveDir;
    /**
     * Holds the lowest-distance unmatched result, or the latest match before the target is
     * reached; this is what a timeout reports.
     */
    private Recognition bestResult = null;
    /**
     * Counts every result, null ones included, and is reported as "takens".
     */
    private int takenCount = 0;
    /**
     * Latest frame seen while idle or while a detection is running; null after a detach,
     * clearFrame or a successful saveCurrentFrame.
     */
    private byte[] lastFrame = null;
    /**
     * Passed to FaceRecognizer as its distance threshold by configure; 0.7 is restored whenever
     * collecting is turned off.
     */
    private float threshold = 0.7f;

    public FaceCameraView(ThemedReactContext context) {
        super(context);

        // Registering as a lifecycle listener is what makes onHostResume perform the USB setup;
        // the constructor opens nothing.
        reactContext = context;
        reactContext.addLifecycleEventListener(this);

        View inflatedView = inflate(reactContext, R.layout.texture_view, this);
        graphicOverlay = inflatedView.findViewById(R.id.graphic_overlay);
        textureView = inflatedView.findViewById(R.id.camera_view);
        cameraView = textureView;
        cameraView.setCallback(this.surfaceCallback);

        // The 640x480 size matches the dimensions hard-coded in saveJpeg and drawOverlay.
        cameraHelper = UVCCameraHelper.getInstance(640, 480);
        cameraType = getCameraType();
        // The type is read once here from preferences, so a change only takes effect after the
        // restart that switchCameraType triggers; "webCam" selects YUYV and any other value MJPEG.
        if ("webCam".equals(cameraType))
        {
            cameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_YUYV);

        } else
        {
            cameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_MJPEG);

        }
    }

    /**
     * Bound to the main looper so overlay drawing and the success event run on the UI thread even
     * when requested from the executor or the detection task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last recognition result, not of its start; the preview listener measures its 250
     * ms gap from here.
     */
    private long lastDetectTime = 0L;

    /**
     * Synchronized on this view, like the timeout block in the preview listener, so only one of
     * the two can end a session. Clearing detecting lets the next eligible frame start a new
     * detection. Example with targetCount 3: if results 2, 4 and 5 are matches, the fifth result
     * brings successCount to 3, stops collecting and is the frame that gets saved. Unmatched
     * distances 0.9, then 0.8, then 0.85 leave bestResult at 0.8.
     */
    private synchronized void handleFaceResult(Recognition result) {
        detecting = false;

        lastDetectTime = System.currentTimeMillis();

        takenCount++;

        if (result != null) {
            if (result.isMatched()) {
                successCount++;

                // Only the result that brings the count to exactly targetCount is saved; earlier
                // matches only replace bestResult.
                if (successCount == targetCount) {

                    collecting = false;
                    bestResult = null;

                    // Save image on CPU worker thread (off main / off capture)
                    executor.execute(() -> saveBestFace(result));

                    // Requests an overlay clear, which goes through the same 100 ms throttle as
                    // any overlay update.
                    postOverlay(null);
                } else {
                    bestResult = result;
                }
            } else // not match
            {
                // Among unmatched results the smaller distance wins; a null result changes nothing
                // but still counts as taken.
                if (bestResult == null || bestResult.getDistance() > result.getDistance())
                    bestResult = result;
            }

        }

        Log.d("UvcCameraView", result != null ? result.toString() : "FaceID result is null");
    }

    /**
     * This runs on the single-thread executor, so saves finish in submission order. The event is
     * posted back to the main looper only after the save, with an empty fileName if nothing was
     * written; an exception is logged and sends no event.
     */
    private void saveBestFace(Recognition result) {
        try {
            byte[] frame = result.getImageBytes();

            if (frame != null) {
                String fileName = saveDir + "/" + buildFileName(result.getDistance());
                boolean saved = saveJpeg(frame, fileName);

                handler.post(() -> emitFaceSuccess(saved ? fileName : "", result));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main looper after the executor's save. "result" is always true here, the
     * embedding is encoded or sent as an empty string, and nothing is emitted without an active
     * React instance.
     */
    private void emitFaceSuccess(String path, Recognition result) {
        Map<String, Object> data = new HashMap<>();

        data.put("takens", takenCount);

        data.put("successCount", successCount);

        data.put("fileName", path);
        data.put("result", true);
        data.put("distance", result.getDistance());
        data.put("bbox", RecognizerUtils.rectToArray(result.getLocation()));
        data.put("embedding", result.getEmbedding() != null ? EmbeddingCodec.encode(result.getEmbedding()) : "");
        if (reactContext != null && reactContext.hasActiveReactInstance()) {
            reactContext
                    .getJSModule(
                            DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("faceIdSuccess", Arguments.makeNativeMap(data));
        }
    }

    /**
     * One worker thread, so saves run one after another in submission order; it is shut down in
     * onHostDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Timeout report, run inline in the preview callback while holding the view's lock, so the
     * JPEG save happens there rather than on the executor. A null result emits a failure event; a
     * result with image bytes is saved and reported with its own isMatched; a result without image
     * bytes emits nothing and is only logged. The overlay clear is requested in every case.
     */
    private void emitFaceResult(Recognition result) {

        if (result != null) {
            byte[] frame = result.getImageBytes();
            if (frame != null) {
                String fileName = saveDir + "/" + buildFileName(result.getDistance());                
                boolean saved = saveJpeg(frame, fileName);

                Map<String, Object> data = new HashMap<>();

                data.put("takens", takenCount);

                data.put("successCount", successCount);
                data.put("fileName", saved ? fileName : "");
                data.put("result", result.isMatched());
                data.put("distance", result.getDistance());
                data.put("bbox", result.getLocation() != null
                        ? RecognizerUtils.rectToArray(result.getLocation())
                        : null);
                data.put("embedding", result.getEmbedding() != null ? EmbeddingCodec.encode(result.getEmbedding()) : "");

                reactContext
                        .getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("faceIdSuccess", Arguments.makeNativeMap(data));
            }

            Log.d("UvcCameraView", result.toString());

        } else {
            Map<String, Object> data = new HashMap<>();

            data.put("takens", takenCount);

            data.put("successCount", successCount);
            data.put("fileName", "");
            data.put("result", false);
            // 9999 is the distance sent when no result was recognized during the session.
            data.put("distance", 9999);
            data.put("bbox", null);
            data.put("embedding", "");
            reactContext
                    .getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("faceIdSuccess", Arguments.makeNativeMap(data));
        }
        postOverlay(null);
    }

    private AbstractUVCCameraHandler.OnCaptureListener captureListener = new AbstractUVCCameraHandler.OnCaptureListener() {
        @Override
        public void onCaptureResult(String s) {
            Log.d("UvcCameraView", s);
        }
    };

    /**
     * One task per eligible frame; AsyncTask.execute runs tasks one at a time on a shared
     * background thread. The return value is always true and onPostExecute only logs.
     */
    private class FaceDetectTask extends AsyncTask<byte[], Void, Boolean> {

        /**
         * Forwards the recognizer's overlay callback to postOverlay, where it is throttled.
         */
        private void onOverlayResult(n8.a_2 result) {
            postOverlay(result);
        }

        private void onFaceResult(Recognition result) {

            handleFaceResult(result);

        }

        @Override
        protected Boolean doInBackground(byte[]... frames) {
            // The recognizer gets the frame plus two callbacks: one feeding the overlay, the other
            // feeding handleFaceResult, which ends this detection.
            FaceRecognizer.getInstance().recognizeBytes(frames[0],
                    this::onOverlayResult,
                    this::onFaceResult);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            Log.i("UvcCameraView", "running onPostExecute");
        }
    }

    /**
     * commit() writes the preference synchronously, so the new type is stored before the process
     * is killed. A one-shot alarm relaunches the app's launch activity one second later, and the
     * new view reads the type in its constructor. Needs a current activity to reach the system
     * services.
     */
    private void switchCameraType(String type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(reactContext).edit();
        editor.putString("cameraType", type);

        editor.commit();

        Activity activity = reactContext.getCurrentActivity();
        Context context = activity.getBaseContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(reactContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private UVCCameraHelper.OnMyDevConnectListener devConnectListener = new UVCCameraHelper.OnMyDevConnectListener() {
        // Matches the supported USB camera models
        private Boolean isTargetDevice(UsbDevice device) {
            // Vendor and product IDs of 0 count as a target, and the type switch in onAttachDev
            // relies on that. Subclass 0x02 of the Miscellaneous class is the Common one.
            return (device.getVendorId() == 0 && device.getProductId() == 0) ||
                    (device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 0x02) ||
                    (device.getDeviceClass() == 0xD2 && device.getDeviceSubclass() == 0x05) ||
                    (device.getProductId() == 0xBB && device.getVendorId() == 0x00008000);

        }

        @Override
        public void onAttachDev(UsbDevice device) {
            Log.d("UvcCameraView", "device attached");
            if (isTargetDevice(device)) {
                if (cameraType.equals("webCam")) {
                    if (device.getProductId() == 0x00 && device.getVendorId() == 0x00) {
                        switchCameraType("infraCam");
                        return;
                    }

                } else {

                    if (device.getProductId() != 0x00 && device.getVendorId() != 0x00) {
                        switchCameraType("webCam");
                        return;
                    }
                }

                // Only the first accepted attach per connection emits the event and requests
                // permission; onDettachDev resets the flag.
                if (!deviceAttached) {
                    Map<String, Object> data = new HashMap<>();

                    String description = String.format(
                            "Type: %s, Name: %s, ProductId: %s, VendorId: %s, Class: %s, SubClass: %s",
                            cameraType,
                            device.getProductName(),
                            device.getProductId(),
                            device.getVendorId(),
                            device.getDeviceClass(),
                            device.getDeviceSubclass());

                    data.put("eventName", "attached");
                    data.put("deviceInfo", description);
                    data.put("name", device.getProductName());
                    data.put("productId", device.getProductId());
                    data.put("vendorId", device.getVendorId());
                    data.put("manufacture", device.getManufacturerName());

                    reactContext
                            .getJSModule(
                                    DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("camera", Arguments.makeNativeMap(data));

                    deviceAttached = true;

                    Log.d("UvcCameraView", "request permission for device:");
                    Log.d("UvcCameraView", device.toString());
                    // The permission request comes after the flag is set, so attach callbacks
                    // repeated during the prompt are ignored.
                    cameraHelper.requestPermission(device);

                }

            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            Log.d("UvcCameraView", "device connected: " + Boolean.toString(isConnected));

        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Log.d("UvcCameraView", "device detached");
            if (isTargetDevice(device)) {
                lastFrame = null;
                if (deviceAttached) {
                    if (cameraHelper != null) {
                        Map<String, Object> data = new HashMap<>();

                        String description = String.format(
                                "Name: %s, ProductId: %s, VendorId: %s, Class: %s, SubClass: %s",
                                device.getProductName(),
                                device.getProductId(),
                                device.getVendorId(),
                                device.getDeviceClass(),
                                device.getDeviceSubclass());

                        data.put("eventName", "detached");
                        data.put("deviceInfo", description);

                        reactContext
                                .getJSModule(
                                        DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("camera", Arguments.makeNativeMap(data));

                        try {
                            cameraHelper.closeCamera();

                        } catch (Exception e) {
                            Log.d("UvcCameraView", e.toString());
                        }
                    }
                    deviceAttached = false;
                }
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            Log.d("UvcCameraView", "device disconnected " + device.toString());
        }
    };

    private CameraViewInterface.Callback surfaceCallback = new CameraViewInterface.Callback() {
        @Override
        public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {
            Log.d("UvcCameraView", "surface changed");

        }

        @Override
        public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
            Log.d("UvcCameraView", "surface created");
            if (cameraHelper != null && cameraHelper.isCameraOpened()) {
                Log.d("UvcCameraView", "start preview");
            }

        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {
            Log.d("UvcCameraView", "surface destroyed");
            if (cameraHelper != null && cameraHelper.isCameraOpened()) {
                Log.d("UvcCameraView", "stop preview");
                cameraHelper.stopPreview();
            }

        }
    };

    @Override
    public void onHostResume() {
        Log.d("UvcCameraView", "Host resume");
        if (registerPending) {

            // init on HostResume
            Activity activity = ((ThemedReactContext) this.getContext()).getCurrentActivity();
            if (activity != null) {
                cameraHelper.initUSBMonitor(activity, cameraView, devConnectListener);
                cameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
                    @Override
                    public void onPreviewResult(byte[] frame) {
                        // Frames that go to detection are not stored, so during a session
                        // lastFrame only changes while a detection is running.
                        if (detecting || !collecting) {
                            lastFrame = frame;
                            return;
                        }

                        // Nếu hết thời gian, collection dừng
                        if ((System.currentTimeMillis() / 1000) - startTimeSeconds > timeoutSeconds) {
                            // The timeout counts whole seconds from configure. With timeoutSeconds
                            // 5, collection ends on the first frame more than 5 s later. The best
                            // result, or null when nothing was recognised, is reported once.
                            // Locked with handleFaceResult, so a result arriving now cannot report too.
                            synchronized (FaceCameraView.this) {
                                if (collecting) {
                                    collecting = false;

                                    // Gọi phần lưu ảnh, gửi thông báo... kèm theo kết quả detect (match or best)

                                    emitFaceResult(bestResult);

                                    bestResult = null;
                                }
                            }
                            return;
                        }

                        // Nếu thời gian detect từ lần cuối quá nhỏ, bỏ qua

                        long nowMs = System.currentTimeMillis();
                        // Example: a result at 1000 ms means a frame at 1200 ms is dropped and one
                        // at 1260 ms starts the next detection.
                        if (nowMs - lastDetectTime < 250) // 4fps
                        {
                            return;
                        }

                        // Set before the task starts so frames arriving before the result are only
                        // stored, keeping one detection in flight.
                        detecting = true;

                        // Kích hoạt detect task
                        new FaceDetectTask()
                                .execute(frame);
                    }
                });

                Log.d("UvcCameraView", "register USB monitoring");
                cameraHelper.registerUSB();
                registerPending = false;

            }

        }

    }

    @Override
    public void onHostPause() {
        Log.d("UvcCameraView", "Host paused");

    }

    @Override
    public void onHostDestroy() {
        if (cameraHelper != null) {
            cameraHelper.unregisterUSB();
            cameraHelper.release();
            cameraHelper = null;
        } else {
            Log.d("UvcCameraView", "camera helper is null");
        }

        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Stored for saveJpeg, where YuvImage takes a quality from 0 to 100, and forwarded to the
     * helper if it still exists.
     */
    public void setJpgQuality(int jpgQuality) {
        this.jpgQuality = jpgQuality;
        if (cameraHelper != null) {
            cameraHelper.setJpgQuality(jpgQuality);
        }
    }

    /**
     * Forwards the time to the camera handler's doCrash; does nothing once the helper has been
     * released.
     */
    public void triggerCrash(long timeInMS) {
        if (cameraHelper != null) {
            cameraHelper.getCameraHandler().doCrash(timeInMS);
        }
    }

    public boolean isCameraOpened() {
        return cameraHelper != null && cameraHelper.isCameraOpened();
    }

    /**
     * Falls back to "webCam" when no type has been stored yet.
     */
    private String getCameraType() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(reactContext);
        return sharedPreferences.getString("cameraType", "webCam");

    }

    /**
     * The date part has 14 digits from year to second, and the distance is rounded to two places
     * with its dot replaced, so a distance of 0.4567 gives a name ending in "_0_46.jpg".
     */
    private String buildFileName(float fscore) {

        return String.format("%s_%s.jpg",
                DateFormat.format("yyyyMMddkkmmss", new Date()),
                String.format("%.2f", fscore).replace('.', '_'));
    }

    private boolean saveJpeg(byte[] frame, String fileName) {
        // The frame is read as NV21 at 640x480, which is 640*480*3/2 = 460800 bytes. If
        // compression or writing fails, the error is only logged and false is returned.
        boolean saved = false;
        YuvImage yuv = new YuvImage(frame, ImageFormat.NV21, 640, 480, null);
        // Presized to the raw frame length, which the compressed JPEG will not normally exceed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(frame.length);
        if (yuv.compressToJpeg(new Rect(0, 0, 640, 480), jpgQuality, stream)) {
            byte[] jpegBytes = stream.toByteArray();

            java.io.File file = new java.io.File(fileName);
            // Missing parent directories are created so a new session folder can be written to
            // directly.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(jpegBytes);
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * lastOverlayTime is only updated when the posted draw runs on the main thread, so the 100 ms
     * gap is measured from the last completed draw.
     */
    private void postOverlay(n8.a_2 result) {
        final long now = System.currentTimeMillis();
        // Redraw the overlay at most ~10fps
        if (now - lastOverlayTime < 100L)
            return;

        handler.post(() -> {
            drawOverlay(result, now);
        });
    }

    /**
     * Example: a 1280x720 view gives scaleX 2.0 and scaleY 1.5. A null result clears the
     * rectangle, passing zero scales.
     */
    private void drawOverlay(n8.a_2 result, long now) {
        if (result == null) {
            // Clear
            graphicOverlay.setOverlayRect(null, 0f, 0f);
        } else {
            // Scale bbox from detector coordinates (640x480) to the view size

            float viewW = textureView.getWidth();
            float viewH = textureView.getHeight();

            float scaleX = viewW / 640f;
            float scaleY = viewH / 480f;

            graphicOverlay.setOverlayRect(result.a(), scaleX, scaleY);
        }

        lastOverlayTime = now;
    }

    private long lastOverlayTime = 0L;
    /**
     * After this, saveCurrentFrame rejects until the preview listener stores another frame.
     */
    public void clearFrame() {
        lastFrame = null;
    }

    /**
     * Counters and bestResult are reset on every call. Example: configure(true, dir, 10, 3, 0.6)
     * starts a session that ends after three matches or on the first frame more than 10 s later.
     * configure(false, ...) ends a running session without any event and restores the defaults.
     * The threshold is pushed to the recognizer in both cases.
     */
    public void configure(boolean _collecting, String _saveDir, int _timeoutSeconds, int _targetCount, float _threshold) {
        collecting = _collecting;
        successCount = 0;
        takenCount = 0;
        bestResult = null;

        if (collecting) {
            saveDir = _saveDir;
            timeoutSeconds = _timeoutSeconds;
            targetCount = _targetCount;
            startTimeSeconds = System.currentTimeMillis() / 1000L;
            threshold = _threshold;
        } else {
            saveDir = "";
            timeoutSeconds = 0;
            targetCount = 5;
            startTimeSeconds = 0;
            threshold = 0.7f;
        }

        FaceRecognizer.getInstance().setDistanceThreshold(threshold);
    }

    /**
     * lastFrame is read once into a local, since the preview listener can replace it meanwhile. A
     * missing frame rejects with E_CAMERA_UNAVAILABLE and a failed save with E_SAVE_FAILED. The
     * JPEG is written on the calling thread, and on success lastFrame is cleared so the same frame
     * is not saved twice.
     */
    public void saveCurrentFrame(String path, Promise promise) {
        byte[] frame = lastFrame;
        if (frame == null) {
            promise.reject("E_CAMERA_UNAVAILABLE", "No current captured frame");
            return;
        }

        if (!saveJpeg(frame, path)) {
            promise.reject("E_SAVE_FAILED", "Could not save the frame to " + path);
            return;
        }
        lastFrame = null;
        promise.resolve(path);
    }
}
