/*
 * Shows a shop on an AMap map: the title bar's left button closes the screen, the map is centred
 * at zoom 16 on the coordinates from the intent, and a marker is placed there. Each Activity
 * lifecycle call is passed on to the MapView, which needs these calls to create, pause, resume,
 * save and release the map.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.dalnoren.mantun.R;
import com.dalnoren.mantun.view.TopBarView;

/**
 * 店铺位置：地图以店铺坐标（extras "lat"/"lng"，字符串）为中心并标注
 */
public class LocationGPSActivity extends BaseActivity {

	TopBarView mTopBar;
	MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_gps);
		mTopBar = (TopBarView) findViewById(R.id.topbar_location_gps);
		mTopBar.setTitle("店铺位置");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mMapView = (MapView) findViewById(R.id.mapview_location_gps);
		mMapView.onCreate(savedInstanceState);

		// Both extras must be present and numeric; a missing one hands parseDouble a null and
		// onCreate throws.
		LatLng shop = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
				Double.parseDouble(getIntent().getStringExtra("lng")));
		AMap map = mMapView.getMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(shop, 16));
		map.addMarker(new MarkerOptions().position(shop));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
