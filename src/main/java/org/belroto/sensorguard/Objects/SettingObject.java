/*
 * Holds the app's user settings in memory, with defaults, and stores them as one JSON object in a
 * private internal-storage file named settings. saveSettings writes each stored field under a
 * fixed key, then reloads the file through getSettings. The two methods must therefore keep the
 * same key names and types: a key renamed on one side only makes every later load fail. The
 * accessors read and write fields directly with no checks, so any value reaches the file
 * unchanged. The week-day arrays and sensFloat are not in the JSON and last only as long as the
 * instance.
 */
package org.belroto.sensorguard.Objects;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingObject {
    /**
     * Supplies openFileOutput and openFileInput, so the settings file lives in this app's private
     * internal storage whatever the external storage state.
     */
    private Context context;
    /**
     * These defaults apply until getSettings succeeds. A failed load keeps them, apart from any
     * fields it already set before the failing key.
     */
    private String mail = "";
    private String phoneNo1 = "+7";
    private String phoneNo2 = "";
    private int delay = 15;
    private int sensitivity = 6;
    private boolean location = false;
    private boolean phoneCall = false;
    private boolean phoneCallOnOff = false;
    private boolean phoneSMS = false;
    private int maxSMS = 1;
    private int perTimeSMS = 3;
    private int timeCallOff = 5;
    private int timeCallOn = 1;
    private boolean isStart = false;
    private boolean isSchedule = false;

    private String stopTime = "00:00";
    private String startTime = "00:00";
    private int mic = 0;
    /**
     * weekDaysStart and weekDaysStop are neither written by saveSettings nor read by getSettings,
     * so values given through the setters last only for the life of this object.
     */
    private int[] weekDaysStart = {0,0,0,0,0,0,0};

    private int[] weekDaysStop = {0,0,0,0,0,0,0};
    private boolean startWhenChargingOff = false;
    private boolean stopWhenChargingStart = false;
    private boolean sendSMSPowerLow = false;
    private long lastTimeSendSMS = 0;
    /**
     * Also not stored; it holds the last result of getSensFloat(int) or the value passed to
     * setSensFloat.
     */
    private float sensFloat;

    public static final int REC_CONST = 1000;

    /**
     * Utils.getSettingsStringFromFile opens the same name, so it returns exactly the JSON text
     * that saveSettings writes.
     */
    private static final String FILE_NAME = "settings";


    public SettingObject(Context context) {
        this.context = context;
    }

    /**
     * Builds the JSON from the current fields, overwrites the file, then reloads it with
     * getSettings. The result is true once the write finishes, and the reload's result is ignored,
     * so true does not mean the file parses back.
     */
    public boolean saveSettings() {
        boolean isSave = false;
        JSONObject settingsJSON =  new JSONObject();
        try {
            // JSONObject.put with a null value removes the key. A null String field therefore
            // leaves its key out, and the reload at the end stops with a JSONException at that
            // key.
            settingsJSON.put("mail", mail);
            settingsJSON.put("phone1", phoneNo1);
            settingsJSON.put("phone2", phoneNo2);
            settingsJSON.put("send_call", phoneCall);
            settingsJSON.put("send_sms", phoneSMS);
            settingsJSON.put("delay", delay);
            settingsJSON.put("sens_level", sensitivity);
            settingsJSON.put("mic", mic);
            settingsJSON.put("set_loc", location);
            settingsJSON.put("max_sms", maxSMS);
            settingsJSON.put("per_time_sms", perTimeSMS);
            settingsJSON.put("stop_time", stopTime);
            settingsJSON.put("start_time", startTime);
            settingsJSON.put("is_schedule", isSchedule);
            settingsJSON.put("is_start", isStart);
            settingsJSON.put("rc_on_of", phoneCallOnOff);
            settingsJSON.put("dur_call_on", timeCallOn);
            settingsJSON.put("dur_call_off", timeCallOff);
            settingsJSON.put("start_when_charge_off", startWhenChargingOff);
            settingsJSON.put("stop_when_charge_on", stopWhenChargingStart);
            settingsJSON.put("send_sms_power_low", sendSMSPowerLow);
            settingsJSON.put("send_sms_power_low_time", lastTimeSendSMS);

            FileOutputStream outputStream;

            // MODE_PRIVATE truncates any existing file, so each save replaces the whole file
            // instead of merging into it.
            outputStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(settingsJSON.toString().getBytes());
            outputStream.close();
            isSave = true;
            // The reload reads back what was just written, so on success the fields equal the
            // stored JSON values.
            getSettings();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSave;
    }

    /**
     * Every key is required. A missing or mistyped key throws after the earlier fields have
     * already been updated, so the object ends up half loaded and the method returns false. An
     * empty file loads nothing and returns false.
     */
    public boolean getSettings() {
        boolean isLoad = false;
        FileInputStream fis;
        String inputStreamString;
        JSONObject settingsJSON;

        try {
            fis = context.openFileInput(FILE_NAME);
            // With the "\\A" delimiter the whole file comes back as one token.
            inputStreamString = new Scanner(fis, "UTF-8").useDelimiter("\\A").next();
            fis.close();
            // Lookups go by key name, so the order below only decides which fields are already
            // updated when a missing or mistyped key throws.
            settingsJSON = new JSONObject (inputStreamString);

            mail = settingsJSON.getString("mail");
            phoneNo1 = settingsJSON.getString("phone1");
            phoneNo2 = settingsJSON.getString("phone2");
            phoneCall = settingsJSON.getBoolean("send_call");
            phoneSMS = settingsJSON.getBoolean("send_sms");
            delay = settingsJSON.getInt("delay");
            sensitivity = settingsJSON.getInt("sens_level");
            mic = settingsJSON.getInt("mic");
            location = settingsJSON.getBoolean("set_loc");
            maxSMS = settingsJSON.getInt("max_sms");
            perTimeSMS = settingsJSON.getInt("per_time_sms");
            stopTime = settingsJSON.getString("stop_time");
            startTime = settingsJSON.getString("start_time");
            isSchedule = settingsJSON.getBoolean("is_schedule");
            isStart = settingsJSON.getBoolean("is_start");
            phoneCallOnOff = settingsJSON.getBoolean("rc_on_of");
            timeCallOn = settingsJSON.getInt("dur_call_on");
            timeCallOff = settingsJSON.getInt("dur_call_off");
            startWhenChargingOff = settingsJSON.getBoolean("start_when_charge_off");
            stopWhenChargingStart = settingsJSON.getBoolean("stop_when_charge_on");
            sendSMSPowerLow = settingsJSON.getBoolean("send_sms_power_low");
            // Written with put(long) and read with getLong, so values beyond int range survive the
            // round trip.
            lastTimeSendSMS = settingsJSON.getLong("send_sms_power_low_time");

            isLoad = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return isLoad;
    }

    public boolean isStartWhenChargingOff() {
        return startWhenChargingOff;
    }

    public void setStartWhenChargingOff(boolean startWhenChargingOff) {
        this.startWhenChargingOff = startWhenChargingOff;
    }

    public boolean isSendSMSPowerLow() {
        return sendSMSPowerLow;
    }

    public void setSendSMSPowerLow(boolean sendSMSPowerLow) {
        this.sendSMSPowerLow = sendSMSPowerLow;
    }

    /**
     * Returns the stored array itself, so writing into it changes this object's state directly;
     * setWeekDaysStart likewise keeps the caller's array, not a copy.
     */
    public int[] getWeekDaysStart() {
        return weekDaysStart;
    }

    public void setWeekDaysStart(int[] weekDaysStart) {
        this.weekDaysStart = weekDaysStart;
    }

    public int[] getWeekDaysStop() {
        return weekDaysStop;
    }

    public void setWeekDaysStop(int[] weekDaysStop) {
        this.weekDaysStop = weekDaysStop;
    }

    public int getTimeCallOff() {
        return timeCallOff;
    }

    public void setTimeCallOff(int timeCallOff) {
        this.timeCallOff = timeCallOff;
    }

    public int getTimeCallOn() {
        return timeCallOn;
    }

    public void setTimeCallOn(int timeCallOn) {
        this.timeCallOn = timeCallOn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhoneNo1() {
        return phoneNo1;
    }

    public void setPhoneNo1(String phoneNo) {
        this.phoneNo1 = phoneNo;
    }

    public String getPhoneNo2() {
        return phoneNo2;
    }

    public void setPhoneNo2(String phoneNo2) {
        this.phoneNo2 = phoneNo2;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public boolean isLocation() {
        return location;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }

    public int getMaxSMS() {
        return maxSMS;
    }

    public void setMaxSMS(int maxSMS) {
        this.maxSMS = maxSMS;
    }

    public int getPerTimeSMS() {
        return perTimeSMS;
    }

    public void setPerTimeSMS(int perTimeSMS) {
        this.perTimeSMS = perTimeSMS;
    }

    public boolean isPhoneCall() {
        return phoneCall;
    }

    public void setPhoneCall(boolean phoneCall) {
        this.phoneCall = phoneCall;
    }

    public boolean isPhoneSMS() {
        return phoneSMS;
    }

    public void setPhoneSMS(boolean phoneSMS) {
        this.phoneSMS = phoneSMS;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    /**
     * The cast applies to x before the division, so the division is in float and is not truncated.
     * For x = 6, the default sensitivity, the result is 6 / 50 = 0.12; for x = 50 it is 1.0. The
     * result is also cached in sensFloat.
     */
    public float getSensFloat(int x) {
        sensFloat = (float) x/50;
        return sensFloat;
    }

    public boolean isPhoneCallOnOff() {
        return phoneCallOnOff;
    }

    public void setPhoneCallOnOff(boolean phoneCallOnOff) {
        this.phoneCallOnOff = phoneCallOnOff;
    }

    /**
     * Returns the value cached by the last getSensFloat(int) or setSensFloat call, or 0.0 if
     * neither has run on this instance.
     */
    public float getSensFloat() {
        return sensFloat;
    }

    public void setSensFloat(float sensFloat) {
        this.sensFloat = sensFloat;
    }

    public boolean isSchedule() {
        return isSchedule;
    }

    public void setSchedule(boolean schedule) {
        isSchedule = schedule;
    }

    public int getMic() {
        return mic;
    }

    public void setMic(int mic) {
        this.mic = mic;
    }

    public String getStopTime() {
        return stopTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public long getLastTimeSendSMS() {
        return lastTimeSendSMS;
    }

    public void setLastTimeSendSMS(long lastTimeSendSMS) {
        this.lastTimeSendSMS = lastTimeSendSMS;
    }

    public boolean isStopWhenChargingStart() {
        return stopWhenChargingStart;
    }

    public void setStopWhenChargingStart(boolean stopWhenChargingStart) {
        this.stopWhenChargingStart = stopWhenChargingStart;
    }
}
