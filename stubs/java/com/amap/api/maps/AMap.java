package com.amap.api.maps;

import com.amap.api.maps.model.MarkerOptions;

/**
 * Stand-in for the AMap map SDK's map controller: the camera is not drawn; the marker added is kept.
 */
public class AMap {
	private MarkerOptions mMarker;

	public void moveCamera(CameraUpdate update) {
	}

	public void addMarker(MarkerOptions options) {
		mMarker = options;
	}

	/** The marker last added. */
	public MarkerOptions getMarker() {
		return mMarker;
	}
}
