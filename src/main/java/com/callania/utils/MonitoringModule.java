/*
 * Lets JavaScript start and stop the monitoring foreground service by sending it an intent with a
 * start or stop action and the session id. Both calls resolve when the system accepts the intent
 * and reject with a shared error code otherwise.
 */
package com.callania.utils;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MonitoringModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Rejection code shared by the start and stop paths.
     */
    static final String ERROR_SERVICE_ERROR = "ERROR_SERVICE_ERROR";

    public MonitoringModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "MonitoringService";
    }

    @ReactMethod
    public void startService(String sid, Promise promise) {
        Intent intent = new Intent(this.getReactApplicationContext(), MonitoringService.class);
        intent.setAction("com.callania.monitoringservice.service_start");
        intent.putExtra("sid", sid);
        // startForegroundService returns null when the service cannot be found, which becomes a
        // rejection; a non-null result means the service is or was started, not that it has
        // reached the foreground yet.
        if (this.getReactApplicationContext().startForegroundService(intent) != null) {
            promise.resolve(null);
        }
        else {
            promise.reject(ERROR_SERVICE_ERROR, "MonitoringService: Monitoring service is not started");
        }
    }

    @ReactMethod
    public void stopService(String sid, Promise promise) {
        Intent intent = new Intent(this.getReactApplicationContext(), MonitoringService.class);
        intent.setAction("com.callania.monitoringservice.service_stop");
        intent.putExtra("sid", sid);
        // The stop request also goes through startForegroundService so the running service
        // receives the stop action in onStartCommand.
        if (this.getReactApplicationContext().startForegroundService(intent) != null) {
            promise.resolve(null);
        }
        else {
            promise.reject(ERROR_SERVICE_ERROR, "MonitoringService: Monitoring service failed to stop");
        }
    }
}
