/*
 * A custom RelativeLayout that takes a private custom-print order. On construction it inflates its
 * layout and requests the goods list from the server. A banner shows one thumbnail per goods item,
 * and its page index picks the item whose description and price appear below. The user chooses
 * text or image printing and a quantity from 1 to 99, and can take or pick a photo. Every launched
 * activity is started on the hosting Activity, since mContext is cast to Activity, so camera and
 * album results go there and must come back through getPicByCamera or getPicBySDCard. Checkout
 * posts the order, and the reply opens OrderDetailActivity.
 */
package com.dalnoren.mantun.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.OrderDetailActivity;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.data.OrderSNReturnData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.dalnoren.mantun.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 私人定制
 */
public class PrivateDingzhiView extends RelativeLayout implements View.OnClickListener {

	View mView;

	BannerView mBanner;
	TextView mTxtDescription;
	EditText mEditText;
	LinearLayout mLinearType;
	RadioButton mRbText;
	RadioButton mRbThumb;
	ImageView mImageThumb;
	Button mBtnCamera;
	Button mBtnJiesuan;
	TextView mTxtPrice;

	TextView mTxtNum;
	Button mBtnSub;
	Button mBtnAdd;

	EditText mEditContent;
	ProgressBar mProgress;

	/**
	 * Filled only by mHandler; stays null until the goods list arrives, and its order matches the
	 * banner pages.
	 */
	ArrayList<GoodsListData.GoodsListItemData> mCurrGoodsList;

	int mDingzhiType = 1;// 定制类型 1：文字 2：图案
	/**
	 * Index into mCurrGoodsList, updated only by banner page changes.
	 */
	int mCurrSelectIndex = 0;
	
	Context mContext;
	DisplayImageOptions options;
	
	/**
	 * EXIF orientation of theLarge; a non-zero value makes disposePic rotate the upload copy.
	 */
	int currDegree = 0;
	/**
	 * theLarge is the full-size source image path, and theThumbnail is the path of the copy that
	 * gets uploaded.
	 */
	String theLarge = "", theThumbnail = "";
	/**
	 * Passed with half its value to loadImgThumbnail, so the check decode uses 200 and 100.
	 */
	int thumbSize = 200;
	MyProgressDialog mProgressDialog;
	/**
	 * Decoded only to prove the picked image is readable; disposePic recycles it before building
	 * the upload copy.
	 */
	Bitmap mOriginThumbBitmap;
	/**
	 * The file shown in mImageThumb and sent as dingzhi_img; it keeps the last processed pick
	 * until a new one succeeds.
	 */
	File imgFile;
	
