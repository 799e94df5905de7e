/*
 * Lets the user set a start time and a stop time and store them in SettingObject. onCreate loads
 * both times into text views. Tapping either view opens a TimePickerFragment bound to that view,
 * which writes the chosen time back as text. Save stores the two texts exactly as shown, and
 * cancel closes the screen without storing.
 */
package org.belroto.sensorguard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.belroto.sensorguard.Objects.SettingObject;

public class TasksActivity extends AppCompatActivity {

    protected Calendar calendar;
    private SettingObject settings;

    /**
     * Static, so the system can create the fragment without an outer activity instance.
     * setTextView must be called before the fragment is shown. It also keeps the view's id in the
     * arguments, so a fragment that the system recreates, e.g. after a rotation, finds the view
     * again.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * Null after the system recreates the fragment, in which case onTimeSet looks the view up
         * by the id saved in the arguments.
         */
        private TextView textView;

        public void setTextView(TextView textView) {
            this.textView = textView;
            Bundle args = new Bundle();
            args.putInt("textViewId", textView.getId());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            // The picked hour and minute are set on today's date and formatted with the pattern in
            // R.string.format_time, so the saved text follows that pattern.
            CharSequence s = new SimpleDateFormat(getString(R.string.format_time)).format(cal.getTime());
            if (textView == null) {
                // The lookup searches the hosting activity's layout, so the activity must still
                // contain a view with that id.
                textView = (TextView) getActivity().findViewById(getArguments().getInt("textViewId"));
            }
            textView.setText(s);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        final Button saveBtn = (Button) findViewById(R.id.buttonSaveScheduler);
        final Button cancelBtn = (Button) findViewById(R.id.buttonCancelScheduler);
        final TextView txtStartTime = (TextView) findViewById(R.id.textViewTimeStart);
        final TextView txtStopTime = (TextView) findViewById(R.id.textViewTimeStop);

        settings = new SettingObject(getApplicationContext());
        settings.getSettings();
        txtStartTime.setText(settings.getStartTime());
        txtStopTime.setText(settings.getStopTime());


        txtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(txtStartTime);
            }
        });

        txtStopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(txtStopTime);

            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The times are saved as the displayed strings, not as numbers, and saving leaves
                // the screen open.
                settings.setStartTime(String.valueOf(txtStartTime.getText()));
                settings.setStopTime(String.valueOf(txtStopTime.getText()));
                settings.saveSettings();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showTimePickerDialog(TextView textView) {

        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setTextView(textView);
        // Each tap shows a new fragment under the tag "timePicker".
        newFragment.show(getFragmentManager(), "timePicker");
    }
}
