/*
 * Reads the orientation sensor through static state that all callers share. isSupported looks up
 * the sensor manager and the sensor, and startListening registers the one shared callback for a
 * single listener. Each event is passed on raw and then sorted into the side that faces up. Side
 * callbacks fire only when that side differs from the last one reported. startListening uses the
 * manager and sensor that isSupported stored, so isSupported has to run first.
 */
package com.miveto.sdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.miveto.sdk.videoview.ASVFSVideoView;

/**
 * Hands the orientation sensor's readings to one listener, and tells it when the side of the
 * device that faces up changes.
 */
public class ASVOrientationManager {

	/**
	 * Side codes; the 0 set by startListening matches none of them.
	 */
	private static final int TOP = 1, BOTTOM = 2, LEFT = 3, RIGHT = 4;
	private static SensorManager sensorManager;
	private static Sensor sensor;
	private static ASVOrientationListener listener;
	/**
	 * The last side reported, kept between events so that repeats can be suppressed.
	 */
	private static int sideUp;

	private static SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float azimuth = event.values[0];
			float pitch = event.values[1];
			float roll = event.values[2];
			// Every reading is passed on before it is sorted, even when no side change follows.
			listener.onOrientationChanged(azimuth, pitch, roll);
			// Starting from the previous side means that a reading in none of the ranges, such as
			// pitch -30 and roll 20, keeps the last side and fires nothing.
			int side = sideUp;
			// Pitch is tested before roll, and the bounds are strict. Pitch -90 gives TOP whatever
			// the roll, and roll only decides when pitch lies outside both 45–135 bands. Trace:
			// (0,-90,0) gives TOP, (0,0,90) RIGHT, (0,0,-90) LEFT and (0,90,0) BOTTOM.
			if (pitch < -45 && pitch > -135)
				side = TOP;
			else if (pitch > 45 && pitch < 135)
				side = BOTTOM;
			else if (roll > 45)
				side = RIGHT;
			else if (roll < -45)
				side = LEFT;
			// A repeat of the same side, such as pitch -80 after -90, stops here after passing on
			// its reading.
			if (side == sideUp)
				return;
			sideUp = side;
			// Here side can only be one of the four codes, so the final else means RIGHT.
			if (side == TOP)
				listener.onTopUp();
			else if (side == BOTTOM)
				listener.onBottomUp();
			else if (side == LEFT)
				listener.onLeftUp();
			else
				listener.onRightUp();
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};

	/**
	 * True when the device has an orientation sensor.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isSupported() {
		// Stores the manager and the sensor in the static fields that startListening registers
		// with.
		sensorManager = (SensorManager) ASVFSVideoView.getContext().getSystemService(Context.SENSOR_SERVICE);
		// Returns null on a device without this sensor type.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		return sensor != null;
	}

	public static void startListening(ASVOrientationListener orientationListener) {
		// Unregisters any earlier registration first, so the shared callback is never registered
		// twice and the new listener replaces the old one.
		stopListening();
		listener = orientationListener;
		// The reset lets the first in-range reading report its side, even if it matches the side
		// reported in an earlier session.
		sideUp = 0;
		sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public static void stopListening() {
		// The null check lets stopListening run before isSupported has ever been called.
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
		listener = null;
	}
}