	public PrivateDingzhiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
		initView();
		getDingZhiList();
	}
	
	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_dingzhi_private, this);

		mBanner = (BannerView) mView.findViewById(R.id.dingzhi_private_banner);
		mBanner.setScreenRatio(3);
		mTxtDescription = (TextView)mView.findViewById(R.id.tv_dingzhi_private_description);
		mEditText = (EditText)mView.findViewById(R.id.edit_dingzhi_private_text);
		mLinearType = (LinearLayout)mView.findViewById(R.id.linear_dingzhi_private_type);
		mRbText = (RadioButton)mView.findViewById(R.id.rb_dingzhi_private_text);
		mRbThumb = (RadioButton)mView.findViewById(R.id.rb_dingzhi_private_thumb);
		mImageThumb = (ImageView)mView.findViewById(R.id.image_dingzhi_private_thumb);
		mBtnCamera = (Button)mView.findViewById(R.id.btn_dingzhi_private_camera);
		mBtnJiesuan = (Button)mView.findViewById(R.id.btn_dingzhi_private_jiesuan);
		mTxtPrice = (TextView)mView.findViewById(R.id.tv_dingzhi_private_price);

		mTxtNum = (TextView)mView.findViewById(R.id.tv_dingzhi_num);
		mBtnSub = (Button)mView.findViewById(R.id.btn_dingzhi_num_sub);
		mBtnAdd = (Button)mView.findViewById(R.id.btn_dingzhi_num_add);

		mEditContent = (EditText)mView.findViewById(R.id.edit_dingzhi_private_content);
		
		mProgress = (ProgressBar)findViewById(R.id.progress);

		// Matches the default mDingzhiType of 1, so text printing is selected on start.
		mRbText.setChecked(true);

		mBanner.setOnPageChangeListener(new BannerView.PageChangeListener() {
			@Override
			public void pageChangeListener(int index) {
				mCurrSelectIndex = index;
				// Banner pages come from mCurrGoodsList, so index is a valid position in it.
				mTxtDescription.setText("简介：\n\t\t" + mCurrGoodsList.get(mCurrSelectIndex).description);
				mTxtPrice.setText("￥" + mCurrGoodsList.get(mCurrSelectIndex).price);
				// with more than one, the price shown is for the count, as after − and +
				if (!"1".equals(mTxtNum.getText().toString())) {
					measurePrice();
				}
			}
		});

		mBtnCamera.setOnClickListener(this);
		mRbText.setOnClickListener(this);
		mRbThumb.setOnClickListener(this);
		mBtnSub.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnJiesuan.setOnClickListener(this);
	}

	private void startTakePhoto(){
		String savePath = "";
		// With no mounted external storage savePath stays empty, which the check below turns into
		// a toast.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/LinMu/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}

		if (TextUtils.isEmpty(savePath) == true) {
			Global.showToast("无法保存照片，请检查SD卡是否挂载", mContext);
			return;
		}
		
		String timeStamp = DateTime.getDateFormated("yyyyMMddHHmmss");
        String fileName = "linmu" + timeStamp + ".jpg";
        File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
        origUri = uri;
        // Recorded before the camera starts, because getPicByCamera later reads the photo from
        // this path.
        theLarge = savePath+fileName;
                
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		// Request code 1 marks a camera result for the hosting Activity.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		((Activity) mContext).startActivityForResult(intent, 1);
	}
	
	private void openAlbum() {
		// Before KitKat a GET_CONTENT chooser is used; later versions use ACTION_PICK on external
		// images. Both use request code 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			/* 取得相片后返回本画面 */
			((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
		}else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
		}
	}

	public void getPicByCamera() {
		mProgressDialog = MyProgressDialog.show(mContext,
				"正在处理，请稍候...", false, true);
		// Decoding runs on a worker thread, so disposePic also runs there; its outcome reaches the
		// UI only through mHandlerPic.
		new Thread() {
			public void run() {
				super.run();
				currDegree = 0;
				// Decoding is skipped when a bitmap is already held or no photo path exists;
				// message 0 then just closes the dialog.
				if(mOriginThumbBitmap==null&&!TextUtils.isEmpty(theLarge)){
					//缩略图的创建.
					currDegree = ImageUtils.getExifOrientation(theLarge);
					mOriginThumbBitmap = ImageUtils.loadImgThumbnail(theLarge,thumbSize,thumbSize/2);
					disposePic();
				}else{
					Message msg = new Message();
					msg.what = 0;
					mHandlerPic.sendMessage(msg);
				}
			}

		}.start();
	}

	/**
	 * Runs fully on the calling thread, unlike the camera path, with the progress dialog shown
	 * until mHandlerPic closes it.
	 */
	public void getPicBySDCard(Uri uri) {
		mProgressDialog = MyProgressDialog.show(mContext, "正在处理，请稍候...",
				false, true);

		String selectedImagePath = null;
		
		if(uri !=null){
			selectedImagePath = ImageUtils.getImagePath(uri, (Activity)mContext);
		}
	
		//如果经过处理后，路径仍不正确，尝试使用picasa进行获取，并且转化为本地存储url.
		if(selectedImagePath!=null){
			theLarge = selectedImagePath;
		}else{
			// no file of this pick: an earlier pick's path must not stand in for it
			theLarge = "";
			mOriginThumbBitmap = ImageUtils.loadPicasaImageFromGalley(uri,(Activity)mContext);
		}
		currDegree = ImageUtils.getExifOrientation(theLarge);
		
		// 如果以上办法均无法获取正确大图的路径，使用API>=7的方法去获取缩略图，这种方案的获取，是比较准确的。
		if(Global.isMethodsCompat(android.os.Build.VERSION_CODES.ECLAIR_MR1)){
			String imaName = Global.getFileName(theLarge);
			if(imaName!=null){
				mOriginThumbBitmap = ImageUtils.loadImgThumbnail((Activity)mContext,imaName,MediaStore.Images.Thumbnails.MICRO_KIND);
			}
		}
			
		//如果curr_image是空的话，那么尝试生成缩略图.
		//一方面解决read failed的问题，另一方面可以节省内存占用.
		if(mOriginThumbBitmap==null&&!TextUtils.isEmpty(theLarge)){
			mOriginThumbBitmap = ImageUtils.loadImgThumbnail(theLarge,thumbSize,thumbSize/2);
		}
		
		disposePic();
	}

	private Uri origUri;
	
	/**
	 * A null bitmap means the pick could not be read, so message 0 only closes the dialog.
	 */
	private void disposePic(){
		if (mOriginThumbBitmap != null) {
			mOriginThumbBitmap.recycle();
			mOriginThumbBitmap = null;
		} else {
			Message msg = new Message();
			msg.what = 0;
			mHandlerPic.sendMessage(msg);
			return;
		}
		
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LinMu/Camera/";
		File savedir = new File(savePath);
		if (!savedir.exists()) {
			savedir.mkdirs();
		}

		// Upload copies live in the save folder as thumb_ plus the source name; for example,
		// source a.jpg gives LinMu/Camera/thumb_a.jpg.
		String largeFileName = Global.getFileName(theLarge);
		String largeFilePath = savePath + largeFileName;
		// 保存的地址是全路径.
		if (largeFileName.startsWith("thumb_")&&new File(largeFilePath).exists()) {
			theThumbnail = largeFilePath;
			imgFile = new File(theThumbnail);
		} else {
			String thumbFileName = "thumb_" + largeFileName;
			theThumbnail = savePath + thumbFileName;
			// 防止获取多次
			if (new File(theThumbnail).exists()) {
				imgFile = new File(theThumbnail);
			} else {
				try {
					// 生成上传的600宽度的图片
					ImageUtils.createImageThumbnail(mContext,theLarge, theThumbnail,600, 100);
					if(currDegree!=0){
						// rotaingImageView returns the path of the rotated image, which replaces
						// theThumbnail.
						theThumbnail = ImageUtils.rotaingImageView(mContext,currDegree, theThumbnail);
					}
					
					imgFile = new File(theThumbnail);
				} catch (IOException e) {
					e.printStackTrace();
					// no upload copy: the pick fails as an undecodable one does
					mHandlerPic.sendEmptyMessage(0);
					return;
				}
			}
		}
		
		Message msg = new Message();
		// Message 1 tells mHandlerPic that imgFile is ready to display.
		msg.what = 1;
		mHandlerPic.sendMessage(msg);
	}

	/**
	 * Built as a field, so it is bound to the looper of the thread that constructs the view, and
	 * picture results are handled there.
	 */
	private final Handler mHandlerPic = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mProgressDialog.cancel();
				ImageLoader.getInstance().displayImage("file://"+imgFile.getAbsolutePath(), mImageThumb, options);
			} else if (msg.what == 0) {
				mProgressDialog.cancel();
			}
		}
	};

	private void getDingZhiList() {
		// mHandler hides the progress bar when the reply arrives.
		mProgress.setVisibility(View.VISIBLE);
		new DownLoadDataLib("post",new GoodsListData())
		.setHandler(mHandler).getDingZhiPrivateList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rb_dingzhi_private_text:
			mDingzhiType = 1;
			// Each radio click sets the type and clears the other button by hand.
			mRbThumb.setChecked(false);
			break;
		case R.id.rb_dingzhi_private_thumb:
			mDingzhiType = 2;
			mRbText.setChecked(false);
			break;

		case R.id.btn_dingzhi_private_camera:
			new AlertDialog.Builder(mContext,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("上传要印制的图案")
					.setItems(new String[] { "拍照", "从相册选择" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Item 0 is the camera and item 1 is the album, matching the
									// order of the item array.
									if (which == 0) {
										startTakePhoto();

									} else if (which == 1) {
										openAlbum();
									}
								}
							}).show();
			break;

		case R.id.btn_dingzhi_num_sub:
			int currnum1 = Integer.parseInt(mTxtNum.getText().toString());
			// Clamped at 1: with 1 shown, − keeps 1.
			if(currnum1-1>=1){
				currnum1-=1;
			}else{
				currnum1 = 1;
			}
			mTxtNum.setText(currnum1+"");
			measurePrice();
			break;
		case R.id.btn_dingzhi_num_add:
			int currnum2 = Integer.parseInt(mTxtNum.getText().toString());
			// Clamped at 99: with 99 shown, + keeps 99.
			if(currnum2+1<=99){
				currnum2+=1;
			}else{
				currnum2 = 99;
			}
			mTxtNum.setText(currnum2+"");
			measurePrice();
			break;
		case R.id.btn_dingzhi_private_jiesuan:
			// Checkout stops here when Global.verifyLogin returns false.
			if(!Global.verifyLogin(mContext)){
				return;
			}

			// With no goods loaded, the click does nothing.
			if(mCurrGoodsList!=null&&mCurrGoodsList.size()>0){
				String goods_id = mCurrGoodsList.get(mCurrSelectIndex).goods_id+"";
				String nums = mTxtNum.getText().toString();
				String content = mEditContent.getText().toString();
				String imagepath = "";
				if(imgFile!=null){
					imagepath = imgFile.getAbsolutePath();
				}
				String text = mEditText.getText().toString();
				
				//这里验证各种参数
				if(mDingzhiType==1){
					if(TextUtils.isEmpty(text)){
						Global.showToast("请输入要印制的文字", mContext);
						return;
					}
				}else if(mDingzhiType==2){
					if(TextUtils.isEmpty(imagepath)){
						Global.showToast("印制的图案图片不能为空", mContext);
						return;
					}
				}
				commitInfo(goods_id,nums,mDingzhiType,imagepath,text,content);
			}
			
			break;
		default:
			break;
		}
	}

	private void measurePrice(){
		// 商品列表尚未加载时无法计算价格
		if(mCurrGoodsList==null||mCurrGoodsList.size()==0){
			return;
		}
		int nums = Integer.parseInt(mTxtNum.getText().toString());
		// The price must be an integer string, or parseInt throws. For example, price "30" with
		// count 3 gives 90.0, shown as ￥90.0.
		float totalPrice = Integer.parseInt(mCurrGoodsList.get(mCurrSelectIndex).price)*nums;
		mTxtPrice.setText("￥"+totalPrice);
	}

	/**
	 * 将用户选择的信息，提交到服务器，生成订单
	 * 
	 * nums:数量
	 * dingzhi_type:定制图案的类型
	 * text:输入的文字
	 * imagepath:上传的图案
	 * content:用户对该项目的描述
	 */
	private void commitInfo(String goods_id,String nums,int dingzhi_type,String imagepath,String text,String content){
		mProgress.setVisibility(View.VISIBLE);
		// imageparams carries file paths apart from the form fields, and stays empty for text
		// orders.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> imageparams = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", goods_id));
		params.add(new BasicNameValuePair("nums", nums));
		params.add(new BasicNameValuePair("dingzhi_type", dingzhi_type+""));
		params.add(new BasicNameValuePair("content", content));

		// Text orders go as a plain "post"; image orders use "upload" with the file under
		// dingzhi_img. Any other type sends nothing and leaves the progress bar showing.
		if(dingzhi_type == 1){
			params.add(new BasicNameValuePair("text", text));
			
			new DownLoadDataLib("post",new OrderSNReturnData())
			.setHandler(mHandlerCommit).commitPrivateInfo(params,imageparams);
		}
		else if(dingzhi_type == 2){
			imageparams.add(new BasicNameValuePair("dingzhi_img", imagepath));
			
			new DownLoadDataLib("upload",new OrderSNReturnData())
			.setHandler(mHandlerCommit).commitPrivateInfo(params,imageparams);
		}
	}
	
	Handler mHandler = new Handler() {
		
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// A null obj means the request failed; a reply whose code is not 1 is ignored without
			// a message.
			if(msg.obj==null){
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			}else{
				GoodsListData data = (GoodsListData)msg.obj;
				if(data.code==1){
					mCurrGoodsList = data.data;
					if(mCurrGoodsList!=null&&mCurrGoodsList.size()>0){
						ArrayList<String> thumblist = new ArrayList<String>();
						for(GoodsListData.GoodsListItemData item:mCurrGoodsList){
							// Thumbnails keep the list order, so banner index equals list index.
							thumblist.add(item.thumb);
						}
						mBanner.setList(thumblist);
						
						mBanner.stopScroll();
						mTxtDescription.setText("简介：\n\t\t"+mCurrGoodsList.get(0).description);
						// The first item is shown as it arrives, before any page change sets
						// mCurrSelectIndex.
						mTxtPrice.setText("￥"+mCurrGoodsList.get(0).price);
					}
				}
			}
		};
	};
	
	Handler mHandlerCommit = new Handler() {
		
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if(msg.obj==null){
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			}else{
				OrderSNReturnData data = (OrderSNReturnData)msg.obj;
				OrderSNReturnData.OrderSN orderdata = data.data;
				// A reply without order data gives no navigation and no message.
				if(orderdata!=null){
					String orderid = orderdata.orderid;
					Intent intent=new Intent(mContext,OrderDetailActivity.class);
					intent.putExtra("type",1);
					// Request code 110 returns the order screen's result to the hosting Activity.
					intent.putExtra("order_id",orderid);			
					((Activity)mContext).startActivityForResult(intent,110);
				}
			}
		};
	};
}
