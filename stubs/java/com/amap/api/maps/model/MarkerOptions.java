package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's marker description: its position.
 */
public class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
