/*
 * Runs as a background Android service that watches the accelerometer, and optionally the
 * microphone, for disturbance and raises alarms. After a configurable start delay, a scheduled
 * task registers the accelerometer listener. When a microphone threshold is set, the same task
 * then runs a recording loop on the scheduler's thread, which flags loud samples through the
 * shared isNoise field. Each listener event goes to dataHandling, which averages events in
 * batches, records the fourth batch as a template with a tolerance band, and then treats any batch
 * outside the band, or with noise flagged, as a warning. Warnings are appended to the event file
 * no sooner than five seconds apart and, spaced by a configurable number of minutes, trigger SMS
 * messages with coordinates (capped in total) and a phone call. A location tracker updates the
 * shared coordinates, a wake lock keeps the CPU running, and onDestroy stops the listener,
 * recorder, scheduler, tracker and wake lock.
 */
package org.belroto.sensorguard;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.Toast;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.belroto.sensorguard.Objects.SensorObject;
import org.belroto.sensorguard.Objects.SettingObject;

public class SensorEventService extends Service {

    private ListView listViewLog;
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long HOW_OFTEN_TO_WRITE = 5 * 1000L; // milliseconds
    /**
     * Sensor events summed per averaged batch: 1000 / 200 = 5.
     */
    private static final short ONE_SECOND_STEPS = 1000 / 200;
    /**
     * Earliest time in epoch milliseconds at which the next SMS and call may go out; pushed
     * perTimeSMS minutes past each notification round.
     */
    private long lastTimeSendWarning;

    /**
     * Reused for every warning record; its fields are overwritten before each write.
     */
    private SensorObject sensor = new SensorObject();
    private SettingObject settingObject;
    /**
     * Holds the baseline averages captured when the template is built; getMaxSensAmplitude
     * measures warnings against it.
     */
    private SensorObject templateSensor;
    private Utils fileUtil;
    private SensorManager sensorManager;
    private SensorEventListener listen;
    private Sensor mAccelerometer;

    private LocationTracker tracker;

    private ScheduledExecutorService scheduledExecutorService; // схеудуллер
    /**
     * Time of the last logged warning, or of listener registration; a new warning is logged only
     * once five seconds have passed since it.
     */
    private long alarmLongDate;
    /**
     * Set false by onDestroy on the main thread and read by the recording loop on the scheduler
     * thread; volatile makes that write visible to the loop.
     */
    private volatile boolean recorder = true; // Флаг состояния записи голоса
    /**
     * Set by the recording loop and cleared by dataHandling at the end of each averaged batch, so
     * a loud sample counts toward the current batch only.
     */
    private boolean isNoise = false;
    private int microphone = 0; // ключ (порог) записи громкости. "0" - микрофон выключен
    /**
     * Holds the absolute value of the most recent sample read, not a maximum; it is reported in
     * warnings and SMS.
     */
    private int blow_value; // амплитуда шума
    private AudioRecord ar;
    /**
     * Minimum buffer size in bytes for 8 kHz mono 16-bit input; setBlowing also uses it as the
     * number of samples in its short buffer.
     */
    private int minSize;

    // accelerometer
    private float x = 0, y = 0, z = 0;

    private double latitude = 0;
    private double longitude = 0;
    /**
     * Counts averaged batches since start or since the last template reset: the template is taken
     * when it equals 3, and warnings are acted on only once it exceeds 3.
     */
    private int firstStart = 0;
    /**
     * Counts SMS rounds for the whole service lifetime and is never reset, so after maxSMS rounds
     * no more texts are sent, although calls still may be.
     */
    private short smsCount = 0;
    /**
     * Counts raw events in the current batch, from 0 up to ONE_SECOND_STEPS.
     */
    private short countTickSensor = 0;
    /**
     * Logged warnings since the last template reset; once past five it forces a new template.
     */
    private short alarmCount = 0;
    private int maxSMS = 0;
    /**
     * Minutes between notification rounds; holds 1 until read from the settings.
     */
    private int perTimeSMS = 1;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Half-width of the tolerance band around each template axis, in the sensor's units.
     */
    private float rangForce; // точность коэфициент чуствительности

