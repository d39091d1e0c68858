package com.amap.api.maps;

import com.amap.api.maps.model.MarkerOptions;

/**
 * Stand-in for the AMap map SDK's map controller: moves the camera and adds markers to its MapView.
 */
public class AMap {
	private final MapView mView;

	AMap(MapView view) {
		mView = view;
	}

	public void moveCamera(CameraUpdate update) {
		mView.mCenter = update.target;
		mView.mZoom = update.zoom;
		mView.invalidate();
	}

	public void addMarker(MarkerOptions options) {
		mView.mMarkers.add(options.getPosition());
		mView.invalidate();
	}
}
