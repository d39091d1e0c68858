/*
 * Loads the address tree from assets/address.json on a background thread and picks out one level
 * of it. For province the list gets every province. For city it gets the cities of the province
 * whose ProID equals the id. For area it gets the area names of the city whose CityID equals the
 * id. The caller sets the list, id and handler before start; the result comes back as one message
 * whose obj is that same list, or null on any failure.
 */
package com.dalnoren.mantun.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalnoren.mantun.data.AreaData;
import com.dalnoren.mantun.data.CityData;
import com.dalnoren.mantun.data.ProvinceData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * @类名称：ParseAddressUtilsThread
 * @类的功能说明：从 assets/address.json 读出省、市或区的列表，放进 setObject 给的列表，经 msg.obj 交给
 * handler（失败时为 null）。type 为 "province"、"city"（setId 为 ProID）或 "area"（setId 为 CityID）。
 */
public class ParseAddressUtilsThread extends Thread {
	Context mContext;
	String mType;
	String mId;
	/**
	 * The list belongs to the caller and is only appended to, never cleared, so reusing a list
	 * adds to what it already holds.
	 */
	ArrayList mList;
	Handler mHandler;

	public ParseAddressUtilsThread(Context context, String type) {
		mContext = context;
		mType = type;
	}

	public ParseAddressUtilsThread setId(String id) {
		mId = id;
		return this;
	}

	public ParseAddressUtilsThread setObject(Object object) {
		mList = (ArrayList) object;
		return this;
	}

	public ParseAddressUtilsThread setHandler(Handler handler) {
		mHandler = handler;
		return this;
	}

	@Override
	public void run() {
		// The message is taken first, so mHandler must be set before start or run throws before
		// anything else happens.
		Message msg = mHandler.obtainMessage();
		try {
			InputStream in = mContext.getAssets().open("address.json");
			// The \A delimiter makes Scanner return the whole stream as one token. An empty file
			// throws NoSuchElementException, which the catch turns into a null result.
			JSONArray provinces = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject pro = provinces.getJSONObject(i);
				if ("province".equals(mType)) {
					ProvinceData data = new ProvinceData();
					data.ProID = pro.getString("ProID");
					data.name = pro.getString("name");
					mList.add(data);
					// Provinces need no city data, so the inner loops are skipped for that type.
					continue;
				}
				JSONArray cities = pro.getJSONArray("city");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					// The ProID check sits inside the city loop, so for a matching province every
					// one of its cities is added, one per pass.
					if ("city".equals(mType) && pro.getString("ProID").equals(mId)) {
						CityData data = new CityData();
						data.CityID = city.getString("CityID");
						data.name = city.getString("name");
						mList.add(data);
					} else if ("area".equals(mType) && city.getString("CityID").equals(mId)) {
						JSONArray areas = city.getJSONArray("area");
						for (int k = 0; k < areas.length(); k++) {
							AreaData data = new AreaData();
							data.DisName = areas.getString(k);
							mList.add(data);
						}
					}
				}
			}
			msg.obj = mList;
		} catch (Exception e) {
			e.printStackTrace();
			// Items added before the failure stay in the caller's list, but the message reports
			// null.
			msg.obj = null;
		}
		// Exactly one message is sent per run, and it is handled on the Handler's own thread.
		mHandler.sendMessage(msg);
	}
}