    /**
     * Tolerance band per axis, set to template ± rangForce when the template is built; until then
     * they are 0 and the firstStart check ignores getSensitivity's result.
     */
    private float minX, maxX, minY, maxY, minZ, maxZ = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // A partial wake lock keeps the CPU running with the screen off so processing continues;
        // it is held for the service's whole life and released in onDestroy.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SG Tag");
        mWakeLock.acquire();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        fileUtil = new Utils(this);
        fileUtil.getEventFile();
        fileUtil.addDebugStringToFile("SensorEventService.onStartCommand()");
        // The running flag is saved so readers of the settings see the service as started;
        // onDestroy saves it as false.
        settingObject = new SettingObject(getApplicationContext());
        settingObject.getSettings();
        settingObject.setIsStart(true);
        settingObject.saveSettings();

        maxSMS = settingObject.getMaxSMS();
        perTimeSMS = settingObject.getPerTimeSMS();
        // Converts the stored sensitivity level into the band half-width; dataHandling reads it
        // again when the template is built.
        rangForce = settingObject.getSensFloat(settingObject.getSensitivity());
        microphone = settingObject.getMic();

        // Started at once, not after the delay; until a fix arrives, latitude and longitude stay
        // 0.
        GPSTrack(); // КоординаТ

        String startText = getString(R.string.start_service) + " " + settingObject.getDelay();

        notificationIcon(1, "Sensor Guard", true);
        Toast.makeText(SensorEventService.this.getApplicationContext(), startText, Toast.LENGTH_SHORT).show();

        templateSensor = new SensorObject();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listen = new SensorListener();
        sensorManager.unregisterListener(listen);

