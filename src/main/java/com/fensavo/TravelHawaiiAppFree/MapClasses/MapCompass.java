/*
 * Shows a blue wedge with an "N" label that turns against the orientation sensor's azimuth so that
 * it keeps pointing north. The activity registers a sensor listener on resume and removes it on
 * stop. Each sensor event stores its values in the shared field mValues and invalidates the view,
 * whose onDraw reads those values. Pressing back opens a map screen chosen by screen size and then
 * finishes this activity.
 */
package com.fensavo.TravelHawaiiAppFree.MapClasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.fensavo.TravelHawaiiAppFree.MapScreen;
import com.fensavo.TravelHawaiiAppFree.MapScreenPortrait;
import com.fensavo.TravelHawaiiAppFree.R;
import com.fensavo.TravelHawaiiAppFree.myApplication;

/****************************************************************************
MapCompass shows a compass pointing north.

This activity shows a turning arrow that points north.
This code uses the sensor and utilizes the canvas onDraw command. 
******************************************************************************/
public class MapCompass extends GraphicsActivity {
	private final static String TAG = "Compass";
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SampleView mView;
	/**
	 * Holds the array from the latest sensor event, or null until the first event arrives; onDraw
	 * reads index 0 as the azimuth in degrees.
	 */
	private float[] mValues;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The orientation sensor reports azimuth, pitch and roll, and only the azimuth is used for
		// drawing.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// the compass view is very simple and is created by a separate class below.
		mView = new SampleView(this);
		setContentView(mView);
		mView.setBackgroundColor(Color.WHITE);
		Toast.makeText(this, getString(R.string.compass_press_back), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Registration happens on every resume and is paired with the unregister call in onStop.
		// The game delay gives frequent updates, so the wedge turns smoothly.
		mSensorManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(mListener);
		super.onStop();
		Log.d(TAG, "onStop");
	}
	

	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			Log.d(TAG, "sensorChanged (" + event.values[0] + ", "
					+ event.values[1] + ", " + event.values[2] + ")");
			// Only the latest array reference is kept, so each event replaces the previous values
			// before the next draw.
			mValues = event.values;
			if (mView != null) {
				mView.invalidate();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private class SampleView extends View {
		private Paint mPaint = new Paint();
		private Path mPath = new Path();
		private boolean mAnimate;

		public SampleView(Context context) {
			super(context);

			// Construct a wedge-shaped path
			mPath.moveTo(0, -40);
			// With the moveTo above, the path is an arrowhead with its tip at (0,-40), rear
			// corners at (-30,50) and (30,50), and a notch at (0,40). These coordinates are
			// relative to the origin that onDraw moves to the screen centre.
			mPath.lineTo(-30, 50);
			mPath.lineTo(0, 40);
			mPath.lineTo(30, 50);
			mPath.close();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = mPaint;
			
			paint.setAntiAlias(true);
			paint.setColor(Color.BLUE);
			
			paint.setStyle(Paint.Style.FILL);
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			int cx = w / 2;
			// The centre sits slightly above the middle of the screen; for example, a height of
			// 800 gives cy = 400 - 40 = 360.
			int cy = h / 2 - h / 20;
			canvas.translate(cx, cy);

			if (mValues != null) {
				
				// The canvas turns by the negative azimuth. When the device faces 90 degrees
				// (east), the wedge is rotated 90 degrees anticlockwise, so its tip points to the
				// left, which is north.
				canvas.rotate(-mValues[0]);
			}
			canvas.drawPath(mPath, mPaint);
	
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLUE);
			textPaint.setTextSize(38);
			textPaint.setAntiAlias(true);
	        // The label is drawn after the rotation, so it turns with the wedge and stays just
	        // above the tip at y = -50.
	        canvas.drawText("N", -15 , -50, textPaint);
	    
		}

		@Override
		protected void onAttachedToWindow() {
			mAnimate = true;
			Log.d(TAG, "onAttachedToWindow. mAnimate=" + mAnimate);
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			mAnimate = false;
			Log.d(TAG, "onDetachedFromWindow. mAnimate=" + mAnimate);
			super.onDetachedFromWindow();
		}
	}

	/*****************************************************************************
	 * if back button pressed, the application returns to the map screen seamlessly.
	 ****************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {


			Intent i;
			// Large screens return to MapScreen and other screens return to MapScreenPortrait.
			if (myApplication.isLargeScreen(getApplicationContext())){
				 i = new Intent(this, MapScreen.class);
			}//if LargeScreen is false, start the Portrait screen
			else{
				i = new Intent(this,MapScreenPortrait.class);
			}




			// NEW_TASK is set because the activity is started from the application context rather
			// than from this activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
			finish(); 
		}
		// The back event still goes to the superclass after the map screen has been launched.
		return super.onKeyDown(keyCode, event);
	}//end onKeyDown




}//end class MapCompass
