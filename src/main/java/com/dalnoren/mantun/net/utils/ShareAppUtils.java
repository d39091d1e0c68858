/*
 * Shares one web link, using the title and description given at construction, to WeChat Moments,
 * QQ or Weibo through each platform's SDK. The constructor creates the QQ and Weibo clients up
 * front, while the WeChat client is rebuilt on every shareToWx call. Results come back by separate
 * paths: QQ through an inline listener, Weibo authorization through its auth listener, and Weibo
 * share results through onResponse, which this class implements as the Weibo response handler.
 * Every platform gets the launcher icon as its preview thumbnail.
 */
package com.dalnoren.mantun.net.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.wxapi.Util;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareAppUtils implements  IWeiboHandler.Response{

	Context mContext;
	Tencent mTencent = null;
	
	/** 微博微博分享接口实例 */
    private IWeiboShareAPI  mWeiboShareAPI = null;
	
	String mShareUrl;
	String mShareTitle;
	String mShareDesc;
	
	/**
	 * mContext must be an Activity when savedInstanceState is non-null and whenever shareToQQ or
	 * shareToWB runs, because those paths cast it.
	 */
	public ShareAppUtils(Context mContext,Bundle savedInstanceState,String mShareUrl,String mShareTitle,String mShareDesc)
	{
		this.mContext = mContext;
		this.mShareUrl = mShareUrl;
		this.mShareTitle = mShareTitle;
		this.mShareDesc = mShareDesc;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());  
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");  
        supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
		// 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        // 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；
        // 失败返回 false，不调用上述回调
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(((Activity) mContext).getIntent(), this);
        }
	}

	private IWXAPI api;
	public void shareToWx()
	{
		// The client is created and registered again on every call, so repeated shares each build
		// a new IWXAPI.
		api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
		api.registerApp("YOUR_WX_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mShareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mShareTitle;
		
		Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag is the same fixed string for every WeChat share.
		req.transaction = "webpage";
		req.message = msg;
		// WXSceneTimeline posts to Moments rather than to a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
	
	public void shareToQQ()
	{
		final Bundle params = new Bundle();  
		// req_type 1 selects QQ's default share type, a link built from the title and target URL
		// below.
		params.putInt("req_type", 1);  
		params.putString("title", mShareTitle);  
		params.putString("targetUrl", mShareUrl);  
		params.putString("appName", mContext.getResources().getString(R.string.app_name));  
		
		mTencent.shareToQQ((Activity)mContext, params, new IUiListener() {
			
			@Override
			public void onError(UiError e) {
				// Shows the SDK's error message and error code joined by a dash.
				Global.showToast(e.errorMessage+"-"+e.errorCode, mContext);
			}
			
			@Override
			public void onComplete(Object response) {
			}
			
			@Override
			public void onCancel() {
				Global.showToast("用户取消", mContext);
			}
		});  
	}

	public void shareToWB()
	{
		// registerApp runs before every Weibo share; the app key itself was supplied when the API
		// was created.
		mWeiboShareAPI.registerApp();
		WeiboMultiMessage weiboMessage  = new WeiboMultiMessage();

		//设置 分享内容
		weiboMessage.mediaObject = getWebpageObj();

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds gives each Weibo request its own transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		
		AuthInfo mAuthInfo = new AuthInfo(mContext, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		Oauth2AccessToken accessToken = null;
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		// The listener passed here receives authorization callbacks; the share result itself is
		// reported through onResponse.
		mWeiboShareAPI.sendRequest((Activity)mContext, request, mAuthInfo, token, new WeiboAuthListener() {

			@Override
			public void onWeiboException( WeiboException e ) {
				e.printStackTrace();
			}

			@Override
			public void onComplete( Bundle bundle ) {
				// The new token is parsed from the callback bundle and only displayed, not kept.
				Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
				Global.showToast("onAuthorizeComplete token = " + newToken.getToken(),mContext);
			}

			@Override
			public void onCancel() {
				Global.showToast("用户取消",mContext);
			}
		});
	}
	
	int supportApiLevel;
	
	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A freshly generated GUID identifies each web-page object.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = mShareTitle;
		mediaObject.description = mShareDesc;
		
		// 设置 Bitmap 类型的图片到网页对象里
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		mediaObject.setThumbImage(bitmap);
		mediaObject.actionUrl = mShareUrl;
		// The description also serves as the default text of the post.
		mediaObject.defaultText = mShareDesc;
		return mediaObject;
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 map to success, cancel and failure toasts; any other code shows
		// nothing.
		switch (baseResp.errCode) {
	        case 0:
	        	Global.showToast("分享成功", mContext);
	        	break;
	        case 1:
	        	Global.showToast("分享取消", mContext);
	        	break;
	        case 2:
	           Global.showToast("分享失败", mContext);
	            break;
	    }
	}
}
