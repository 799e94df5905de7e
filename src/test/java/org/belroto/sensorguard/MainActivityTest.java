package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenStartsWithItsViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start", ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewLog)).getCount());
    }
}
