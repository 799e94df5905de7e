/*
 * Runs SensorEventService against simulated accelerometer, location, microphone and SMS. It covers
 * arming, learning a template from the first averaged samples, raising warnings that log an event
 * and text and call the numbers, and releasing everything on destroy. Settings are saved before
 * arm() starts the service, and arm() then waits for the delay task to register the sensor
 * listener. Warnings are ignored for 5 s after arming and for 5 s after the last warning, so tests
 * sleep past those spans.
 */
package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.telephony.SmsManager;

import java.util.List;

import org.belroto.sensorguard.Objects.SensorObject;
import org.belroto.sensorguard.Objects.SettingObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorEventServiceTest {
    private static final String PHONE1 = "+79001234567";
    private static final String PHONE2 = "+79007654321";

    private Application app;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ServiceController<SensorEventService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the device has an accelerometer.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    /**
     * Destroying the service here unregisters its listeners and releases its locks between tests;
     * tests that destroy it themselves null the controller so it is not destroyed twice.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Sensitivity s gives a window of s / 50, so 50 gives 1.0. Mic step m gives a noise threshold
     * of m × 1000, and maxSMS limits how many alarms send texts.
     */
    private SettingObject settings(int maxSMS, int perTimeSMS, int mic) {
        SettingObject settings = new SettingObject(app);
        settings.setDelay(1); // with 0, arming writes the debug log at the same time as the start
        settings.setSensitivity(50); // a window of +/- 1.0
        settings.setPhoneNo1(PHONE1);
        settings.setPhoneNo2(PHONE2);
        settings.setPhoneSMS(true);
        settings.setPhoneCall(true);
        settings.setMaxSMS(maxSMS);
        settings.setPerTimeSMS(perTimeSMS);
        settings.setMic(mic);
        settings.saveSettings();
        return settings;
    }

    /** Starts the service as Start does, and waits for the delay task to register the listener. */
    private SensorEventService arm() throws InterruptedException {
        // startCommand mirrors pressing Start. The listener is registered later by the delay task
        // on another thread, so the loop polls for up to 200 × 20 ms = 4 s.
        controller = Robolectric.buildService(SensorEventService.class,
                new Intent(app, SensorEventService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 200 && sensors.getListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(sensors.getListeners().isEmpty());
        return controller.get();
    }

    /** One averaged sample: five accelerometer events of the same values. */
    private void sample(float x, float y, float z) {
        // Events go to the listeners synchronously, so the service has handled all five when this
        // returns and the log can be read at once.
        for (int i = 0; i < 5; i++) {
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
        }
    }

    private List<SensorObject> events() {
        return new Utils(app).getLogArrayList();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void guardLearnsTemplateAndRaisesAlarm() throws Exception {
        settings(1, 3, 0);
        // Fine location is granted so that the service can take the simulated GPS fix into the
        // warning and the SMS link.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        SensorEventService service = arm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is posted while armed and must be removed on destroy.
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertTrue(MainActivityTest.stored(app).isStart());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.5);
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        // Four averaged samples build the template, logged as one event whose description "1.0" is
        // the ±1.0 window.
        for (int i = 0; i < 4; i++) {
            sample(0f, 0f, 9.8f);
        }
        List<SensorObject> log = events();
        assertEquals(1, log.size());
        assertEquals("template", log.get(0).getType());
        assertEquals("1.0", log.get(0).getDescription());

        Thread.sleep(5100); // no warning in the first 5 s after arming
        // x is 2.5 away from the template, outside ±1.0. The warning records that deviation as
        // "2.50", with the last GPS fix as its place.
        sample(2.5f, 0f, 9.8f);
        log = events();
        assertEquals(2, log.size());
        assertEquals("warning", log.get(0).getType());
        assertEquals("2.50", log.get(0).getDescription());
        assertEquals(55.75, log.get(0).getLatitude(), 0.001);

        // Two sends are logged, one per number, and the last goes to the second number. The text
        // carries the deviation, the mic level and a map link for the fix.
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals(PHONE2, sent.getDestinationAddress());
        assertEquals("SG!(A2.50;M0) http://maps.google.com/maps?q=55.75,37.5", sent.getText());
        assertEquals(2, countInDebugLog("SensorEventService.sendSMS()"));
        // After the texts, the first number is called with ACTION_CALL.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PHONE1, call.getDataString());

        // Destroy must undo everything arming did: the sensor listener, the notification, the
        // start flag, the wake lock, the location updates and the AudioRecord held in the field
        // ar.
        controller.destroy();
        controller = null;
        assertTrue(sensors.getListeners().isEmpty());
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(MainActivityTest.stored(app).isStart());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ReflectionHelpers.<AudioRecord>getField(service, "ar").getState());
    }

    @Test
    public void windowIncludesItsBounds() throws Exception {
        settings(1, 3, 0);
        SensorEventService service = arm();
        for (int i = 0; i < 4; i++) {
            sample(0f, 0f, 8f);
        }
        // The template z is 8 and the window is ±1.0. getSensitivity returns true when a reading
        // leaves the window: offsets of exactly 1 on any axis stay inside, while 1.01 on x or 1.01
        // below on z fall outside, so the bounds count as inside.
        assertFalse(service.getSensitivity(1f, -1f, 9f));
        assertFalse(service.getSensitivity(-1f, 1f, 7f));
        assertTrue(service.getSensitivity(1.01f, 0f, 8f));
        assertTrue(service.getSensitivity(0f, 0f, 6.99f));
    }

    @Test
    public void alarmsAreSpacedCappedAndSkipShortNumbers() throws Exception {
        SettingObject settings = settings(1, 0, 0);
        settings.setPhoneNo2("8900123456"); // 10 characters: not a number
        settings.saveSettings();
        arm();
        for (int i = 0; i < 4; i++) {
            sample(0f, 0f, 8f);
        }
        Thread.sleep(5100);
        // A deviation of 3 raises the first warning. Only the first number gets a text because the
        // ten-character second number is skipped, and the first number is called.
        sample(3f, 0f, 8f);
        assertEquals(PHONE1, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(1, countInDebugLog("SensorEventService.sendSMS()"));
        assertEquals("tel:" + PHONE1, shadowOf(app).getNextStartedActivity().getDataString());

        // This sample is ignored, so the log stays at the template plus one warning.
        sample(3f, 0f, 8f); // within 5 s of the last warning
        assertEquals(2, events().size());

        Thread.sleep(5100);
        // After 5 s the next deviation logs a third event and calls again, but sends no SMS, since
        // the first warning used up maxSMS 1.
        sample(3f, 0f, 8f);
        assertEquals(3, events().size());
        assertEquals(1, countInDebugLog("SensorEventService.sendSMS()")); // maxSMS reached
        assertEquals("tel:" + PHONE1, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loudSoundRaisesWarning() throws Exception {
        settings(1, 3, 1); // noise above 1000
        // The fake microphone fills each buffer with 3000 and sleeps as if reading 8000 samples a
        // second, so 800 samples take 100 ms and the reading thread is paced.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) 3000);
                try {
                    Thread.sleep(Math.max(1, size / 8)); // 8000 samples a second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        arm();
        for (int i = 0; i < 4; i++) {
            sample(0f, 0f, 8f);
        }
        // With mic step 1, the template records the threshold 1000 as its blow value.
        assertEquals(1000, events().get(0).getBlow_value());
        Thread.sleep(5100);
        // A still sample has deviation 0, yet it warns because the level 3000 is above 1000;
        // description "0.00" and blow value 3000 show that sound caused it.
        sample(0f, 0f, 8f);
        List<SensorObject> log = events();
        assertEquals("warning", log.get(0).getType());
        assertEquals("0.00", log.get(0).getDescription());
        assertEquals(3000, log.get(0).getBlow_value());
    }

    /**
     * Counts occurrences of text in the debug log. Splitting with limit -1 keeps trailing empty
     * parts, so n occurrences give n + 1 parts, and quoting makes the parentheses literal.
     */
    private int countInDebugLog(String text) {
        return new Utils(app).getDebugStringFromFile().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
