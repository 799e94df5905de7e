/*
 * Reads and writes the app's files: a JSON event log kept as {"log":[...]} in SensorGuard.log, a
 * plain-text debug log in SensorGuard-log.txt, and the raw settings text saved by SettingObject.
 * Both logs go in the app's external files directory when external storage is mounted, and
 * otherwise in the internal files directory; every call makes that choice again. Each change
 * rereads the whole file, edits it in memory and rewrites it. getEventFile creates an empty event
 * log when none exists, and the event readers go through it. addJsonObjectToFile does not, so the
 * log must exist before the first event is added. Failures only print a stack trace and show up as
 * a false, empty or null result.
 */
package org.belroto.sensorguard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.belroto.sensorguard.Objects.SensorObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private Context context;
    /**
     * Each method reassigns this before use, so it only reflects the most recent call.
     */
    private File file;
    private static String FILE_NAME = "SensorGuard.log";
    private static String FILE_LOG_ERROR = "SensorGuard-log.txt";
    /**
     * Same name as SettingObject's private settings file, which is always in internal storage.
     */
    private static final String FILE_NAME_SETTINGS = "settings";
    /**
     * Set by clearDebugLog; the next addDebugStringToFile always resets it, because reading is
     * skipped while it is set.
     */
    private boolean clearDebugLog = false;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount sends every file in this class to internal
     * storage.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Appends one event by reading the whole log, parsing it, adding the event to the log array
     * and rewriting the file. It does not create the file, so a missing log, an empty file or one
     * without a log array returns false. Failures before the rewrite leave the file as it was.
     */
    public boolean addJsonObjectToFile(SensorObject sensor) {
        BufferedInputStream inputStream;
        boolean isSave = false;
        String logString;
        JSONObject logJSON;
        JSONArray jsonArrayLog;

        try {
            if (isExternalStorageWritable()) {
                file = new File(context.getExternalFilesDir(null), FILE_NAME);
            } else {
                file = new File(context.getFilesDir(), FILE_NAME);
            }

            inputStream = new BufferedInputStream(new FileInputStream(file));
            // The "\\A" delimiter makes Scanner return the whole stream as a single token. On an
            // empty file next() throws NoSuchElementException, and nothing is saved.
            logString = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
            inputStream.close();
            logJSON = new JSONObject(logString);

            jsonArrayLog = logJSON.getJSONArray("log");
            jsonArrayLog.put(newEventJSONObject(sensor));

            FileOutputStream outputStream;
            // append is false, so the rewritten JSON replaces the old text instead of following
            // it.
            outputStream = new FileOutputStream(file, false);
            outputStream.write(logJSON.toString().getBytes());
            outputStream.close();

            isSave = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return isSave;
    }

    /**
     * Makes the next addDebugStringToFile on this instance write the new line without first
     * reading the old contents.
     */
    public void clearDebugLog() {
        clearDebugLog = true;
    }

    /**
     * Writes the old text, a newline, the timestamp, a space and the message. For a file holding
     * "A", adding "B" produces "A", newline, date, space, "B". A file of six bytes or fewer is not
     * read, so afterwards it holds only the new entry.
     */
    public boolean addDebugStringToFile(String addLogString) {
        boolean isSave = false;
        String logString = "";
        Date date = new Date();
        BufferedInputStream inputStream;

        @SuppressLint("SimpleDateFormat")
        String dateString = new SimpleDateFormat(context.getString(R.string.format_log_date)).format(date);

        try {
            if (isExternalStorageWritable()) {
                file = new File(context.getExternalFilesDir(null), FILE_LOG_ERROR);
            } else {
                file = new File(context.getFilesDir(), FILE_LOG_ERROR);
            }

            if (!clearDebugLog) {
                // With at least seven bytes present, Scanner.next always has a token to return
                // here.
                if (file.exists() && file.length() > 6) {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                    logString = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
                    inputStream.close();
                }
            }
            clearDebugLog = false;

            logString = logString + "\n" + dateString + " " + addLogString;

            FileOutputStream outputStream;
            outputStream = new FileOutputStream(file, false);
            outputStream.write(logString.getBytes());
            outputStream.close();

            isSave = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSave;
    }

    /**
     * Returns the whole debug log, or an empty string when the file is missing or empty.
     */
    public String getDebugStringFromFile() {
        BufferedInputStream inputStream;
        String logString = "";

        try {

            if (isExternalStorageWritable()) {
                file = new File(context.getExternalFilesDir(null), FILE_LOG_ERROR);
            } else {
                file = new File(context.getFilesDir(), FILE_LOG_ERROR);
            }

            inputStream = new BufferedInputStream(new FileInputStream(file));
            logString = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
            inputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return logString;
    }

    /**
     * Returns the raw JSON saved by SettingObject.saveSettings, or an empty string when nothing
     * has been saved.
     */
    public String getSettingsStringFromFile() {
        String inputStreamString = "";
        FileInputStream fis;

        try {
            fis = context.openFileInput(FILE_NAME_SETTINGS);
            inputStreamString = new Scanner(fis, "UTF-8").useDelimiter("\\A").next();
            fis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }

        return inputStreamString;
    }

    /**
     * Writes {"log":[]}, replacing any existing contents, so calling it on a filled log clears
     * every event.
     */
    public boolean createEventJSONFile() {
        boolean isSave= false;
        FileOutputStream outputStream;

        try {
            if (isExternalStorageWritable()) {
                file = new File(context.getExternalFilesDir(null), FILE_NAME);
            } else {
                file = new File(context.getFilesDir(), FILE_NAME);
            }
            outputStream = new FileOutputStream(file);

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObjectLog = new JSONObject();
            jsonObjectLog.put("log", jsonArray);
            outputStream.write(jsonObjectLog.toString().getBytes());
            outputStream.close();
            isSave = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSave;
    }

    /**
     * x, y and z go in as two-decimal strings; the other values go in as returned. A JSONException
     * stops at the failing key and returns the keys put before it.
     */
    private JSONObject newEventJSONObject (SensorObject sensor) {
        JSONObject sensorJSON = new JSONObject();

        try {
            sensorJSON.put("type", sensor.getType());
            sensorJSON.put("x", roundFloatToString(sensor.getX()));
            sensorJSON.put("y", roundFloatToString(sensor.getY()));
            sensorJSON.put("z", roundFloatToString(sensor.getZ()));
            sensorJSON.put("N", sensor.getLatitude());
            sensorJSON.put("E", sensor.getLongitude());
            sensorJSON.put("date", sensor.getDate());
            sensorJSON.put("desc", sensor.getDescription());
            sensorJSON.put("mic", sensor.getBlow_value());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sensorJSON;
    }

    private String roundFloatToString (float value) {

        // DecimalFormat follows the default locale, which may use a comma as the decimal
        // separator. The replace keeps the text readable by Float.valueOf in getLogArrayList:
        // 9.806f gives "9.81", or "9,81" before the replace.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(value).replace(",", ".");
    }

    /**
     * Opening and closing the stream only checks that the file exists; a FileNotFoundException
     * triggers createEventJSONFile. The File is returned even if that creation failed.
     */
    public File getEventFile() {
        BufferedInputStream inputStream;

        if (isExternalStorageWritable()) {
            file = new File(context.getExternalFilesDir(null), FILE_NAME);
        } else {
            file = new File(context.getFilesDir(), FILE_NAME);
        }

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.close();
        } catch (FileNotFoundException e) {
            createEventJSONFile();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Reads the event file that getEventFile picks, creating an empty log when it is missing.
     */
    public String readEventFile() {
        FileInputStream fis;
        String logString = "";

        try {
            fis = new FileInputStream(getEventFile());
            // An empty file makes next() throw NoSuchElementException, and the result stays "".
            logString = new Scanner(fis, "UTF-8").useDelimiter("\\A").next();
            fis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }

        return logString;
    }

    /**
     * Parses each log entry into a SensorObject and returns the list newest first. N and E are
     * read with getString, which in org.json also turns stored numbers into text, before
     * Float.valueOf. A JSONException midway returns the entries read so far in file order,
     * unsorted.
     */
    public ArrayList<SensorObject> getLogArrayList(){
        ArrayList<SensorObject> listLog = new ArrayList<SensorObject>();

        String data = getStringLog();

        if (data != null) {

            JSONArray jsonList;

            try {
                JSONObject root = new JSONObject(data);
                jsonList = root.getJSONArray("log");

                JSONObject itemData = null;

                for (int i = 0; i < jsonList.length(); i++) {
                    SensorObject sensorObject = new SensorObject();
                    itemData = jsonList.getJSONObject(i);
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
                        // Descending by date: with dates 200 and 100, obj1 = 200 gives -1 and
                        // sorts first. Equal dates give 0, and Collections.sort is stable, so they
                        // keep their file order.
                        return obj1.getDate() > obj2.getDate() ? -1 : (obj1.getDate() < obj2.getDate()) ? 1 : 0;
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listLog;
    }

    /**
     * Returns the event log text, or null on any failure, an empty file included; getLogArrayList
     * then returns an empty list. getEventFile on the new Utils creates the log when it is
     * missing.
     */
    private String getStringLog() {
        String logString = null;
        BufferedInputStream inputStream;
        File file;

        Utils fileUtil = new Utils (context);

        try {
            file = fileUtil.getEventFile();
            inputStream = new BufferedInputStream(new FileInputStream(file));

            logString = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
            inputStream.close();

        } catch  (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logString;
    }
}
