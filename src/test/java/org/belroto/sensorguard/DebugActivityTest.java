/*
 * Checks DebugActivity, which picks its mode from the int extra "type". Mode 0 shows a debug text
 * with a version line, the saved settings as JSON and the Utils debug log, plus a button that
 * empties that log. Mode 1 shows the help block and hides the debug block. Each test writes its
 * state through Utils and SettingObject before building the activity, so the screen finds that
 * state when it is set up.
 */
package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.belroto.sensorguard.Objects.SettingObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void debugInfoShowsAndClearsTheLog() {
        new Utils(app).addDebugStringToFile("guard armed");
        // Saving the unchanged settings gives the debug text a settings JSON to show; the default
        // first phone number is expected to appear in it as "+7".
        new SettingObject(app).saveSettings();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class).putExtra("type", 0)).setup().get();
        EditText debug = (EditText) activity.findViewById(R.id.editTextDebug);
        String shown = debug.getText().toString();
        // Only the version header has a fixed place, at the start; the settings and the log line
        // may appear anywhere in the text.
        assertTrue(shown.startsWith("Version:1.0"));
        assertTrue(shown.contains("\"phone1\":\"+7\""));
        assertTrue(shown.contains("guard armed"));
        // In debug mode the help block must be gone, not just empty.
        assertEquals(View.GONE, activity.findViewById(R.id.llHelp).getVisibility());

        // Clear must empty both the shown text and the stored debug log, so reopening the screen
        // would not bring the line back.
        activity.findViewById(R.id.buttonClearDebug).performClick();
        assertFalse(debug.getText().toString().contains("guard armed"));
        assertFalse(new Utils(app).getDebugStringFromFile().contains("guard armed"));
    }

    @Test
    public void helpShowsTheHelpText() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class).putExtra("type", 1)).setup().get();
        // With type 1 the activity takes the help action's string as its title, and the help text
        // must mention Start.
        assertEquals(app.getString(R.string.action_help), activity.getTitle().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textViewHelp)).getText().toString().contains("Start"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHelp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llDebug).getVisibility());
    }
}
