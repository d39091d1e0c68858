/*
 * Loads the url extra in a WebView with JavaScript on, after copying the app's HTTP cookies for
 * that address into the WebView cookie store. The left top-bar button steps back through page
 * history and closes the screen only when there is no history left.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.net.utils.MyHttpClient;
import com.dalnoren.mantun.view.TopBarView;

/**
 * @类名称：WebActivity
 * @类的功能说明：网页，参数 url（必填）和 title（为空时显示网页标题）
 */
public class WebActivity extends BaseActivity {

	TopBarView mTopBar;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		final String title = getIntent().getStringExtra("title");
		mTopBar = (TopBarView) findViewById(R.id.topbar_webview);
		mTopBar.setTitle(TextUtils.isEmpty(title) ? "" : title);
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
					}
				}
			}
		});
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设了 WebViewClient，页面内的链接就在本页打开而不交给浏览器
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// The page's own title fills the bar only when no title extra was given.
				if (TextUtils.isEmpty(title)) {
					mTopBar.setTitle(pageTitle);
				}
			}
		});
		// 会员页面靠会话 cookie 认出用户
		String url = MyHttpClient.url(getIntent().getStringExtra("url"));
		// The cookies are set before loadUrl, so the first request already carries them.
		for (String cookie : MyHttpClient.cookies(url)) {
			CookieManager.getInstance().setCookie(url, cookie);
		}
		mWebView.loadUrl(url);
	}
}
