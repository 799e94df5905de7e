/*
 * Drives StatusService under Robolectric. Each test saves two phone numbers through SettingObject,
 * starts the service, then feeds it a location fix or lets the looper clock run. It then checks
 * the last text left with the shadow SmsManager. Granted location permission decides whether
 * anything is sent at all.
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
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.util.concurrent.TimeUnit;

import fr.quentinklein.slt.LocationTracker;
import org.belroto.sensorguard.Objects.SettingObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager location =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    /**
     * The sticky intent's level 45 out of scale 50 is what the expected texts show as bat-90%.
     */
    @Before
    public void setUp() {
        sms.clearLastSentTextMessageParams(); // SmsManager's default instance outlives a test
        // The host's part: the sticky battery broadcast that a phone always has.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
    }

    /**
     * Saves a fixed first number and the given second one, then creates the service and delivers
     * start id 1. The controller is returned so a test can restart or destroy that same instance.
     */
    private ServiceController<StatusService> start(String phone2) {
        SettingObject settings = new SettingObject(app);
        settings.setPhoneNo1("+79001234567");
        settings.setPhoneNo2(phone2);
        settings.saveSettings();
        return Robolectric.buildService(StatusService.class, new Intent(app, StatusService.class)).create().startCommand(0, 1);
    }

    @Test
    public void statusGoesWithTheFirstFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<StatusService> service = start("1234567890"); // 10 characters: skipped
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.5);
        location.simulateLocation(fix);
        // The fix reaches the service only once the main looper runs, so the message is read after
        // idling.
        ShadowLooper.idleMainLooper();
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+79001234567", sent.getDestinationAddress());
        // The SG-OFF status here contrasts with SG-ON in the timeout test, which marks the guard
        // running. The map link is built from the fix's latitude and longitude.
        assertEquals("SG-OFF,bat-90% http://maps.google.com/maps?q=55.75,37.5", sent.getText());
        // Once a fix has been used, no listener stays registered, so later fixes reach nothing.
        assertTrue(location.getLocationUpdateListeners().isEmpty());

        sms.clearLastSentTextMessageParams();
        // Twice the tracker timeout passes with no new message, so the pending timeout must have
        // been cancelled by the fix.
        ShadowLooper.idleMainLooper(LocationTracker.TIMEOUT * 2, TimeUnit.MILLISECONDS);
        assertNull(sms.getLastSentTextMessageParams());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second start command on the same instance must listen again, so a new fix sends a new
        // message.
        service.startCommand(0, 2); // started again before the system destroyed it
        location.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertNotNull(sms.getLastSentTextMessageParams());
        service.destroy();
        // Destroying the service must leave the most recent wake lock released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void statusGoesAloneOnTimeout() {
        MainActivityTest.guardRunning(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start("+79007654321");
        // Only coarse permission is granted and no fix arrives, so after exactly TIMEOUT the
        // message goes without a map link.
        ShadowLooper.idleMainLooper(LocationTracker.TIMEOUT, TimeUnit.MILLISECONDS);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // With a valid second number, the message goes to it, not the first.
        assertEquals("+79007654321", sent.getDestinationAddress());
        assertEquals("SG-ON,bat-90%", sent.getText());
        // The send time is stored in the settings that the helper reads back.
        assertTrue(MainActivityTest.stored(app).getLastTimeSendSMS() > 0);
    }

    @Test
    public void nothingIsSentWithoutLocationPermission() {
        ServiceController<StatusService> service = start("+79007654321");
        // With no location permission granted, even twice the timeout yields no message, yet the
        // service still stops itself.
        ShadowLooper.idleMainLooper(LocationTracker.TIMEOUT * 2, TimeUnit.MILLISECONDS);
        assertNull(sms.getLastSentTextMessageParams());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
