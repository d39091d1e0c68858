package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's geocode answer (no geocode search is made).
 */
public class GeocodeResult {
}
