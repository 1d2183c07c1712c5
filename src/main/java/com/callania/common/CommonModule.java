/*
 * Exposes device and app utilities to JavaScript: clock checks against a fixed value and the
 * system auto-time settings, an app restart scheduled through AlarmManager, per-slot device
 * identifiers gated by READ_PHONE_STATE, launching another installed package, toasts and atomic
 * file moves. Promise-based methods report through resolve or reject, while restart, setupRTC and
 * toast return nothing to the caller. The application context stored at construction is shared by
 * the methods that need system services, the package manager or the current activity.
 */
package com.callania.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CommonModule extends ReactContextBaseJavaModule {
    /**
     * Kept so restart, getImei, setupRTC and toast can reach the current activity, system services
     * and the package manager.
     */
    private ReactApplicationContext mContext;

    public CommonModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks every caller
        // on that side.
        return "DatCommon";
    }

    @ReactMethod
    public void isDateTimeValid(Promise promise) {
        // Fixed millisecond value compared with the wall clock: the result is true only when the
        // current time is strictly later, so a clock equal to or earlier than this value resolves
        // false.
        long builtVersionCode = Long.parseLong("1787831200732");
        long nowInMs = System.currentTimeMillis();
        promise.resolve(builtVersionCode < nowInMs);
    }
    @ReactMethod
    public void isAutoTimeEnabled(Promise promise) {
        try {
            // AUTO_TIME stores 1 when automatic network time is on, so any other stored value
            // resolves false.
            int autoTime = Settings.Global.getInt(getReactApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME);
            promise.resolve(autoTime == 1);
        }
        catch (Settings.SettingNotFoundException e) {
            // A missing setting is treated as disabled instead of rejecting, so callers get a
            // boolean rather than an error.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isAutoTimeZoneEnabled(Promise promise) {
        try {
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
            // Same reading as isAutoTimeEnabled but for automatic time zone, and a missing setting
            // also resolves false.
            int autoTimeZone = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE);
            promise.resolve(autoTimeZone == 1);
        }
        catch (Settings.SettingNotFoundException exception) {
            promise.resolve(false);
        }

    }

    @ReactMethod
    public void restart() {
        // Needs a current activity, and the launch intent is looked up from the app's own package
        // name so the relaunch opens its launcher entry.
        Activity mainActivity = mContext.getCurrentActivity();
        Context context = mainActivity.getBaseContext();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(mainActivity.getBaseContext().getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire only once, so the scheduled relaunch cannot
        // be replayed.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set one second ahead on the wall clock, leaving time for the kill below to
        // finish before the launcher activity starts again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        // Killing the process also ends the JavaScript runtime, so nothing returns to the caller
        // and the alarm is what brings the app back.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @ReactMethod
    public void getImei(Promise promise) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Rejects before reading any identifier when the permission is missing.
        if (!hasPermission()) {
            promise.reject(new RuntimeException("Missing permission android.permission.READ_PHONE_STATE"));
        }
        else {
            WritableNativeArray imeiList;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // One entry per phone slot, kept in slot order, so index i in the returned array
                // matches slot i.
                int simCount = telephonyManager.getPhoneCount();
                String[] imeiListNative = new String[simCount];
                for (int i=0; i<simCount; i++) {
                    String imei = null;
                    // From O onward getImei(slot) is used, and M through N fall back to
                    // getDeviceId(slot).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = telephonyManager.getImei(i);
                    } else {
                        imei = telephonyManager.getDeviceId(i);
                    }
                    imeiListNative[i] = imei;
                }
                imeiList = Arguments.fromJavaArgs(imeiListNative);
            }
            else {
                // Before M only one identifier can be read, so it is wrapped in a one-element
                // array to keep the result an array for JavaScript.
                String[] imeiOld = {telephonyManager.getDeviceId()};
                imeiList = Arguments.fromJavaArgs(imeiOld);
            }
            promise.resolve(imeiList);
        }
    }

    @ReactMethod
    public void elapsedRealtime(Promise promise)
    {
        long now = SystemClock.elapsedRealtime();
        // Milliseconds since boot including sleep, sent as a double because the bridge carries
        // numbers as doubles; unlike currentTimeMillis, it does not change when the user edits the
        // clock.
        promise.resolve((double) now);
    }

    @ReactMethod
    public void setupRTC() {
        String packageName = "com.shlx.datrtc";
        PackageManager pm = mContext.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // When the package is not installed there is no launch intent and the call silently does
        // nothing.
        if (launchIntent != null) {
            // NEW_TASK is required because the activity is started from an application context
            // rather than an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//null pointer check in case package name was not found
            mContext.startActivity(launchIntent);
        }
    }

    @ReactMethod
    public void toast(String message, int duration) {
        // duration goes straight to Toast, so callers are expected to send Toast.LENGTH_SHORT (0)
        // or LENGTH_LONG (1).
        Toast.makeText(mContext, message, duration).show();
    }

    @ReactMethod
    public void atomicMove(String from, String to, Promise promise) {
        // Each failure maps to its own rejection code so JavaScript can tell apart a missing
        // source, a cross-filesystem move, other I/O errors and a permission denial;
        // NoSuchFileException and AtomicMoveNotSupportedException must be caught before
        // IOException, which they extend.
        try {
            // Use Files.move with ATOMIC_MOVE and REPLACE_EXISTING
            Files.move(Paths.get(from), Paths.get(to),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            promise.resolve(true); // Indicate successful move
        } catch (NoSuchFileException e) {
            promise.reject("E_SOURCE_NOT_FOUND", "Source file does not exist: " + from, e);
        } catch (AtomicMoveNotSupportedException e) {
            promise.reject("E_ATOMIC_MOVE_UNSUPPORTED", "Atomic move not supported for these paths (potentially different filesystems).", e);
        } catch (java.io.IOException e) {
            promise.reject("E_IO_ERROR", "Failed to move file due to an I/O error: " + e.getMessage(), e);
        } catch (SecurityException e) {
            promise.reject("E_PERMISSION_ERROR", "Permission denied during file move: " + e.getMessage(), e);
        } catch (Exception e) {
            promise.reject("E_UNEXPECTED_ERROR", "An unexpected error occurred during file move: " + e.getMessage(), e);
        }
    }

    private boolean hasPermission() {
        // Short-circuits below M, where runtime permissions do not exist and READ_PHONE_STATE is
        // granted at install time.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
