/*
 * Warehouse pickup screen for one order: it loads the order's goods by order number, lets the user
 * pick rows and quantities, collects them into a pickup dialog, posts the pickup request and then
 * opens payment. Each network call goes through DownLoadDataLib with a Handler that hides the
 * progress bar and reads msg.obj, where null means failure. mCangInfo is filled only by the
 * details handler, and both opening the dialog and submitting read it, so both depend on the
 * details having arrived.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.CangkuTihuoAdapter;
import com.dalnoren.mantun.data.CangTiHuoDetailsData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderSNReturnData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TiHuoDialogView;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 仓库提货
 *
 */
public class CangkuTihuoActivity extends BaseActivity
{
	TopBarView mTopBar;
	ListView mListView;
	Button mBtnTihuo;
	ProgressBar mProgress;
	
	TiHuoDialogView mTihuoDialog;
	TextView mTxtDianpu;
	
	String mCurrOrderSN;
	
	CangkuTihuoAdapter mAdapter;
	CangTiHuoDetailsData.TiHuoDetails mCangInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cangku_tihuo);
		mCurrOrderSN = getIntent().getStringExtra("ordersn");
		mAdapter = new CangkuTihuoAdapter(this);
		
		initView();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs after onCreate and again each time the screen returns to the foreground, so the
		// dialog reloads its address list every time.
		mTihuoDialog.getAddressList();
	}

	private void initView()
	{
		mTihuoDialog = new TiHuoDialogView(this, R.style.custom_dialog);
		mTopBar = (TopBarView) findViewById(R.id.topbar_cangku_tihuo);
		mTopBar.setTitle("提货");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView()
		{
			@Override
			public void onClickTopbarView(String flag)
			{
				if ("left".equals(flag))
				{
					finish();
				}
			}
		});
		
		mTxtDianpu = (TextView) findViewById(R.id.tv_cangku_tihuo_dianpu);
		mListView = (ListView) findViewById(R.id.listview_cangku_tihuo);
		mBtnTihuo = (Button) findViewById(R.id.btn_cangku_tihuo);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		
		mBtnTihuo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HashMap<Integer, Boolean> hashselect = mAdapter.getSelectList();
				HashMap<Integer, Integer> hashnums = mAdapter.getNumList();
				
				ArrayList<CangTiHuoDetailsData.TiHuoDetails.GoodsInfoByOrder> list = mAdapter.getList();
				if (list != null)
				{
					for (int i = 0; i < list.size(); i++)
					{
						// The selection and quantity maps are keyed by the row's index in the
						// adapter list; only rows marked true become lines in the dialog.
						if (hashselect.get(i))
						{
							// The quantity is the one chosen with −/+, kept by the adapter under the
							// same row index.
							mTihuoDialog.addQingdanView(list.get(i).car_id, list.get(i).goods_name,  hashnums.get(i), list.get(i).danwei2);
						}
					}
				}
				
				// The dialog's own row count, not the selection map, decides whether anything was
				// chosen; with no rows the dialog is not shown.
				if (mTihuoDialog.mLinearQingdan.getChildCount() <= 0)
				{
					Global.showToast("未选中任何商品", CangkuTihuoActivity.this);
					return;
				}
				
				mTihuoDialog.setShipInfo(mCangInfo.shop_ship);
				mTihuoDialog.setTitle("提货");
				mTihuoDialog.show();
			}
		});
		
		getHoardDetails();
		
		// The dialog supplies the assembled goods list and contact fields; the ship id is read
		// from the dialog when the user confirms.
		mTihuoDialog.setConfirmListener(new TiHuoDialogView.ConfirmListener()
		{
			@Override
			public void confirm(String qingdan, String name, String phone, String address)
			{
				cangTihuo(qingdan, name, phone, address, mTihuoDialog.getShipId());
			}
		});
	}
	

	/**
	 * Created along with the activity, so it runs on the main thread and can update views
	 * directly.
	 */
	Handler mHandlerDetils = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			
			if (msg.obj == null)
			{
				Global.showToast("数据返回错误，请检查网络重试...", CangkuTihuoActivity.this);
				return;
			}
			
			final CangTiHuoDetailsData data = (CangTiHuoDetailsData)msg.obj;
			
			mCangInfo = data.data;
			
			mTxtDianpu.setText(mCangInfo.shopname);
			ArrayList<CangTiHuoDetailsData.TiHuoDetails.GoodsInfoByOrder> list = mCangInfo.goods_list;
			// A null or empty goods list leaves the ListView without an adapter, so nothing is
			// listed.
			if (list != null && list.size() > 0)
			{
				mAdapter.setList(list);
				mListView.setAdapter(mAdapter);
			}
		}
	};
	
	public void getHoardDetails()
	{
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ordersn", mCurrOrderSN));
		
		// The parsed result reaches mHandlerDetils as msg.obj.
		new DownLoadDataLib("post", new CangTiHuoDetailsData()).setHandler(mHandlerDetils).getHoardDetails(params);
	}
	
	Handler mHandlerTihuo = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			
			if (msg.obj == null)
			{
				Global.showToast("数据返回错误，请检查网络重试...", CangkuTihuoActivity.this);
				return;
			}
			
			final OrderSNReturnData data = (OrderSNReturnData)msg.obj;
			
			Global.showToast(data.msg, CangkuTihuoActivity.this);
			
			// The new order id from the response is passed on as a string; finish removes this
			// screen, so leaving payment does not return here.
			Intent intent = new Intent(CangkuTihuoActivity.this,  PayActivity.class);
			intent.putExtra("order_type", 2);
			intent.putExtra("paymode", 3);
			intent.putExtra("order_id", data.data.orderid + "");
			CangkuTihuoActivity.this.startActivity(intent);
			finish();
		}
	};
	
	public void cangTihuo(String qingdan, String name, String phone, String address, String shipid)
	{
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the order id taken from the loaded details, not the ordersn extra that was used to
		// fetch them.
		params.add(new BasicNameValuePair("orderid", mCangInfo.orderid));
		params.add(new BasicNameValuePair("goods", qingdan));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("shipid", shipid));
		
		new DownLoadDataLib("post", new OrderSNReturnData()).setHandler(mHandlerTihuo).cangTihuo(params);
	}

}
