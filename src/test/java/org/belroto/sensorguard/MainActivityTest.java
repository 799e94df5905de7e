/*
 * Tests MainActivity: its first views, the call and SMS toggles with their icons, and the
 * Start/Stop button that starts or stops SensorEventService and stores the start flag. It also
 * covers the pull-to-refresh event list, the menu routes and SGWakefulReceiver. The static helpers
 * stored and addEvent are also used by the other test classes. stored reloads saved settings from
 * storage, and addEvent appends one event with a fixed description and place.
 */
package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.belroto.sensorguard.Objects.SensorObject;
import org.belroto.sensorguard.Objects.SettingObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the drawable resource id an ImageView was built from, so toggle states are compared by
     * id rather than by pixels.
     */
    private int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Loads the saved settings into a new object, so assertions see what reached storage and not
     * state held by an open activity.
     */
    static SettingObject stored(Context context) {
        SettingObject settings = new SettingObject(context);
        settings.getSettings();
        return settings;
    }

    /** The host reports SensorEventService as running. */
    static void guardRunning(Context context) {
        ActivityManager.RunningServiceInfo guard = new ActivityManager.RunningServiceInfo();
        guard.service = new ComponentName(context, SensorEventService.class);
        // Replaces the host's list of running services with this single entry for the guard
        // service.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(guard));
    }

    /**
     * Every added event has description "0.12" and place 55.5, 37.25; the list and geo-link
     * assertions rely on these numbers.
     */
    static void addEvent(Context context, String type, long date) {
        SensorObject event = new SensorObject();
        event.setType(type);
        event.setDate(date);
        event.setDescription("0.12");
        event.setLatitude(55.5);
        event.setLongitude(37.25);
        new Utils(context).getEventFile();
        new Utils(context).addJsonObjectToFile(event);
    }

    @Test
    public void mainScreenStartsWithItsViews() throws java.io.IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The action bar title is the app name.
        assertEquals("Sensor Guard", activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.text_button_off),
                ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewLog)).getCount());

        // An empty settings file must not stop the main screen from starting; the next line passes
        // as long as setup throws nothing.
        app.openFileOutput("settings", Context.MODE_PRIVATE).close(); // empty, as after a cut write
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void togglesAndStartStop() {
        SettingObject settings = new SettingObject(app);
        // Only the call alert is on before launch, so the call icon starts green and the SMS icon
        // starts off; one click on each row flips both.
        settings.setPhoneCall(true);
        settings.saveSettings();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ic_ring_volume_green_24dp, icon(activity, R.id.imageViewPhoneAlert));
        assertEquals(R.drawable.ic_speaker_notes_off_white_24dp, icon(activity, R.id.imageViewSMSAlert));

        activity.findViewById(R.id.llPhoneCall).performClick();
        activity.findViewById(R.id.llSMSOn).performClick();
        assertEquals(R.drawable.ic_phone_missed_white_24dp, icon(activity, R.id.imageViewPhoneAlert));
        assertEquals(R.drawable.ic_speaker_notes_green_24dp, icon(activity, R.id.imageViewSMSAlert));

        Button button = (Button) activity.findViewById(R.id.buttonStartStop);
        // Start relabels the button, starts the service and stores start as true together with the
        // flipped call and SMS flags.
        button.performClick();
        assertEquals(activity.getString(R.string.text_button_on), button.getText().toString());
        assertEquals(SensorEventService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(stored(app).isStart());
        assertFalse(stored(app).isPhoneCall());
        assertTrue(stored(app).isPhoneSMS());

        // A second click stops the same service and clears the stored start flag.
        button.performClick();
        assertEquals(activity.getString(R.string.text_button_off), button.getText().toString());
        assertEquals(SensorEventService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(stored(app).isStart());
    }

    @Test
    public void leavingSavesTogglesAndComingBackShowsServiceState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.llSMSOn).performClick();
        // Pausing and stopping save the toggles even though Start was never pressed.
        controller.pause().stop();
        assertTrue(stored(app).isPhoneSMS());

        // On return, the button label follows the host's report that the service is running, since
        // the stored start flag was never set in this test.
        guardRunning(app);
        controller.restart().resume();
        assertEquals(app.getString(R.string.text_button_on),
                ((Button) controller.get().findViewById(R.id.buttonStartStop)).getText().toString());
    }

    @Test
    public void eventListShowsNewestFirstAndRefreshes() {
        // Events are added oldest first; row 0 must be the later warning and must show its
        // latitude as 55.5.
        addEvent(app, "template", 1000L);
        addEvent(app, "warning", 2000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewLog);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.alert_warning),
                ((TextView) row.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("55.5", ((TextView) row.findViewById(R.id.tvN)).getText().toString());
        assertEquals(app.getString(R.string.alert_template),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewType)).getText().toString());

        addEvent(app, "warning", 3000L);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // The refresh listener is read from the field mListener by reflection and called as a
        // swipe would call it. The list must then reload from the file and put the 3000 ms event
        // first.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(3, list.getCount());
        assertEquals(3000L, ((SensorObject) list.getAdapter().getItem(0)).getDate());
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu ids and expected screens are paired by index. Debug info and help both open
        // DebugActivity, told apart by the extra type 0 or 1.
        int[] items = {R.id.action_settings, R.id.action_logs, R.id.action_tasks, R.id.action_debug_info, R.id.action_help};
        Class<?>[] screens = {SettingsActivity.class, EventsActivity.class, TasksActivity.class, DebugActivity.class, DebugActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            if (screens[i] == DebugActivity.class) {
                assertEquals(items[i] == R.id.action_help ? 1 : 0, opened.getIntExtra("type", -1));
            }
        }
    }

    @Test
    public void wakefulReceiverStartsGuard() {
        // An explicit broadcast reaches the receiver; idling the main looper lets it run before
        // the started service is read.
        app.sendBroadcast(new Intent(app, SGWakefulReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorEventService.class.getName(), started.getComponent().getClassName());
        // This extra is the one the support library's wakeful start adds, so the service was
        // started while a wake lock is held.
        assertTrue(started.hasExtra("android.support.content.wakelockid"));
    }
}
