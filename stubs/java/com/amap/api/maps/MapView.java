package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Stand-in for the AMap map SDK's map view, which needs map tiles from a server: it draws a plain
 * grid for the map and a pin for each marker, placed around the camera centre in Web Mercator
 * pixels. It draws while resumed; the camera survives onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
	LatLng mCenter = new LatLng(39.9087, 116.3975);
	float mZoom = 10;
	final ArrayList<LatLng> mMarkers = new ArrayList<>();
	private AMap mMap;
	private boolean mResumed;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFF2EFE9);
		setWillNotDraw(false);
	}

	public void onCreate(Bundle savedInstanceState) {
		mMap = new AMap(this);
		double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray("amap_camera");
		if (camera != null) {
			mCenter = new LatLng(camera[0], camera[1]);
			mZoom = (float) camera[2];
		}
	}

	public AMap getMap() {
		return mMap;
	}

	public void onResume() {
		mResumed = true;
		invalidate();
	}

	public void onPause() {
		mResumed = false;
	}

	public void onDestroy() {
		mMarkers.clear();
		mMap = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putDoubleArray("amap_camera", new double[] { mCenter.latitude, mCenter.longitude, mZoom });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mResumed) {
			return;
		}
		float density = getResources().getDisplayMetrics().density, step = 48 * density;
		mPaint.setColor(0xFFD9D4C7);
		for (float x = step; x < getWidth(); x += step) {
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
		for (float y = step; y < getHeight(); y += step) {
			canvas.drawLine(0, y, getWidth(), y, mPaint);
		}
		// pixels per radian at this zoom (256-pixel tiles)
		double scale = 256 * Math.pow(2, mZoom) / (2 * Math.PI) * density;
		for (LatLng m : mMarkers) {
			float x = getWidth() / 2f + (float) (Math.toRadians(m.longitude - mCenter.longitude) * scale);
			float y = getHeight() / 2f - (float) ((mercator(m.latitude) - mercator(mCenter.latitude)) * scale);
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, 11 * density, mPaint);
			mPaint.setColor(0xFFE53935);
			canvas.drawCircle(x, y, 8 * density, mPaint);
		}
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}
}
