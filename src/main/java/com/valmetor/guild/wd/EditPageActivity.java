/*
 * Shows the signed-in user's profile, passed in as a UserInfoBean, and lets the user change the
 * avatar, nickname, signature and gender, each change posted to one user-info endpoint. initData
 * fills the views, prepares a per-user avatar folder on external storage and starts a background
 * download of the current avatar into picturePath. Each edit builds a JSON body of userid,
 * fieldname, value and token. It hands that body to a PostDataThread together with a mHandler
 * message tagged by arg1, and mHandler applies the change to the views and the bean only when the
 * reply text is "success". An avatar change runs from the gallery or the camera into the system
 * crop and then the upload, and the request codes in onActivityResult join these steps. Leaving
 * through the back button or the back key returns the nickname and the cached avatar bitmap to the
 * caller.
 */
package com.valmetor.guild.wd;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.guild.bean.UserInfoBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.CheckNameUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 描述: 编辑个人资料页面
 */
public class EditPageActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes for mHandler; LOAD_USER_ICON is posted by loadIcon's thread once the
     * downloaded avatar is on disk, while the other codes the handler switches on come from the
     * What class.
     */
    private final static int SHOW_PROGRESS_DIALOG = 1;
    private final static int LOAD_USER_ICON = 2;
    private final static int MSG_SHOW_TOAST = 3;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the gallery, camera and crop results apart.
     */
    private final static int INTENT_ACTION_PICTURE = 0;
    private final static int INTENT_ACTION_CAREMA = 1;
    private final static int INTENT_ACTION_CROP = 2;

    private TextView tvTitle;

    private Button btnBack;
    private TextView tvUserName;
    private TextView tvUserId;
    private TextView tvNickName;
    private TextView tvGender;
    private TextView tvUserSign;
    private TextView tvChangBind;
    private RelativeLayout userNameLayout;
    private RelativeLayout figureLayout;
    private RelativeLayout nickNameLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout signLayout;
    private ImageView ivFigure;

    /**
     * tempPath is the working file the camera and crop write into and the avatar upload reads
     * from; picturePath is the cached avatar that is shown and returned to the caller. Both are
     * set in initData only when external storage is mounted, and otherwise stay null.
     */
    private String tempPath;
    private String picturePath;
    private String tempPicName;
    /**
     * Static, so all instances share it; it keeps the md5-based name from the last initData whose
     * bean had a non-null user id.
     */
    private static String PICTURE_NAME = null;

    /**
     * Read from the "bean" extra in onCreate; initData reads it and mHandler writes accepted
     * changes back into it.
     */
    private UserInfoBean userInfoBean;

    /**
     * Progress dialog made by showDialog and dismissed by mHandler when a post reply, a connection
     * failure or a timeout arrives.
     */
    private Dialog pd;

    /**
     * 修改账号用户信息的接口
     */
    private String changeInfoUrl = "https://api.example/user/user/userInfo";

    /**
     * Values sent in the latest nickname and signature requests, held until the reply so the
     * handler can show them on success; a second save before the reply replaces them.
     */
    private String nickNameContent;
    private String SignContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editpage);

        // The caller has to supply this extra, because initData and every edit read the bean
        // without a null check.
        userInfoBean = (UserInfoBean) getIntent().getSerializableExtra("bean");

        btnBack = (Button) findViewById(R.id.back);
        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("编辑资料");
        userNameLayout = (RelativeLayout) findViewById(R.id.rl_username);//用户名布局
        figureLayout = (RelativeLayout) findViewById(R.id.rl_icon);
        nickNameLayout = (RelativeLayout) findViewById(R.id.rl_nickname);
        genderLayout = (RelativeLayout) findViewById(R.id.rl_gender);
        signLayout = (RelativeLayout) findViewById(R.id.rl_sign);

        tvUserName = (TextView) findViewById(R.id.tv_username);//用户名
        tvUserId = (TextView) findViewById(R.id.tv_ID);//账号
        ivFigure = (ImageView) findViewById(R.id.iv_user_icon);//头像
        tvNickName = (TextView) findViewById(R.id.tv_nickname);//昵称
        tvGender = (TextView) findViewById(R.id.tv_user_gender);//性别
        tvUserSign = (TextView) findViewById(R.id.tv_user_sign);//签名
        tvChangBind = (TextView) findViewById(R.id.tv_changeBind);

        // The whole figure row opens the change-icon dialog, while a tap on the avatar image
        // itself opens a viewer; onClick tells the two apart by id.
        btnBack.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        figureLayout.setOnClickListener(this);
        ivFigure.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        tvChangBind.setOnClickListener(this);

        // 更新用户信息
        initData();
    }

    /**
     * Fills the views from the bean, then prepares the avatar files, then starts the download; the
     * download writes to picturePath, so the storage block has to run before loadIcon.
     */
    void initData() {

        String figureUrl = userInfoBean.getFigure();

        if (null != userInfoBean.getUserId()) {
            // The md5 of the user id gives each account a stable file name, so repeat visits reuse
            // the same cached file.
            PICTURE_NAME = EncryptionUtil.md5(userInfoBean.getUserId()) + ".png";
        }
        tempPicName = "temp.png";

        //电话号码
        if (userInfoBean.getLoginType().equals("0")) {
            //设置账号名,并隐藏中间四位数字
            String userName = userInfoBean.getUserName();
            // Login type "0" treats the user name as an 11-digit phone number: for 13812345678,
            // substring(0,3) gives 138 and substring(7,11) gives 5678, shown as 138****5678. A
            // name shorter than 11 characters makes substring throw. Only this login type shows
            // the change-bind link.
            userName = userName.substring(0, 3) + "****" + userName.substring(7, 11);
            tvUserName.setText(userName);
            tvChangBind.setVisibility(View.VISIBLE);
        } else {
            tvUserName.setText(userInfoBean.getUserName());
            tvChangBind.setVisibility(View.GONE);
        }
        tvUserId.setText(userInfoBean.getUserId());
        //设置性别
        if (userInfoBean.getSex().equals("1")) {
            tvGender.setText("男");
        } else if (userInfoBean.getSex().equals("2")) {
            tvGender.setText("女");
        } else {
            tvGender.setText("");
        }
        //昵称内容
        tvNickName.setText(userInfoBean.getNickName());
        //用户签名内容
        tvUserSign.setText(userInfoBean.getSign());

        //创建文件夹
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) { // 首先判断是否有外部存储卡

            // The folder is the external storage root, then the package name, then head, then the
            // user id, so each account's files sit in their own folder.
            String pictureDirPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/"
                    + getPackageName()
                    + "/head/" + userInfoBean.getUserId();
            File pictureParent = new File(pictureDirPath);
            File pictureFile = new File(pictureParent, PICTURE_NAME);
            File pictureTemp = new File(pictureParent, tempPicName);
            if (!pictureParent.exists()) {
                // mkdirs also creates the missing package and head parents; its result is not
                // checked, so a failure only shows up when createNewFile throws and the exception
                // is printed.
                pictureParent.mkdirs();
            }
            try {
                // An empty file is created up front so that picturePath names an existing file
                // before the download or the copy writes into it.
                if (!pictureFile.exists()) {
                    pictureFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The path is set even when createNewFile failed, so later readers may find no file
            // there.
            picturePath = pictureFile.getAbsolutePath();
            Log.e("picturePath ==>>", picturePath);

            try {
                // The same holds for the temporary crop target, which the camera and the crop
                // activity write into.
                if (!pictureTemp.exists()) {
                    pictureTemp.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            tempPath = pictureTemp.getAbsolutePath();
        } else {
            Log.e("change user icon ==>>", "there is not sdcard!");
        }
        //判断头像地址是否为空,不为空执行加载头像
        if (!TextUtils.isEmpty(figureUrl)) {
            // The avatar is downloaded only when the bean's figure URL is non-empty; otherwise the
            // layout's own image stays.
            loadIcon(figureUrl);
        }
    }

    /**
     * 加载网络头像
     */
    public void loadIcon(final String imageUrl) {
        // Network access runs on a new thread, and the view update goes back through mHandler
        // because views may only be touched on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL picUrl = new URL(imageUrl);
                    // decodeStream returns null for data it cannot decode, and compress then
                    // throws; that error and any network or file error land in the outer catch, so
                    // no LOAD_USER_ICON message is sent.
                    Bitmap userIcon = BitmapFactory.decodeStream(picUrl
                            .openStream());
                    FileOutputStream out = null;

                    try {
                        // The download overwrites the cached avatar at picturePath, written as
                        // JPEG at quality 100.
                        out = new FileOutputStream(picturePath);
                        userIcon.compress(Bitmap.CompressFormat.JPEG, 100,
                                out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Sent only after the stream is flushed and closed, so the handler reads a
                    // complete file.
                    Message msg = mHandler.obtainMessage();
                    msg.what = LOAD_USER_ICON;
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Each id matches a view registered in onCreate; the nickname and sign rows both go to
        // showChangeInfo, and the type argument chooses which field is edited.
        switch (v.getId()) {
            case R.id.back:
                Intent intent = new Intent();
                intent.putExtra("nickname", tvNickName.getText().toString());
                // The cached file is decoded again so the caller gets the latest avatar, including
                // one copied in after an upload; an empty or missing file yields a null bitmap.
                // Result code 1 carries the nickname as currently shown.
                Bitmap bit = BitmapFactory.decodeFile(picturePath);
                intent.putExtra("bitmap", bit);
                setResult(1, intent);
                finish();
                break;
            case R.id.tv_changeBind://修改绑定手机号
                ChangeBindPage changeBindPage = new ChangeBindPage();
                changeBindPage.show(this);
                break;
            case R.id.rl_icon://修改用户头像
                showChangeIconDialog();
                break;
            case R.id.iv_user_icon: {
                PicViewer pv = new PicViewer();
                pv.setImagePath(picturePath);
                pv.show(this, null);
            }
            break;
            case R.id.rl_nickname://修改昵称
                showChangeInfo(ChangeUserType.USER_NICKNAME);
                break;
            case R.id.rl_gender://修改性别
                showGerderDialog();
                break;
            case R.id.rl_sign://修改个性签名
                showChangeInfo(ChangeUserType.USER_SIGN);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_ACTION_PICTURE && resultCode == RESULT_OK && data != null) {
            ContentResolver cr = this.getContentResolver();
            Cursor c = cr.query(data.getData(), null, null, null, null);
            int column = c.getColumnIndex(MediaStore.Images.Media.DATA);
            // The DATA column holds the file path; an empty cursor or a missing column gives a
            // null path.
            String path = c.moveToNext() && column != -1 ? c.getString(column) : null;
            c.close();
            System.out.println("onActivityResult == " + path);
            // Crop only starts if the provider gave a row with a path that points to an existing
            // file; otherwise the pick is silently dropped.
            if (path != null && new File(path).exists()) {
                openCrop(Uri.fromFile(new File(path)));
            }
        } else if (requestCode == INTENT_ACTION_CAREMA && resultCode == RESULT_OK) {
            // The camera was told to write to tempPath through EXTRA_OUTPUT, so that file is
            // the one cropped, into itself; the cached icon stays until an upload succeeds.
            openCrop(Uri.fromFile(new File(tempPath)));
        } else if (requestCode == INTENT_ACTION_CROP && resultCode == RESULT_OK && data != null) {
            //获得图片
            Bitmap bmp = BitmapFactory.decodeFile(tempPath);
            if (bmp == null) {
                // No picture at tempPath (the crop app wrote no file): nothing to upload.
                return;
            }
            //将图片转化为bos流
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            //将bos流压缩处理、
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            //将bos转字符串。
            byte[] bData = bos.toByteArray();
            // The cropped image is read from tempPath, not from the result extras. It is
            // recompressed as JPEG at quality 100 and Base64-encoded with DEFAULT flags, which
            // insert line breaks, to fill the JSON value field.
            String strData = Base64.encodeToString(bData, 0, bData.length, Base64.DEFAULT);
            //调接口将图片传递给服务器
            JSONObject object = new JSONObject();
            try {
                object.put("userid", userInfoBean.getUserId());
                object.put("fieldname", "figure");
                object.put("value", strData);
                object.put("token", new LoginInfoUtil(EditPageActivity.this).getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // arg1 3 marks the avatar upload; unlike the nickname path, no progress dialog is
            // shown first. The handler reads msg.obj as the reply text when MESSAGE_POST_HTML
            // comes back.
            Message msg = mHandler.obtainMessage();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("info", "" + object);
            msg.obj = changeInfoUrl;
            msg.arg1 = 3;
            msg.what = What.MESSAGE_POST_HTML;
            PostDataThread pdt = new PostDataThread(msg, map, EditPageActivity.this);
            pdt.start();
        }
    }

    private void showChangeIconDialog() {
        // Offers two choices; each dismisses the dialog before starting its activity, and the
        // results come back in onActivityResult.
        final Dialog dialog = new Dialog(this, R.style.WhiteDialog);
        dialog.setContentView(R.layout.tpl_icon_select_dialog);

        dialog.findViewById(R.id.dialog_camera)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openCamera();
                    }
                });

        dialog.findViewById(R.id.dialog_picture)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getPicture();
                    }
                });

        dialog.show();
    }

    /**
     * 从图库选择图片
     */
    private void getPicture() {
        // 激活系统图库，选择一张图片
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        // Picks from the external images provider, whose content Uri onActivityResult resolves to
        // a file path through the DATA column.
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 开启一个带有返回值的Activity，请求码为INTENT_ACTION_PICTURE
        startActivityForResult(intent, INTENT_ACTION_PICTURE);
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        // The camera writes the full photo to tempPath, which onActivityResult then crops.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Depends on initData having set tempPath; the full photo lands in that file and is
        // cropped from there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(tempPath)));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, INTENT_ACTION_CAREMA);
    }

    /**
     * 打开剪切图片的Activity
     */
    private void openCrop(Uri uri) {
        // 启动系统裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop writes to tempPath through the "output" extra, the same file the crop branch of
        // onActivityResult decodes; for a camera shot, the source and the output are that same
        // file.
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("output", Uri.fromFile(new File(tempPath)));
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 100);
        // The 1:1 ratio together with a 100 by 100 output gives a square avatar 100 pixels wide.
        intent.putExtra("outputY", 100);
        intent.putExtra("scale", true);
        // return-data also asks for the bitmap in the result extras; the result code only requires
        // data to be non-null and then reads the file.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        // 开启一个带有返回值的Activity，请求码为INTENT_ACTION_CROP
        startActivityForResult(intent, INTENT_ACTION_CROP);
    }

    /**
     * 可修改的用户信息类型
     */
    private enum ChangeUserType {
        /**
         * Chooses which field showChangeInfo edits, and with it the validation, the fieldname sent
         * and the arg1 tag.
         */
        USER_NICKNAME, USER_SIGN
    }

    /**
     * Opens an edit dialog filled with the current text. Save validates the text, stores the
     * pending value, posts it and closes the dialog whether or not the check passed, so a rejected
     * value has to be typed again.
     */
    private void showChangeInfo(ChangeUserType type) {
        String content, title, hint;

        if (type == ChangeUserType.USER_NICKNAME) {
            content = tvNickName.getText().toString();
            title = getString(R.string.tpl_change_user_name_title);
            hint = getString(R.string.tpl_input_user_name_hint);
        } else {
            content = tvUserSign.getText().toString();
            title = getString(R.string.tpl_change_user_note_title);
            hint = getString(R.string.tpl_input_user_note_hint);
        }
        View dlgView = View.inflate(this, R.layout.tpl_change_userinfo_dialog,
                null);
        // WRAP_CONTENT params size the dialog to its inflated layout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final Dialog dialog = new Dialog(this, R.style.WhiteDialog);
        dialog.setContentView(dlgView, layoutParams);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_tv_title);
        final EditText etInfo = (EditText) dialog.findViewById(R.id.dialog_ev_info);
        TextView tvHint = (TextView) dialog.findViewById(R.id.dialog_tv_hint);

        tvTitle.setText(title);
        etInfo.setText(content);
        tvHint.setText(hint);

        dialog.findViewById(R.id.dialog_btn_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = etInfo.getText().toString();
                        if (type == ChangeUserType.USER_NICKNAME) {
                            // CheckNameUtil gets the bounds 2 and 10; when the check fails, only a
                            // toast is shown and nothing is sent.
                            if (!CheckNameUtil.checkUserName(content, 2, 10)) {
                                Toast.makeText(EditPageActivity.this, "昵称不合法，昵称需要是2到10个中文或字母的组合!", Toast.LENGTH_LONG).show();
                            } else {
                                // Stored before sending so that handler case 1 can display it on
                                // success; only the nickname path shows the blocking progress
                                // dialog.
                                nickNameContent = content;
                                //显示dialog
                                showDialog();
                                //上传信息
                                JSONObject object = new JSONObject();
                                // The text is sent as Base64 of its bytes in the platform default
                                // charset, which is UTF-8 on Android, with DEFAULT flags that end
                                // the output with a newline; for example, "ab" becomes YWI=
                                // followed by a newline.
                                String EncodedContent = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
                                try {
                                    object.put("userid", userInfoBean.getUserId());
                                    object.put("fieldname", "nickname");
                                    object.put("value", EncodedContent);
                                    object.put("token", new LoginInfoUtil(EditPageActivity.this).getToken());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Message msg = mHandler.obtainMessage();
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("info", "" + object);
                                msg.obj = changeInfoUrl;
                                // arg1 1 is the tag mHandler uses to recognize the nickname reply.
                                msg.arg1 = 1;
                                msg.what = What.MESSAGE_POST_HTML;
                                PostDataThread pdt = new PostDataThread(msg, map, EditPageActivity.this);
                                pdt.start();
                            }
                        } else {
                            // checkLength gets the bounds 0 and 50; a failing check only shows a
                            // toast and sends nothing.
                            if (!CheckNameUtil.checkLength(content, 0, 50)) {
                                Toast.makeText(EditPageActivity.this, "签名可以为中文或者字母组合，长度不能超过50!", Toast.LENGTH_LONG).show();
                            } else {
                                SignContent = content;

                                //上传信息
                                JSONObject object = new JSONObject();
                                String EncodedContent = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
                                try {
                                    object.put("userid", userInfoBean.getUserId());
                                    object.put("fieldname", "usign");
                                    object.put("value", EncodedContent);
                                    object.put("token", new LoginInfoUtil(EditPageActivity.this).getToken());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Message msg = mHandler.obtainMessage();
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("info", "" + object);
                                msg.obj = changeInfoUrl;
                                // arg1 2 tags the signature reply, sent under fieldname usign.
                                msg.arg1 = 2;
                                msg.what = What.MESSAGE_POST_HTML;
                                PostDataThread pdt = new PostDataThread(msg, map, EditPageActivity.this);
                                pdt.start();
                            }
                        }
                        // Runs after either branch, so the dialog closes even when the check
                        // failed.
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * 修改性别
     */
    private void showGerderDialog() {
        // Each of the two rows marks its own check image, closes the dialog and posts sex "1" with
        // arg1 4 or "2" with arg1 5; the gender text changes only when the handler sees success.
        final Dialog dialog = new Dialog(this, R.style.WhiteDialog);
        dialog.setContentView(R.layout.tpl_gender_select_dialog);

        final ImageView ivBoy = (ImageView) dialog
                .findViewById(R.id.dialog_iv_boy);
        final ImageView ivGirl = (ImageView) dialog
                .findViewById(R.id.dialog_iv_girl);

        dialog.findViewById(R.id.rl_boy).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivGirl.setVisibility(View.GONE);
                        ivBoy.setVisibility(View.VISIBLE);
                        dialog.dismiss();

                        //上传信息
                        JSONObject object = new JSONObject();
                        try {
                            object.put("userid", userInfoBean.getUserId());
                            object.put("fieldname", "sex");
                            // "1" is the same code initData shows as 男.
                            object.put("value", "1");
                            object.put("token", new LoginInfoUtil(EditPageActivity.this).getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Message msg = mHandler.obtainMessage();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("info", "" + object);
                        msg.obj = changeInfoUrl;
                        msg.arg1 = 4;
                        msg.what = What.MESSAGE_POST_HTML;
                        PostDataThread pdt = new PostDataThread(msg, map, EditPageActivity.this);
                        pdt.start();
                    }
                });

        dialog.findViewById(R.id.rl_girl).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivGirl.setVisibility(View.VISIBLE);
                        ivBoy.setVisibility(View.GONE);
                        dialog.dismiss();

                        //上传信息
                        JSONObject object = new JSONObject();
                        try {
                            object.put("userid", userInfoBean.getUserId());
                            object.put("fieldname", "sex");
                            object.put("value", "2");
                            object.put("token", new LoginInfoUtil(EditPageActivity.this).getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Message msg = mHandler.obtainMessage();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("info", "" + object);
                        msg.obj = changeInfoUrl;
                        msg.arg1 = 5;
                        msg.what = What.MESSAGE_POST_HTML;
                        PostDataThread pdt = new PostDataThread(msg, map, EditPageActivity.this);
                        pdt.start();
                    }
                });

        dialog.show();
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread. Every post from
     * this screen returns as MESSAGE_POST_HTML, and arg1 tells which edit the reply answers: 1
     * nickname, 2 signature, 3 avatar, 4 male, 5 female. A reply of "success" applies the change;
     * for the nickname, "pass" means the name is taken.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case What.MESSAGE_POST_HTML:
                    //关闭进度条
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    if (msg.arg1 == 1) {
                        String result = (String) msg.obj;
                        if (result.equals("success")) {
                            Log.d("修改用户信息", "修改用户昵称成功!");
                            tvNickName.setText(nickNameContent);

                            userInfoBean.setNickName(nickNameContent);
                            // The new nickname is also saved through LoginInfoUtil.setUserName,
                            // besides the view and the bean.
                            new LoginInfoUtil(EditPageActivity.this).setUserName(nickNameContent);
                        } else if (result.equals("pass")) {
                            Toast.makeText(EditPageActivity.this, "此昵称已经被占用!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户昵称失败!");
                        } else {
                            Toast.makeText(EditPageActivity.this, "修改昵称失败，请稍后重试!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户昵称失败!");
                        }
                    } else if (msg.arg1 == 2) {
                        String result = (String) msg.obj;
                        if (result.equals("success")) {
                            Log.d("修改用户信息", "修改用户签名成功!");
                            tvUserSign.setText(SignContent);

                            userInfoBean.setSign(SignContent);
                        } else {
                            Toast.makeText(EditPageActivity.this, "修改签名失败，请稍后重试!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户签名失败!");
                        }
                    } else if (msg.arg1 == 3) {
                        String result = (String) msg.obj;
                        if (result.equals("success")) {
                            Log.d("修改用户信息", "修改用户头像成功!");
                            // The image shown comes from tempPath, the cropped upload, and only
                            // then is that file copied over picturePath, so the cached avatar
                            // changes only after the server accepted it.
                            ivFigure.setImageDrawable(Drawable.createFromPath(tempPath));
                            //拷贝图片到指定目录
                            copyFile(tempPath, picturePath);
                            //发送广播
                            Intent intent = new Intent();
                            // The broadcast action msg.update.own.icon tells any receivers
                            // registered for it that the avatar changed.
                            intent.setAction("msg.update.own.icon");
                            sendBroadcast(intent);

                        } else {
                            Toast.makeText(EditPageActivity.this, "修改头像失败，请稍后重试!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户头像失败!");
                        }
                    } else if (msg.arg1 == 4) {
                        String result = (String) msg.obj;
                        if (result.equals("success")) {
                            Log.d("修改用户信息", "修改用户性别成功!");
                            tvGender.setText(R.string.tpl_boy);
                            userInfoBean.setSex("男");
                        } else {
                            Toast.makeText(EditPageActivity.this, "修改性别失败，请稍后重试!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户性别失败!");
                        }
                    } else if (msg.arg1 == 5) {
                        String result = (String) msg.obj;
                        if (result.equals("success")) {
                            Log.d("修改用户信息", "修改用户性别成功!");
                            tvGender.setText(R.string.tpl_girl);
                            userInfoBean.setSex("女");
                        } else {
                            Toast.makeText(EditPageActivity.this, "修改性别失败，请稍后重试!", Toast.LENGTH_LONG).show();
                            Log.d("修改用户信息", "修改用户性别失败!");
                        }
                    }

                    break;

                case LOAD_USER_ICON:
                    // Shows the file that loadIcon just wrote to picturePath.
                    ivFigure.setImageURI(Uri.parse(picturePath));
                    break;

                // A connection failure or a timeout closes the progress dialog and shows a toast;
                // the edited value is not applied to the views or the bean.
                case What.MESSAGE_CONNECT_FAILED:
                    //没有联网
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(EditPageActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
                    break;

                case What.MESSAGE_HTTP_TIMEOUT:
                    //请求链接超时
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(EditPageActivity.this, "连接超时,请稍后再试!", Toast.LENGTH_LONG).show();
                    break;

                case What.MESSAGE_GET_USER_FIGURE:
                    //直接更换头像bitmap
                    try {
                        // msg.obj is expected to hold a Bitmap; any other type throws
                        // ClassCastException, which the catch prints.
                        Bitmap bit = (Bitmap) msg.obj;
                        if (bit != null) {
                            ivFigure.setImageBitmap(bit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }

    };


    //对于返回键的监听
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through onClick(btnBack) so it returns the same result as the
        // on-screen button; returning true stops the default handling of the key.
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            onClick(btnBack);
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    //替换头像时调用的手机图片拷贝
    public void copyFile(String oldPath, String newPath) {
        // Copies in chunks of 1444 bytes: a 3000-byte file is read as 1444, 1444 and 112 bytes,
        // and the running total is printed after each read. A missing source does nothing. Any
        // error is printed and swallowed, which can leave the target partly written.
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                // FileOutputStream truncates the target, so the old cached avatar is replaced
                // rather than appended to.
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    //显示修改昵称时的progressDialog
    private void showDialog() {
        // Dismisses any dialog still showing before creating a new one, so pd holds only one. The
        // new dialog cannot be cancelled, so the back key cannot close it, and mHandler dismisses
        // it when the reply arrives.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = CommonDialog.ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
    }

}
