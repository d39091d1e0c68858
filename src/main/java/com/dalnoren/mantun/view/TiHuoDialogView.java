/*
 * A dialog form that collects a recipient name, phone and address, a shipping choice, and rows of
 * items added with addQingdanView. When the dialog is built it inflates its layout and asks for
 * the default address, which fills the three fields when the callback runs. Shipping names come
 * from setShipInfo, and address choices come from getAddressList through mHandlerAddrList. Confirm
 * checks that all three fields are filled, passes them with the accumulated item string to the
 * ConfirmListener, and saves the name and phone to SharedPreferences histories, which the history
 * icons show as drop-downs. Cancelling clears the item rows and the item string.
 */
package com.dalnoren.mantun.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.AddressManageActivity;
import com.dalnoren.mantun.adapter.HistoryAdapter;
import com.dalnoren.mantun.data.AddressListData;
import com.dalnoren.mantun.data.CangTiHuoDetailsData;
import com.dalnoren.mantun.data.DefaultAddressData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.net.utils.GetDefaultAddressUtil;

import java.util.ArrayList;

public class TiHuoDialogView extends Dialog implements View.OnClickListener {
    View mView;
    Context mContext;
    public LinearLayout mLinearQingdan;
    Button mBtnConfirm,mBtnCancel;
    TextView mTxtShipName,mTxtAddress;
    AutoCompleteTextView mEditName,mEditPhone;
    ImageView mImageNameHistory,mImagePhoneHistory;
    ConfirmListener confirmlistener;
    /**
     * Address choices shown by the address picker; null until a reply to getAddressList has
     * arrived with a list.
     */
    String[] mAddressList = null;
    String mCurrOrderID;
    ProgressDialog mProgress;
    /**
     * Accumulated item list in the form "catID|num#" per row, handed to the listener on confirm
     * and reset by cancel.
     */
    String mQingdanStr = "";
    /**
     * Shipping options for the picker; setShipInfo replaces the reference, and a null or empty
     * list makes tapping the ship name do nothing.
     */
    ArrayList<CangTiHuoDetailsData.TiHuoDetails.ShipItem> mCurrShipList = new ArrayList<CangTiHuoDetailsData.TiHuoDetails.ShipItem>();
    String[] books = new String[] {
            "kestrel", "kestrelwood", "kestrelfen", "kest"
    };
    
    /**
     * Tapping outside does not close the dialog, but the back key does, and that goes through the
     * cancel override below.
     */
    public TiHuoDialogView(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        initView();
    }

