package com.callania.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Started-only service: onBind returns null, so clients cannot bind.
 */
public class MonitoringService extends Service {

    private final static String TAG = "MonitoringService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // This method is called each time the service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger logger = Logger.getLogger("MonitoringLog");
        FileHandler fileHandler = null;
        try {
            // The second argument appends to the existing file. The shared logger keeps the first
            // handler for later commands. If opening it fails, the error is only printed and
            // handling continues.
            if (logger.getHandlers().length == 0) {
                fileHandler = new FileHandler("/sdcard/DAT/data/logs/crash.log", true);
                logger.addHandler(fileHandler);
                SimpleFormatter simpleFormatter = new SimpleFormatter();
                fileHandler.setFormatter(simpleFormatter);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            String action = intent.getAction();
            String sid = intent.getStringExtra("sid");
            if (action != null) {
                if (action.equals("com.callania.monitoringservice.service_start")) {
                    // Both actions call sid.toString(), so callers must always put a "sid" extra.
                    logger.info("Session started: " + sid.toString());
                    // First - we build the notification for the monitoring channel
                    Notification.Builder builder = new Notification.Builder(this, "MonitoringServiceChannel");
                    // We add the title to the notification
                    builder.setContentTitle("DAT Monitoring Service");

                    // It is made to avoid the notification being cleared
                    builder.setOngoing(true);

                    // Notification drop it down to see text
                    builder.setContentText("DAT monitoring service is running");
                    // getIdentifier returns 0 when the drawable does not exist.
                    int iconId = getResources().getIdentifier("ic_monitoring", "drawable", getPackageName());
                    builder.setSmallIcon(iconId);

                    // We create a NotificationChannel Object, passing our defined ID, name and importance.
                    NotificationChannel chan = new NotificationChannel("MonitoringServiceChannel", "MonitoringService", NotificationManager.IMPORTANCE_DEFAULT);

                    // We add a description to the channel
                    chan.setDescription("DAT Monitoring Service");

                    // We get the system notification manager service to set the channel
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The channel ID must equal the builder's "MonitoringServiceChannel". Creating
                    // an existing channel again does not add a second one.
                    manager.createNotificationChannel(chan);

                    // Finally, we call startForeground with the notification id and the built notification.
                    startForeground(123, builder.build());

                    Log.d(TAG, "DAT Monitoring Service is started");
                } else if (action.equals("com.callania.monitoringservice.service_stop")) {
                    logger.info("Session stopped: " + sid.toString());
                    // stopForeground(true) removes the ongoing notification before stopSelf ends
                    // the service.
                    stopForeground(true);
                    stopSelf();
                }
            }
            // START_STICKY asks the system to recreate the service after its process is killed,
            // which delivers the null intent handled below.
            return START_STICKY;
        }
        else {
            // A null intent means the system restarted the service after the process died
            logger.info("Crashed session found");
            // The raw sound plays once, and the process exits only when playback completes, so the
            // warning is heard first.
            int iRes = getResources().getIdentifier("b_02", "raw", getPackageName());
            MediaPlayer mediaPlayer =
                    MediaPlayer.create(getApplicationContext(), iRes);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    logger.info("Played warning sound");
                    System.exit(0);
                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            // START_NOT_STICKY keeps the system from recreating the service again after this exit.
            return START_NOT_STICKY;
        }
    }
}
