/*
 * Shows a list of addresses and sends their edit, delete and set-default actions. getView builds a
 * new AddressItemView for each row, and fillData wires its edit link, delete link and default
 * checkbox. Edit starts AddressEditActivity for a result with the row's position and address.
 * Delete asks for confirmation, shows a progress dialog and posts the consignee_id, and
 * mHandlerDelete drops the row on success. Checking the box posts a set-default request whose
 * result goes to mHandlerUpdate. The public mutators change mList by position and refresh the list
 * view.
 */
package com.dalnoren.mantun.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.AddressEditActivity;
import com.dalnoren.mantun.activity.AddressManageActivity;
import com.dalnoren.mantun.data.AddressListData;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddressManageAdapter extends BaseAdapter {

	/**
	 * Row positions index straight into this list. Every mutator below and the row listeners read
	 * it by position.
	 */
	ArrayList<AddressListData.AddressItem> mList = new ArrayList<AddressListData.AddressItem>();
	/**
	 * Every address a delete was sent for, in sending order; a delete reply names its address by
	 * its place here, which later deletes don't shift.
	 */
	ArrayList<AddressListData.AddressItem> mDeleting = new ArrayList<AddressListData.AddressItem>();


	/**
	 * Replaced by each delete request; mHandlerDelete cancels the one held at the moment a reply
	 * arrives, whatever the reply says.
	 */
	ProgressDialog mProgress;
	Context mContext;

	/**
	 * The context must be an Activity, because the edit link casts it to start the editor for a
	 * result. It is also used for dialogs, toasts and inflating rows.
	 */
	public AddressManageAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Keeps the caller's list object itself, so the mutators below change that list too; nothing
	 * is refreshed here. With null, the mutators do nothing.
	 */
	public void setList(ArrayList<AddressListData.AddressItem> addresses) {
		this.mList = addresses;
	}

	public ArrayList<AddressListData.AddressItem> getList() {
		return this.mList;
	}

	public void clearAddress() {
		if (mList != null) {
			mList.clear();
			notifyDataSetChanged();
		}
	}

	
	/**
	 * Adding at index 0 moves every existing row down by one.
	 */
	public void insertAddress(AddressListData.AddressItem addressItem){
		if (mList != null) {
			mList.add(0, addressItem);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * position must be within 0 to size-1, or ArrayList.remove throws IndexOutOfBoundsException.
	 */
	public void deleteAddress(int position){
		if (mList != null) {
			mList.remove(position);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removing and then adding at the same index replaces the item in place, so no other row
	 * changes position. The view is told its data is invalid rather than changed.
	 */
	public void modifAddress(int position,AddressListData.AddressItem addressItem){
		if(mList != null){
			mList.remove(position);
			mList.add(position, addressItem);
			notifyDataSetInvalidated();	
		}
		
		
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * convertView is never reused: each call inflates a fresh row and attaches new listeners bound
	 * to this position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressItemView addressItem = new AddressItemView(mContext);
		addressItem.fillData(position, mList.get(position));
		return addressItem;
	}

	/**
	 * Receives the delete result. msg.arg1 is the place in mDeleting of the address to remove.
	 */
	Handler mHandlerDelete = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.cancel();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else {
				BaseData baseData = (BaseData) msg.obj;
				// A reply with any code other than 1 is dropped without a message, and the row
				// stays.
				if (baseData.code == 1) {
					Global.showToast(baseData.msg, mContext);
					// remove(Object) drops the first equal item and does nothing if it is already
					// gone. For example, deleting A and then B gives mDeleting [A, B]. B's reply
					// carries arg1 1 and removes B, even if A's row was removed first and B has
					// moved up.
					mList.remove(mDeleting.get(msg.arg1));
					notifyDataSetChanged();
				}
			}
		};
	};

	/**
	 * Receives the set-default result. The list and the checkboxes are left unchanged whatever
	 * comes back; a failure is told.
	 */
	Handler mHandlerUpdate = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BaseData baseData = (BaseData) msg.obj;
			if (baseData == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else if (baseData.code != 1) {
				Global.showToast(baseData.msg, mContext);
			}
		};
	};
	/**
	 * 删除地址
	 * @param addressItem
	 */
	private void deleteAddress(AddressListData.AddressItem addressItem,String consignee_id) {
		// Shown as cancelable, so the user can close it before the reply arrives; the reply still
		// updates the list.
		mProgress = ProgressDialog.show(mContext, "", "正在删除，请稍候...",false, true);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("consignee_id", consignee_id+""));
		DownLoadDataLib downloadData = new DownLoadDataLib("post",new BaseData());
		// The address's place in mDeleting is passed with the request so the result can say which
		// row to drop, wherever the row is by then.
		mDeleting.add(addressItem);
		downloadData.setHandler(mHandlerDelete).deleteAddress(mDeleting.size() - 1, params);

	}
	
	/**
	 * 设置默认地址
	 * @param addressItem
	 */
	private void setDefaultAddress(AddressListData.AddressItem addressItem) {
		// Unlike a delete, this shows no progress dialog and records nothing about the address.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("consignee_id", addressItem.consignee_id
				+ ""));
		DownLoadDataLib downloadData = new DownLoadDataLib("post",new BaseData());
		downloadData.setHandler(mHandlerUpdate).setDefaultAddress(params);
	}
	
	/**
	 * Implementing Checkable lets a ListView in a choice mode check the row; each of the three
	 * methods passes straight to mCheck.
	 */
	class AddressItemView extends LinearLayout implements Checkable{
		TextView mTxtUsername;
		TextView mTxtPhone;
		TextView mTxtAddress;
		TextView mTxtZipcode;
		TextView mTxtModif;
		TextView mTxtDelete;
		CheckBox mCheck;
		public AddressItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView(context);
		}

		public AddressItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public AddressItemView(Context context) {
			super(context);
			initView(context);
		}
		private void initView(Context context){
			View viewContent = LayoutInflater.from(context).inflate(R.layout.a_address_manage_item, this, true);
			mTxtUsername = (TextView) viewContent.findViewById(R.id.tv_address_manage_item_username);
			mTxtPhone = (TextView) viewContent.findViewById(R.id.tv_address_manage_item_phone);
			mTxtAddress = (TextView)viewContent.findViewById(R.id.tv_address_manage_item_address);
			mTxtZipcode = (TextView)viewContent.findViewById(R.id.tv_address_manage_item_zipcode);
			mTxtModif = (TextView)viewContent.findViewById(R.id.tv_address_manage_item_modif);
			mTxtDelete = (TextView)viewContent.findViewById(R.id.tv_address_manage_item_delete);
			mCheck = (CheckBox) viewContent.findViewById(R.id.cb_address_manage_item_default);
			
		}
		/**
		 * The listeners capture position at bind time. Edit and the checkbox read mList at that
		 * position when clicked, while delete uses the captured addressItem.
		 */
		public void fillData(final int position,final AddressListData.AddressItem addressItem){
			mTxtUsername.setText(addressItem.name);
			mTxtPhone.setText(addressItem.phone);
			// address1 and address2 are joined with no separator, and a null field appears as the
			// text null.
			mTxtAddress.setText("地址："+addressItem.address1+addressItem.address2);
			mTxtZipcode.setText("邮编："+addressItem.zipcode);
			
			mTxtModif.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intentAddressEdit = new Intent(mContext, AddressEditActivity.class);
					intentAddressEdit.putExtra("flag", "modif");
					intentAddressEdit.putExtra("position", position);
					intentAddressEdit.putExtra("data", mList.get(position));
					((Activity) mContext).startActivityForResult(intentAddressEdit, AddressManageActivity.RESULT_MODIF_ADDRESS);
					
				}
				
			});
			
			mTxtDelete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				    builder.setMessage("确认删除吗？");  
				    builder.setTitle("提示");  
				    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				      @Override  
				      public void onClick(DialogInterface dialog, int which) {
				    	  // The request is sent only after the user confirms; cancelling does
				    	  // nothing. It is for the row's own address, wherever that row is by now.
				    	  deleteAddress(addressItem,addressItem.consignee_id);
				      }  
				    });  
				    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {  
				      public void onClick(DialogInterface dialog, int which) {  
				        
				      }  
				    });  
				    builder.create().show();	
				}

			});
			
			// Only a change to checked sends a request; unchecking sends nothing. Android also
			// calls this for setChecked and toggle below, so a programmatic check sends the
			// request too.
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						setDefaultAddress(mList.get(position));
					}
				}
				
			});

		}
		@Override
		public void setChecked(boolean checked) {
			mCheck.setChecked(checked);
		}
		@Override
		public boolean isChecked() {
			return mCheck.isChecked();
		}
		@Override
		public void toggle() {
			mCheck.toggle();
		}
	}
}
