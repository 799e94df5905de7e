/*
 * Exercises EventsActivity against an event file written through Utils: list order, the long-press
 * map link, mailing the log, clearing it and reading damaged files. Events come from
 * MainActivityTest.addEvent, which fixes each place at 55.5, 37.25. The damaged-file checks read
 * through both Utils.getLogArrayList and the activity's own list, so the two parsers must agree.
 */
package org.belroto.sensorguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through resume, so the list is already filled from the event file when a
     * test looks at it.
     */
    private EventsActivity open() {
        return Robolectric.buildActivity(EventsActivity.class).setup().get();
    }

    /**
     * Overwrites the event file with raw text, so tests can feed content the JSON writer would not
     * produce, such as an empty or non-JSON file.
     */
    private void writeEventFile(String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new Utils(app).getEventFile())) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void eventsListNewestFirstAndLongPressOpensMap() {
        // Events are added oldest first, yet row 0 must show the 2000 ms warning.
        MainActivityTest.addEvent(app, "template", 1000L);
        MainActivityTest.addEvent(app, "warning", 2000L);
        EventsActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.listViewLog);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.alert_warning), ((TextView) row.findViewById(R.id.textViewType)).getText().toString());

        // With no app able to take a geo: view link, the long-press starts nothing rather than
        // launching an intent no app can handle.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity()); // no map app yet

        // The host's part: a map app that handles geo: links.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        packages.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        // The map label is the event date in the format_date_full pattern, giving
        // geo:lat,lon?q=lat,lon(label), here with 55.5 and 37.25 from addEvent.
        String date = new SimpleDateFormat(app.getString(R.string.format_date_full)).format(new Date(2000L));
        assertEquals("geo:55.5,37.25?q=55.5,37.25(" + date + ")",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sendMailsTheEventFile() throws IOException {
        // With mounted external storage, the log goes out as a file URI inside a chooser intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivityTest.addEvent(app, "warning", 2000L);
        EventsActivity activity = open();
        activity.findViewById(R.id.buttonSendLog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new Utils(app).getEventFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without readable external storage the log goes as the text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The file is set to a known empty log so that the mailed text can be compared exactly.
        writeEventFile("{\"log\":[]}");
        activity.findViewById(R.id.buttonSendLog).performClick();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("{\"log\":[]}", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clearResetsTheLog() {
        MainActivityTest.addEvent(app, "warning", 2000L);
        EventsActivity activity = open();
        activity.findViewById(R.id.buttonClearLog).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewLog)).getCount());
        // Clearing leaves a valid empty log object rather than an empty file, so later reads still
        // parse.
        assertEquals("{\"log\":[]}", new Utils(app).readEventFile());
        assertEquals(app.getString(R.string.clear_log_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedEventFilesGiveWhatParses() throws IOException {
        EventsActivity activity = open();
        String good = "{\"type\":\"warning\",\"x\":\"0.10\",\"y\":\"0.20\",\"z\":\"9.80\",\"N\":1.5,\"E\":2.5,"
                + "\"date\":5,\"desc\":\"1.00\",\"mic\":0}";
        // An empty file and non-JSON text both give an empty list. In the valid log, the second
        // entry lacks x, y, z, N, E, desc and mic, and only the complete entry survives, giving
        // the counts 0, 0 and 1.
        String[] files = {"", "not json", "{\"log\":[" + good + ",{\"type\":\"warning\",\"date\":9}]}"};
        int[] counts = {0, 0, 1};
        for (int i = 0; i < files.length; i++) {
            writeEventFile(files[i]);
            assertEquals(counts[i], new Utils(app).getLogArrayList().size());
            assertEquals(counts[i], activity.getLogArrayList().size());
        }
        // Entries dated 4 then 5 in file order come back with 5 first, so both lists are sorted
        // newest first rather than kept in file order.
        writeEventFile("{\"log\":[" + good.replace("\"date\":5", "\"date\":4") + "," + good + "]}");
        assertEquals(5L, new Utils(app).getLogArrayList().get(0).getDate());
        assertEquals(5L, activity.getLogArrayList().get(0).getDate());
    }
}
