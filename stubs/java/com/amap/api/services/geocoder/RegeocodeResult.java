package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's reverse-geocode answer: the query it answers (the stand-in
 * has no address data).
 */
public class RegeocodeResult {
	final RegeocodeQuery query;

	RegeocodeResult(RegeocodeQuery query) {
		this.query = query;
	}
}
