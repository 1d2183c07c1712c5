/*
 * Drives the monitoring native module and its service under Robolectric. The first test follows
 * the module's start and stop calls into the intents they send, then builds the service from those
 * intents and checks that the foreground notification and its channel appear and then go. The
 * second runs the service with a null intent, as after a restart, and checks that it plays one
 * warning clip to its end and then asks to exit with status 0.
 */
package com.callania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.callania.utils.MonitoringModule;
import com.callania.utils.MonitoringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    @Test
    public void startPostsTheOngoingNotificationInTheForegroundAndStopRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        new java.io.File("/sdcard/DAT/data/logs").mkdirs(); // the log's fixed folder, as on the device
        MonitoringModule module = TestApp.module(MonitoringModule.class);
        TestApp.Answer started = new TestApp.Answer(), stopped = new TestApp.Answer();
        module.startService("s1", started);
        // Robolectric queues each started service; taking the next intent right after each module
        // call pairs it with that call, start first, then stop.
        Intent start = shadowOf(app).getNextStartedService();
        module.stopService("s1", stopped);
        Intent stop = shadowOf(app).getNextStartedService();
        // Both promises must have settled without an error code.
        assertTrue(started.settled && stopped.settled && started.code == null && stopped.code == null);
        assertEquals("com.callania.monitoringservice.service_start", start.getAction());
        assertEquals("com.callania.monitoringservice.service_stop", stop.getAction());
        assertEquals(List.of("s1", "s1"), List.of(start.getStringExtra("sid"), stop.getStringExtra("sid")));

        // The service is built from the captured start intent, so it sees exactly what the module
        // sent; startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        ServiceController<MonitoringService> controller = Robolectric.buildService(MonitoringService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("MonitoringServiceChannel", notification.getChannelId());
        assertEquals(R.drawable.ic_monitoring, notification.getSmallIcon().getResId());
        // FLAG_ONGOING_EVENT keeps the user from dismissing the notification while monitoring
        // runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must be registered with the system NotificationManager under that id, with
        // that display name.
        assertEquals("MonitoringService", manager.getNotificationChannel("MonitoringServiceChannel").getName());

        // withIntent swaps in the stop intent on the same service instance, with start id 2, so
        // the checks below see that instance leave the foreground and stop itself.
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // The logger is shared by the whole process, so this count checks that a start and a stop
        // together leave exactly one handler on it.
        assertEquals(1, java.util.logging.Logger.getLogger("MonitoringLog").getHandlers().length);
    }

    @Test
    public void restartWithNullIntentPlaysTheWarningOnceThenExits() {
        // Registers a 300 ms clip with no preparation delay for the resource URI of the warning
        // sound, so the shadow player knows the clip and its length.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.callania/" + R.raw.b_02), info);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the service creates, so the test can reach the player and
        // count how many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Only create() runs here; onStartCommand is called by hand inside the guarded block, with
        // a null intent.
        ServiceController<MonitoringService> controller = Robolectric.buildService(MonitoringService.class, null).create();
        // exitStatusOf refuses System.exit by throwing out of the block, so code after the exit
        // does not run; failed assertions are Errors, not RuntimeExceptions, and still fail the
        // test.
        Integer status = TestApp.exitStatusOf(() -> {
            assertEquals(MonitoringService.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
            // Advancing 400 ms, past the 300 ms clip, lets playback complete; an exit asked for
            // then is thrown out of this call.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        });
        assertEquals(Integer.valueOf(0), status);
        // One player only: the warning was played once and not started again.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(0)).getState());
    }
}
