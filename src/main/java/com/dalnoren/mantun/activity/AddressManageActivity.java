/*
 * Lists the user's saved addresses and returns the checked one to the caller. The list is fetched
 * through DownLoadDataLib on creation, and its handler checks the first row marked as default.
 * Adding opens AddressEditActivity and reloads the whole list on return, while a
 * RESULT_MODIF_ADDRESS request replaces one row in place. Back, from the top bar or the key,
 * returns the checked row's address1 plus address2 as RESULT_SELECT_ADDRESS and closes the screen.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.AddressManageAdapter;
import com.dalnoren.mantun.data.AddressListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

public class AddressManageActivity extends BaseActivity {
	
	/**
	 * These values serve both as request codes and as result codes; onActivityResult switches on
	 * requestCode.
	 */
	public static final int RESULT_ADD_ADDRESS = 1;
	public static final int RESULT_MODIF_ADDRESS = 2;
    public static final int RESULT_SELECT_ADDRESS = 3;
	
	TopBarView mTopbar = null;
	ProgressBar mProgress;
	ListView mListView = null;
	LinearLayout mLinearAddAddress = null;
	
	AddressManageAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		mAdapter = new AddressManageAdapter(this);
		initView();
		getAddressList();
	}

	private void initView() {
		mTopbar = (TopBarView) findViewById(R.id.topbar_address_manage);
		mTopbar.setTitle("地址管理");
		mTopbar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					getChoiceItem();
				} else if ("right".endsWith(flag)) {
					
				}
			}
		});
		mListView = (ListView) findViewById(R.id.listview_address);
		mLinearAddAddress = (LinearLayout) findViewById(R.id.linear_address_manage_add);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mLinearAddAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressManageActivity.this,
						AddressEditActivity.class);
				intent.putExtra("flag", "new");
				startActivityForResult(intent, RESULT_ADD_ADDRESS);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An editor closed without saving returns no intent, so nothing is refreshed.
		if (data == null) {
			return;
		}
		AddressListData.AddressItem modifitem;
		int position;
		switch (requestCode) {
		case RESULT_ADD_ADDRESS:
			// An added address is not inserted locally; the adapter is cleared and the whole list
			// is fetched again.
			mAdapter.clearAddress();
			getAddressList();
			break;
		case RESULT_MODIF_ADDRESS:
			 position = data.getIntExtra("position", -1);
			 modifitem = (AddressListData.AddressItem) data.getSerializableExtra("data");
			mAdapter.modifAddress(position, modifitem);
			break;
		}
	}
	
	Handler mHandlerAddrList = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", AddressManageActivity.this);
			} else {
				AddressListData data = (AddressListData) msg.obj;
				ArrayList<AddressListData.AddressItem> list = data.data;
				// Row 0 is checked when no item has isdefault "1"; flags "0","1","1" check row 1,
				// the first match.
				int position = 0;
				if (list != null && list.size() > 0) {
					for (int i=0;i<list.size();i++) {
						if ("1".equals(list.get(i).isdefault)) {
							position = i;
							break;
						}
					}
				}
				mAdapter.setList(list);
				mListView.setAdapter(mAdapter);
				mListView.setItemChecked(position, true);
			}
		};
	};

	private void getAddressList() {
		mProgress.setVisibility(View.VISIBLE);
		new DownLoadDataLib("post", new AddressListData()).setHandler(
				mHandlerAddrList).getAddressList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			getChoiceItem();
			break;
		}
		// Back is consumed here; every other key gets the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	private void getChoiceItem() {
		ArrayList<AddressListData.AddressItem> list = mAdapter.getList();
		Intent intent = new Intent();
		if (list != null && list.size() > 0) {
			int position = mListView.getCheckedItemPosition();
			// The returned address joins the region and the street with no separator.
			String address = list.get(position).address1 + list.get(position).address2;
			intent.putExtra("address", address);
		}
		// The result is sent even for an empty list, as an intent without the "address" extra.
		setResult(RESULT_SELECT_ADDRESS, intent);
		finish();
	}

}
