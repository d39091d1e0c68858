/*
 * Shows a list of gifts handed in through the intent under "zengpin", together with an "orderid"
 * string, and fetches nothing itself. The adapter is filled and attached 300 ms after onCreate,
 * and the top bar's back button closes the screen.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.ZengpinAdapter;
import com.dalnoren.mantun.data.ZengPinData;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

public class ZengPinActivity extends BaseActivity {

	ListView mListView;
	ZengpinAdapter mAdapter;
	TopBarView mTopBar;
	ProgressBar mProgress;
	ArrayList<ZengPinData.ZengPin> zengpinList;
	String mCurrGoodsID = "";
	String mOrderID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zengpin);
		// Unchecked cast: the caller has to put an ArrayList of ZengPin as this serializable
		// extra.
		zengpinList = (ArrayList<ZengPinData.ZengPin>) getIntent().getSerializableExtra("zengpin");
		mOrderID = getIntent().getStringExtra("orderid");
		mAdapter = new ZengpinAdapter(this);
		initView();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The order id is handed to the adapter together with the gift list.
				mAdapter.setList(zengpinList, mOrderID);
				mListView.setAdapter(mAdapter);
			}
		}, 300);

	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_zengpin);
		mTopBar.setTitle("赠品");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mListView = (ListView) findViewById(R.id.listview_zengpin);
	}
}
