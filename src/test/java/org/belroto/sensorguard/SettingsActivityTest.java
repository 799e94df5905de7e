/*
 * Tests SettingsActivity's loading and saving of SettingObject, and the schedule screen
 * TasksActivity. Each test saves values or uses the stored ones, builds the activity, moves
 * widgets, presses Save, and reloads with MainActivityTest.stored to check. The bar labels follow
 * fixed steps the assertions spell out. Delay shows progress × 5 seconds, sensitivity shows
 * progress / 50, and mic shows progress × 1000, or "off" at 0.
 */
package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.belroto.sensorguard.Objects.SettingObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(SettingsActivity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void settingsLoadAndSave() {
        SettingObject settings = new SettingObject(app);
        settings.setPhoneNo1("+79001234567");
        settings.setPhoneNo2("+79007654321");
        settings.setDelay(30);
        settings.setSensitivity(30);
        settings.setMic(3);
        settings.setLocation(true);
        settings.saveSettings();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Both phone numbers share one field, joined by a space.
        assertEquals("+79001234567 +79007654321", text(activity, R.id.editTextPhoneSMS));
        // Delay is stored in seconds but moved in steps of 5, so 30 s is progress 6.
        assertEquals(6, bar(activity, R.id.seekBarDelayTime).getProgress());
        assertEquals(app.getString(R.string.delay_time_label) + " 30", text(activity, R.id.textViewDelayTime));
        // Sensitivity 30 is shown as 30 / 50 = 0.60.
        assertEquals(app.getString(R.string.sensetivity_label) + " 0.60", text(activity, R.id.textViewSensLabel));
        // Mic step 3 is shown as the level 3000.
        assertEquals(app.getString(R.string.microphone_label) + " 3000", text(activity, R.id.textViewMicrophone));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxLocation)).isChecked());

        // Moving a bar relabels it at once: 80 reads 1.60 followed by the fifth sensitivity hint.
        bar(activity, R.id.seekBarSensitivity).setProgress(80);
        assertEquals(app.getString(R.string.sensetivity_label) + " 1.60 " + app.getString(R.string.context_sens5),
                text(activity, R.id.textViewSensLabel));
        bar(activity, R.id.seekBarMic).setProgress(0);
        assertEquals(app.getString(R.string.microphone_label) + " off", text(activity, R.id.textViewMicrophone));
        bar(activity, R.id.seekBarMaxSMS).setProgress(4);
        ((CheckBox) activity.findViewById(R.id.checkBoxLocation)).setChecked(false);
        // Save writes every widget, shows a toast and returns to MainActivity. Delay stays 30
        // because its bar was not moved, and phone 2 is read back from the shared field.
        activity.findViewById(R.id.buttonSave).performClick();

        SettingObject saved = MainActivityTest.stored(app);
        assertEquals(80, saved.getSensitivity());
        assertEquals(0, saved.getMic());
        assertEquals(4, saved.getMaxSMS());
        assertEquals(30, saved.getDelay());
        assertFalse(saved.isLocation());
        assertEquals("+79007654321", saved.getPhoneNo2());
        assertEquals(app.getString(R.string.save_settings_info), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelKeepsSavedSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        bar(activity, R.id.seekBarSensitivity).setProgress(90);
        // Cancel returns without saving, so the moved bar is lost and the stored sensitivity is
        // still 6, the value when nothing has been saved.
        activity.findViewById(R.id.buttonCancel).performClick();
        assertEquals(6, MainActivityTest.stored(app).getSensitivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneFieldSplitsLongTextAndKeepsShortParts() {
        // Parts are split on a space or a semicolon. A ten-character part is dropped and leaves
        // the earlier phone 2 in place, while a single number sets phone 2 to empty.
        String[][] cases = {
                // field text, then phone 1 and phone 2 as saved
                {"+79001111111 +79002222222", "+79001111111", "+79002222222"},
                {"+79003333333;1234567890", "+79003333333", "+79002222222"},
                {"+79004444444", "+79004444444", ""},
                {"89005555555 89006666666", "89005555555", "89006666666"},
        };
        for (String[] c : cases) {
            // Each new activity loads what the previous case saved, so the second row's kept phone
            // 2 depends on the first row.
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.editTextPhoneSMS)).setText(c[0]);
            activity.findViewById(R.id.buttonSave).performClick();
            assertEquals(c[1], MainActivityTest.stored(app).getPhoneNo1());
            assertEquals(c[2], MainActivityTest.stored(app).getPhoneNo2());
        }
    }

    @Test
    public void barsKeepOneAsLeastButMicrophone() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setting any of these bars to 0 snaps it back to 1, and delay 1 reads as 5 seconds.
        int[] bars = {R.id.seekBarDelayTime, R.id.seekBarSensitivity, R.id.seekBarMaxSMS, R.id.seekBarPerTimeSMS,
                R.id.seekBarTimeCallOn, R.id.seekBarTimeCallOff};
        for (int id : bars) {
            bar(activity, id).setProgress(0);
            assertEquals(1, bar(activity, id).getProgress());
        }
        assertEquals(app.getString(R.string.delay_time_label) + " 5", text(activity, R.id.textViewDelayTime));
        // Only the mic bar accepts 0, meaning off; moving it to 2 first makes the drop to 0 a real
        // change.
        bar(activity, R.id.seekBarMic).setProgress(2);
        bar(activity, R.id.seekBarMic).setProgress(0);
        assertEquals(0, bar(activity, R.id.seekBarMic).getProgress());
    }

    @Test
    public void scheduleOpensFromMenuPicksAndSavesTimes() {
        SettingObject settings = new SettingObject(app);
        settings.setStartTime("07:30");
        settings.setStopTime("18:00");
        settings.saveSettings();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building TasksActivity from the intent the menu started checks that the menu route works
        // for the schedule screen.
        shadowOf(main).clickMenuItem(R.id.action_tasks);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TasksActivity> controller = Robolectric.buildActivity(TasksActivity.class, intent).setup();
        TasksActivity tasks = controller.get();
        TextView start = (TextView) tasks.findViewById(R.id.textViewTimeStart);
        assertEquals("07:30", start.getText().toString());
        assertEquals("18:00", ((TextView) tasks.findViewById(R.id.textViewTimeStop)).getText().toString());

        start.performClick();
        ShadowLooper.idleMainLooper();
        // The picker's result must land in the recreated screen's text view, which is why start is
        // fetched again from the new activity.
        tasks = controller.recreate().get(); // the phone turns with the picker open
        start = (TextView) tasks.findViewById(R.id.textViewTimeStart);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 8 and minute 5 are shown with two digits each, "08:05".
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:05", start.getText().toString());

        // Only the start time was edited; the stored stop time stays 18:00.
        tasks.findViewById(R.id.buttonSaveScheduler).performClick();
        assertEquals("08:05", MainActivityTest.stored(app).getStartTime());
        assertEquals("18:00", MainActivityTest.stored(app).getStopTime());
        // Cancel finishes the schedule screen.
        tasks.findViewById(R.id.buttonCancelScheduler).performClick();
        assertTrue(tasks.isFinishing());
    }
}
