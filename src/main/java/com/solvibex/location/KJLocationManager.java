/*
 * Links Android location updates to a native counterpart identified by a long handle. Static entry
 * points take a nativeId, switch to the UI thread and look the instance up in KJObjectManager.
 * createNativeStatic must run first, because for an unregistered id every other call silently does
 * nothing. startUpdatingLocation checks permission, registers this object as a LocationListener on
 * the network and/or GPS provider, seeds coordinates from the last known fix and pushes them to
 * native code. Later listener callbacks only refresh the stored fields and do not reach native
 * code by themselves.
 */
package com.solvibex.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvibex.android.KJActivity;
import com.solvibex.foundation.KJObjectManager;
import com.solvibex.foundation.KJObjectNative;
import com.solvibex.support.KJDebug;

import dev.axmol.lib.AxmolActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class KJLocationManager extends Service implements KJObjectNative, LocationListener {
    private static final String TAG = KJLocationManager.class.toString();

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;

    private int KJLAuthorizationStatusNotDetermined = 0;
    private int KJLAuthorizationStatusRestricted = 1;
    private int KJLAuthorizationStatusDenied = 2;
    private int KJLAuthorizationStatusAuthorizedAlways = 3;
    private int KJLAuthorizationStatusAuthorizedWhenInUse = 4;

    private int KJLLocationAccuracyBestForNavigation = 0;
    private int KJLLocationAccuracyBest = 1;
    private int KJLLocationAccuracyNearestTenMeters = 2;
    private int KJLLocationAccuracyHundredMeters = 3;
    private int KJLLocationAccuracyKilometer = 4;
    private int KJLLocationAccuracyThreeKilometers = 5;

    // location
    Location location;
    /**
     * Last known coordinates. They are written by startUpdatingLocation, onLocationChanged and the
     * getters, and read by the queued push when it runs.
     */
    double latitude;
    double longitude;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 100;
    private LocationManager locationManager;

    private String provider;

    private ActivityResultLauncher<String> locationPermissionLauncher;

    /**
     * Captured when the instance is constructed and used only for the permission checks in
     * startUpdatingLocation.
     */
    Context _context = AxmolActivity.getContext();

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    /**
     * Handle passed back unchanged to the native methods so native code can tell which counterpart
     * an update belongs to.
     */
    long _internal;

    /**
     * Returns null at once; the instance is built and registered later on the UI thread, so it may
     * not exist yet when this returns.
     */
    static  Object createNativeStatic(final long internal_, final String nativeId_){
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJLocationManager object = new KJLocationManager(internal_);
                KJObjectManager.addNativeObject(nativeId_, object);
            }
        });
        return null;
    }

    public static void releaseNativeStatic(final String nativeId_){
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                Object object =  KJObjectManager.nativeObject(nativeId_);
                // Unknown or already released ids are ignored, so releasing twice is harmless.
                if(object != null){
                    ((KJLocationManager)object).releaseNative();
                    KJObjectManager.removeNativeObject(nativeId_);
                }
            }
        });
    }

    /**
     * requestLocationPermissionAndStartUpdating
     */
    public static void requestLocationPermissionAndStartUpdating(final String nativeId_){
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                final KJLocationManager object = (KJLocationManager)KJObjectManager.nativeObject(nativeId_);
                if(object != null){
                    // Check whether you have been granted the permission.
                    if (ContextCompat.checkSelfPermission(KJActivity.context(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Request permission.
                        ActivityCompat.requestPermissions(KJActivity.getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                        AxmolActivity  activity = (AxmolActivity  )KJActivity.getActivity();
                        // Installs a callback on the activity that does not check requestCode. A
                        // grant starts updates and a denial does nothing, so native code gets no
                        // failure call.
                        activity.setPermissionCallback(new AxmolActivity.PermissionResultCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                object.startUpdatingLocation();
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {
                            }
                        });
                    }else{
                        object.startUpdatingLocation();
                    }
                }
            }
        });
    }

    /**
     * startUpdatingLocation
     */
    public static void startUpdatingLocation(final String nativeId_){
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                final KJLocationManager object = (KJLocationManager)KJObjectManager.nativeObject(nativeId_);
                if(object != null){
                    object.startUpdatingLocation();
                }
            }
        });
    }

    /**
     * stopUpdatingLocation
     */
    public static void stopUpdatingLocation(final String nativeId_){
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                final KJLocationManager object = (KJLocationManager)KJObjectManager.nativeObject(nativeId_);
                if(object != null){
                    object.stopUpdatingLocation();
                }
            }
        });
    }

    /**
     * Only createNativeStatic constructs instances, storing the native handle.
     */
    KJLocationManager(long internal)
    {
        _internal = internal;
    }

    @Override
    public void releaseNative() {
        // Only removes the listener; the stored location and coordinates stay as they were.
        stopUpdatingLocation();
    }


    /**
     * startUpdatingLocation
     * @return
     */
    public Location startUpdatingLocation(){
        // Check whether you have been granted the permission.
        if (ActivityCompat.checkSelfPermission(this._context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this._context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            // Without fine or coarse permission, null is returned before anything is registered or
            // pushed.
            return null;
        }

            // Fetched lazily and reused, so stopUpdatingLocation has nothing to remove before the
            // first successful start.
            if(locationManager == null){
                locationManager = (LocationManager) AxmolActivity.getContext()
                        .getSystemService(LOCATION_SERVICE);
            }

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered, but any location kept from an
            // earlier call is still pushed below.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {

                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
            // The field value is pushed and returned, which may be a fix from this call, from an
            // earlier call or from onLocationChanged.
            pushLocationToNative(location);

        return location;
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app.
     * */
    public void stopUpdatingLocation(){
        if(locationManager != null){
            // A single removal covers both providers because both were registered with this same
            // listener.
            locationManager.removeUpdates(KJLocationManager.this);
        }
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // The getters prefer the current Location and fall back to the last stored coordinate,
        // which is 0.0 if none was ever set.
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public static boolean canGetLocation() {
        // Asks a fresh LocationManager each time and needs no instance or permission; true if
        // either provider is enabled.
        LocationManager locationManager = (LocationManager) AxmolActivity.getContext()
                .getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled =  locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled =locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGPSEnabled || isNetworkEnabled;
    }


    private void  pushLocationToNative(final Location location){
        // The alert is raised before the null check, so a missing location is reported too.
        KJDebug.showAlert("pushLocationToNative : "+location);
        if (location == null) {
            return;
        }

        // The runnable reads the latitude and longitude fields when it runs, not when it is
        // queued, so a newer onLocationChanged value can be the one sent.
        KJActivity.safeQueueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject =  new JSONObject();
                    // The JSON carries only "latitude" and "longitude"; for example 51.5 and -0.12
                    // become {"latitude":51.5,"longitude":-0.12}.
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);

                    KJLocationManager.nativeLocationManagerDidUpdateToLocation(_internal,
                            jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the new fix without calling pushLocationToNative, so native code sees it only on
        // the next startUpdatingLocation.
        this.location = location;
        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.w("LocationListener",  "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.w("LocationListener", "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.w("LocationListener", "onStatusChanged");
    }

    /**
     * Receives the handle and the coordinate JSON built in pushLocationToNative.
     */
    public static native void nativeLocationManagerDidUpdateToLocation(long internal, final String json);

    public static native void nativeLocationManagerDidFailWithError(long internal, final String  error);

    public static native void nativeLocationManagerDidUpdateLocations(long internal, final String  locations);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void requestLocationPermissionAndStartUpdating() {
    }
}
