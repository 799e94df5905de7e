/*
 * Main screen that arms and disarms SensorEventService and edits two alert toggles, phone call and
 * SMS, persisted in SettingObject. The toggles live in isPhoneCall and isSMSOn and are written
 * back to SettingObject on pause and when monitoring starts. isStart mirrors whether the service
 * is running and is rechecked against the system's running-service list on each resume. The screen
 * also shows the event list from Utils, refreshed by swipe or after stopping, and its menu opens
 * the settings, events, debug, help and tasks screens, each kept out of the back stack.
 */
package org.belroto.sensorguard;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.belroto.sensorguard.Objects.SettingObject;

public class MainActivity extends AppCompatActivity {

    private Button buttonStartStop;
    private LinearLayout llPhoneCall;
    private LinearLayout llSMSOn;
    private boolean isPhoneCall;
    private boolean isSMSOn;
    private boolean isStart;
    private Intent intent;
    /**
     * Shared persistent settings; each saveSettings call below is followed by getSettings.
     */
    private SettingObject settingObject;
    private EventListAdapter adapter;
    private ListView listViewLog;
    private SwipeRefreshLayout swipeRefreshLayoutLog;
    private Utils fileUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Requests every runtime permission the alerts and logging use each time the activity is
        // created; the request is asynchronous, so UI setup continues without waiting for the
        // answer.
        checkPermissions();

        llPhoneCall = (LinearLayout) findViewById(R.id.llPhoneCall);
        llSMSOn = (LinearLayout) findViewById(R.id.llSMSOn);
        final ImageView imageViewPhoneAlert = (ImageView) findViewById(R.id.imageViewPhoneAlert);
        final ImageView imageViewSMSAlert = (ImageView) findViewById(R.id.imageViewSMSAlert);
        setTitle("Sensor Guard");

        settingObject = new SettingObject(getApplicationContext());
        settingObject.getSettings();

        // The icons and the local flags start from the stored settings. From here on the flags,
        // not SettingObject, hold the user's choice until they are saved.
        if (settingObject.isPhoneCall())
        {
            imageViewPhoneAlert.setImageResource(R.drawable.ic_ring_volume_green_24dp);
            isPhoneCall = true;
        } else
        {
            imageViewPhoneAlert.setImageResource(R.drawable.ic_phone_missed_white_24dp);
            isPhoneCall = false;
        }
        if (settingObject.isPhoneSMS())
        {
            imageViewSMSAlert.setImageResource(R.drawable.ic_speaker_notes_green_24dp);
            isSMSOn = true;
        } else
        {
            imageViewSMSAlert.setImageResource(R.drawable.ic_speaker_notes_off_white_24dp);
            isSMSOn = false;
        }

        buttonStartStop = (Button) findViewById(R.id.buttonStartStop);
        // One explicit intent is reused for both startService and stopService, so both calls
        // target the same SensorEventService.
        intent = new Intent(getApplicationContext(), SensorEventService.class);

        llPhoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap changes only the icon and the local flag; the choice reaches SettingObject
                // in onPause or when monitoring is started.
                if (isPhoneCall) {
                    imageViewPhoneAlert.setImageResource(R.drawable.ic_phone_missed_white_24dp);
                    isPhoneCall = false;
                } else {
                    imageViewPhoneAlert.setImageResource(R.drawable.ic_ring_volume_green_24dp);
                    isPhoneCall = true;
                }
            }
        });
        llSMSOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSMSOn) {
                    imageViewSMSAlert.setImageResource(R.drawable.ic_speaker_notes_off_white_24dp);
                    isSMSOn = false;
                } else {
                    imageViewSMSAlert.setImageResource(R.drawable.ic_speaker_notes_green_24dp);
                    isSMSOn = true;
                }
            }
        });
        swipeRefreshLayoutLog = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        listViewLog = (ListView) findViewById(R.id.listViewLog);
        // fileUtil must be created before updateListViewLog, which reads the event list through
        // it.
        fileUtil = new Utils(getApplicationContext());
        updateListViewLog();
        swipeRefreshLayoutLog.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateListViewLog();
                swipeRefreshLayoutLog.setRefreshing(false);
            }
        });
        buttonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isStart is set both by these clicks and by checkStatusService on every resume,
                // so the button follows the service's actual state when the screen returns.
                if (isStart) {
                    // Stopping saves only the started flag, leaving the toggles to onPause. The
                    // list is then reloaded so it shows the event file as it stands after the
                    // service stops.
                    getApplicationContext().stopService(intent);
                    isStart = false;
                    buttonStartStop.setText(getString(R.string.text_button_off));
                    settingObject.setIsStart(isStart);
                    settingObject.saveSettings();
                    settingObject.getSettings();
                    buttonStartStop.setBackgroundColor(Color.parseColor("#607D8B"));
                    updateListViewLog();
                } else {
                    isStart = true;
                    // The current toggles and the started flag are saved before startService, so
                    // they are already stored when the service starts.
                    settingObject.setPhoneCall(isPhoneCall);
                    settingObject.setPhoneSMS(isSMSOn);
                    settingObject.setIsStart(isStart);
                    settingObject.saveSettings();
                    settingObject.getSettings();
                    getApplicationContext().startService(intent);
                    buttonStartStop.setText(getString(R.string.text_button_on));
                    buttonStartStop.setBackgroundColor(Color.parseColor("#4CAF50"));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps each opened screen out of the back stack, so leaving
            // it, even by switching apps, finishes it.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            settingsIntent.putExtra("type", "settings");
            startActivity(settingsIntent);
        } else if (id == R.id.action_logs) {
            Intent eventsIntent = new Intent(MainActivity.this, EventsActivity.class);
            eventsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            eventsIntent.putExtra("type", "logs");
            startActivity(eventsIntent);
        } else if (id == R.id.action_debug_info) {
            Intent debugIntent = new Intent(MainActivity.this, DebugActivity.class);
            debugIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The type extra is a string for the settings and logs screens but an int here.
            // DebugActivity reads it with getInt: 0 gives the debug log and 1 the help page.
            debugIntent.putExtra("type", 0);
            startActivity(debugIntent);
        } else if (id == R.id.action_help) {
            Intent helpIntent = new Intent(MainActivity.this, DebugActivity.class);
            helpIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            helpIntent.putExtra("type", 1);
            startActivity(helpIntent);
        } else if (id == R.id.action_tasks) {
            Intent tasksIntent = new Intent(MainActivity.this, TasksActivity.class);
            tasksIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(tasksIntent);
        } else {
            // Unhandled items go to the superclass; every handled branch falls through to return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    private void updateListViewLog(){
        // Unlike EventsActivity, this screen takes its list from Utils.getLogArrayList instead of
        // parsing the file itself.
        adapter = new EventListAdapter(this, fileUtil.getLogArrayList());
        adapter.notifyDataSetChanged();
        listViewLog.setAdapter(adapter);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps toggle changes made without starting the service; the started flag
        // is not written here.
        settingObject.setPhoneCall(isPhoneCall);
        settingObject.setPhoneSMS(isSMSOn);
        settingObject.saveSettings();
        settingObject.getSettings();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate, because the service
        // may have been started elsewhere, for example by SGWakefulReceiver.
        checkStatusService();
        settingObject.getSettings();
    }
    private void checkStatusService(){
        if (isMyServiceRunning(SensorEventService.class)) {
            isStart = true;
            buttonStartStop.setText(getString(R.string.text_button_on));
            buttonStartStop.setBackgroundColor(Color.parseColor("#4CAF50"));
        } else {
            isStart = false;
            buttonStartStop.setText(getString(R.string.text_button_off));
            buttonStartStop.setBackgroundColor(Color.parseColor("#607D8B"));
        }
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, and a service matches when its
        // component class name equals the fully qualified name of serviceClass.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void checkPermissions(){
        // All five permissions are requested in one call; the system prompts only for those not
        // yet granted.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO},
                5);
    }
}
