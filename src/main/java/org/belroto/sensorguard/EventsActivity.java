/*
 * Lists recorded sensor events from the JSON event file that Utils locates, newest first. The user
 * can email that file, clear it, refresh the list by swiping, or long-press a row to open its
 * coordinates in a maps app. Loading runs getStringLog to read the whole file as one string,
 * getLogArrayList to parse its log array into sorted SensorObject items, and updateListViewLog to
 * wrap them in a fresh EventListAdapter. Every refresh replaces the adapter instead of updating
 * the old one, and the clear button relies on adapter already being set by the first load in
 * onCreate.
 */
package org.belroto.sensorguard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.belroto.sensorguard.Objects.SensorObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends AppCompatActivity {
    private ListView listViewLog;
    private EventListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayoutLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        setTitle(getString(R.string.app_name_logs));
        Button btnSendLog = (Button) findViewById(R.id.buttonSendLog);
        Button btnClearLog = (Button) findViewById(R.id.buttonClearLog);
        listViewLog = (ListView) findViewById(R.id.listViewLog);
        // Must run after listViewLog is found, since updateListViewLog sets the adapter on it, and
        // before the clear button can be pressed, since that button calls adapter.clear.
        updateListViewLog();
        listViewLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Coordinates and date are read back from the row's own TextViews rather than from
                // the adapter item. tvN and tvE hold plain number strings, so the geo URI gets no
                // extra text.
                TextView tvN = (TextView) view.findViewById(R.id.tvN);
                TextView tvE = (TextView) view.findViewById(R.id.tvE);
                TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);
                goMap(tvN.getText(), tvE.getText(), textViewDate.getText());
                // Reports the long press as not consumed, so the list's default long-press
                // handling still proceeds.
                return false;
            }
        });
        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils fileUtil = new Utils(getApplicationContext());
                File file = fileUtil.getEventFile();
                // The email is offered only when the file both exists and is readable; otherwise a
                // toast reports it missing.
                if (file.exists() && file.canRead()) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // message/rfc822 narrows the chooser toward email apps. The recipient array
                    // holds a single empty address, leaving the user to fill one in.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sensor Guard: logging information");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Attached file");
                    // With readable external storage the file is attached by file URI. Otherwise
                    // its contents become the body, because this second EXTRA_TEXT overwrites the
                    // first.
                    if (fileUtil.isExternalStorageReadable()) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    } else {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, fileUtil.readEventFile());
                    }
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnClearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils fileUtil = new Utils(getApplicationContext());
                // createEventJSONFile acts on the stored file and adapter.clear on the rows
                // already on screen; without the latter the old rows stay visible until the next
                // refresh.
                fileUtil.createEventJSONFile();
                adapter.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.clear_log_info), Toast.LENGTH_SHORT).show();
            }
        });
        swipeRefreshLayoutLog = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayoutLog.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateListViewLog();
                // The spinner is stopped straight after the reload because updateListViewLog reads
                // and parses the file synchronously on the UI thread.
                swipeRefreshLayoutLog.setRefreshing(false);
            }
        });
    }
    private void updateListViewLog(){
        // A new adapter is built from the current file contents on each call; setAdapter swaps it
        // into the list, which then redraws from the new data.
        adapter = new EventListAdapter(this, getLogArrayList());
        adapter.notifyDataSetChanged();
        listViewLog.setAdapter(adapter);
    }

    /**
     * Returns an empty list, never null, when the file cannot be read. On a JSON error, items
     * parsed before the failure are kept but left unsorted, because the sort comes after the loop
     * inside the same try.
     */
    protected ArrayList<SensorObject> getLogArrayList() {
        ArrayList<SensorObject> listLog = new ArrayList<>();
        String data = getStringLog();
        if ( data != null) {
            try {
                // Expected shape: a root object with a log array. Each item carries date as a
                // long, mic as an int, type and desc as strings, and N, E, x, y and z as strings
                // or numbers that Float.valueOf can parse.
                JSONObject rootJsonObject = new JSONObject(data);
                JSONArray jsonList = rootJsonObject.getJSONArray("log");
                for (int i = 0; i< jsonList.length(); i++)  {
                    SensorObject sensorObject = new SensorObject();
                    JSONObject itemData = jsonList.getJSONObject(i);
                    sensorObject.setDate(itemData.getLong("date"));
                    sensorObject.setType(itemData.getString("type"));
                    sensorObject.setLatitude(Float.valueOf(itemData.getString("N")));
                    sensorObject.setLongitude(Float.valueOf(itemData.getString("E")));
                    sensorObject.setX(Float.valueOf(itemData.getString("x")));
                    sensorObject.setY(Float.valueOf(itemData.getString("y")));
                    sensorObject.setZ(Float.valueOf(itemData.getString("z")));
                    sensorObject.setDescription(itemData.getString("desc"));
                    sensorObject.setBlow_value(itemData.getInt("mic"));
                    listLog.add(sensorObject);
                }
                // newest events first
                Collections.sort(listLog, new Comparator<SensorObject>() {
                    @Override
                    public int compare(SensorObject obj1, SensorObject obj2) {
                        // Descending by date: for dates 200 and 100, compare returns -1, so the
                        // event at 200 comes first. Explicit comparisons avoid the overflow that
                        // subtracting two longs into an int could cause.
                        return (obj1.getDate() > obj2.getDate() ? -1 : (obj1.getDate() < obj2.getDate() ? 1 : 0));
                    }
                });


            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listLog;
    }

    private String getStringLog(){
        String logString = null;
        Utils fileUtil = new Utils(getApplicationContext()) ;
        try {
            File file = fileUtil.getEventFile();
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // file as one token. An empty file makes next() throw, which the broad catch turns
            // into a null result.
            logString = new Scanner(inputStream,"UTF-8").useDelimiter("\\A").next();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return logString;
    }

    private void goMap(CharSequence N, CharSequence E, CharSequence date)
    {
        // Builds a geo URI that centres on the point and drops a pin labelled with the date. For
        // example, N 52.1, E 21.0 and date d give geo:52.1,21.0?q=52.1,21.0(d).
        Uri location = Uri.parse("geo:" + N + "," + E + "?q=" + N + "," + E + "(" + date + ")");

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

        PackageManager packageManager = getPackageManager();
        // The intent is started only if at least one installed activity can handle it, because
        // startActivity with no handler throws ActivityNotFoundException; otherwise the long press
        // does nothing.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe)
        {
            startActivity(mapIntent);
        }
    }
}
