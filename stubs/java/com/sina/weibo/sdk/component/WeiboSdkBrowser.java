package com.sina.weibo.sdk.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Weibo authorization screen: the device's Weibo user approves an app that came
 * with its app key, and the screen finishes RESULT_OK with the user's uid and a fresh access token;
 * without an app key it finishes RESULT_CANCELED.
 */
public class WeiboSdkBrowser extends Activity {
	private static final String UID = "2718281828";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra("appKey") == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("uid", UID)
					.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""))
					.putExtra("expires_in", "157679999"));
		}
		finish();
	}
}
