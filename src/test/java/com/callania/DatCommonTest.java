/*
 * Robolectric tests for CommonModule, fetched from the running React instance through TestApp.
 * Each test passes a TestApp.Answer in place of a promise and checks its value, code or message.
 * Android state is set up through Settings, the permission and telephony shadows, the
 * package-manager shadow and temporary files. The tests cover the clock and auto-time checks,
 * restart scheduling, IMEI lookup, toasts, starting the companion app and atomic file moves,
 * including which rejection code each kind of failure gets.
 */
package com.callania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.callania.common.CommonModule;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatCommonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private CommonModule common;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Looking the module up here, before any activity is built, shows that the React context
        // already exists at application start.
        common = TestApp.module(CommonModule.class);
    }

    @Test
    public void clockChecksFollowTheBuiltInInstantAndOnlyOneCountsAsEnabled() {
        // The host clock is the real one here, which is past the built-in instant.
        TestApp.Answer valid = new TestApp.Answer();
        common.isDateTimeValid(valid);
        assertEquals(true, valid.value);

        TestApp.Answer missing = new TestApp.Answer(), one = new TestApp.Answer(), two = new TestApp.Answer();
        TestApp.Answer zoneMissing = new TestApp.Answer(), zoneOne = new TestApp.Answer();
        // These two calls run before either setting is written, and both answer false.
        common.isAutoTimeEnabled(missing);
        common.isAutoTimeZoneEnabled(zoneMissing);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        common.isAutoTimeEnabled(one);
        common.isAutoTimeZoneEnabled(zoneOne);
        // The value 2 gives false, so only exactly 1 counts as enabled, not any value other than
        // zero.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 2);
        common.isAutoTimeEnabled(two);
        assertEquals(List.of(false, false, true, true, false),
                List.of(missing.value, zoneMissing.value, one.value, zoneOne.value, two.value));
    }

    @Test
    public void restartSchedulesTheRelaunchBeforeTheProcessEnds() {
        // An activity is set up before restart is called.
        Robolectric.buildActivity(MainActivity.class).setup();
        long now = System.currentTimeMillis();
        // restart ends the process with status 0, and exitStatusOf captures that status so the
        // test can go on.
        assertEquals(Integer.valueOf(0), TestApp.exitStatusOf(common::restart));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The relaunch alarm fires about 1000 ms after the call, with 100 ms of tolerance for the
        // time the call takes.
        assertEquals(now + 1000, alarm.getTriggerAtMs(), 100);
        // The alarm's pending intent opens MainActivity again.
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void getImeiNeedsThePermissionAndAnswersOneImeiPerSlot() {
        TestApp.Answer denied = new TestApp.Answer(), granted = new TestApp.Answer();
        common.getImei(denied);
        // Without READ_PHONE_STATE the call rejects, and the message names that permission.
        assertTrue(denied.message.contains("READ_PHONE_STATE"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setImei(0, "356938035643809");
        shadowOf(telephony).setImei(1, "356938035643817");
        common.getImei(granted);
        // With two slots the answer holds one IMEI per slot, in slot order 0 then 1.
        assertEquals(List.of("356938035643809", "356938035643817"), ((WritableNativeArray) granted.value).toArrayList());
    }

    @Test
    public void elapsedRealtimeAndToast() {
        TestApp.Answer answer = new TestApp.Answer();
        common.elapsedRealtime(answer);
        // A delta of 0 needs both reads of the clock to agree exactly.
        assertEquals((double) SystemClock.elapsedRealtime(), (Double) answer.value, 0);

        // Passing Toast.LENGTH_LONG unchanged shows the duration argument is used as given.
        common.toast("saved", Toast.LENGTH_LONG);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void setupRtcStartsTheCompanionOnlyWhenInstalled() {
        common.setupRTC();
        // Nothing is started while no launcher activity for the companion package is known.
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.shlx.datrtc";
        launcher.activityInfo.name = "com.shlx.datrtc.MainActivity";
        // A MAIN/LAUNCHER intent for the companion package now resolves to this activity, which
        // makes the app count as installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.shlx.datrtc"), launcher);
        common.setupRTC();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.shlx.datrtc.MainActivity", started.getComponent().getClassName());
        // The activity is started from a non-activity context, so FLAG_ACTIVITY_NEW_TASK must be
        // set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void atomicMoveReplacesTheTarget() throws Exception {
        // The target b already exists, so the test checks that it is replaced, not that the move
        // fails.
        File from = folder.newFile("a"), to = folder.newFile("b");
        Files.writeString(from.toPath(), "new");
        TestApp.Answer answer = new TestApp.Answer();
        common.atomicMove(from.getPath(), to.getPath(), answer);
        assertEquals(true, answer.value);
        assertFalse(from.exists());
        assertEquals("new", Files.readString(to.toPath()));
    }

    @Test
    public void atomicMoveRejectsWithTheCodeOfEachFailure() throws Exception {
        File target = folder.newFolder("full");
        folder.newFile("full/x");
        TestApp.Answer missing = new TestApp.Answer(), io = new TestApp.Answer(), unexpected = new TestApp.Answer();
        // The source file does not exist.
        common.atomicMove(new File(folder.getRoot(), "none").getPath(), folder.getRoot() + "/c", missing);
        // The target is a directory that is not empty, which fails as an I/O error.
        common.atomicMove(folder.newFile("d").getPath(), target.getPath(), io);
        // A path with a NUL character is neither missing nor an I/O failure, so it gets the
        // catch-all code.
        common.atomicMove("bad\0name", folder.getRoot() + "/e", unexpected);
        assertArrayEquals(new String[]{"E_SOURCE_NOT_FOUND", "E_IO_ERROR", "E_UNEXPECTED_ERROR"},
                new String[]{missing.code, io.code, unexpected.code});
    }
}
