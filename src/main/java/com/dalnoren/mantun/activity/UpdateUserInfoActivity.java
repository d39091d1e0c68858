/*
 * Profile screen for the logged-in user, built from Global.USERINFO, which must be non-null when
 * it opens. Row 0 goes through choosePic, onActivityResult and uploadAvatar to mHandlerAvatar;
 * rows 1, 3 and 4 go through openEditDialog to mHandlerEdit. theLarge carries the image path from
 * the picker to the upload, and mEditPosition with mEditValue carry an edit until its reply
 * arrives. On success each handler updates the adapter, Global.USERINFO and the file saved under
 * key "data", which StartActivity reads back at the next launch.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.UpdateUserInfoAdapter;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.UploadAvatarReturnData;
import com.dalnoren.mantun.data.UserInfoData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.ImageUtils;
import com.dalnoren.mantun.view.MyProgressDialog;
import com.dalnoren.mantun.view.TopBarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @类名称：UpdateUserInfoActivity
 * @类的功能说明：个人信息。第 0 行换头像，第 2 行用户名不可改，其余行在 activity_update_usersubinfo 对话框里修改
 */
public class UpdateUserInfoActivity extends BaseActivity {

	/** 各行的标题与对应的用户字段，顺序即列表顺序 */
	String[] mTitles = { "头像", "昵称", "用户名", "真实姓名", "邮箱" };
	/**
	 * Indexes match mTitles and mFields[position] is the request parameter name, so both arrays
	 * must keep the same length and order.
	 */
	String[] mFields = { "avatar", "nickname", "username", "name", "email" };

