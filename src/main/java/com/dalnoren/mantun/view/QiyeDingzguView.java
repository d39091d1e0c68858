package com.dalnoren.mantun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dalnoren.mantun.R;

/**
 * 集团定制 page: a web page shown in place.
 */
public class QiyeDingzguView extends RelativeLayout {

	WebView mWebView;

	public QiyeDingzguView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_dingzhi_qiye, this);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view instead of the browser.
		mWebView.setWebViewClient(new WebViewClient());
	}

	public void setUrl(String url) {
		mWebView.loadUrl(url);
	}
}
