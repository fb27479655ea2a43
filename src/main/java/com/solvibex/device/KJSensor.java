/*
 * Wraps an Android sensor for native code. Static entry points taking a string id create, start,
 * stop and release each instance on the UI thread, looking it up in KJObjectManager, so create
 * must run before the others can find it. Readings go through KJActivity.safeQueueEvent to
 * nativeSensorChanged together with the native handle in _internal. Failures to register the
 * fallback compass sensors go to nativeSensorError. Type 1000 means compass: it uses the rotation
 * vector sensor when present, otherwise combines accelerometer and magnetometer readings, and in
 * both cases reports a heading in degrees.
 */
package com.solvibex.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.solvibex.android.KJActivity;
import com.solvibex.foundation.KJObjectManager;
import com.solvibex.foundation.KJObjectNative;

import dev.axmol.lib.AxmolActivity;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

public class KJSensor implements KJObjectNative {
	@Override
	public void releaseNative() {

	}

	private SensorManager sensorManager;

	private Sensor rotationVectorSensor;
	private Sensor sensor;
	private SensorEventListener sensorEventListener;
	/**
	 * Set by stopSensor and checked inside each queued callback, so readings already queued when
	 * the sensor stops never reach native code.
	 */
	private boolean sensorEventListenerIsRelease;
	private Sensor magnetometer;
	private Sensor accelerometer;
	private float[] gravity;
	private float[] geomagnetic;
	private float azimuthInDegrees;
	/**
	 * This is not an Android sensor type constant. It selects the compass path in startSensor and
	 * setSensorChanged.
	 */
	final int KJSensorType_compass = 1000;
	final int KJSensorErrorCode_accelerometer_none = 100;
	final int KJSensorErrorCode_magnetic_none = 200;
	/**
	 * The native handle is passed back with every callback so native code can match each reading
	 * to its own object.
	 */
	long _internal = 0;

	KJSensor(long internal){
		_internal = internal;
	}

	/**
	 * Always returns null. The instance is built later on the UI thread and registered under
	 * nativeId, so callers reach it only through KJObjectManager.
	 */
	static Object createNativeStatic(final long internal, final String nativeId)
	{
		KJActivity.safeUiThread(new Runnable() {
			@Override
			public void run() {
				KJSensor sensor = new KJSensor(internal);
				KJObjectManager.addNativeObject(nativeId, sensor);
			}
		});
		return null;
	}
	/**
	 * An id that is missing or already released is ignored without any error.
	 */
	static void startSensorStatic(final String nativeId, final Hashtable<String, String> paramMap){
		KJActivity.safeUiThread(new Runnable() {
			@Override
			synchronized public void run() {
				KJSensor sensor = (KJSensor) KJObjectManager.nativeObject(nativeId);
				if (sensor != null)
				{
					sensor.startSensor(paramMap);
				}
			}
		});
	}
	static void stopSensorStatic(final String nativeId){
		KJActivity.safeUiThread(new Runnable() {
			@Override
			synchronized public void run() {
				KJSensor sensor = (KJSensor) KJObjectManager.nativeObject(nativeId);
				if (sensor != null)
				{
					sensor.stopSensor();
				}
			}
		});
	}

	public static void releaseNativeStatic(final String nativeId){
		KJActivity.safeUiThread(new Runnable() {
			@Override
			public void run() {
				KJSensor sensor = (KJSensor) KJObjectManager.nativeObject(nativeId);
				if (sensor != null)
				{
					sensor.releaseNative();
					// Removed after releaseNative so later start or stop calls for this id find
					// nothing and do nothing.
					KJObjectManager.removeNativeObject(nativeId);
				}
			}
		});
	}

