package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * Stand-in for the AMap location SDK's fix: a Location with its address and its error state.
 */
public class AMapLocation extends Location {
	String district;
	String street;

	AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocException getAMapException() {
		return new AMapLocException();
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
