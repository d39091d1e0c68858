/*
 * Shows a fixed web page inside the fragment. Back and forward navigation happen only when another
 * screen calls goBack or goForward, and each call moves only if the WebView's history allows it.
 */
package com.dalnoren.mantun.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnoren.mantun.R;

/**
 * 果实：网页，前进后退由首页顶栏的箭头调用
 */
public class OtherFragment extends Fragment
{
	static final String START_URL = "https://shop.example/home/mobile/guoshi";
	WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_other, null);
		mWebView = (WebView) view.findViewById(R.id.other_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links followed in the page load in this WebView rather than
		// being handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(START_URL);
		return view;
	}

	/**
	 * This and goForward use mWebView, which exists only after onCreateView has run, so calling
	 * either before the view is created throws a NullPointerException.
	 */
	public void goBack()
	{
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}

	public void goForward()
	{
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		}
	}
}