	/**
	 * params holds a "type" entry containing an Android sensor type number, or 1000 for compass. A
	 * missing or non-numeric type becomes 0.
	 */
	void startSensor(Hashtable<String, String> params){
		String type = params.get("type");
		try {
			sensorType = type != null ? Integer.parseInt(type) : 0;
		} catch (NumberFormatException e) {
			sensorType = 0;
		}
		Context context = AxmolActivity.getContext();
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Cleared here so a sensor that is started again delivers readings again after a stop.
		sensorEventListenerIsRelease = false;
		sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				setSensorChanged(event);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
		if (sensorType != KJSensorType_compass)
		{
			// Any type other than compass goes straight to getDefaultSensor; for example "1"
			// selects the accelerometer.
			sensor = sensorManager.getDefaultSensor(sensorType);
			sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		else{
			rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (rotationVectorSensor != null) {
				sensorManager.registerListener(sensorEventListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
			}
			else{
				//如果没有旋转矢量传感器，则用磁场和加速度传感器
				magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// Both sensors share one listener, so setSensorChanged tells their events apart by
				// type. registerListener returns false when a sensor cannot be registered, and
				// each failure is reported separately, so both error codes can arrive.
				boolean accelerometerRegistered = sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
				boolean magnetometerRegistered = sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
				if (!accelerometerRegistered){
					KJActivity.safeQueueEvent(new Runnable() {
						@Override
						public void run() {
							nativeSensorError(KJSensorErrorCode_accelerometer_none, _internal);
						}
					});
				}
				if (!magnetometerRegistered)
				{
					KJActivity.safeQueueEvent(new Runnable() {
						@Override
						public void run() {
							nativeSensorError(KJSensorErrorCode_magnetic_none, _internal);
						}
					});
				}
			}
		}
	}
	/**
	 * Must follow startSensor, because sensorManager is only set there. Unregistering the listener
	 * covers every sensor it was registered on, including both compass sensors.
	 */
	void stopSensor(){
		sensorEventListenerIsRelease = true;
		sensorManager.unregisterListener(sensorEventListener);
	}
	/**
	 * Holds a copy of the latest event's values.
	 */
	volatile AtomicReference<float[]> _values = new AtomicReference<>();
	/**
	 * Non-compass readings pass values[0..2] as x, y, z, with 0 for a value the sensor lacks.
	 * Compass readings pass the heading in degrees as x, with y and z set to 0. Values are copied
	 * into finals before queuing, because the event is read again later on the native queue.
	 */
	private void setSensorChanged(SensorEvent event){
		_values.set(event.values.clone());
		float[] values = _values.get();
		final float x = values[0];
		final float y = values.length > 1 ? values[1] : 0;
		final float z = values.length > 2 ? values[2] : 0;
		if (sensorType != KJSensorType_compass)
		{
			KJActivity.safeQueueEvent(new Runnable() {
				@Override
				public void run() {
					if (sensorEventListenerIsRelease == false)
					{
						switch (event.sensor.getType()){
							case Sensor.TYPE_ACCELEROMETER:
								nativeSensorChanged(x, y, z, _internal);
								break;
							case Sensor.TYPE_MAGNETIC_FIELD:
								nativeSensorChanged(x, y, z, _internal);
								break;
							default:
								nativeSensorChanged(x, y, z, _internal);
								break;
						}
					}
				}
			});
			return;
		}
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// 计算旋转矩阵
			float[] rotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			// The matrix is remapped so the heading follows the screen's current rotation rather
			// than the device's natural orientation.
			adjustRotationMatrixForDisplay(rotationMatrix);
			// 获取指南针方向
			float[] orientationAngles = new float[3];
			// The azimuth comes back in radians from -π to π. It is converted to degrees, then 360
			// is added and the remainder taken, which maps it into 0..360; for example -90°
			// becomes 270°.
			SensorManager.getOrientation(rotationMatrix, orientationAngles);

			// 转换为角度
			final float azimuthInDegrees = (float)(Math.toDegrees(orientationAngles[0]) + 360) % 360;
			KJActivity.safeQueueEvent(new Runnable() {
				@Override
				public void run() {
					if (sensorEventListenerIsRelease == false)
					{
						nativeSensorChanged(azimuthInDegrees, 0, 0, _internal);
					}
				}
			});
		}
		else{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The latest accelerometer and magnetic values are kept between events, so a
				// heading is only produced after each sensor has reported at least once.
				mGravity = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = event.values;
			}
			if (mGravity != null && mGeomagnetic != null) {
				float[] r = new float[9];
				float[] i = new float[9];
				// When getRotationMatrix returns false, no reading is sent for this event.
				if (SensorManager.getRotationMatrix(r, i, mGravity, mGeomagnetic)) {
					float[] orientation = new float[3];
					// The azimuth is mapped into 0..360 in the same way as the rotation vector
					// path; for example -30° becomes 330°.
					SensorManager.getOrientation(r, orientation);
					// orientation[0] 是方位角（azimuth），以弧度为单位，转换为角度（0-360）
					final float azimuth = (float)(Math.toDegrees(orientation[0]) + 360) % 360;
					KJActivity.safeQueueEvent(new Runnable() {
						@Override
						public void run() {
							if (sensorEventListenerIsRelease == false)
							{
								nativeSensorChanged(azimuth, 0, 0, _internal);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Chooses the axis pair for remapping from the current display rotation, and remaps
	 * rotationMatrix in place.
	 */
	private void adjustRotationMatrixForDisplay(float[] rotationMatrix) {
		WindowManager windowManager = (WindowManager)AxmolActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
		// 获取当前设备的旋转方向
		int rotation = windowManager.getDefaultDisplay().getRotation();
		float[] adjustedMatrix = new float[9];
		// Each display rotation swaps or negates the X and Y axes. At 90 degrees, for example, the
		// new X is device Y and the new Y is device -X.
		switch (rotation) {
			case Surface.ROTATION_0:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_X, SensorManager.AXIS_Y, adjustedMatrix);
				break;
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, adjustedMatrix);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, adjustedMatrix);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, adjustedMatrix);
				break;
		}
		// remapCoordinateSystem writes into a separate output array, so the result is copied back
		// into the array the caller passed in.
		System.arraycopy(adjustedMatrix, 0, rotationMatrix, 0, adjustedMatrix.length);
	}
	float[] mGravity = null;
	float[] mGeomagnetic = null;

	private static final float ALPHA = 0.25f; // 滤波系数，可以根据需要调整

	/**
	 * Exponential smoothing: each output element moves a quarter of the way toward the input, so
	 * output 10 with input 20 becomes 12.5. A null output returns the input array itself, which
	 * can then serve as the starting state.
	 */
	public float[] lowPass(float[] input, float[] output) {
		if (output == null) return input;
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}
	/**
	 * Set by startSensor and read by setSensorChanged to choose between forwarding raw values and
	 * computing a heading.
	 */
	int sensorType = 0;
	double azimuth = 0.0;
	double pitch = 0.0;
	double roll = 0.0;
	/**
	 * For plain sensors ax, ay and az carry x, y and z. For compass they carry the heading
	 * followed by two zeros. sensor is the _internal handle.
	 */
	public static native void nativeSensorChanged(float ax, float ay, float az, long sensor);
	public static native void nativeSensorError(int errorCode, long sensor);
}
