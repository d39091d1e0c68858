/*
 * Requests the default address with a POST and passes each non-null result to the registered
 * listener, on the thread that created this object.
 */
package com.dalnoren.mantun.net.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalnoren.mantun.data.DefaultAddressData;

public class GetDefaultAddressUtil {
	
	Context mContext = null;
	
	public interface DataReturnListener
	{
		public void onRetuanListener(Object obj);
	}
	
	DataReturnListener datareturnlistener;
	
	public GetDefaultAddressUtil(Context mContext)
	{
		this.mContext = mContext;
	}
	
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper; messages
	 * whose obj is null are dropped and never reach the listener.
	 */
	Handler mHandlerAddress = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(null!=msg.obj)
			{
				dataReturn(msg.obj);
			}
		};
	};
	
	/**
	 * Returns at once; the result arrives later through the listener.
	 */
	public GetDefaultAddressUtil getDefaultAddress(DefaultAddressData mDefaultAddressData)
	{
		new DownLoadDataLib("post",mDefaultAddressData).setHandler(mHandlerAddress).getDefaultAddress();
		return this;
	}
	
	public void setOnDataReturnListener(DataReturnListener	receiverCallback)
	{
		datareturnlistener = receiverCallback;
	}
	
	private	void dataReturn(Object obj)
	{
		if(null!=datareturnlistener)
		{
			datareturnlistener.onRetuanListener(obj);
		}
	}
}
