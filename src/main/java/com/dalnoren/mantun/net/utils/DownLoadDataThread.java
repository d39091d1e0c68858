/*
 * Runs one HTTP request off the calling thread and reports its outcome to an Android Handler as a
 * Message. Callers set the URL, parameters, handler, message code and two integer tags through the
 * chained setters before start(), because run() reads those fields once. Gson maps the response
 * JSON onto the class of the constructor's object. The result travels in msg.obj, and arg1 and
 * arg2 echo the tags so one handler can tell several requests apart.
 */
package com.dalnoren.mantun.net.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class DownLoadDataThread extends Thread{

	private String mUrl = "";
	/**
	 * Acts as a type template: its runtime class picks the Gson target type, and run() replaces it
	 * with the parsed instance.
	 */
	private Object mObject = null;
	
	private Handler mHandler = null;
	
	MyHttpClient httpClict = new MyHttpClient();
	
	String mRequestMethod = "";
	ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>();
	ArrayList<NameValuePair> mParamsImage = new ArrayList<NameValuePair>();
	int what = 0;
	
	int mValue1 = 0;
	int mValue2 = -1;
	
	int mTimer = 0;
	
	public DownLoadDataThread(String requestMethod,Object obj)
	{
		mRequestMethod = requestMethod;
		mObject = obj;
	}
	
	public void setDelayTime(int time)
	{
		mTimer = time;
	}
	
	public DownLoadDataThread setUrl(String url)
	{
		mUrl = url;
		return this;
	}
	
	public DownLoadDataThread addParams(ArrayList<NameValuePair> params)
	{
		mParams = params;
		return this;
	}
	
	public DownLoadDataThread addImageParams(ArrayList<NameValuePair> params)
	{
		mParamsImage = params;
		return this;
	}
	
	public DownLoadDataThread setHandler(Handler handler)
	{
		mHandler = handler;
		return this;
	}
	
	public DownLoadDataThread setHandlerwhat(int what)
	{
		this.what = what;
		return this;
	}
	
	public DownLoadDataThread setValue1(int value1)
	{
		mValue1 = value1;
		return this;
	}
	
	public DownLoadDataThread setValue2(int value2)
	{
		mValue2 = value2;
		return this;
	}
	
	private void sendMessage(int what, int value1, int value2, Object getObject) {
		if(null!=mHandler)
		{
			Message msg = new Message();
	        msg.what = what;
	        msg.arg1=value1;
	        msg.arg2=value2;
	        msg.obj=getObject; 
	        Bundle bundle = new Bundle();
	        mHandler.sendMessage(msg);
		}
	}
	
	public void run()
	{
		JSONObject jo = null;
		try
		{
			// The method string is matched case-insensitively; any other value leaves jo null,
			// which is reported like an empty response.
			if(mRequestMethod.equalsIgnoreCase("get"))
			{
				jo = httpClict.requestJson(mUrl);
			}
			else if(mRequestMethod.equalsIgnoreCase("post"))
			{
				jo = httpClict.requestJson(mUrl,mParams);
			}
			else if(mRequestMethod.equalsIgnoreCase("upload"))
			{
				jo = httpClict.upload(mUrl, mParams, mParamsImage);
			}
			
			if(null==jo)
			{
				sendMessage(what,mValue1,mValue2,null);
			}
			else
			{
				// mTimer is in milliseconds and delays only non-null responses.
				if(mTimer>0)
				{
					Thread.currentThread().sleep(mTimer);
				}
				
				String json=jo.toString(); 
				Log.e("json", json);
				Gson gson = new Gson();
				mObject = gson.fromJson(json,mObject.getClass());
				sendMessage(what,mValue1,mValue2,mObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The message is still sent, carrying mObject, which is the constructor's template
			// unless parsing had already replaced it.
			sendMessage(what,mValue1,mValue2,mObject);
		}
	}
}