    private void initView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_tihuodialog, null);
        mLinearQingdan = (LinearLayout)mView.findViewById(R.id.linear_tihuo_qingdan);
        mTxtShipName = (TextView)mView.findViewById(R.id.tv_tihuo_shipname);
        mTxtAddress = (TextView)mView.findViewById(R.id.tv_tihuo_address);
        mEditName = (AutoCompleteTextView)mView.findViewById(R.id.edit_tihuo_name);
        mEditName.setDropDownBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.pic_view_bg));
        mImageNameHistory = (ImageView)mView.findViewById(R.id.image_tihuo_name_history);
        mEditPhone = (AutoCompleteTextView)mView.findViewById(R.id.edit_tihuo_phone);
        mEditPhone.setDropDownBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.pic_view_bg));
        mImagePhoneHistory = (ImageView)mView.findViewById(R.id.image_tihuo_phone_history);
        mBtnConfirm = (Button)mView.findViewById(R.id.btn_tihuo_confirm);
        mBtnCancel = (Button)mView.findViewById(R.id.btn_tihuo_cancel);
        mTxtShipName.setOnClickListener(this);
        mTxtAddress.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        super.setContentView(mView);
        
        // The callback overwrites name, phone and address whenever it runs, joining address1 and
        // address2 with no separator, the same way the address picker builds its entries.
        new GetDefaultAddressUtil(mContext).getDefaultAddress(new DefaultAddressData()).
        setOnDataReturnListener(new GetDefaultAddressUtil.DataReturnListener() {
            @Override
            public void onRetuanListener(Object object) {
                DefaultAddressData data = (DefaultAddressData)object;
                if(data!=null){
                    mEditName.setText(data.data.name);
                    mEditPhone.setText(data.data.phone);
                    mTxtAddress.setText(data.data.address1+data.data.address2);
                }
            }
        });
        // Each history icon fills its field's drop-down from the saved history for that field and
        // opens it.
        mImageNameHistory.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                initAutoComplete("namehistory",mEditName);
            }
        });
        mImagePhoneHistory.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                initAutoComplete("phonehistory",mEditPhone);
            }
        });
    }

    public void setShipInfo(ArrayList<CangTiHuoDetailsData.TiHuoDetails.ShipItem> shiplist){
        mCurrShipList = shiplist;
    }
    
    /**
     * Returns the tag set when a shipping option is picked, so it is null until the user has
     * chosen one.
     */
    public String getShipId(){
        return (String)mTxtShipName.getTag();
    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.tv_tihuo_shipname:
            if(mCurrShipList!=null&&mCurrShipList.size()>0){
                // Names are built in list order, so the picked index `which` maps back to the same
                // item for its id.
                final String[] shipnames = new String[mCurrShipList.size()];
                for(int i=0;i<mCurrShipList.size();i++){
                    shipnames[i] = mCurrShipList.get(i).shipname;
                }
                new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择快递")
                        .setItems(shipnames, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // v is the tapped ship-name TextView: its text shows the name and its
                            // tag holds the id read by getShipId.
                            TextView tv = (TextView)v;
                            tv.setText(shipnames[which]);
                            tv.setTag(mCurrShipList.get(which).shipid);
                        }
                    }).show();
            }
            break;
        case R.id.tv_tihuo_address:
            // The picker lists mAddressList; "add address" opens AddressManageActivity, and the
            // dialog can only be left through its buttons or a choice.
            new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择地址")
                    .setItems(mAddressList, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTxtAddress.setText(mAddressList[which]);
                    }
                }).setPositiveButton("添加地址", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, AddressManageActivity.class);
                        mContext.startActivity(intent);
                        dialog.cancel();
                    } 
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
            break;
        case R.id.btn_tihuo_confirm:
            // Fields are checked in the order name, phone, address; the first empty one shows a
            // toast and returns, so neither the listener nor the histories are touched.
            String name = mEditName.getText().toString();
            if(TextUtils.isEmpty(name)){
                Global.showToast("收货人姓名不能为空", mContext);
                return;
            }
            String phone = mEditPhone.getText().toString();
            if(TextUtils.isEmpty(phone)){
                Global.showToast("联系电话不能为空", mContext);
                return;
            }
            String address = mTxtAddress.getText().toString();
            if(TextUtils.isEmpty(address)){
                Global.showToast("收货地址不能为空", mContext);
                return;
            }
            // The listener is called before the histories are saved, and the dialog is not
            // dismissed here.
            confirm(mQingdanStr, name, phone, address);
            saveHistory("namehistory",mEditName);
            saveHistory("phonehistory",mEditPhone);
            break;
        case R.id.btn_tihuo_cancel:
            // The rows are cleared here, and cancel() below clears them and the item string again.
            if(mLinearQingdan.getChildCount()>0){
                mLinearQingdan.removeAllViews();
            }
            cancel();
            break;
        default:
            break;
        }
    }

    public void setOrderID(String currorderid){
        mCurrOrderID = currorderid;
    }
    
    /**
     * Adds one row with the name filling the free width and "x <num><danwei>" on the right, and
     * appends to mQingdanStr: adding catID "12" with 3, then "7" with 1, gives "12|3#7|1#".
     */
    public void addQingdanView(String catID,String name,int num,String danwei) {
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linear = new LinearLayout(mContext);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setWeightSum(1);
        linear.setLayoutParams(lp1);
        linear.setGravity(Gravity.CENTER_VERTICAL);
        // lp1 is shared by the row and the name TextView; the weight lets the name take whatever
        // space the count leaves.
        lp1.weight = 1f;
        TextView tvname = new TextView(mContext);
        tvname.setText(name);
        tvname.setTextSize(14);
        tvname.setTextColor(mContext.getResources().getColor(R.color.text_color_grey_1));
        tvname.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10 dp gap is converted to pixels before being set as the count's left margin.
        lp2.leftMargin = Global.dipTopx(mContext, 10);
        TextView tvnum = new TextView(mContext);
        tvnum.setText("x "+num+danwei);
        tvnum.setTextSize(14);
        tvnum.setGravity(Gravity.END);
        tvnum.setTextColor(mContext.getResources().getColor(R.color.text_color_grey_1));
        tvnum.setLayoutParams(lp2);
        linear.addView(tvname);
        linear.addView(tvnum);
        mLinearQingdan.addView(linear);
        mQingdanStr += catID+"|"+num+"#";
    }
    
    public void getAddressList(){
        // Posts the request asynchronously; the reply comes back through mHandlerAddrList, which
        // fills mAddressList.
        new DownLoadDataLib("post", new AddressListData()).setHandler(mHandlerAddrList).getAddressList();
    }
    
    Handler mHandlerAddrList = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On a null reply or a null list, the earlier mAddressList is kept unchanged.
            if(msg.obj==null){
                Global.showToast("数据返回错误，请检查网络重试...", mContext);
            }else{
                final AddressListData data = (AddressListData)msg.obj;
                ArrayList<AddressListData.AddressItem> list = data.data;
                if(list!=null){
                    mAddressList = new String[list.size()];
                    for(int i=0;i<list.size();i++){
                        String address = list.get(i).address1+list.get(i).address2;
                        mAddressList[i] = address;
                    }
                }
            }
        }
    };
    
    public void setConfirmListener(ConfirmListener confirmlistener){
        this.confirmlistener = confirmlistener;
    }
    
    private void confirm(String qingdan,String name,String phone,String address){
        // With no listener set, confirming has no effect beyond saving the histories.
        if(confirmlistener!=null){
            confirmlistener.confirm(qingdan,name,phone,address);
        }
    }
    
    public interface ConfirmListener{
        public abstract void confirm(String qingdan,String name,String phone,String address);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void cancel() {
        // Rows and the list sent are cleared on every cancel, including the back key and the cancel button.
        super.cancel();
        mQingdanStr = "";
        if(mLinearQingdan!=null){
            mLinearQingdan.removeAllViews();
        }
    }

    /**
     * History is a comma-terminated list with the newest entry first: saving "Li" and then "Wang"
     * stores "Wang,Li,". A whole entry already present is not added again.
     */
    private void saveHistory(String field, AutoCompleteTextView autoCompleteTextView) {
        String text = autoCompleteTextView.getText().toString();
        SharedPreferences sp = mContext.getSharedPreferences("cache", Context.MODE_PRIVATE);
        String longhistory = sp.getString(field, "");
        // The leading comma lets the first entry match as a whole: with "Wang,Li," stored, ",Li,"
        // is found in ",Wang,Li,", but "Wan" is added, since ",Wan," is not.
        if (!("," + longhistory).contains("," + text + ",")) {
            StringBuilder sb = new StringBuilder(longhistory);
            sb.insert(0, text + ",");
            // commit() writes synchronously before the method returns.
            sp.edit().putString(field, sb.toString()).commit();
        }
    }
    /**
     * Splitting "Wang,Li," on commas gives [Wang, Li], because String.split drops the trailing
     * empty string; an empty history shows nothing, and each tap installs a fresh adapter.
     */
    private void initAutoComplete(String field, AutoCompleteTextView autoCompleteTextView) {
        SharedPreferences sp = mContext.getSharedPreferences("cache", Context.MODE_PRIVATE);
        String longhistory = sp.getString(field, "");
        if(!TextUtils.isEmpty(longhistory)){
            String[] tempstr = longhistory.split(",");
            ArrayList<String> histories = new ArrayList<String>();
            for( String str : tempstr){
                histories.add(str);
            }
            HistoryAdapter adapter = new HistoryAdapter(mContext);
            adapter.setList(histories);
            autoCompleteTextView.setAdapter(adapter);
            autoCompleteTextView.showDropDown();
        }
    }
}
