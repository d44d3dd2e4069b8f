/*
 * start and stop form a pair: startLocation registers this object as the listener and stopLocation
 * unregisters it. destroyLocation only repeats stop. Each fix arrives on the main looper and only
 * reaches the log. The status, enabled and disabled callbacks do nothing.
 */
package com.zaldelia.sp.view.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Stand-in for the AMap location client of the play screen. It asks the device's
 * LocationManager for network-provider updates while started, and only when location permission
 * has been granted; otherwise every call does nothing. Fixes are only logged.
 */
public class AMapLoc implements LocationListener {
    private static final String TAG = "AMapLoc";
    /**
     * 60 * 1000 ms is one minute, the minimum time asked for between updates.
     */
    private static final long INTERVAL_MS = 60 * 1000;

    private final Context context;
    private final LocationManager locationManager;

    public AMapLoc(Context context) {
        this.context = context;
        // getSystemService can return null where the service is absent, so every method checks for
        // it.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocation() {
        // There are three silent exits: no LocationManager, coarse location not granted, or no
        // network provider on the device. Asking for updates without the permission would throw a
        // SecurityException.
        if (locationManager == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        // A minimum distance of 0 makes updates depend on time alone. Passing the main looper
        // delivers the callbacks on the UI thread whichever thread calls start. Registering the
        // same listener again replaces its earlier request.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper());
    }

    public void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public void destroyLocation() {
        stopLocation();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        Log.i(TAG, "location " + location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }
}