        // The recorder is created here but only starts recording when the delayed task calls
        // setBlowing.
        minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);

        // Single thread: it runs the delayed start task and then, if the microphone is enabled,
        // stays inside the recording loop until onDestroy stops it.
        scheduledExecutorService = Executors.newScheduledThreadPool(1); // создаем схедулер
        Runnable task = new Runnable() {
            public void run() {
                // Places the last notification one full interval in the past so the first warning
                // passes the alarmLongDate >= lastTimeSendWarning check; e.g. with perTimeSMS 2 it
                // is now minus 120000 ms.
                lastTimeSendWarning = new Date().getTime() - ONE_MINUTE * perTimeSMS;
                // Counts as the last alarm, so no warning is logged within five seconds of arming.
                alarmLongDate = new Date().getTime();
                fileUtil.addDebugStringToFile("sensorManager.registerListener()");
                sensorManager.registerListener(listen, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                if (microphone > 0) {
                    // Blocks this scheduler thread in the recording loop until recorder becomes
                    // false.
                    setBlowing();
                }
            }
        };

        // getDelay is in seconds; e.g. a delay of 30 arms the sensor 30 s after start, and nothing
        // is monitored before then.
        scheduledExecutorService.schedule(task, settingObject.getDelay(), TimeUnit.SECONDS); // Делаем очередь с задержкой

        fileUtil.addDebugStringToFile(":end:");
        // If the system kills the process, it does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        fileUtil.addDebugStringToFile("SensorEventService.onDestroy(start)");
        if (sensorManager != null) {
            sensorManager.unregisterListener(listen);
        }
        // Отменяем нотификацию и кидаенм тост
        Toast.makeText(this, getString(R.string.service_stop_toast), Toast.LENGTH_SHORT).show();
        notificationIcon(1, "Sensor Guard", false);
        settingObject.setIsStart(false); // устанавливаем в профиль что отключаемся
        settingObject.saveSettings();

        // The flag is cleared first so the loop leaves its while check, then the recorder is
        // stopped and released; shutdownNow afterwards interrupts the scheduler thread and drops a
        // start task still waiting out its delay.
        this.recorder = false;   //  Останавливаем цикл записи
        ar.stop();               //  останавливаем микрофон
        ar.release();

        scheduledExecutorService.shutdownNow(); // Останавливаем схедулер

        // Balances the acquire in onCreate.
        mWakeLock.release();

        fileUtil.addDebugStringToFile(":onDestroy(end):");
        if (tracker != null) { // Трекер создается не всегда
            tracker.stopListening();
        }
        super.onDestroy();
    }

    /**
     * Called for each accelerometer event; sums the three axes and, every ONE_SECOND_STEPS events,
     * continues with their average. Example: five x readings 0.1, 0.2, 0.1, 0.3 and 0.3 sum to 1.0
     * and average to 0.2.
     */
    protected void dataHandling(float[] values) {

        // получаем текущее значение для обсчета пачками
        x = x + values[0];
        y = y + values[1];
        z = z + values[2];

        countTickSensor++;
        if (countTickSensor >= ONE_SECOND_STEPS) {
            countTickSensor = 0;
            x = x / ONE_SECOND_STEPS;
            y = y / ONE_SECOND_STEPS;
            z = z / ONE_SECOND_STEPS;
        } else {
            // Mid-batch: keep the running sums and wait for more events.
            return;
        }

        Date date = new Date();

        // The fourth averaged batch after start or after a reset becomes the new baseline.
        if (firstStart == 3) {
            settingObject.getSettings();  // Overcome bug when changing the Sensitivity but the template is taken by the old value
            rangForce = settingObject.getSensFloat(settingObject.getSensitivity()); // надо, для вступления в силу новых настроек

            templateSensor.setX(x);
            templateSensor.setY(y);
            templateSensor.setZ(z);
            templateSensor.setDate(date.getTime());
            templateSensor.setLatitude(latitude);
            templateSensor.setLongitude(longitude);
            templateSensor.setType("template");
            templateSensor.setDescription(String.valueOf(rangForce));
            templateSensor.setBlow_value(microphone * SettingObject.REC_CONST);
            // The template record stores rangForce as its description and the microphone threshold
            // as its blow value, so the log shows what later warnings were judged against.
            fileUtil.addJsonObjectToFile(templateSensor); // Create template

            // Example: template x 0.2 with rangForce 0.5 gives a band of -0.3 to 0.7 for x.
            minX = (x - rangForce);
            maxX = (x + rangForce);
            minY = (y - rangForce);
            maxY = (y + rangForce);
            minZ = (z - rangForce);
            maxZ = (z + rangForce);
        }

        //Checking the sensitivity coefficient, compared to the value from a template
        if (getSensitivity(x, y, z) || isNoise) { // Switch Warning if VALUES is a big from genarator sensativity
            // Ignores every batch up to and including the one that built the template.
            if (firstStart > 3) {

                long millis = date.getTime() - HOW_OFTEN_TO_WRITE;
                // Example: after an alarm at t, a disturbance at t+3 s is dropped, while one at
                // t+5 s or later is logged.
                if (millis >= alarmLongDate) { //  > 5 sec schedule
                    // Reloaded so that phone numbers and the SMS and call switches changed while
                    // running take effect.
                    settingObject.getSettings();
                    String descMaxAmpl =
                            getMaxSensAmplitude(templateSensor, x, y, z); // определяем насколько наибольше отличается параметры

                    // Actual sensorObject
                    sensor.setX(x);
                    sensor.setY(y);
                    sensor.setZ(z);
                    sensor.setDate(date.getTime());
                    sensor.setLongitude(longitude);
                    sensor.setLatitude(latitude);
                    sensor.setType("warning");
                    sensor.setDescription(descMaxAmpl); // Add the value of the largest amplitude
                    sensor.setBlow_value(blow_value); // Add the value microphone
                    fileUtil.addJsonObjectToFile(sensor); // Add warning in the file
                    alarmLongDate = date.getTime(); // запоминаем время тревоги

                    // Example with perTimeSMS 1: a notification at t sets the next allowed one to
                    // t+60 s, so warnings logged in between are written to the file but send
                    // nothing.
                    if (alarmLongDate >= lastTimeSendWarning) { // Прошло perTimeSMS минут с последней отправки
                        lastTimeSendWarning = date.getTime() + ONE_MINUTE * perTimeSMS;
                        // smsCount counts rounds, not messages; one round texts both numbers when
                        // both are set.
                        if (settingObject.isPhoneSMS() && smsCount < maxSMS) { // Если отключен сьтсендер - неотправляем
                            smsCount++;
                            String updatedSMS = "SG!(A" + descMaxAmpl + ";M" + blow_value + ") http://maps.google.com/maps?q=" + latitude + "," + longitude;

                            // A number shorter than 11 characters is treated as unset.
                            if (settingObject.getPhoneNo1().length() >= 11) { // Есть номер для 1 телефона
                                sendSMS(settingObject.getPhoneNo1(), updatedSMS);
                            }
                            if (settingObject.getPhoneNo2().length() >= 11) { // Есть номер для 2 телефона
                                sendSMS(settingObject.getPhoneNo2(), updatedSMS);
                            }
                        }
                        // The call depends only on the interval check and the call switch, not on
                        // the SMS cap.
                        if (settingObject.isPhoneCall() && settingObject.getPhoneNo1().length() >= 11) {  //// ONLY CALL 1st Phones Number
                            phoneCall(settingObject.getPhoneNo1());
                        }
                    } // if (alarmLongDate >= lastTimeSendWarning )

                    // Checked before the increment: from zero, the seventh logged warning resets
                    // firstStart, so the template is rebuilt three batches later; the count then
                    // restarts at 1, so later resets come every six warnings.
                    if (alarmCount > 5) {
                        firstStart = 0; // авто установка шаблона каждые Х alarmCount
                        alarmCount = 0;
                    }
                    alarmCount++;
                } // if( millis >= alarmLongDate )
            }
        }

        // Clears the sums for the next batch and drops the noise flag.
        x = 0;
        y = 0;
        z = 0;
        isNoise = false;

        // Every averaged batch advances the counter, whether or not it warned.
        firstStart++; // Счетчик временного шаблона
    }

    /**
     * Returns true when at least one averaged axis falls outside its band, with inclusive bounds.
     * Example: with an x band of -0.3 to 0.7, x = 0.9 gives true even if y and z are in band.
     */
    protected boolean getSensitivity(float x, float y, float z) {

        boolean writeTo = false;

        boolean xIF = false;
        boolean yIF = false;
        boolean zIF = false;

        if ((x >= minX) && (x <= maxX)) {
            xIF = true;
        }
        if ((y >= minY) && (y <= maxY)) {
            yIF = true;
        }
        if ((z >= minZ) && (z <= maxZ)) {
            zIF = true;
        }

        if (!xIF || !yIF || !zIF) {
            writeTo = true;

        }

        return writeTo;
    }

    /**
     * Returns the largest absolute difference of any axis from the template, as text with two
     * decimals. Example: template (0.2, 9.8, 0.1) and batch (0.4, 8.3, 0.1) give differences 0.2,
     * 1.5 and 0, and the result 1.50.
     */
    private String getMaxSensAmplitude(SensorObject tmp, float x, float y, float z) {

        float x2 = x - tmp.getX();
        float y2 = y - tmp.getY();
        float z2 = z - tmp.getZ();
        if (x2 < 0)
            x2 *= -1;
        if (y2 < 0)
            y2 *= -1;
        if (z2 < 0)
            z2 *= -1;
        float maxAmpl = x2 > y2 ? x2 : y2;
        if (maxAmpl < z2)
            maxAmpl = z2;
        if (maxAmpl < 0)
            maxAmpl *= -1;
        // чтпбы значение прировнать к единому шаблону! принудительно выводим в формате point value
        DecimalFormat df = new DecimalFormat("0.00");   // 157.38
        // The pattern's decimal point is rendered with the default locale's separator, which may
        // be a comma.
        String pointValue = df.format(maxAmpl);
        // меняем запятую на точку
        pointValue = pointValue.replace(",", ".");
        return pointValue;
    }

    /**
     * Shows or cancels the notification with the given id; its text carries the current time
     * formatted by the format_date resource, and tapping it opens MainActivity with its parent
     * activities on the back stack.
     */
    private void notificationIcon(int notifyID, String title, boolean isStart) {

        // ДАТА
        Date date = new Date();
        String stringDate;
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date));
        stringDate = sdf.format(date);

        NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_security_white_18dp)
                        .setContentTitle(title)
                        .setContentText(getString(R.string.notif_title) + " " + stringDate);

        mBuilder.setColor(Color.parseColor("#4CAF50")); // Green

        Intent resultIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack to the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with the new ones.
        PendingIntent resultPendingIn = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIn);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (!isStart) {
            mNotificationManager.cancel(notifyID); // notifyID - это ID данного уведомления в пределах данного приложения
        } else {
            mNotificationManager.notify(notifyID, mBuilder.build());
        }
    }

    // Get Coordinates INIT
    private void GPSTrack() {
        //Define how the phone will try to range : it will use GPS & network and refresh every 60s with 100m of minimum distance needed
        TrackerSettings settings =
                new TrackerSettings()
                        .setUseGPS(true) //Whether you want to use the GPS to find location
                        .setUseNetwork(true) //Whether you want to use the NETWORK to find location
                        .setUsePassive(true) //Whether you want to use the PASSIVE_PROVIDER to find location
                        .setTimeBetweenUpdates(ONE_MINUTE) //Time between updates in ms
                        .setMetersBetweenUpdates(100); //Distance between updates in meters
        // Tracking starts if either location permission is granted or the location setting is on;
        // otherwise no tracker exists and the coordinates stay 0.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || settingObject.isLocation() // Key Tracker
                ) {

            tracker = new LocationTracker(SensorEventService.this, settings) {
                @Override
                public void onLocationFound(Location location) {

                    // Runs on each fix; dataHandling reads these coordinates for the template,
                    // warning records and the SMS map link.
                    latitude = location.getLatitude(); // Записываем полученную широту
                    longitude = location.getLongitude(); // Записываем полученную долготу
                } //end onLocationFound
                // A timeout is ignored, so the last known coordinates stay in use.
                @Override
                public void onTimeout() {
                }
            };
            tracker.startListening();
        }
    } //    Get Coordinates END

    /**
     * Forwards every accelerometer event to dataHandling; accuracy changes are ignored.
     */
    private class SensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            dataHandling(event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    /**
     * Places a call directly with ACTION_CALL, using NEW_TASK because the activity is started from
     * a service context; a SecurityException, e.g. without call permission, is logged rather than
     * stopping the service.
     */
    private void phoneCall(String phoneNo) {
        try {
            // The log records only the number's length after a fixed prefix, not its digits.
            fileUtil.addDebugStringToFile("SensorEventService.phoneCall() to: +7******" + phoneNo.length());
            Intent mIntent = new Intent(Intent.ACTION_CALL);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setData(Uri.parse("tel:" + phoneNo));
            startActivity(mIntent);
            fileUtil.addDebugStringToFile(":end:");
        } catch (SecurityException ex) {
            ex.printStackTrace();
            fileUtil.addDebugStringToFile(ex.toString());
        } catch (Exception e) {
            e.printStackTrace();
            fileUtil.addDebugStringToFile(e.toString());
        }
    }

    /**
     * Sends one text with no sent or delivery callbacks, so its outcome is not reported back here;
     * the debug log records the full message but only the number's length.
     */
    private void sendSMS(String phoneNo, String smsMessage) {
        this.fileUtil.addDebugStringToFile("SensorEventService.sendSMS() to: +7******" + phoneNo.length() + " message: " + smsMessage);

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNo, null, smsMessage, null, null);
        fileUtil.addDebugStringToFile(":end:");
    }

    /**
     * Runs on the scheduler thread until recorder is false. Each pass reads up to minSize samples;
     * every sample overwrites blow_value with its absolute value, and any sample above microphone
     * times REC_CONST sets isNoise for the current batch.
     */
    private void setBlowing() {
        short buffer[] = new short[minSize];
        ar.startRecording();
        while (recorder) {
            ar.read(buffer, 0, minSize);
            for (short s : buffer) {
                // s is promoted to int, so -32768 gives 32768 rather than overflowing.
                blow_value=Math.abs(s);
                System.out.println("Blow Value="+blow_value);
                if (Math.abs(s) > microphone * SettingObject.REC_CONST) {
                    isNoise = true;
                }
            }
        }
    }
}
