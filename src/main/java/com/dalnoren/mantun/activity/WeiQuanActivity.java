/*
 * Screen that fills in and submits a WeiQuan request for one order, whose id and sn arrive as
 * intent extras. On start it loads the type list from the server, and the mode list is only
 * requested once the type reply arrives. The user picks entries from these lists and types text
 * fields. Up to five pictures can be attached from the camera or the gallery, and each one is
 * turned into a thumb_ file on external storage. Commit checks the fields and uploads them with
 * the picture paths. The picture methods pass their work through shared fields (theLarge,
 * currDegree, mOriginThumbBitmap, imgFile), and each Handler reports a result back on the main
 * thread.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.WeiQuanData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.dalnoren.mantun.utils.ImageUtils;
import com.dalnoren.mantun.view.MyProgressDialog;
import com.dalnoren.mantun.view.TopBarView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WeiQuanActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Thumbnail file built by disposePic; mHandlerPic reads its path on message 1, so it must be
	 * set before that message is sent.
	 */
	File imgFile;
	/**
	 * EXIF orientation of theLarge, read before the thumbnail is made; any nonzero value makes
	 * disposePic rotate the thumbnail file.
	 */
	int currDegree = 0;
	/**
	 * Acts as a "picture loaded" signal: disposePic carries on only when it is non-null, then
	 * recycles it and sets it back to null.
	 */
	Bitmap mOriginThumbBitmap;
	/**
	 * Passed with thumbSize / 2, so 200 and 100, to loadImgThumbnail.
	 */
	int thumbSize = 200;
	MyProgressDialog mProgressDialog;
	/**
	 * Full-size picture path, set by startTakePhoto before the camera starts or by getPicBySDCard;
	 * empty means no file path is known.
	 */
	String theLarge = "";
	String theThumbnail = "";
	private Uri origUri;
	LinearLayout mLinearPic;
	Button mBtnAddPic, mBtnCommit;
	EditText mEditDescription, mEditTuiKuan;
	TopBarView mTopBar;
	TextView mTxtType, mTxtMode;
	/**
	 * One params object shared by every thumbnail view: a square one fifth of the screen width,
	 * e.g. 1080 px gives 216 px, with a 10 dp left margin, both set in onCreate.
	 */
	LinearLayout.LayoutParams lp;
	DisplayImageOptions options;
	String mOrderID = "";
	String mOrderSN = "";
	ProgressBar mProgress;
	/**
	 * Null until the reply handlers store a non-null list; while null, tapping the matching row
	 * does nothing.
	 */
	ArrayList<WeiQuanData.WeiQuan> mWeiQuanType;
	ArrayList<WeiQuanData.WeiQuan> mWeiQuanMode;
	/**
	 * Paths of the attached thumbnails in the order they were added; each ImageView carries the
	 * same path as its tag, so removePic can find the entry to drop.
	 */
	ArrayList<String> mCurrPicList = new ArrayList<String>();
	/**
	 * From the "ishidetype" extra; when true the type row is hidden and commit skips the type
	 * check.
	 */
	boolean isHideType = false;

	/**
	 * Created on the main thread, so it can touch views even when the camera worker thread posts
	 * to it. Message 1 means imgFile is ready, and message 0 only closes the progress dialog.
	 */
	private final Handler mHandlerPic = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mProgressDialog.cancel();
				addPic(imgFile.getAbsolutePath());
			}
			else if (msg.what == 0) {
				mProgressDialog.cancel();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weiquan);
		mOrderID = getIntent().getStringExtra("orderid");
		mOrderSN = getIntent().getStringExtra("ordersn");
		isHideType = getIntent().getBooleanExtra("ishidetype", false);
		options = new DisplayImageOptionsUtils().init();
		lp = new LinearLayout.LayoutParams(Global.screenWidth / 5, Global.screenWidth / 5);
		lp.leftMargin = Global.dipTopx(this, 10);
		initView();
		// Starts the chain that loads the type list and then the mode list.
		getWeiQuanType();
	}

	private void initView() {
		mTopBar = (TopBarView) this.findViewById(R.id.topbar_weiquan);
		mTopBar.setTitle("维权");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {

			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mLinearPic = (LinearLayout) this.findViewById(R.id.linear_weiquan_pic);
		mTxtType = (TextView) this.findViewById(R.id.tv_weiquan_type);
		mTxtMode = (TextView) this.findViewById(R.id.tv_weiquan_mode);
		mEditDescription = (EditText) this.findViewById(R.id.edit_weiquan_description);
		mEditTuiKuan = (EditText) this.findViewById(R.id.edit_weiquan_tuikuan);
		mBtnAddPic = (Button) this.findViewById(R.id.btn_weiquan_add_pic);
		mBtnCommit = (Button) this.findViewById(R.id.btn_weiquan_commit);
		mBtnAddPic.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mTxtType.setOnClickListener(this);
		mTxtMode.setOnClickListener(this);
		if (isHideType) {
			mTxtType.setVisibility(View.GONE);
		} else {
			mTxtType.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);
		// Request code 0 comes from openAlbum and 1 from startTakePhoto. The camera writes to the
		// EXTRA_OUTPUT file, so its result intent is not read and theLarge already holds the path.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK && imageReturnIntent != null) {
				Uri selectedImageUri = imageReturnIntent.getData();
				getPicBySDCard(selectedImageUri);
			}
		}
		else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				getPicByCamera();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Names come from mWeiQuanType, loaded by mHandlerWeiQuanType; the tag keeps the chosen
		// typeid, which is sent on commit. Until a list has arrived the tap does nothing.
		case R.id.tv_weiquan_type:
			if (mWeiQuanType == null) {
				break;
			}
			int counttype = mWeiQuanType.size();
			String[] strtype = new String[counttype];
			for (int i = 0; i < counttype; i++) {
				strtype[i] = mWeiQuanType.get(i).name;
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择维权类型").setItems(strtype,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String result = mWeiQuanType.get(which).name;
							mTxtType.setText(result);
							mTxtType.setTag(mWeiQuanType.get(which).typeid);
						}
					}).show();

			break;
		// Same pattern as the type row; the chosen mode's typeid is later sent as dealtype.
		case R.id.tv_weiquan_mode:
			if (mWeiQuanMode == null) {
				break;
			}
			int countmode = mWeiQuanMode.size();
			String[] strmode = new String[countmode];
			for (int i = 0; i < countmode; i++) {
				strmode[i] = mWeiQuanMode.get(i).name;
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择维权方式").setItems(strmode,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String result = mWeiQuanMode.get(which).name;
							mTxtMode.setText(result);
							mTxtMode.setTag(mWeiQuanMode.get(which).typeid);
						}
					}).show();

			break;
		case R.id.btn_weiquan_add_pic:
			// Item 0 opens the camera and item 1 the gallery; addPic makes this button unclickable
			// once five pictures are shown.
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择图片来源")
					.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								startTakePhoto();
							}
							else if (which == 1) {
								openAlbum();
							}
						}
					}).show();
			break;
		case R.id.btn_weiquan_commit:
			// Fields are checked in order: type (only when shown), description, mode, then the
			// mEditTuiKuan text. The first empty one shows a toast and stops the commit.
			if (!isHideType && TextUtils.isEmpty(mTxtType.getText().toString())) {
				Global.showToast("维权类型不能为空", this);
				break;
			}
			String description = mEditDescription.getText().toString();
			if (TextUtils.isEmpty(description)) {
				Global.showToast("维权内容不能为空", this);
				break;
			}
			String mode = mTxtMode.getText().toString();
			if (TextUtils.isEmpty(mode)) {
				Global.showToast("处理方式不能为空", this);
				break;
			}
			String tuikuan = mEditTuiKuan.getText().toString();
			if (TextUtils.isEmpty(tuikuan)) {
				Global.showToast("退款金额不能为空", this);
				break;
			}
			// The tags set by the selection dialogs are sent, not the displayed names.
			addWeiQuan(mOrderID, mOrderSN, (String) mTxtType.getTag(), description, (String) mTxtMode.getTag(), tuikuan);
			break;
		default:
			break;
		}
	}

	private void startTakePhoto() {
		String savePath = "";
		// The folder is only created when storage is mounted; otherwise savePath stays empty and
		// the toast below is shown instead of the camera.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LinMu/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}

		if (TextUtils.isEmpty(savePath)) {
			Global.showToast("无法保存照片，请检查SD卡是否挂载", this);
		}
		else {
			// The name is "linmu" plus a 14-digit timestamp plus ".jpg", so two shots taken in the
			// same second share a name.
			String timeStamp = DateTime.getDateFormated("yyyyMMddHHmmss");
			String fileName = "linmu" + timeStamp + ".jpg";
			File out = new File(savePath, fileName);
			Uri uri = Uri.fromFile(out);
			this.origUri = uri;
			// Set before the camera starts, because getPicByCamera reads the path from here.
			theLarge = savePath + fileName;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 1);
		}

	}

	private void openAlbum() {
		// Below KitKat a GET_CONTENT chooser is used, otherwise ACTION_PICK on the MediaStore
		// images; both reply with request code 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			/* 取得相片后返回本画面 */
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
		}
	}

	public void getPicByCamera() {
		// The dialog is shown before the worker starts, and mHandlerPic cancels it on either
		// outcome.
		mProgressDialog = MyProgressDialog.show(this, "正在处理，请稍候...", false, true);
		new Thread() {
			@Override
			public void run() {
				super.run();
				currDegree = 0;
				// Loads only if no bitmap is held and a path is known; otherwise message 0 just
				// closes the dialog.
				if (mOriginThumbBitmap == null && !TextUtils.isEmpty(theLarge)) {
					currDegree = ImageUtils.getExifOrientation(theLarge);
					mOriginThumbBitmap = ImageUtils.loadImgThumbnail(theLarge, thumbSize, thumbSize / 2);
					disposePic();
				}
				else {
					Message msg = new Message();
					msg.what = 0;
					mHandlerPic.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Runs synchronously on the calling thread and finishes through disposePic, which posts the
	 * outcome to mHandlerPic.
	 */
	public void getPicBySDCard(Uri uri) {
		mProgressDialog = MyProgressDialog.show(this, "正在处理，请稍候...", false, true);
		String selectedImagePath = null;
		if (uri != null) {
			selectedImagePath = ImageUtils.getImagePath(uri, this);
		}
		if (selectedImagePath != null) {
			// 图库中有
			theLarge = selectedImagePath;
		}
		else {
			// 图库中未找到照片
			// The path of an earlier picture must not stand in for this one.
			theLarge = "";
			mOriginThumbBitmap = ImageUtils.loadPicasaImageFromGalley(uri, this);
		}
		currDegree = ImageUtils.getExifOrientation(theLarge);
		// When Global.isMethodsCompat(ECLAIR_MR1) holds, a thumbnail looked up by file name
		// replaces any bitmap loaded above.
		if (Global.isMethodsCompat(Build.VERSION_CODES.ECLAIR_MR1)) {
			String imaName = Global.getFileName(theLarge);
			if (imaName != null) {
				mOriginThumbBitmap = ImageUtils.loadImgThumbnail(this, imaName, MediaStore.Images.Thumbnails.MICRO_KIND);
			}
		}
		// Fallback: decode straight from the file when neither lookup above gave a bitmap.
		if (mOriginThumbBitmap == null && !TextUtils.isEmpty(theLarge)) {
			mOriginThumbBitmap = ImageUtils.loadImgThumbnail(theLarge, thumbSize, thumbSize / 2);
		}
		disposePic();
	}

	/**
	 * The bitmap is only proof that the picture could be read. The thumbnail is made from the
	 * theLarge file, and the result goes to mHandlerPic as message 1 (imgFile set) or 0.
	 */
	private void disposePic() {
		if (mOriginThumbBitmap != null) {
			// 回收bitmap
			mOriginThumbBitmap.recycle();
			mOriginThumbBitmap = null;
			String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LinMu/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			String largeFileName = Global.getFileName(theLarge);
			String largeFilePath = savePath + largeFileName;
			// 已有缩略图时直接使用，否则生成缩略图
			if (largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()) {
				theThumbnail = largeFilePath;
				imgFile = new File(theThumbnail);
			}
			else {
				String thumbFileName = "thumb_" + largeFileName;
				theThumbnail = savePath + thumbFileName;
				// A thumbnail left by an earlier pick of the same name is reused, so it is neither
				// rebuilt nor rotated again.
				if (new File(theThumbnail).exists()) {
					imgFile = new File(theThumbnail);
				}
				else {
					try {
						ImageUtils.createImageThumbnail(this, theLarge, theThumbnail, 600, 100);
						// 照片有旋转角度时需要纠正方向
						if (currDegree != 0) {
							// The rotation returns a path, and that path replaces theThumbnail.
							theThumbnail = ImageUtils.rotaingImageView(this, currDegree, theThumbnail);
						}
						imgFile = new File(theThumbnail);
					} catch (IOException e) {
						e.printStackTrace();
						// Returning here keeps message 1 from being sent with an imgFile left over
						// from an earlier picture.
						mHandlerPic.sendEmptyMessage(0);
						return;
					}
				}
			}
			Message msg = new Message();
			msg.what = 1;
			mHandlerPic.sendMessage(msg);
		}
		else {
			Message msg = new Message();
			msg.what = 0;
			mHandlerPic.sendMessage(msg);
		}
	}

	private void addPic(String path) {
		ImageView image = new ImageView(this);
		image.setLayoutParams(lp);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Viewing sends the whole mCurrPicList to BrowseImageActivity, not only the tapped
				// picture.
				new AlertDialog.Builder(WeiQuanActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("操作")
						.setItems(new String[] { "查看大图", "移除" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent intent = new Intent(WeiQuanActivity.this, BrowseImageActivity.class);
									intent.putExtra("images", mCurrPicList);
									startActivity(intent);
								}
								else if (which == 1) {
									removePic((ImageView) v);
								}
							}
						}).show();
			}
		});
		image.setTag(path);
		mCurrPicList.add(path);
		ImageLoader.getInstance().displayImage("file://" + path, image, options);

		mLinearPic.addView(image);
		// The button stays clickable below five children and its label shows the count, e.g. three
		// views give "（3/5）".
		int count = mLinearPic.getChildCount();
		if (count < 5) {
			mBtnAddPic.setClickable(true);
		}
		else {
			mBtnAddPic.setClickable(false);
		}
		mBtnAddPic.setText("添加图片（" + count + "/5）");
	}

	private void removePic(ImageView view) {
		// ArrayList.remove(Object) drops only the first equal path, so if the same path was added
		// twice one entry stays.
		mCurrPicList.remove(view.getTag());
		mLinearPic.removeView(view);
		int count = mLinearPic.getChildCount();
		if (count < 5) {
			mBtnAddPic.setClickable(true);
		}
		else {
			mBtnAddPic.setClickable(false);
		}
		mBtnAddPic.setText("添加图片（" + count + "/5）");
	}

	/**
	 * Asks for typeid "20"; the reply goes to mHandlerWeiQuanType.
	 */
	public void getWeiQuanType() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("typeid", "20"));
		WeiQuanData dataItem = new WeiQuanData();
		DownLoadDataLib down = new DownLoadDataLib("post", dataItem);
		down.setHandler(mHandlerWeiQuanType).getWeiQuan(params);
	}

	/**
	 * Called only from mHandlerWeiQuanType after a non-null reply, so if the type request fails
	 * the mode list is never requested.
	 */
	public void getWeiQuanMode() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("typeid", "21"));
		WeiQuanData dataItem = new WeiQuanData();
		DownLoadDataLib down = new DownLoadDataLib("post", dataItem);
		down.setHandler(mHandlerWeiQuanMode).getWeiQuan(params);
	}
	
	public void addWeiQuan(String orderid, String ordersn, String typeid, String description, String dealtype, String price){
		mProgressDialog = MyProgressDialog.show(this, "正在处理，请稍候...", false, true);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("ordersn", ordersn));
		params.add(new BasicNameValuePair("typeid", typeid));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("dealtype", dealtype));
		params.add(new BasicNameValuePair("price", price));
		ArrayList<NameValuePair> imageparams = new ArrayList<NameValuePair>();
		// The first picture is sent as "files" and later ones get their index, e.g. three pictures
		// give files, files1, files2.
		if (mCurrPicList != null && mCurrPicList.size() > 0) {
			int count = mCurrPicList.size();
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					imageparams.add(new BasicNameValuePair("files", mCurrPicList.get(i)));
				}
				else {
					imageparams.add(new BasicNameValuePair("files" + i, mCurrPicList.get(i)));
				}
			}
		}
		// Uses the "upload" mode so the picture paths go with the form; the reply is parsed as a
		// plain BaseData.
		DownLoadDataLib down = new DownLoadDataLib("upload", new BaseData());
		down.setHandler(mHandlerAddWeiQuan).addWeiQuan(params, imageparams);
	}

	Handler mHandlerWeiQuanType = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A null obj means the request failed; the mode request is then not started.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WeiQuanActivity.this);
			}
			else {
				WeiQuanData data = (WeiQuanData) msg.obj;
				// A reply without data leaves the list null, so the type row stays inert.
				if (data.data != null) {
					mWeiQuanType = data.data;
				}
				getWeiQuanMode();
			}
		}
	};

	Handler mHandlerWeiQuanMode = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WeiQuanActivity.this);
			}
			else {
				WeiQuanData data = (WeiQuanData) msg.obj;
				if (data.data != null) {
					mWeiQuanMode = data.data;
				}
			}
		}
	};
	
	Handler mHandlerAddWeiQuan = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The submit dialog is closed on every reply, successful or not.
			mProgressDialog.cancel();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WeiQuanActivity.this);
			}
			else {
				BaseData data = (BaseData) msg.obj;
				// Only code 1 returns result 110 and closes the screen; any other code leaves the
				// form open without a message.
				if (data.code == 1) {
					setResult(110);
					finish();
				}
			}
		}
	};
}
