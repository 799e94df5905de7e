/*
 * On any broadcast it receives, starts SensorEventService through startWakefulService, which holds
 * a wake lock so the device stays awake while the service starts.
 */
package org.belroto.sensorguard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SGWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context,  SensorEventService.class);
        startWakefulService(context, service);
    }
}
