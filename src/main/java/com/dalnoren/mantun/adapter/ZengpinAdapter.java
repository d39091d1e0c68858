/*
 * Lists gifts with picture, title and description; setList supplies both the list and the order
 * id, which stays an empty string until then. Each row's button posts orderid and that row's
 * goods_id through lingZengPin, and mHandler gets the reply on the thread that created the
 * adapter. The context must be an Activity, because a successful claim casts it in order to close
 * the screen.
 */
package com.dalnoren.mantun.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.ZengPinData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gifts an order may claim. 领取 claims one for the order (add_zp) and toasts the reply; once it
 * succeeds the gift screen closes.
 */
public class ZengpinAdapter extends BaseAdapter {
	ArrayList<ZengPinData.ZengPin> mList = new ArrayList<ZengPinData.ZengPin>();
	/**
	 * Sent as orderid with every claim made from this adapter.
	 */
	String mOrderID = "";
	Context mContext;
	/**
	 * A single holder field reused across getView calls; it only points at the row currently being
	 * bound.
	 */
	ViewHodler viewHodler;
	public DisplayImageOptions options;
	class ViewHodler {
		public ImageView mImageThumb;
		public TextView mTxtTitle;
		public TextView mTxtDescription;
		public Button mBtnReceive;
	}

	public ZengpinAdapter(Context context) {
		this.mContext = context;
		options = new DisplayImageOptionsUtils().init();
	}

	public void setList(ArrayList<ZengPinData.ZengPin> list, String orderId) {
		this.mList = list;
		this.mOrderID = orderId;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the gift.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_zengpin_item, null);
			viewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_zengpin_item_thumb);
			viewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_zengpin_item_title);
			viewHodler.mTxtDescription = (TextView) convertView.findViewById(R.id.tv_zengpin_item_description);
			viewHodler.mBtnReceive = (Button) convertView.findViewById(R.id.btn_zengpin_item_receive);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(mList.get(position).thumb, viewHodler.mImageThumb, options);
		viewHodler.mTxtTitle.setText(mList.get(position).title);
		viewHodler.mTxtDescription.setText(mList.get(position).description);
		// Rebuilt on each bind so a recycled row claims the gift it now shows.
		viewHodler.mBtnReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("orderid", mOrderID));
				// The gift is looked up at click time by the captured position, so it reads
				// whatever list is current at that moment.
				params.add(new BasicNameValuePair("goods_id", mList.get(position).goods_id));
				new DownLoadDataLib("post", new BaseData()).setHandler(mHandler).lingZengPin(params);
			}
		});
		return convertView;
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null reply gets the network toast and nothing else, and the screen stays open.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
				return;
			}
			BaseData data = (BaseData) msg.obj;
			// The server's msg is shown for success and failure alike.
			Global.showToast(data.msg, mContext);
			// One gift per order: once claimed, the gift screen closes.
			if (data.code == 1) {
				((Activity) mContext).finish();
			}
		}
	};
}
