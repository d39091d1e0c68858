/*
 * Lets the user pick a city, either from a list of areas loaded from the server or from a button
 * that shows the device's located address once a fix arrives. Any choice sets Global.CURRENT_CITY,
 * saves it, posts it to the server through uploadCity and closes the screen. Leaving by the back
 * button with no city set falls back to 天津.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.BaseListAdapter;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.LocationAreaData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.LocationUtil;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationActivity extends BaseActivity implements View.OnClickListener {

	TopBarView mTopBar;
	EditText mEditCity;
	Button mBtnCity;
	ListView mListCity;
	BaseListAdapter mAdapter;
	
	LocationUtil mLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		mAdapter = new BaseListAdapter(this);
		initView();
		mLocation = new LocationUtil(this);
		// The callback below fills and enables the city button; the button stays disabled until
		// then, so its text is never sent before a fix.
		mLocation.initLocation(-1);
		mLocation.setLocationComplete(new LocationUtil.LocationComplete() {
			
			@Override
			public void locationcomplete(String address, String lat, String lng) {
				mBtnCity.setText(address);
				mBtnCity.setEnabled(true);
			}
		});
		mListCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A list choice sends the area's areaid under cityid, while the button and back
				// paths send a name under cityname.
				Global.CURRENT_CITY = mAdapter.getList().get(position).name;
				uploadCity("cityid",mAdapter.getList().get(position).areaid);
				LocationActivity.this.finish();
			}
		});
		getArea();
	}
	
	private void initView(){
		mTopBar = (TopBarView) this.findViewById(R.id.topbar_location);
		mTopBar.setTitle("定位");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView(String flag) {
				if("left".equals(flag)){
					// Only when no city has been chosen yet is the fallback stored and uploaded;
					// otherwise leaving keeps the current city.
					if(TextUtils.isEmpty(Global.CURRENT_CITY)){
						Global.CURRENT_CITY = "天津";
						uploadCity("cityname", "天津");
					}
					LocationActivity.this.finish();
				}
			}
		});
		mEditCity = (EditText) this.findViewById(R.id.edit_location_city);
		mBtnCity = (Button) this.findViewById(R.id.btn_location_city);
		mListCity = (ListView) this.findViewById(R.id.list_location_city);
		mBtnCity.setEnabled(false);
		mBtnCity.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_location_city:
				Global.CURRENT_CITY = mBtnCity.getText().toString();
				uploadCity("cityname",mBtnCity.getText().toString());
				finish();
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location updates stop when the screen is destroyed, so a fix still reaches the button
		// after a pause.
		mLocation.stopLocation();
	}
	
	private void getArea(){
		new DownLoadDataLib("post", new LocationAreaData()).setHandler(mHandler).getArea();
	}
	
	private void uploadCity(String key,String value){
		// Saves Global.CURRENT_CITY under location_city, so callers set it before calling; the
		// upload reply goes to mHandlerCity, which ignores it.
		Global.serializeData(this, Global.CURRENT_CITY, "location_city");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(key, value));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerCity).uploadCity(params);
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", LocationActivity.this);
			}else{
				LocationAreaData data = (LocationAreaData) msg.obj;
				// Only a reply with code 1 and a non-empty area list fills the list; other replies
				// leave it empty without a message.
				if(data.code == 1){
					ArrayList<LocationAreaData.Area> list = data.data;
					if(list!=null&&list.size()>0){
						mAdapter.setList(list);
						mListCity.setAdapter(mAdapter);
					}
				}
			}
		}
	};
	
	Handler mHandlerCity = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
}
