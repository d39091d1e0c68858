package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the AMap search SDK's geocoder: a reverse-geocode query is answered on the main
 * thread with a result that holds no address.
 */
public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mHandler;
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		mHandler.post(() -> mListener.onRegeocodeSearched(new RegeocodeResult(query), 0));
	}
}
