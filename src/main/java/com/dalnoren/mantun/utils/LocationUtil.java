/*
 * Wraps the AMap location SDK to produce a district-and-street label and a short place
 * description. initLocation starts "lbs" updates with GPS disabled, and each fix lands in
 * onLocationChanged(AMapLocation). That method stores district plus street in Global.LOCATION and
 * passes a description token, with latitude and longitude, to the LocationComplete listener. When
 * the district or street is missing, it starts an asynchronous reverse geocode whose callback here
 * is empty. stopLocation removes the updates, destroys the proxy and sets it to null.
 */
package com.dalnoren.mantun.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dalnoren.mantun.data.Global;

/**
 * @类名称：LocationUtil
 * @类的功能说明：高德地图的定位
 */

public class LocationUtil implements AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener {
	Context mContext = null;
	private LocationManagerProxy mLocationManagerProxy;

	public LocationUtil(Context context) {
		this.mContext = context;
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		// With GPS off, positions come only from the SDK's non-GPS sources.
		mLocationManagerProxy.setGpsEnable(false);
	}

	AMapLocation am = null;

	/**
	 * 高德地图定位的设置
	 */
	@SuppressWarnings("deprecation")
	public void initLocation(int time) {
		// time is passed through unchanged as the request interval, and this object is the
		// receiver of every fix.
		mLocationManagerProxy.requestLocationData("lbs", time, 15, this);
	}

	/**
	 * These four android.location callbacks are required by the interface but do nothing; all the
	 * work happens in the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null location maps to code 0, so it falls through both branches below without any
		// logging.
		int code = location == null ? 0 : location.getAMapException().getErrorCode();
		if (location != null && code == 0) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			// A latitude or longitude of exactly 0 counts as no fix and clears Global.LOCATION.
			if (geoLat != 0 && geoLng != 0) {
				String latitude = String.valueOf(geoLat);
				String longitude = String.valueOf(geoLng);
				String distrist = location.getDistrict();
				String street = location.getStreet();
				// The literal text "null" is rejected along with empty strings, so such a fix
				// takes the geocode branch instead.
				if (!TextUtils.isEmpty(distrist) && !TextUtils.isEmpty(street)
						&& !"null".equalsIgnoreCase(distrist) && !"null".equalsIgnoreCase(street)) {
					Global.LOCATION = distrist + street;
					Bundle locBundle = location.getExtras();
					if (locBundle != null) {
						String desc = locBundle.getString("desc");
						// desc is split on single spaces and the second token is passed as the
						// city; for example "A B C" gives "B".
						String[] locDesc = desc.split(" ");
						String des = locDesc[1];
						if (!TextUtils.isEmpty(des)) {
							locationComplete(des, latitude, longitude);
						}
					}
				} else {
					// Only this branch starts reverse geocoding, and its result handler below is
					// empty, so no listener call follows from it.
					LatLonPoint latLonPoint = new LatLonPoint(geoLat, geoLng);

					geocode(latLonPoint);
				}
			} else {
				Global.LOCATION = "";
			}
		} else if (code != 0) {
			Log.e("Error", code + "-" + location.getAMapException().getErrorMessage());
		}
	}

	/**
	 * 响应地理编码
	 */
	public void geocode(LatLonPoint latLonPoint) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(mContext);
		geocoderSearch.setOnGeocodeSearchListener(this);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100F, "autonavi");
		geocoderSearch.getFromLocationAsyn(query);
	}

	/**
	 * 销毁定位
	 */
	public void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		// With the proxy set to null, a second stopLocation call skips the removal block.
		mLocationManagerProxy = null;
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}

	LocationComplete locationcomplete;

	public interface LocationComplete {
		public void locationcomplete(String city, String latitude,String longitude);
	}

	public void setLocationComplete(LocationComplete locationcomplete) {
		this.locationcomplete = locationcomplete;
	}

	/**
	 * The result is delivered only if a listener is registered; otherwise it is dropped.
	 */
	private void locationComplete(String city, String latitude,String longitude) {
		if (locationcomplete != null) {
			locationcomplete.locationcomplete(city, latitude, longitude);
		}
	}

}
