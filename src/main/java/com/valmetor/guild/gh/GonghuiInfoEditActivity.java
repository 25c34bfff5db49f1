/*
 * Lets a user view and edit a guild's name, tag, introduction, icon and join-review flag, sending
 * each change to one edit endpoint. onCreate finds the views, fills them from the GuildInfoBean
 * passed as the "bean" extra, prepares a local image file, and only then attaches listeners. Each
 * edit builds a JSON object of unionid, fieldname and value, puts it under "info" in a form map,
 * and starts a PostDataThread with a Message whose arg1 tags the field (1 name, 2 tag, 3 intro, 4
 * logo, 5 review flag). MyHandler reads that tag back on the main thread and either updates the
 * view and bean or shows a toast. The icon flow goes from camera or gallery to crop to upload, and
 * every step uses the one file at picturePath.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.guild.bean.GuildInfoBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.CheckNameUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class GonghuiInfoEditActivity extends Activity implements IActivity,
		OnClickListener {
	private Button btnBack;
	private TextView tvTitle;
	private RelativeLayout rlGuildName, rlGuildIcon, rlGuildTag, rlGuildIntro;
	private TextView tvGuildName, tvGuildTag, tvGuildIntro;
	private ImageView ivGuildIcon;
	private CheckBox cbIsNeedCheck;

	/**
	 * Created in initialise before any request starts, because every request takes its Message
	 * from this handler and its replies run on the main thread.
	 */
	private MyHandler handler;

	private static final int SHOW_PROGRESS_DIALOG = 1;
	private static final int LOAD_GUILD_ICON = 2;
	private static final int MSG_SHOW_TOAST = 3;
	/**
	 * Progress dialog shown only while a name change is pending; each reply branch in MyHandler
	 * dismisses it if it is still showing.
	 */
	private Dialog pd;

	private static final String PICTURE_NAME = "GuildIcon.jpg";// 图片名字
	private static final int INTENT_ACTION_PICTURE = 0;// 获取本地图片
	private static final int INTENT_ACTION_CAREMA = 1;// 打开相机拍照
	private static final int INTENT_ACTION_CROP = 2;// 裁剪
	/**
	 * Absolute path of the single local icon file shared by the download, camera output, crop
	 * output and upload. It stays null when external storage is not mounted.
	 */
	private String picturePath;

	// 修改公会信息接口
	private String changeInfoUrl = "http://guild-service.example/union/unionmanage/editUnion";

	/**
	 * Pending values, stored when a request is sent and copied into the text views and the bean
	 * only when the reply for their arg1 tag is "success".
	 */
	private String guildNameContent;
	private String guildTagContent;
	private String guildIntroContent;
	private GuildInfoBean guildInfoBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonghui_info_edit);
		findViewsById();
		// The order matters: initialise sets the checkbox from the bean before setViewsOnListener
		// attaches its listener, so restoring the stored state does not send a change request.
		setViewsValue();
		initialise();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.rl_GuildName:
			showChangeInfo(ChangeGuildType.GUILD_NAME);
			break;

		case R.id.rl_GuildIcon:
			showChangeIconDialog();
			break;

		case R.id.rl_guildTag:
			showChangeInfo(ChangeGuildType.GUILD_TAG);
			break;

		case R.id.rl_guildIntroduce:
			showChangeInfo(ChangeGuildType.GUILD_INTRO);
			break;

		default:
			break;
		}

	}

	@Override
	public void initialise() {
		handler = new MyHandler();

		guildInfoBean = (GuildInfoBean) getIntent().getSerializableExtra(
				"bean");
		tvGuildName.setText(guildInfoBean.getGuildName());
		tvGuildTag.setText(guildInfoBean.getTag());
		tvGuildIntro.setText(guildInfoBean.getIntroduce());

		// Only "0" and "1" are recognised. Any other value leaves the checkbox at its layout
		// default.
		if (guildInfoBean.getIsNeedExamine().equals("0")) {
			cbIsNeedCheck.setChecked(false);
		} else if (guildInfoBean.getIsNeedExamine().equals("1")) {
			cbIsNeedCheck.setChecked(true);
		}

		String figureUrl = guildInfoBean.getFigure();

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Builds a directory named after the package under external storage and makes sure it
			// and the icon file exist, so later writes and camera output have a target.
			String thumPicture = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ getPackageName()
					+ "/download";

			File pictureParent = new File(thumPicture);
			File pictureFile = new File(pictureParent, PICTURE_NAME);
			if (!pictureParent.exists()) {
				pictureParent.mkdirs();
			}
			try {
				if (!pictureFile.exists()) {
					pictureFile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			picturePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!");
		}

		// The remote icon is downloaded only when the bean holds a non-empty URL. Otherwise the
		// image view keeps its layout default.
		if (!TextUtils.isEmpty(figureUrl)) {
			loadIcon(figureUrl);
		}
		
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.title);
		rlGuildName = (RelativeLayout) findViewById(R.id.rl_GuildName);
		rlGuildIcon = (RelativeLayout) findViewById(R.id.rl_GuildIcon);
		rlGuildTag = (RelativeLayout) findViewById(R.id.rl_guildTag);
		rlGuildIntro = (RelativeLayout) findViewById(R.id.rl_guildIntroduce);
		tvGuildName = (TextView) findViewById(R.id.tv_value_GuildName);
		ivGuildIcon = (ImageView) findViewById(R.id.iv_guild_icon);
		tvGuildTag = (TextView) findViewById(R.id.tv_value_guildTag);
		tvGuildIntro = (TextView) findViewById(R.id.tv_value_guildIntroduce);
		cbIsNeedCheck = (CheckBox) findViewById(R.id.isNeedCheck);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("公会信息");
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		rlGuildName.setOnClickListener(this);
		rlGuildIcon.setOnClickListener(this);
		rlGuildTag.setOnClickListener(this);
		rlGuildIntro.setOnClickListener(this);
		
		// Each toggle sends the "uncheck" field at once, with "1" when checked and "0" when
		// unchecked. No progress dialog is shown, and on failure the checkbox is not reverted.
		cbIsNeedCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// 修改公会是否需要入会审核
					JSONObject object = new JSONObject();
					try {
						object.put("unionid", guildInfoBean.getGuildId());
						object.put("fieldname", "uncheck");
						object.put("value", "1");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("info", object + "");
					msg.obj = changeInfoUrl;
					// Tag 5 tells the handler this reply is for the review flag. The handler only
					// logs success and shows a toast on failure.
					msg.arg1 = 5;
					msg.what = What.MESSAGE_POST_HTML;
					new PostDataThread(msg, map,
							GonghuiInfoEditActivity.this).start();
				} else {
					JSONObject object = new JSONObject();
					try {
						object.put("unionid", guildInfoBean.getGuildId());
						object.put("fieldname", "uncheck");
						object.put("value", "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("info", object + "");
					msg.obj = changeInfoUrl;
					msg.arg1 = 5;
					msg.what = What.MESSAGE_POST_HTML;
					new PostDataThread(msg, map,
							GonghuiInfoEditActivity.this).start();
				}
			}
		});
	}

	/**
	 * Dismisses any dialog already open before creating a new one, so repeated calls never leave
	 * an older dialog on screen. The dialog cannot be cancelled, so only a handler reply closes
	 * it.
	 */
	private void showDialog() {

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		pd = CommonDialog.ProgressDialog(GonghuiInfoEditActivity.this);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * Runs on the thread that created it, here the main thread, so the view updates below are
	 * allowed. For MESSAGE_POST_HTML it expects arg1 to still hold the request tag and obj to hold
	 * the reply string.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by loadIcon once the downloaded bitmap has been written to picturePath. The
			// view then shows that local file.
			case LOAD_GUILD_ICON:
				ivGuildIcon.setImageURI(Uri.parse(picturePath));
				break;

			case What.MESSAGE_POST_HTML:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				// Only a name change can be refused with "pass", which means the name is already
				// taken. Any other reply except "success" gets the generic retry toast.
				if (msg.arg1 == 1) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Log.d("修改公会信息", "修改公会名字成功!");
						tvGuildName.setText(guildNameContent);
						guildInfoBean.setGuildName(guildNameContent);
					} else if (result.equals("pass")) {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"此名字已经被占用!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会名字失败!");
					} else {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"修改名字失败，请稍后重试!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会名字失败!");
					}

				} else if (msg.arg1 == 2) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Log.d("修改公会信息", "修改公会标签成功!");
						tvGuildTag.setText(guildTagContent);
						guildInfoBean.setTag(guildTagContent);
					} else {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"修改标签失败，请稍后重试!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会标签失败!");
					}

				} else if (msg.arg1 == 3) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Log.d("修改公会信息", "修改公会介绍成功!");
						tvGuildIntro.setText(guildIntroContent);
						guildInfoBean.setIntroduce(guildIntroContent);
					} else {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"修改公会介绍失败，请稍后重试!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会介绍失败!");
					}
				} else if (msg.arg1 == 4) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Log.d("修改公会信息", "修改公会头像成功!");
						// The crop result was written to picturePath before the upload, so the
						// view shows exactly the bytes that were sent.
						ivGuildIcon.setImageDrawable(Drawable
								.createFromPath(picturePath));
					} else {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"修改公会头像失败，请稍后重试!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会头像失败!");
					}
				} else if (msg.arg1 == 5) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Log.d("修改公会信息", "修改公会入会审核成功!");
					} else {
						Toast.makeText(GonghuiInfoEditActivity.this,
								"修改是否需要审核失败，请稍后重试!", Toast.LENGTH_LONG).show();
						Log.d("修改公会信息", "修改公会入会审核失败!");
					}
				}
				break;
			// Timeouts and connection failures close the progress dialog and show a toast. The
			// pending content fields stay as they were and are not applied.
			case What.MESSAGE_HTTP_TIMEOUT:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(GonghuiInfoEditActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();

				break;
			case What.MESSAGE_CONNECT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(GonghuiInfoEditActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}

	}

	/**
	 * Downloads the icon on a worker thread, writes it to picturePath as JPEG at quality 100, and
	 * then tells the handler to show it. Any failure is only printed, and the view keeps its
	 * previous image.
	 */
	public void loadIcon(final String figureUrl) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL picUrl = new URL(figureUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl
							.openStream());
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(picturePath);
						userIcon.compress(CompressFormat.JPEG, 100, os);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							os.flush();
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The message is sent only after the file stream is closed, so the main thread
					// never reads a half-written file.
					Message msg = handler.obtainMessage();
					msg.what = LOAD_GUILD_ICON;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: looks up the file path in the image's DATA column and starts cropping
		// only if a row and that column exist and the file is on disk. If any of these checks
		// fails, nothing happens.
		if (requestCode == INTENT_ACTION_PICTURE && resultCode == RESULT_OK
				&& data != null) {
			Cursor c = getContentResolver().query(data.getData(), null, null,
					null, null);
			int column = c.getColumnIndex(MediaStore.Images.Media.DATA);

			String path = c.moveToNext() && column != -1 ? c.getString(column)
					: null;
			c.close();

			System.out.println("onActivityResult == " + path);

			if (path != null && new File(path).exists()) {
				openCrop(Uri.fromFile(new File(path)));
			}
		} else if (requestCode == INTENT_ACTION_CAREMA
				&& resultCode == RESULT_OK) {
			// The camera was told to write to picturePath, so cropping reads that file. The crop
			// then writes its output back to the same path.
			openCrop(Uri.fromFile(new File(picturePath)));
		} else if (requestCode == INTENT_ACTION_CROP && resultCode == RESULT_OK
				&& data != null) {

			// If no bitmap comes back in the extras, the file written through EXTRA_OUTPUT at
			// picturePath is decoded instead.
			Bitmap bmp = data.getParcelableExtra("data");// 裁剪程序可能只返回图片数据，不写文件
			if (bmp == null) {
				bmp = BitmapFactory.decodeFile(picturePath);
			}
			// The image is recompressed to JPEG once, and the same bytes are both written to
			// picturePath and Base64-encoded for upload. This keeps the local preview identical to
			// what the server receives.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(CompressFormat.JPEG, 100, bos);
			byte[] bData = bos.toByteArray();
			try {// 上传成功后显示此文件
				FileOutputStream os = new FileOutputStream(picturePath);
				os.write(bData);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String strData = Base64.encodeToString(bData, 0, bData.length, Base64.DEFAULT);

			JSONObject object = new JSONObject();
			try {
				object.put("unionid", guildInfoBean.getGuildId());
				object.put("fieldname", "logo");
				object.put("value", strData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("info", object + "");
			msg.obj = changeInfoUrl;
			// Tag 4 tells the handler to reload the image view from picturePath on success.
			msg.arg1 = 4;
			msg.what = What.MESSAGE_POST_HTML;
			new PostDataThread(msg, map, GonghuiInfoEditActivity.this).start();
		}
	}

	/** 头像修改的弹出窗口 */
	private void showChangeIconDialog() {
		// Two-choice dialog. Each button closes it first and then starts either the camera or the
		// gallery picker, and their results come back through onActivityResult.
		final Dialog dialog = new Dialog(GonghuiInfoEditActivity.this,
				R.style.WhiteDialog);
		dialog.setContentView(R.layout.tpl_icon_select_dialog);
		dialog.findViewById(R.id.dialog_camera).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						openCamera();
					}
				});
		dialog.findViewById(R.id.dialog_picture).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						getPicture();
					}
				});
		dialog.show();
	}

	/** 打开系统中选择图片的界面 */
	private void getPicture() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The request code INTENT_ACTION_PICTURE sends the result to the gallery branch of
		// onActivityResult.
		startActivityForResult(intent, INTENT_ACTION_PICTURE);
	}

	/** 打开照相机 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 获取文件路径，照相后的图片保存到该文件
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(picturePath)));
		// The request code INTENT_ACTION_CAREMA sends the result to the camera branch, which crops
		// picturePath.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, INTENT_ACTION_CAREMA);
	}

	/**
	 * Asks for a square crop scaled to 100 by 100 pixels. The result is requested both as returned
	 * data ("return-data") and as a file at picturePath, so onActivityResult can use either one.
	 */
	private void openCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(picturePath)));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 输出图片的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);// 输出图片的大小
		intent.putExtra("outputY", 100);
		intent.putExtra("scale", true);// 黑边
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, INTENT_ACTION_CROP);
	}

	/**
	 * Selects which text view, dialog wording, validation rule, fieldname and arg1 tag
	 * showChangeInfo uses.
	 */
	private enum ChangeGuildType {
		GUILD_NAME, GUILD_INTRO, GUILD_TAG
	}

	/**
	 * Opens an edit dialog prefilled with the field's current text. On save it validates the input
	 * and sends it Base64-encoded from the platform default charset; Base64.DEFAULT also adds line
	 * breaks, which the JSON string escapes.
	 */
	private void showChangeInfo(final ChangeGuildType type) {
		final String content;
		final String title;
		final String hint;
		if (type == ChangeGuildType.GUILD_NAME) {
			content = tvGuildName.getText().toString();
			title = "更改公会名";
			hint = "好的名字可以让别人记住你";
		} else if (type == ChangeGuildType.GUILD_INTRO) {
			content = tvGuildIntro.getText().toString();
			title = "修改公会介绍";
			hint = "公会介绍可以帮助其他人更好了解你的公会";
		} else {
			content = tvGuildTag.getText().toString();
			title = "修改公会标签";
			hint = "给公会几个标签吧，方面别人查找到你的公会";
		}

		View dlgView = View.inflate(GonghuiInfoEditActivity.this,
				R.layout.tpl_change_userinfo_dialog, null);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		final Dialog dialog = new Dialog(GonghuiInfoEditActivity.this,
				R.style.WhiteDialog);
		dialog.setContentView(dlgView, layoutParams);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_tv_title);
		final EditText etInfo = (EditText) dialog
				.findViewById(R.id.dialog_ev_info);
		TextView tvHint = (TextView) dialog.findViewById(R.id.dialog_tv_hint);
		tvTitle.setText(title);
		etInfo.setText(content);
		tvHint.setText(hint);

		dialog.findViewById(R.id.dialog_btn_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						String content = etInfo.getText().toString();
						if (type == ChangeGuildType.GUILD_NAME) {
							// Names must pass CheckNameUtil.checkUserName with bounds 2 and 10.
							// The toast says this means two to ten Chinese characters or letters.
							if (!CheckNameUtil.checkUserName(content, 2, 10)) {
								Toast.makeText(
										GonghuiInfoEditActivity.this,
										"公会名不符合规定，名字需要是2到10个中文或字母的组合!",
										Toast.LENGTH_LONG).show();
							} else {
								// Only the name branch shows the blocking progress dialog. The tag
								// and intro requests run without one.
								guildNameContent = content;
								showDialog();
								// 修改公会名字
								JSONObject object = new JSONObject();
								String EncodedContent = Base64.encodeToString(
										content.getBytes(), Base64.DEFAULT);
								try {
									object.put("unionid", guildInfoBean.getGuildId());
									object.put("fieldname", "unname");
									object.put("value", EncodedContent);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Message msg = handler.obtainMessage();
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("info", object + "");
								msg.obj = changeInfoUrl;
								msg.arg1 = 1;
								msg.what = What.MESSAGE_POST_HTML;
								new PostDataThread(msg, map,
										GonghuiInfoEditActivity.this).start();
							}
						} else if (type == ChangeGuildType.GUILD_TAG) {

							// Tags are limited by checkLength with bounds 0 and 50, and
							// introductions further down use bounds 0 and 150. Empty input is
							// therefore accepted if checkLength counts 0 as inside the range.
							if (!CheckNameUtil.checkLength(content, 0, 50)) {
								Toast.makeText(GonghuiInfoEditActivity.this,
										"标签可以为中文或者字母组合，长度不能超过50!",
										Toast.LENGTH_LONG).show();
							} else {
								// Tag 2 pairs with this pending value, and tag 3 below pairs with
								// guildIntroContent.
								guildTagContent = content;

								// 修改公会标签
								JSONObject object = new JSONObject();
								String EncodedContent = Base64.encodeToString(
										content.getBytes(), Base64.DEFAULT);
								try {
									object.put("unionid", guildInfoBean.getGuildId());
									object.put("fieldname", "sign");
									object.put("value", EncodedContent);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Message msg = handler.obtainMessage();
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("info", object + "");
								msg.obj = changeInfoUrl;
								msg.arg1 = 2;
								msg.what = What.MESSAGE_POST_HTML;
								new PostDataThread(msg, map,
										GonghuiInfoEditActivity.this).start();
							}
						} else {
							if (!CheckNameUtil.checkLength(content, 0, 150)) {
								Toast.makeText(GonghuiInfoEditActivity.this,
										"公会介绍可以为中文或者字母组合，长度不能超过150!",
										Toast.LENGTH_LONG).show();
							} else {
								guildIntroContent = content;

								// 修改公会介绍
								JSONObject object = new JSONObject();
								String EncodedContent = Base64.encodeToString(
										content.getBytes(), Base64.DEFAULT);
								try {
									object.put("unionid", guildInfoBean.getGuildId());
									object.put("fieldname", "intro");
									object.put("value", EncodedContent);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Message msg = handler.obtainMessage();
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("info", object + "");
								msg.obj = changeInfoUrl;
								msg.arg1 = 3;
								msg.what = What.MESSAGE_POST_HTML;
								new PostDataThread(msg, map,
										GonghuiInfoEditActivity.this).start();
							}
						}
						// The dialog closes after every save press, including after a validation
						// toast, so input that fails validation is lost.
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
