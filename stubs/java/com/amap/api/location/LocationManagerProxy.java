package com.amap.api.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Stand-in for the AMap location SDK on the device: after requestLocationData it delivers one fix
 * on the main thread, read from the Java system property "mantun.location" =
 * "lat,lng,city,district,street" (default: a street in Tianjin). removeUpdates and destroy drop a
 * fix not yet delivered.
 */
public class LocationManagerProxy {
	private final Handler mHandler;
	private boolean mGpsEnable = true;

	private LocationManagerProxy(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		String[] v = System.getProperty("mantun.location", "39.0851,117.1994,天津市,和平区,南京路").split(",");
		final AMapLocation fix = new AMapLocation(mGpsEnable ? LocationManager.GPS_PROVIDER : provider);
		fix.setLatitude(Double.parseDouble(v[0]));
		fix.setLongitude(Double.parseDouble(v[1]));
		fix.district = v[3];
		fix.street = v[4];
		Bundle extras = new Bundle();
		// province city district street; a municipality is its own province
		extras.putString("desc", v[2] + " " + v[2] + " " + v[3] + " " + v[4]);
		fix.setExtras(extras);
		mHandler.post(() -> listener.onLocationChanged(fix));
	}

	public void removeUpdates(AMapLocationListener listener) {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
