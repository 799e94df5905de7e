/*
 * Stand-in for the location library's LocationTracker, which no registry reachable here serves.
 * It asks LocationManager for updates from each chosen provider that is enabled, hands every fix
 * to onLocationFound, and calls onTimeout once when no fix came within TIMEOUT.
 */
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public abstract class LocationTracker {
    /** How long startListening waits for a first fix before it calls onTimeout. */
    public static final long TIMEOUT = 60 * 1000L;

    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handler.removeCallbacks(timeout);
            onLocationFound(location);
        }
    };

    public LocationTracker(Context context, TrackerSettings settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    public void startListening() {
        request(settings.useGPS, LocationManager.GPS_PROVIDER);
        request(settings.useNetwork, LocationManager.NETWORK_PROVIDER);
        request(settings.usePassive, LocationManager.PASSIVE_PROVIDER);
        handler.postDelayed(timeout, TIMEOUT);
    }

    public void stopListening() {
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(listener);
    }

    private void request(boolean use, String provider) {
        if (use && locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates,
                    settings.metersBetweenUpdates, listener, Looper.getMainLooper());
        }
    }
}
