package com.amap.api.maps;

/**
 * Stand-in for the AMap map SDK's camera move (the stand-in map does not draw it).
 */
public class CameraUpdate {
}
