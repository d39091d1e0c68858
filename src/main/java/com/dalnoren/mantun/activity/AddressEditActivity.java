/*
 * Creates or edits a delivery address. The "flag" extra picks the mode: "new" posts a fresh
 * address, while "modif" loads the passed AddressItem and list position and posts an edit that
 * keeps its consignee_id and default flag. Tapping the region field runs a three-step picker.
 * Province, city and area lists are loaded on ParseAddressUtilsThread workers, delivered to their
 * handlers and shown as dialogs whose choices chain to the next load. After validation, a non-null
 * reply sends the built item back to AddressManageActivity with a result code and closes the
 * screen.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.AddressListData;
import com.dalnoren.mantun.data.AreaData;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.CityData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.ProvinceData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.parse.ParseAddressUtilsThread;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddressEditActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Mode from the "flag" extra; only "new" and "modif" are acted on, so any other value,
	 * including a missing extra, leaves the title unset and makes save do nothing after
	 * validation.
	 */
	String mFlag = "new";
	/**
	 * Row index of the edited item in the caller's list, returned unchanged so the caller can
	 * replace that row; stays -1 in new mode.
	 */
	int mCurrPosition = -1;
	AddressListData.AddressItem mAddressData = null;
	/**
	 * Messages indexed by the codes checkData returns: 0 name, 1 phone, 2 region, 3 street
	 * address.
	 */
	String[] mErrors;
	
	TopBarView mTopBar;
	EditText mEditUsername, mEditPhone, mEditZipcode, mEditAddress2;
	TextView mTxtAddress1;
	Button mBtnSave;
	
	ArrayList<ProvinceData> mProvinceList = new ArrayList<ProvinceData>();
	ArrayList<CityData> mCityList = new ArrayList<CityData>();
	ArrayList<AreaData> mAreaList = new ArrayList<AreaData>();
	/**
	 * Names chosen at each picker step, joined into the region field once an area is picked.
	 */
	String mSelectPro = "";
	String mSelectCity = "";
	String mSelectArea = "";
	
	/**
	 * Item built for the last request; the success handlers put it in the result intent, so it
	 * must be set before the request is sent.
	 */
	AddressListData.AddressItem mAddrItem = new AddressListData().new AddressItem();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_edit);
		mFlag = getIntent().getStringExtra("flag");
		// Only edit mode reads "data" and "position"; in new mode mAddressData stays null and the
		// fields start empty.
		if ("modif".equals(mFlag)) {
			mAddressData = (AddressListData.AddressItem) getIntent().getSerializableExtra("data");
			mCurrPosition = getIntent().getIntExtra("position", -1);
		}
		// The order of these strings must match the codes in checkData.
		mErrors = new String[]{
				getResources().getString(R.string.error_address_manage_username),
				getResources().getString(R.string.error_address_manage_phone),
				getResources().getString(R.string.error_address_manage_address1),
				getResources().getString(R.string.error_address_manage_address2)
		};
		
		initView();
	}
	
	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.address_manage_topbar);
		if ("new".equals(mFlag)) {
			mTopBar.setTitle(getResources().getString(R.string.address_manage_title1));
		} else if ("modif".equals(mFlag)) {
			mTopBar.setTitle(getResources().getString(R.string.address_manage_title2));
		}
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				} else if ("right".endsWith(flag)) {
					
				}
			}
		});
		mEditUsername = (EditText) findViewById(R.id.edit_address_edit_username);
		mEditPhone = (EditText) findViewById(R.id.edit_address_edit_phone);
		mEditZipcode = (EditText) findViewById(R.id.edit_address_edit_zipcode);
		mEditAddress2 = (EditText) findViewById(R.id.edit_address_edit_address2);
		mTxtAddress1 = (TextView) findViewById(R.id.tv_address_edit_address1);
		mBtnSave = (Button) findViewById(R.id.btn_address_edit_save);
		
		mTxtAddress1.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		
		if (mAddressData != null) {
			mEditUsername.setText(mAddressData.name);
			mEditPhone.setText(mAddressData.phone);
			mTxtAddress1.setText(mAddressData.address1);
			mEditAddress2.setText(mAddressData.address2);
			mEditZipcode.setText(mAddressData.zipcode);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_address_edit_address1:
			getProvinceList();
			break;
		case R.id.btn_address_edit_save:
			// checkData returns -1 when every check passes; otherwise its code indexes mErrors,
			// e.g. a filled name with an empty phone gives 1 and the phone message.
			if (checkData() != -1) {
				Global.showToast(mErrors[checkData()], this);
			} else {
				if ("new".equals(mFlag)) {
					addAddress();
				} else if ("modif".equals(mFlag)) {
					updateAddress();
				}
			}
			break;
		}
	}
	
	Handler mHandlerAdd = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a non-null reply counts as success; a null reply leaves the form open so the
			// user can retry.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...",AddressEditActivity.this);
			} else {
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, AddressEditActivity.this);
				Intent intent = new Intent();
				intent.putExtra("data", mAddrItem);
				setResult(AddressManageActivity.RESULT_ADD_ADDRESS, intent);
				finish();
			}
		};
	};
	
	private void addAddress() {
		String username = mEditUsername.getText().toString().trim();
		String phone = mEditPhone.getText().toString().trim();
		String address1 = mTxtAddress1.getText().toString().trim();
		String address2 = mEditAddress2.getText().toString().trim();
		String zipcode = mEditZipcode.getText().toString().trim();
		mAddrItem = new AddressListData().new AddressItem();
		mAddrItem.name = username;
		mAddrItem.phone = phone;
		mAddrItem.address1 = address1;
		mAddrItem.address2 = address2;
		mAddrItem.zipcode = zipcode;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("address1",address1+""));
		params.add(new BasicNameValuePair("address2", address2+""));
		params.add(new BasicNameValuePair("zipcode", zipcode+""));
		params.add(new BasicNameValuePair("name", username+""));
		params.add(new BasicNameValuePair("phone", phone+""));
		// New addresses are always posted as non-default ("0").
		params.add(new BasicNameValuePair("isdefault", "0"));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerAdd).addAddress(params);
	}
	
	Handler mHandlerUpdate = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...",AddressEditActivity.this);
			} else {
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, AddressEditActivity.this);
				Intent intent = new Intent();
				intent.putExtra("data", mAddrItem);
				intent.putExtra("position", mCurrPosition);
				setResult(AddressManageActivity.RESULT_MODIF_ADDRESS, intent);
				finish();
			}
		};
	};
	
	private void updateAddress() {
		String username = mEditUsername.getText().toString().trim();
		String phone = mEditPhone.getText().toString().trim();
		String address1 = mTxtAddress1.getText().toString().trim();
		String address2 = mEditAddress2.getText().toString().trim();
		String zipcode = mEditZipcode.getText().toString().trim();
		mAddrItem = new AddressListData().new AddressItem();
		// consignee_id and isdefault are copied from the original item, so the request targets the
		// same record and keeps its default state.
		mAddrItem.consignee_id = mAddressData.consignee_id;
		mAddrItem.name = username;
		mAddrItem.phone = phone;
		mAddrItem.address1 = address1;
		mAddrItem.address2 = address2;
		mAddrItem.zipcode = zipcode;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("consignee_id", mAddressData.consignee_id+""));
		params.add(new BasicNameValuePair("address1",address1+""));
		params.add(new BasicNameValuePair("address2", address2+""));
		params.add(new BasicNameValuePair("zipcode", zipcode+""));
		params.add(new BasicNameValuePair("name", username+""));
		params.add(new BasicNameValuePair("phone", phone+""));
		params.add(new BasicNameValuePair("isdefault", mAddressData.isdefault+""));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerUpdate).editAddress(params);
	}
	
	/**
	 * Checks run in a fixed order and only the first empty field is reported; the zipcode is not
	 * checked and may be empty.
	 */
	private int checkData() {
		String username = mEditUsername.getText().toString().trim();
		String phone = mEditPhone.getText().toString().trim();
		String address1 = mTxtAddress1.getText().toString().trim();
		String address2 = mEditAddress2.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			return 0;
		} else if (TextUtils.isEmpty(phone)) {
			return 1;
		} else if (TextUtils.isEmpty(address1)) {
			return 2;
		} else if (TextUtils.isEmpty(address2)) {
			return 3;
		}
		return -1;
	}
	
	Handler mHandlerProList = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The received list replaces the field; a null result opens no dialog, so the picker
			// stops without a message.
			mProvinceList = (ArrayList<ProvinceData>) msg.obj;
			if (mProvinceList != null) {
				String[] proArray = new String[mProvinceList.size()];
				for (int i=0;i<mProvinceList.size();i++) {
					proArray[i] = mProvinceList.get(i).name;
				}
				openDialog(0,proArray);
			}
		};
	};
	
	Handler mHandlerCityList = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mCityList = (ArrayList<CityData>) msg.obj;
			if (mCityList != null) {
				String[] cityArray = new String[mCityList.size()]; 
				for (int i=0;i<mCityList.size();i++) {
					cityArray[i] = mCityList.get(i).name;
				}
				// A single city is skipped and its areas are offered directly
				if (cityArray.length == 1 && mCityList.size() == 1) {
					// mSelectCity is cleared, so the region text becomes the province name
					// followed directly by the area name, with no city name.
					mSelectCity = "";
					String id = mCityList.get(0).CityID;
					getAreaList(id);
				} else {
					openDialog(1,cityArray);
				}
			}
		};
	};
	
	Handler mHandlerAreaList = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mAreaList = (ArrayList<AreaData>) msg.obj;
			if (mAreaList != null) {
				String[] areaArray = new String[mAreaList.size()];
				for (int i=0;i<mAreaList.size();i++) {
					areaArray[i] = mAreaList.get(i).DisName;
				}
				openDialog(2, areaArray);
			}
		};
	};

	/**
	 * Each loader starts a ParseAddressUtilsThread with a level name, an optional parent id, a
	 * fresh empty list and the handler that receives the resulting list.
	 */
	private void getProvinceList() {
		new ParseAddressUtilsThread(AddressEditActivity.this, "province").setObject(new ArrayList()).setHandler(mHandlerProList).start();
	}
	
	private void getCityList(String proid) {
		new ParseAddressUtilsThread(AddressEditActivity.this, "city").setId(proid).setObject(new ArrayList()).setHandler(mHandlerCityList).start();
	}

	private void getAreaList(String cityid) {
		new ParseAddressUtilsThread(AddressEditActivity.this, "area").setId(cityid).setObject(new ArrayList()).setHandler(mHandlerAreaList).start();
	}
	
	/**
	 * type 0, 1 and 2 mean province, city and area; which indexes the matching list, because the
	 * item names were copied from it in the same order.
	 */
	private void openDialog(final int type, final String[] items) {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("选择").setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								if (type == 0) {
									// The next load starts before the name is stored, but its
									// reply is handled on this same UI thread, so it cannot arrive
									// before this click handler finishes.
									getCityList(mProvinceList.get(which).ProID);
									mSelectPro = mProvinceList.get(which).name;
								} else if (type == 1) {
									getAreaList(mCityList.get(which).CityID);
									mSelectCity = mCityList.get(which).name;
								} else if (type == 2) {
									mSelectArea = mAreaList.get(which).DisName;
									// Names are joined without separators, so province A, city B
									// and area C show as "ABC".
									mTxtAddress1.setText(mSelectPro + mSelectCity + mSelectArea);
								}
								dialog.cancel();
							}
						}).show();
	}
	

}
