/*
 * Tests KJSensor end to end through its static entry points. A peer is created under a native id
 * with handle 7, started with a type string and fed fake events through Robolectric's
 * SensorManager shadow. The calls it makes to native code are then read back from NativeSide.
 * Readings arrive as nativeSensorChanged with three values and the handle, and failures arrive as
 * nativeSensorError with a code and the handle. Each test resets NativeSide and builds a fresh
 * activity, whose SensorManager knows only the sensors that test adds.
 */
package com.solvibex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;

import com.solvibex.android.KJActivity;
import com.solvibex.foundation.KJObjectManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KJSensorTest.RefusingNullSensorManager.class)
public class KJSensorTest {
    /** Refuses a null sensor, as the platform's SensorManager does and Robolectric's does not. */
    @Implements(SensorManager.class)
    public static class RefusingNullSensorManager extends ShadowSensorManager {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // A null sensor is refused with false before the shadow sees it. A lookup for a sensor
            // type the test never added therefore fails to register, as it would on a device.
            return sensor != null && super.registerListener(listener, sensor, rate);
        }
    }

    private SensorManager sensorManager;

    @Before
    public void start() {
        // Clears the native calls recorded by earlier tests, so each test's assertions see only
        // its own.
        NativeSide.reset();
        KJActivity activity = Robolectric.buildActivity(KJActivity.class).setup().get();
        sensorManager = activity.getSystemService(SensorManager.class);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Only sensors added here are known to the shadowed SensorManager.
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private static void startSensor(String nativeId, String type) {
        // 7 is the native handle, and every forwarded call must carry it back as its last
        // argument.
        KJSensor.createNativeStatic(7L, nativeId);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("type", type);
        KJSensor.startSensorStatic(nativeId, params);
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        // Idles the main looper so that work the event posted there, including queued native
        // calls, has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Float> headings() {
        List<Float> headings = new ArrayList<>();
        for (NativeSide.Call call : NativeSide.calls("nativeSensorChanged")) {
            // Compass calls put the heading first, followed by 0, 0 and the handle 7.
            assertEquals(List.of(0f, 0f, 7L), call.args.subList(1, 4));
            headings.add((Float) call.args.get(0));
        }
        return headings;
    }

    /** A rotation vector for the device lying flat, turned by degrees about its z axis. */
    private static float[] turnedFlat(double degrees) {
        // A unit quaternion for a turn of theta about z is (0, 0, sin(theta/2), cos(theta/2)). For
        // 30 degrees that is about (0, 0, 0.259, 0.966).
        double half = Math.toRadians(degrees) / 2;
        return new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)};
    }

    @Test
    public void readingsReachNativeUntilStopped() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        startSensor("sensor-readings", String.valueOf(Sensor.TYPE_ACCELEROMETER));

        send(accelerometer, 1f, 2f, 3f);
        // One call, with the three axis values followed by the handle.
        assertEquals("[nativeSensorChanged[1.0, 2.0, 3.0, 7]]", NativeSide.calls().toString());

        KJSensor.stopSensorStatic("sensor-readings");
        // After stopping, a new reading no longer reaches native code, so the count stays at 1.
        send(accelerometer, 4f, 5f, 6f);
        assertEquals(1, NativeSide.calls().size());

        KJSensor.releaseNativeStatic("sensor-readings");
        // Releasing removes the peer from KJObjectManager.
        assertNull(KJObjectManager.nativeObject("sensor-readings"));
    }

    @Test
    public void aOneValueSensorSendsItsValueWithZeros() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        startSensor("sensor-light", String.valueOf(Sensor.TYPE_LIGHT));

        // A light sensor gives one value, and the other two slots are sent as 0.
        send(light, 120f);
        assertEquals("[nativeSensorChanged[120.0, 0.0, 0.0, 7]]", NativeSide.calls().toString());
    }

    @Test
    public void compassHeadingFromTheRotationVectorFollowsTheDisplayRotation() {
        Sensor rotationVector = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        // "1000" is the type string these tests use to start the compass, not a platform sensor
        // type.
        startSensor("sensor-compass", "1000");

        send(rotationVector, turnedFlat(30));
        // With the display upright, a 30 degree turn gives 360 - 30 = 330. After ROTATION_90 the
        // same reading gives 330 + 90 = 420, which wraps to 60.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(rotationVector, turnedFlat(30));

        List<Float> headings = headings();
        assertEquals(330f, headings.get(0), 0.01f);
        assertEquals(60f, headings.get(1), 0.01f);
    }

    @Test
    public void compassHeadingFromAccelerometerAndMagnetometer() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // No rotation vector sensor is added, so the compass has to combine the accelerometer and
        // the magnetometer.
        startSensor("sensor-fallback", "1000");

        send(accelerometer, 0f, 0f, 9.81f);
        // Gravity alone gives no heading; nothing is sent until a magnetic reading also arrives.
        assertTrue(NativeSide.calls().isEmpty());
        // Lying flat with magnetic north to its left, the device's top points east.
        send(magnetometer, -20f, 0f, -40f);
        // The horizontal field lies along -x, a quarter turn counterclockwise from the top, so the
        // heading comes out as 90.
        assertEquals(List.of(90f), headings());
    }

    @Test
    public void compassWithoutAMagnetometerReportsError200() {
        // Only an accelerometer exists. The magnetometer lookup finds nothing, and the shadow
        // above refuses to register it.
        addSensor(Sensor.TYPE_ACCELEROMETER);
        startSensor("sensor-no-magnetometer", "1000");
        // The error reaches native code only after the main looper runs the queued call.
        shadowOf(Looper.getMainLooper()).idle();

        // The code reported for this case is 200, followed by the handle 7.
        assertEquals("[nativeSensorError[200, 7]]", NativeSide.calls().toString());
    }
}
