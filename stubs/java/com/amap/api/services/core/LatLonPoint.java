package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's point.
 */
public class LatLonPoint {
	final double latitude;
	final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
