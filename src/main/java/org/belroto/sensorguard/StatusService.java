/*
 * Each time the service is started, it sends a status SMS to the saved phone numbers.
 * onStartCommand loads the settings, builds a status string from whether SensorEventService is
 * running and from the battery percentage, and then starts a location tracker. The first location
 * fix sends the status with a map query of the latitude and longitude. A tracker timeout sends the
 * status alone and records the send time. Sending stops the tracker and the service, and onDestroy
 * then releases the wake lock taken in onCreate.
 */
package org.belroto.sensorguard;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

import java.util.Date;

import org.belroto.sensorguard.Objects.SettingObject;

public class StatusService extends Service {

    /**
     * Built in onStartCommand and read later by the tracker callbacks, so it holds the state from
     * the moment the service was started.
     */
    private String status;
    private LocationTracker tracker;
    private String phoneNo1;
    private String phoneNo2;
    /**
     * Set by sendSMS. onLocationFound checks it, so further fixes that arrive before the tracker
     * stops send nothing more.
     */
    private boolean isSend = false;
    private SmsManager smsManager;
    private PowerManager.WakeLock mWakeLock;
    private SettingObject settingObject;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the service waits for a location fix
        // with the screen off. onDestroy releases it.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SG Tag");
        mWakeLock.acquire();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        settingObject = new SettingObject(getApplicationContext());
        settingObject.getSettings();

        phoneNo1 = settingObject.getPhoneNo1();
        phoneNo2 = settingObject.getPhoneNo2();
        isSend = false;
        smsManager = SmsManager.getDefault();
        String statusBat = ",bat-" + batteryLevel();
        // The status reads, for example, "SG-ON,bat-45%" while SensorEventService is running and
        // "SG-OFF,bat-45%" when it is not.
        if (isMyServiceRunning(SensorEventService.class, this)) {
            status = "SG-ON" + statusBat;
        } else {
            status = "SG-OFF" + statusBat;
        }

        GPSTrack();

        // With START_NOT_STICKY, the system does not restart the service after killing it, so no
        // SMS goes out unless something starts it again.
        return START_NOT_STICKY;
    }

    public String batteryLevel() {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery broadcast. A level of 45 on a scale of 100 gives "45%", and integer division
        // rounds down, so a level of 2 on a scale of 3 gives "66%".
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra("level", 0);
        int scale = batteryIntent.getIntExtra("scale", 100);
        int percent = (level * 100) / scale;
        return String.valueOf(percent) + "%";
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among all running services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        mWakeLock.release();
        super.onDestroy();
    }

    private void GPSTrack() {
        // Asks for updates every 60000 ms or 100 m, from the GPS, network and passive providers.
        final TrackerSettings settings = new TrackerSettings()
                .setUseGPS(true)
                .setUseNetwork(true)
                .setUsePassive(true)
                .setTimeBetweenUpdates(60000)
                .setMetersBetweenUpdates(100);

        // Either permission is enough. With neither, no tracker is created, nothing is sent and
        // the service stops.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            tracker = new LocationTracker(this, settings) {

                @Override
                public void onLocationFound(Location location) {
                    String smsMessage = status + " http://maps.google.com/maps?q=" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                    if (!isSend) {
                        sendSMS(smsMessage);
                    }
                }

                @Override
                public void onTimeout() {
                    // Only the timeout path records and saves the send time, and it does so before
                    // sending the status without a location.
                    settingObject.setLastTimeSendSMS((new Date()).getTime());
                    settingObject.saveSettings();
                    sendSMS(status);
                }
            };

            tracker.startListening();
        } else {
            stopSelf();
        }
    }

    private void sendSMS(String smsMessage) {
        // A number shorter than 11 characters is skipped, so an empty second number sends nothing.
        if (phoneNo1.length() >= 11) {
            smsManager.sendTextMessage(phoneNo1, null, smsMessage, null, null);
        }
        if (phoneNo2.length() >= 11) {
            smsManager.sendTextMessage(phoneNo2, null, smsMessage, null, null);
        }
        // Marks the send as done and stops tracking before stopSelf, which leads to onDestroy
        // releasing the wake lock.
        isSend = true;
        if (tracker != null) {
            tracker.stopListening();
        }
        stopSelf();
    }
}
