/*
 * Shows the saved settings as seek bars, check boxes and a phone number field, and writes them
 * back on save. onCreate loads a SettingObject, copies each stored value into its widget and
 * writes every value label. It attaches the listeners only after that, so loading fires none of
 * them. The listeners only keep the labels in step with the bars. The save button copies every
 * widget back into the same SettingObject and persists it, and both buttons then bring
 * MainActivity forward. Bar progress is stored as it is, except the delay, which is scaled by
 * STEP_DELAY on load and on save.
 */
package org.belroto.sensorguard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.belroto.sensorguard.Objects.SettingObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Application context, used to build the SettingObject, the toast and the intents to
     * MainActivity.
     */
    private Context context;
    private SettingObject settings;
    /**
     * Units per step of the delay seek bar; the stored delay is the bar progress times this value.
     */
    private static final int STEP_DELAY = 5;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = getApplicationContext();

        final Button btnSave = (Button) findViewById(R.id.buttonSave);
        final Button btnCancel = (Button) findViewById(R.id.buttonCancel);
        final EditText phoneNoEdit = (EditText) findViewById(R.id.editTextPhoneSMS);

        final SeekBar seekBarSensitivity = (SeekBar) findViewById(R.id.seekBarSensitivity);
        final CheckBox checkBoxLocation = (CheckBox) findViewById(R.id.checkBoxLocation);
        final CheckBox checkBoxCallOnOff = (CheckBox) findViewById(R.id.checkBoxCallOnOff);
        final CheckBox checkBoxPowerOffStart = (CheckBox) findViewById(R.id.checkBoxPowerOffStart);
        final CheckBox checkBoxPowerOnStop = (CheckBox) findViewById(R.id.checkBoxPowerOnStop);
        final CheckBox checkBoxPowerLowSMS = (CheckBox) findViewById(R.id.checkBoxPowerLowSMS);

        final TextView textViewSensLabel = (TextView) findViewById(R.id.textViewSensLabel);

        final SeekBar seekBarMaxSMS = (SeekBar) findViewById(R.id.seekBarMaxSMS);
        final TextView textViewMaxSMS = (TextView) findViewById(R.id.textViewMaxSMS);

        final SeekBar seekBarDelayTime = (SeekBar) findViewById(R.id.seekBarDelayTime);
        final TextView textViewDelayTime = (TextView) findViewById(R.id.textViewDelayTime);

        final SeekBar seekBarPerTimeSMS = (SeekBar) findViewById(R.id.seekBarPerTimeSMS);
        final TextView textViewPerTimeSMS = (TextView) findViewById(R.id.textViewPerTimeSMS);

        final SeekBar seekBarMicrophone = (SeekBar) findViewById(R.id.seekBarMic);
        final TextView textViewMicrophone = (TextView) findViewById(R.id.textViewMicrophone);

        final SeekBar seekBarTimeCallOn = (SeekBar) findViewById(R.id.seekBarTimeCallOn);
        final TextView textViewTimeCallOn = (TextView) findViewById(R.id.textViewTimeCallOn);

        final SeekBar seekBarTimeCallOff = (SeekBar) findViewById(R.id.seekBarTimeCallOff);
        final TextView textViewTimeCallOff = (TextView) findViewById(R.id.textViewTimeCallOff);

        // The widgets and the save handler share this one instance, so values loaded here stay in
        // it unless a setter on save replaces them.
        settings = new SettingObject(context);

        settings.getSettings();
        // Joins the two numbers with a space and trims the result, so an empty second number
        // leaves just the first. Two 11-character numbers give 11 + 1 + 11 = 23 characters, which
        // is over the 22-character limit in parseAndSavePhonesNoSettings, so saving the text
        // unchanged splits it back into the same two numbers.
        phoneNoEdit.setText((settings.getPhoneNo1() + " " + settings.getPhoneNo2()).trim());

        // The delay is stored in units and the bar counts steps, so a stored 30 gives progress 6.
        // Integer division drops any remainder, so a stored 32 also gives 6 and is saved back as
        // 30.
        seekBarDelayTime.setProgress(settings.getDelay() / STEP_DELAY);
        seekBarMaxSMS.setProgress(settings.getMaxSMS());
        seekBarSensitivity.setProgress(settings.getSensitivity());
        seekBarMicrophone.setProgress(settings.getMic());
        seekBarPerTimeSMS.setProgress(settings.getPerTimeSMS());
        seekBarTimeCallOn.setProgress(settings.getTimeCallOn());
        seekBarTimeCallOff.setProgress(settings.getTimeCallOff());

        checkBoxLocation.setChecked(settings.isLocation());
        checkBoxCallOnOff.setChecked(settings.isPhoneCallOnOff());
        checkBoxPowerOffStart.setChecked(settings.isStartWhenChargingOff());
        checkBoxPowerOnStop.setChecked(settings.isStopWhenChargingStart());
        checkBoxPowerLowSMS.setChecked(settings.isSendSMSPowerLow());

        seekBarMaxSMS.setProgress(settings.getMaxSMS());
        textViewMaxSMS.setText(getString(R.string.max_sms_label) + " " + seekBarMaxSMS.getProgress());

        // Each delay seek bar step is STEP_DELAY units
        textViewDelayTime.setText(getString(R.string.delay_time_label) + " " + seekBarDelayTime.getProgress() * STEP_DELAY);

        // Shows the float that SettingObject derives from the bar position, not the raw progress.
        // No sensitivity word is added here; the listener adds one once the bar moves.
        textViewSensLabel.setText(getString(R.string.sensetivity_label) + " " + roundFloatToString((seekBarSensitivity.getProgress())));

        textViewPerTimeSMS.setText(getString(R.string.per_time_sms_label) + " " + seekBarPerTimeSMS.getProgress());

        textViewTimeCallOn.setText(getString(R.string.text_time_call_on) + " " + seekBarTimeCallOn.getProgress());

        textViewTimeCallOff.setText(getString(R.string.text_time_call_off) + " " + seekBarTimeCallOff.getProgress());

        // Progress 0 is shown as off. Any other step is shown multiplied by
        // SettingObject.REC_CONST, but the raw step is what gets saved.
        if (seekBarMicrophone.getProgress() != 0) {
            textViewMicrophone.setText(getString(R.string.microphone_label) + " " + seekBarMicrophone.getProgress() * SettingObject.REC_CONST);
        } else {
            textViewMicrophone.setText(getString(R.string.microphone_label) + " off");
        }

        seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A 0 is pushed back to 1, so 1 is the lowest sensitivity that stays on the bar.
                // setProgress calls this listener again with the new value, which rewrites the
                // label.
                if (seekBarSensitivity.getProgress() == 0) {
                    seekBarSensitivity.setProgress(1);
                }
                String sens = "";
                // Picks one of four words by the quarter of the bar range that progress falls in.
                // If the maximum were 100, then 1 to 25 gives context_sens2, 26 to 50 gives
                // context_sens3, 51 to 75 gives context_sens4 and 76 to 100 gives context_sens5.
                if (progress <= seekBarSensitivity.getMax() / 4) {
                    sens = getString(R.string.context_sens2);
                } else if (progress <= seekBarSensitivity.getMax() / 2) {
                    sens = getString(R.string.context_sens3);
                } else if (progress <= seekBarSensitivity.getMax() - seekBarSensitivity.getMax() / 4) {
                    sens = getString(R.string.context_sens4);
                } else if (progress <= seekBarSensitivity.getMax()) {
                    sens = getString(R.string.context_sens5);
                }
                textViewSensLabel.setText(getString(R.string.sensetivity_label)  + " " + roundFloatToString(seekBarSensitivity.getProgress()) + " " + sens);
            }
        });

        seekBarMaxSMS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same minimum of 1 as the sensitivity bar: a drag to 0 is turned into 1 before
                // the label is written.
                if (seekBarMaxSMS.getProgress() == 0) {
                    seekBarMaxSMS.setProgress(1);
                }
                textViewMaxSMS.setText(getString(R.string.max_sms_label) + " " + seekBarMaxSMS.getProgress());
            }
        });

        seekBarPerTimeSMS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The per-time SMS value is held at a minimum of 1 in the same way.
                if (seekBarPerTimeSMS.getProgress() == 0) {
                    seekBarPerTimeSMS.setProgress(1);
                }
                textViewPerTimeSMS.setText(getString(R.string.per_time_sms_label) + " " + seekBarPerTimeSMS.getProgress());
            }
        });

        seekBarDelayTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A step of 0 is raised to 1, so the smallest delay this bar can hold is 1 *
                // STEP_DELAY = 5 units.
                if (seekBarDelayTime.getProgress() == 0) {
                    seekBarDelayTime.setProgress(1);
                }
                textViewDelayTime.setText(getString(R.string.delay_time_label) + " " + String.valueOf(seekBarDelayTime.getProgress() * STEP_DELAY));
            }
        });

        seekBarMicrophone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The microphone bar has no minimum: 0 is a valid position and is shown as off.
                if (seekBarMicrophone.getProgress() == 0) {
                    textViewMicrophone.setText(getString(R.string.microphone_label) +  " off");
                } else {
                    textViewMicrophone.setText(getString(R.string.microphone_label) +  " " + seekBarMicrophone.getProgress() * SettingObject.REC_CONST);
                }
            }
        });

        seekBarTimeCallOn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The call-on and call-off bars are both held at a minimum of 1 step.
                if (seekBarTimeCallOn.getProgress() == 0) {
                    seekBarTimeCallOn.setProgress(1);
                }
                textViewTimeCallOn.setText(getString(R.string.text_time_call_on) + " " + seekBarTimeCallOn.getProgress());
            }
        });

        seekBarTimeCallOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBarTimeCallOff.getProgress() == 0) {
                    seekBarTimeCallOff.setProgress(1);
                }
                textViewTimeCallOff.setText(getString(R.string.text_time_call_off) + " " + seekBarTimeCallOff.getProgress());
            }
        });

        checkBoxCallOnOff.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }

        });

        btnSave.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           // The phone text is parsed first, and the parse can
                                           // leave either stored number unchanged. The other
                                           // values are read straight from the widgets, with the
                                           // delay turned from steps back into units.
                                           parseAndSavePhonesNoSettings(phoneNoEdit.getText().toString());
                                           settings.setDelay(seekBarDelayTime.getProgress() * STEP_DELAY);
                                           settings.setSensitivity(seekBarSensitivity.getProgress());
                                           settings.setLocation(checkBoxLocation.isChecked());
                                           settings.setPhoneCallOnOff(checkBoxCallOnOff.isChecked());
                                           settings.setTimeCallOn(seekBarTimeCallOn.getProgress());
                                           settings.setTimeCallOff(seekBarTimeCallOff.getProgress());
                                           settings.setMaxSMS(seekBarMaxSMS.getProgress());
                                           settings.setPerTimeSMS(seekBarPerTimeSMS.getProgress());
                                           // Saves the raw microphone step, not the REC_CONST
                                           // multiple shown in the label.
                                           settings.setMic(seekBarMicrophone.getProgress());
                                           settings.setStartWhenChargingOff(checkBoxPowerOffStart.isChecked());
                                           settings.setStopWhenChargingStart(checkBoxPowerOnStop.isChecked());
                                           settings.setSendSMSPowerLow(checkBoxPowerLowSMS.isChecked());
                                           // Called once, after every setter above, so each value
                                           // read from the screen is included.
                                           settings.saveSettings();
                                           Toast.makeText(context, getString(R.string.save_settings_info), Toast.LENGTH_SHORT).show();
                                           Intent mIntent = new Intent(context, MainActivity.class);
                                           // REORDER_TO_FRONT brings an existing MainActivity in
                                           // the task to the front instead of starting another
                                           // copy.
                                           mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                           startActivity(mIntent);
                                       }
                                   }
        );

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settings.getSensitivity();
                // Returns to MainActivity the same way as save, but calls no setter and no
                // saveSettings, so edits on this screen are not stored.
                Intent mIntent = new Intent(context, MainActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mIntent);
            }
        });
    }

    // Long input holds two numbers: the text before the first separator and the rest after it
    private void parseAndSavePhonesNoSettings(String phonesNo) {
        // Any exception from parsing or from the setters is printed and dropped, so the caller
        // goes on to save the other settings.
        try {
            String phoneNo1 = "";
            String phoneNo2 = "";

            // Text longer than 22 characters is split into two numbers at the first space, ";" or
            // ",". For example, "111111111111,222222222222" gives "111111111111" and
            // "222222222222", and "11111111111 22222222222" gives "11111111111" and "22222222222".
            if (phonesNo.length() > 22) {
                String[] phones = phonesNo.trim().split("[\\s;,]+", 2);
                phoneNo1 = phones[0];
                // The rest after the first separator keeps any later separators, with ";" and ","
                // turned into spaces. For example, "111111111111,222222222222;333" gives a second
                // number of "222222222222 333".
                phoneNo2 = phones.length > 1 ? phones[1].replace(";", " ").replace(",", " ") : "";
                // After a split, each number is stored only if it has at least 11 characters, and
                // a shorter part leaves the value loaded earlier in place. For example,
                // "123456789012345678901,555" stores the 21-character first number and keeps the
                // old second one.
                if (phoneNo1.length() >= 11) {
                    settings.setPhoneNo1(phoneNo1);
                }
                if (phoneNo2.length() >= 11) {
                    settings.setPhoneNo2(phoneNo2);
                }
            } else {
                // Text of up to 22 characters is taken as one number with no length check, and the
                // second number is cleared. Empty text is therefore stored as an empty first
                // number.
                settings.setPhoneNo1(phonesNo.trim());
                settings.setPhoneNo2("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String roundFloatToString(Integer iValue) {
        // settings.getSensFloat maps the bar position to the float that is shown. The pattern
        // keeps two decimals, so 0.5 becomes "0.50".
        float value = settings.getSensFloat(iValue);
        DecimalFormat df = new DecimalFormat("0.00");
        // DecimalFormat uses the default locale's decimal separator, so a locale that writes
        // "0,50" is turned into "0.50" here.
        return df.format(value).replace(",", ".");
    }
}