	TopBarView mTopBar;
	ListView mListView;
	UpdateUserInfoAdapter mAdapter;
	MyProgressDialog mProgressDialog;
	Dialog mEditDialog;
	/**
	 * Full-size image path: the camera's target file, or the path resolved from a gallery pick.
	 */
	String theLarge = "";
	int mEditPosition;
	String mEditValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_userinfo);
		mTopBar = (TopBarView) findViewById(R.id.update_userinfo_topbar);
		mTopBar.setTitle("个人信息");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		UserInfoData u = Global.USERINFO;
		String[] values = { u.avatar, u.nickname, u.username, u.name, u.email };
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < mTitles.length; i++) {
			// Each row reads title-value, e.g. 昵称 and Tom give "昵称-Tom"; a null value shows as
			// "null" through string concatenation.
			list.add(mTitles[i] + "-" + values[i]);
		}
		mAdapter = new UpdateUserInfoAdapter(this);
		mAdapter.setList(list);
		mAdapter.updateAvatar(u.avatar);
		mListView = (ListView) findViewById(R.id.list_update_userinfo_item);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					choosePic();
				} else if (position != 2) {
					openEditDialog(position);
				}
			}
		});
	}

	private void choosePic() {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("选择图片来源")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// 照片存到 theLarge，返回后从那里取
							String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LinMu/Camera/";
							// mkdirs creates the folder if it is absent, and the second-precision
							// timestamp gives each capture its own file name.
							new File(savePath).mkdirs();
							theLarge = savePath + "linmu" + DateTime.getDateFormated("yyyyMMddHHmmss") + ".jpg";
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT the camera writes the full image to theLarge, so
							// onActivityResult uses that path for request 1 instead of the
							// returned Intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(theLarge)));
							startActivityForResult(intent, 1);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 0 && data != null && data.getData() != null) {
			// Request 0 turns the gallery content Uri into a file path; request 1 skips this and
			// keeps the path set in choosePic.
			theLarge = ImageUtils.getImagePath(data.getData(), this);
			if (theLarge == null) {
				Global.showToast("无法读取该图片", this);
				return;
			}
		}
		if (requestCode == 0 || requestCode == 1) {
			uploadAvatar();
		}
	}

	/** 压成 600 的缩略图，按 EXIF 转正后上传 */
	private void uploadAvatar() {
		// The thumbnail goes to the cache directory under the original's file name, e.g. .../x.jpg
		// becomes <cache>/thumb_x.jpg.
		String thumb = getCacheDir().getAbsolutePath() + "/thumb_" + Global.getFileName(theLarge);
		try {
			ImageUtils.createImageThumbnail(this, theLarge, thumb, 600, 100);
		} catch (IOException e) {
			// On a read failure the upload stops before any progress dialog appears.
			Global.showToast("无法读取该图片", this);
			return;
		}
		// The orientation is read from the original file; a nonzero angle replaces thumb with the
		// path of a rotated copy.
		int degree = ImageUtils.getExifOrientation(theLarge);
		if (degree != 0) {
			thumb = ImageUtils.rotaingImageView(this, degree, thumb);
		}
		// mProgressDialog must be set before the request, because the handler cancels it on every
		// reply.
		mProgressDialog = MyProgressDialog.show(this, "正在上传，请稍候...", false, true);
		ArrayList<NameValuePair> imageparams = new ArrayList<NameValuePair>();
		// The avatar parameter holds the local thumbnail path, sent in "upload" mode.
		imageparams.add(new BasicNameValuePair("avatar", thumb));
		new DownLoadDataLib("upload", new UploadAvatarReturnData()).setHandler(mHandlerAvatar).uploadAvatar(imageparams);
	}

	Handler mHandlerAvatar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgressDialog.cancel();
			UploadAvatarReturnData data = (UploadAvatarReturnData) msg.obj;
			if (data == null) {
				Global.showToast("数据返回错误，请检查网络重试...", UpdateUserInfoActivity.this);
			} else if (data.code == 1 && data.data != null) {
				// Success needs code 1 and a data body; the new URL is shown, stored on the user
				// and saved, so the next launch keeps it.
				mAdapter.updateAvatar(data.data.avatar);
				Global.USERINFO.avatar = data.data.avatar;
				Global.serializeData(UpdateUserInfoActivity.this, Global.USERINFO, "data");
			} else {
				Global.showToast(data.msg, UpdateUserInfoActivity.this);
			}
		}
	};

	/** 修改一项文字信息的对话框 */
	private void openEditDialog(final int position) {
		mEditPosition = position;
		// A new full-screen dialog is built on each open, and mEditDialog points to the latest
		// one, which is the one the handler dismisses.
		mEditDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		mEditDialog.setContentView(R.layout.activity_update_usersubinfo);
		TopBarView topBar = (TopBarView) mEditDialog.findViewById(R.id.update_usersubinfo_topbar);
		topBar.setTitle("修改" + mTitles[position]);
		topBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					mEditDialog.dismiss();
				}
			}
		});
		final EditText edit = (EditText) mEditDialog.findViewById(R.id.edit_update_usersubinfo_new);
		edit.setHint("请输入新的" + mTitles[position]);
		mEditDialog.findViewById(R.id.btn_update_usersubinfo_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input is trimmed first, so input made only of spaces counts as empty.
				mEditValue = edit.getText().toString().trim();
				if (TextUtils.isEmpty(mEditValue)) {
					Global.showToast(mTitles[position] + "不能为空", UpdateUserInfoActivity.this);
					return;
				}
				mProgressDialog = MyProgressDialog.show(UpdateUserInfoActivity.this, "正在提交，请稍候...", false, true);
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Only the edited field is sent, e.g. position 3 sends name with the new value.
				params.add(new BasicNameValuePair(mFields[position], mEditValue));
				new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerEdit).changeUserInfo(params);
			}
		});
		mEditDialog.show();
	}

	Handler mHandlerEdit = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgressDialog.cancel();
			BaseData data = (BaseData) msg.obj;
			if (data == null) {
				Global.showToast("数据返回错误，请检查网络重试...", UpdateUserInfoActivity.this);
			} else if (data.code == 1) {
				mAdapter.updateOtherInfo(mEditPosition, mEditValue);
				UserInfoData u = Global.USERINFO;
				if (mEditPosition == 1) {
					u.nickname = mEditValue;
				} else if (mEditPosition == 3) {
					u.name = mEditValue;
				} else {
					// This branch means position 4, email, because rows 0 and 2 never open this
					// dialog.
					u.email = mEditValue;
				}
				Global.serializeData(UpdateUserInfoActivity.this, u, "data");
				// The dialog closes only on success; on a server error it stays open with its
				// input for another try.
				mEditDialog.dismiss();
			} else {
				Global.showToast(data.msg, UpdateUserInfoActivity.this);
			}
		}
	};
}
