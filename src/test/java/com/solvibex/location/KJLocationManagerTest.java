/*
 * Exercises KJLocationManager's permission flow and location updates with Robolectric's
 * LocationManager shadow. The tests choose which providers are enabled and what last known fix
 * each one holds. Each test creates a peer with handle 11, then checks what reached native code
 * through NativeSide and which update listeners the shadow holds. A fix is expected as one
 * nativeLocationManagerDidUpdateToLocation call carrying the handle and JSON text with latitude
 * and longitude.
 */
package com.solvibex.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solvibex.android.KJActivity;

import java.util.List;

import nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KJLocationManagerTest {
    /**
     * The one permission the flow requests, also used to grant it.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private KJActivity activity;
    private LocationManager locationManager;

    @Before
    public void start() {
        NativeSide.reset();
        activity = Robolectric.buildActivity(KJActivity.class).setup().get();
        locationManager = activity.getSystemService(LocationManager.class);
    }

    private void providers(boolean gps, boolean network) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private void lastKnownFix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locationManager).setLastKnownLocation(provider, fix);
    }

    private static void assertFixSent(double latitude, double longitude) throws Exception {
        // The fix may be posted to the main looper, so the looper is idled before the calls are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<NativeSide.Call> fixes = NativeSide.calls("nativeLocationManagerDidUpdateToLocation");
        // Exactly one fix is expected; a second call would mean the fix was sent twice.
        assertEquals(1, fixes.size());
        assertEquals(11L, fixes.get(0).args.get(0));
        JSONObject json = new JSONObject((String) fixes.get(0).args.get(1));
        // Compared within 1e-9 because the values pass through JSON text as doubles.
        assertEquals(latitude, json.getDouble("latitude"), 1e-9);
        assertEquals(longitude, json.getDouble("longitude"), 1e-9);
    }

    @Test
    public void permissionIsAskedAndTheGrantStartsUpdates() throws Exception {
        providers(true, false);
        // Only GPS is enabled, and its last known fix is what the grant should send.
        lastKnownFix(LocationManager.GPS_PROVIDER, 37.5665, 126.978);
        KJLocationManager.createNativeStatic(11L, "location-grant");

        KJLocationManager.requestLocationPermissionAndStartUpdating("location-grant");
        // The request asks for fine location, and nothing reaches native code while it is pending.
        assertArrayEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(NativeSide.calls().isEmpty());

        // The shadow's permission state is granted before the callback, so any permission check
        // made after the result also passes.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // 1000 is the request code the test feeds back with the result. The grant alone is what
        // starts the updates.
        activity.onRequestPermissionsResult(1000, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFixSent(37.5665, 126.978);
    }

    @Test
    public void aDenialSendsNothing() {
        providers(true, true);
        KJLocationManager.createNativeStatic(11L, "location-denied");

        KJLocationManager.requestLocationPermissionAndStartUpdating("location-denied");
        // A denial sends nothing and registers no listener, even with both providers enabled.
        activity.onRequestPermissionsResult(1000, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NativeSide.calls().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withPermissionUpdatesStartAndStop() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // Permission is already held, so starting needs no request. Only the network provider is
        // on, and its fix is the one sent.
        providers(false, true);
        lastKnownFix(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522);
        KJLocationManager.createNativeStatic(11L, "location-updates");

        assertTrue(KJLocationManager.canGetLocation());
        KJLocationManager.startUpdatingLocation("location-updates");
        assertFixSent(48.8566, 2.3522);
        // One update listener is registered for the whole session.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        KJLocationManager.stopUpdatingLocation("location-updates");
        // Stopping removes that listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withBothProvidersOffNoFixIsSent() {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        providers(false, false);
        KJLocationManager.createNativeStatic(11L, "location-off");

        // With neither provider enabled, canGetLocation is false and starting sends no fix.
        assertFalse(KJLocationManager.canGetLocation());
        KJLocationManager.startUpdatingLocation("location-off");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeSide.calls().isEmpty());
    }
}
