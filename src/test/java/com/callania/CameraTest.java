/*
 * Drives the camera path end to end under Robolectric. Each test builds MainActivity, has the
 * RNCSTMCamera view manager create a view under TAG, sends USB attach and detach broadcasts, and
 * hands NV21 frames straight to the UVCCameraHelper singleton. Assertions read what JavaScript
 * would see: the camera and faceIdSuccess events kept by TestApp, and the promises answered
 * through UvcCameraModule. Recognition tests first register, through FaceIdModule, the grey box of
 * a drawn image, so that later frames with the same box can match it.
 */
package com.callania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.callania.faceid.FaceIdModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Both the view manager and every UvcCameraModule call get this tag, so findViewById finds the
     * created view.
     */
    private static final int TAG = 11;
    /**
     * The face box in frame coordinates: left 200, top 120, right 400, bottom 360, which makes it
     * 200 wide and 240 high.
     */
    private static final Rect BOX = new Rect(200, 120, 400, 360);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private UvcCameraModule camera;
    private FaceCameraView view;

    @Before
    public void setUp() throws Exception {
        // The reset happens before the activity and view for this test are built.
        TestApp.resetFaceRecognizer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        camera = TestApp.module(UvcCameraModule.class);
        view = createView();
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy, so that each test's activity ends
        // before the next test builds its own.
        controller.pause().stop().destroy();
    }

    /** As React Native's UI manager does: the view manager makes the view with its tag, in the root view. */
    private FaceCameraView createView() {
        for (ViewManager manager : ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                .getOrCreateViewManagers(TestApp.react())) {
            // Only the manager registered as RNCSTMCamera is used.
            if (manager.getName().equals("RNCSTMCamera")) {
                // The view is created under TAG, which lets UvcCameraModule's findViewById lookup
                // reach it.
                View created = manager.createView(TAG, new ThemedReactContext(TestApp.react(), controller.get()));
                ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(created);
                // Runs the main-thread work queued by attaching the view before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return (FaceCameraView) created;
            }
        }
        // Reached only when no manager has that name.
        throw new AssertionError("no RNCSTMCamera view manager");
    }

    /**
     * Only vendor id, product id, class and subclass vary between tests. Manufacturer "Maker",
     * product "Cam" and the other fields stay fixed, and they show up in the camera events.
     */
    private static UsbDevice device(int vendorId, int productId, int deviceClass, int subclass) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, deviceClass, subclass, 0, "Maker", "Cam", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    private void usb(String action, UsbDevice device) {
        // The device is registered with the shadow UsbManager before the broadcast, so anything
        // that queries the manager while handling the intent finds it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast and its follow-up work before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 640x480 NV21 frame: a grey face of luma 200 in the box on a dark background. */
    private static byte[] frame(Rect box) {
        // An NV21 frame holds 640*480 = 307200 luma bytes followed by half that again in
        // interleaved chroma, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) 16);
        // A chroma value of 128 carries no colour, so the frame is pure grey levels.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = box.top; y < box.bottom; y++) {
            // Row y starts at byte y*640. For the first box row, y 120, the fill covers bytes
            // 120*640+200 = 77000 up to, but not including, 77200.
            Arrays.fill(nv21, y * 640 + box.left, y * 640 + box.right, (byte) 200);
        }
        return nv21;
    }

    /** Loads a model and registers the frame's grey face through the FaceId module. */
    private void registerFace() throws Exception {
        File model = folder.newFile("model.tflite");
        // A four-byte model file is written into the temporary folder.
        Files.write(model.toPath(), new byte[]{3, 0, 0, 0});
        FaceIdModule faceId = TestApp.module(FaceIdModule.class);
        // The Answers here are never read.
        faceId.initModel(model.getPath(), "", 112, 127.5f, 128f, new TestApp.Answer());
        // The image is drawn with the same dark background and the same grey BOX as frame(BOX), so
        // camera frames built with BOX show the registered face.
        String face = TestApp.png(folder.newFile("face.png"), 640, 480, Color.rgb(16, 16, 16), Color.rgb(200, 200, 200), BOX);
        faceId.addFaceFeature(face, "", new TestApp.Answer());
    }

    private boolean opened() {
        TestApp.Answer answer = new TestApp.Answer();
        camera.isCameraOpened(TAG, answer);
        // The cast works because UvcCameraModule.isCameraOpened resolves before it returns.
        return (Boolean) answer.value;
    }

    private TestApp.Answer save(String path) {
        TestApp.Answer answer = new TestApp.Answer();
        // The answer comes back without waiting, and callers read its code or value straight away.
        camera.saveCurrentFrame(TAG, path, answer);
        return answer;
    }

    /** Hands the camera a frame every 300 ms until faceIdSuccess has been emitted `count` times. */
    private List<Map<String, Object>> feedUntilSuccess(byte[] frame, int count) throws InterruptedException {
        // At most 40 rounds of 300 ms each bound the wait to about 12 seconds. The loop stops as
        // soon as count events have arrived.
        for (int i = 0; i < 40 && TestApp.events("faceIdSuccess").size() < count; i++) {
            UVCCameraHelper.getInstance(640, 480).deliverFrame(frame);
            Thread.sleep(300);
            // Idling after each sleep delivers events posted to the main thread, so events() can
            // see them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns every faceIdSuccess event so far, which can be fewer than count if the time ran
        // out.
        return TestApp.events("faceIdSuccess");
    }

    @Test
    public void attachOfATargetDeviceIsReportedOnceAndOpensTheCamera() {
        // A device with class 0x03 is not reported and does not open the camera.
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(0x1234, 0x5678, 0x03, 0x00));
        assertEquals(0, TestApp.events("camera").size());
        assertFalse(opened());

        UsbDevice webCam = device(0x046D, 0x0825, 0xEF, 0x02);
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, webCam);
        // The same device is attached a second time, yet only one event is expected below.
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, webCam);
        List<Map<String, Object>> events = TestApp.events("camera");
        assertEquals(1, events.size());
        assertEquals("attached", events.get(0).get("eventName"));
        // The ids appear in decimal: 0x0825 is 2085, 0x046D is 1133 and class 0xEF is 239. The
        // attach text starts with the type, here webCam.
        assertEquals("Type: webCam, Name: Cam, ProductId: 2085, VendorId: 1133, Class: 239, SubClass: 2", events.get(0).get("deviceInfo"));
        // The ids come back as Double values, which is how React Native maps carry numbers, hence
        // 2085.0 and 1133.0.
        assertEquals(List.of("Cam", 2085.0, 1133.0, "Maker"), List.of(events.get(0).get("name"),
                events.get(0).get("productId"), events.get(0).get("vendorId"), events.get(0).get("manufacture")));
        assertTrue(opened());
    }

    @Test
    public void detachIsReportedClosesTheCameraAndForgetsTheFrame() {
        UsbDevice webCam = device(0x046D, 0x0825, 0xEF, 0x02);
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, webCam);
        UVCCameraHelper.getInstance(640, 480).deliverFrame(frame(BOX));
        usb(UsbManager.ACTION_USB_DEVICE_DETACHED, webCam);
        // Index 1 is the detach event, because the attach event is at index 0.
        Map<String, Object> detached = TestApp.events("camera").get(1);
        assertEquals("detached", detached.get("eventName"));
        // Unlike the attach text, the detach text has no Type prefix.
        assertEquals("Name: Cam, ProductId: 2085, VendorId: 1133, Class: 239, SubClass: 2", detached.get("deviceInfo"));
        assertFalse(opened());
        // A frame was delivered before the detach, so this rejection shows the detach dropped the
        // kept frame.
        assertEquals("E_CAMERA_UNAVAILABLE", save(folder.getRoot() + "/f.jpg").code);
    }

    @Test
    public void aDeviceOfTheOtherKindStoresTheTypeAndRelaunches() {
        assertEquals(UVCCameraHelper.FRAME_FORMAT_YUYV, UVCCameraHelper.getInstance(640, 480).getDefaultFrameFormat());
        // The device with class 0x0E and subclass 0x01 makes the app exit with status 0, which
        // exitStatusOf captures, instead of opening the camera.
        Integer status = TestApp.exitStatusOf(() -> usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(0, 0, 0x0E, 0x01)));
        assertEquals(Integer.valueOf(0), status);
        assertEquals("infraCam", PreferenceManager.getDefaultSharedPreferences(app).getString("cameraType", ""));
        // An alarm is left scheduled for the relaunch.
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(0, TestApp.events("camera").size());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = createView();
        // After the rebuild, the helper defaults to MJPEG instead of YUYV, so the stored
        // cameraType is applied when the activity and view are set up again.
        assertEquals(UVCCameraHelper.FRAME_FORMAT_MJPEG, UVCCameraHelper.getInstance(640, 480).getDefaultFrameFormat());
    }

    @Test
    public void collectionSavesTheBestFaceAtTheTargetCount() throws Exception {
        registerFace();
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(0x046D, 0x0825, 0xEF, 0x02));
        // At 1280x960 the view is exactly twice the 640x480 frame on both axes, which gives the
        // scaling the overlay assertion relies on.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 960);
        File dir = new File(folder.getRoot(), "faces");
        // This turns collection on, saving into dir, with a 30 second timeout, a target of 2
        // matching faces and a threshold of 0.5.
        camera.configure(TAG, true, dir.getPath(), 30, 2, 0.5f);
        // overlayRect is read by reflection, and it stays null until a face has been drawn.
        Field overlayRect = GraphicOverlay.class.getDeclaredField("overlayRect");
        overlayRect.setAccessible(true);
        View overlay = view.findViewById(R.id.graphic_overlay);
        UVCCameraHelper.getInstance(640, 480).deliverFrame(frame(BOX));
        // Frames are processed off the test thread, so the test waits for the overlay to get a
        // box.
        TestApp.await(() -> getQuietly(overlayRect, overlay) != null);
        // The overlay box is the face box scaled from 640x480 to the 1280x960 view.
        assertEquals(new RectF(400, 240, 800, 720), overlayRect.get(overlay));
        Map<String, Object> success = feedUntilSuccess(frame(BOX), 1).get(0);

        // Two faces taken and two successes equal the target count of 2. That is what produces the
        // event before the 30 second timeout.
        assertEquals(List.of(2.0, 2.0, true), List.of(success.get("takens"), success.get("successCount"), success.get("result")));
        // The match distance falls under the 0.5 threshold given to configure.
        assertTrue((Double) success.get("distance") < 0.5);
        // bbox stays in 640x480 frame coordinates, unlike the overlay box.
        assertArrayEquals(new int[]{200, 120, 400, 360}, (int[]) success.get("bbox"));
        assertEquals(3, codec.EmbeddingCodec.decode((String) success.get("embedding")).length);
        File saved = new File((String) success.get("fileName"));
        assertEquals(dir, saved.getParentFile());
        // The name is 14 digits, then _0_, then two digits and .jpg.
        assertTrue(saved.getName().matches("\\d{14}_0_\\d\\d\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The saved JPEG is the whole 640x480 frame, not a crop of the face.
        assertEquals(List.of(640, 480), List.of(jpeg.getWidth(), jpeg.getHeight()));
    }

    /**
     * Turns the checked exception into an error, so the call fits inside the await lambda.
     */
    private static Object getQuietly(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timeoutReportsTheBestNonMatchOnceOrNothingRecognised() throws Exception {
        registerFace();
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(0x046D, 0x0825, 0xEF, 0x02));
        // With a timeout of 0 seconds, the 1001 ms sleep puts collection past its deadline before
        // any frame arrives.
        camera.configure(TAG, true, folder.getRoot().getPath(), 0, 5, 0.5f);
        Thread.sleep(1001);
        Map<String, Object> nothing = feedUntilSuccess(frame(BOX), 1).get(0);
        // When nothing was recognised, the event carries zero counts, distance 9999, an empty file
        // name and empty embedding, and a null bbox.
        assertEquals(Map.of("takens", 0.0, "successCount", 0.0, "fileName", "", "result", false, "distance", 9999.0, "embedding", ""),
                withoutNull(nothing));

        // The second run uses a 1 second timeout and the same target of 5.
        camera.configure(TAG, true, folder.getRoot().getPath(), 1, 5, 0.5f);
        // This narrow box, 60 wide and 440 high, does not match the registered 200x240 face.
        Rect small = new Rect(20, 20, 80, 460);
        // The second event, at index 1, is the timeout report for the best face that did not
        // match.
        Map<String, Object> best = feedUntilSuccess(frame(small), 2).get(1);
        UVCCameraHelper.getInstance(640, 480).deliverFrame(frame(small));
        // One more frame after the report adds no event, so the report is sent only once.
        assertEquals(2, TestApp.events("faceIdSuccess").size());
        assertEquals(false, best.get("result"));
        assertTrue((Double) best.get("distance") > 0.5);
        assertArrayEquals(new int[]{20, 20, 80, 460}, (int[]) best.get("bbox"));
        assertTrue(new File((String) best.get("fileName")).exists());
    }

    /**
     * Map.of rejects null values, so the test first checks that bbox is present and null, then
     * removes it before comparing.
     */
    private static Map<String, Object> withoutNull(Map<String, Object> map) {
        assertTrue(map.containsKey("bbox") && map.remove("bbox") == null);
        return map;
    }

    @Test
    public void controlsReachTheViewByItsTag() throws Exception {
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(0x046D, 0x0825, 0xEF, 0x02));
        assertTrue(opened());
        UVCCameraHelper helper = UVCCameraHelper.getInstance(640, 480);
        byte[] frame = frame(BOX);
        String best = folder.getRoot() + "/best.jpg", small = folder.getRoot() + "/small.jpg";
        helper.deliverFrame(frame);
        // A successful save resolves with the path it wrote.
        assertEquals(best, save(best).value);
        // A second save with no new frame in between rejects, so a save uses up the kept frame.
        assertEquals("E_CAMERA_UNAVAILABLE", save(best + "2").code);
        camera.setJpgQuality(TAG, 5);
        helper.deliverFrame(frame);
        save(small);
        // A quality of 5 gives a smaller JPEG than the one saved before the quality was set.
        assertTrue(new File(small).length() < new File(best).length());
        assertEquals(640, BitmapFactory.decodeFile(best).getWidth());
        helper.deliverFrame(frame);
        camera.clearFrame(TAG);
        // clearFrame drops the frame delivered just before it, so the save rejects.
        assertEquals("E_CAMERA_UNAVAILABLE", save(small).code);

        // configure(false) stops collection: past its timeout, frames only refresh the last frame.
        camera.configure(TAG, true, folder.getRoot().getPath(), 0, 5, 0.5f);
        camera.configure(TAG, false, "", 0, 0, 0f);
        Thread.sleep(1001);
        helper.deliverFrame(frame);
        assertEquals(0, TestApp.events("faceIdSuccess").size());
        // folder.newFile() is a plain file, so a path beneath it cannot be written. The save
        // rejects with E_SAVE_FAILED.
        assertEquals("E_SAVE_FAILED", save(folder.newFile() + "/unwritable.jpg").code);
        // The failed save did not use up the frame from the delivery above, so this save resolves.
        assertEquals(small, save(small).value);

        Thread[] crashed = new Thread[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped so the crashing thread is captured instead of ending the
        // run, and finally puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashed[0] = thread);
        try {
            camera.triggerCrash(TAG, 50);
            TestApp.await(() -> crashed[0] != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The exception is thrown on a thread named UVCCamera, 50 ms after the call.
        assertEquals("UVCCamera", crashed[0].getName());
    }
}
