/*
 * Lists the muted members of a group from the local member database and shows each with an avatar
 * cached on external storage. onCreate runs findViewsById, initialise, setViewsValue and
 * setViewsOnListener in that order. initialise needs the views already found, because it shows or
 * hides the add button. It also fills listMap before setViewsValue attaches the adapter. Only a
 * group admin, as recorded in GroupListDataBase, sees the add button, which opens
 * AddMuteMemActivity. Tapping a row opens ShowUserInfoActivity for that member. A missing avatar
 * shows the default icon and is downloaded in the background for later visits.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.guild.bean.GroupMemBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MuteListActivity extends Activity implements IActivity, View.OnClickListener, AdapterView.OnItemClickListener {

    private Button btnAddMuteMem, btnBack;
    private ListView lvMute;

    private int groupId;
    private GroupListDataBase glDb;
    private GroupMemberDataBase gmDb;
    /**
     * Backing rows for the adapter. Each map holds "name", "bean", "GroupId", "id" and "image";
     * only "image" and "name" are bound to the row views.
     */
    private List<HashMap<String, Object>> listMap;
    private SimpleAdapter adapter;

    private LoginInfoUtil loginInfoUtil;

    private boolean isAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_list);

        findViewsById();
        initialise();
        setViewsValue();
        setViewsOnListener();
    }

    @Override
    public void initialise() {
        // A missing "GroupId" extra gives 0.
        groupId = getIntent().getIntExtra("GroupId", 0);
        loginInfoUtil = new LoginInfoUtil(this);
        gmDb = new GroupMemberDataBase(this);
        glDb = new GroupListDataBase(this);
        // The stored login id must parse as an int, or parseInt throws NumberFormatException and
        // onCreate fails.
        isAdmin = glDb.isAdmin(groupId, Integer.parseInt(loginInfoUtil.getId()));
        listMap = new ArrayList<HashMap<String, Object>>();
        adapter = new SimpleAdapter(this, listMap, R.layout.item_group_mem, new String[]{"image", "name"}, new int[]{R.id.mem_icon, R.id.tvNickname});
        if (isAdmin) {
            btnAddMuteMem.setVisibility(View.VISIBLE);
        } else {
            btnAddMuteMem.setVisibility(View.GONE);
        }
        setValue();
    }

    @Override
    public void findViewsById() {
        btnBack = (Button) findViewById(R.id.back);
        btnAddMuteMem = (Button) findViewById(R.id.add_mute_mem);
        lvMute = (ListView) findViewById(R.id.lv_mute);

    }

    @Override
    public void setViewsValue() {
        lvMute.setAdapter(adapter);

    }

    @Override
    public void setViewsOnListener() {
        btnBack.setOnClickListener(this);
        btnAddMuteMem.setOnClickListener(this);
        lvMute.setOnItemClickListener(this);

    }

    public void setValue() {
        List<GroupMemBean> list = gmDb.queryMutedMemsByGroupId(groupId);
        setListMap(list);
    }

    public void setListMap(List<GroupMemBean> list) {
        // Appends to listMap without clearing it, so each further call adds the same members
        // again.
        for (GroupMemBean bean : list) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", bean.getNickname());
            map.put("bean", bean);
            map.put("GroupId", bean.getGroupId());
            map.put("id", bean.getUserId());

            String figure = bean.getFigure();
            if (figure != null && !figure.equals("")) {
                // Takes the extension from the last dot, for example "b.png" gives ".png". A
                // figure with no dot makes lastIndexOf return -1, and substring then throws.
                String picType = figure.substring(figure.lastIndexOf("."));
                // The cache name is the MD5 of the figure URL plus ".tmp". getPicPath also creates
                // that empty file, and it is removed below.
                String tempPath = getPicPath(EncryptionUtil.md5(figure) + ".tmp");
                if (tempPath != null) {
                    // Swaps ".tmp" for the real extension, so "<md5>.tmp" becomes "<md5>.png" in
                    // the same folder.
                    String figurePath = tempPath.substring(0, tempPath.lastIndexOf(".")) + picType;
                    File f = new File(figurePath);
                    if (!f.exists()) {
                        map.put("image", R.drawable.default_icon);
                        // The row keeps the default icon. The list is not refreshed when the
                        // download ends, so the picture shows on a later load.
                        DownloadIcon(figure, tempPath, figurePath);

                    } else {
                        map.put("image", Uri.parse(figurePath));

                    }
                    File ftemp = new File(tempPath);
                    if (ftemp.exists()) {
                        ftemp.delete();
                    }
                } else {
                    // A null path means external storage is not mounted, so nothing is cached or
                    // downloaded.
                    map.put("image", R.drawable.default_icon);
                }

            } else {
                map.put("image", R.drawable.default_icon);
            }
            listMap.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Decodes the image from the URL on a new thread and writes it as JPEG at quality 100 to
     * tempPath, then renames the file to picPath. The final file therefore holds JPEG data
     * whatever its extension says. Failures are only printed, and there is no retry.
     */
    public void DownloadIcon(final String figureUrl, final String tempPath, final String picPath) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL picUrl = new URL(figureUrl);
                    Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempPath);
                        userIcon.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        File f = new File(tempPath);
                        File newF = new File(picPath);
                        f.renameTo(newF);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Returns a path under <external storage>/<package name>/images/<login id>/, creating the
     * folder and an empty file as side effects. It returns null when external storage is not
     * mounted.
     */
    private String getPicPath(String picName) {
        String picturePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            String thumPicture = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName()
                    + "/images/" + loginInfoUtil.getId();

            File pictureParent = new File(thumPicture);
            File pictureFile = new File(pictureParent, picName);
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
            return null;
        }

        return picturePath;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.add_mute_mem:
                Intent intent = new Intent();
                // Passes the same group on so the add screen mutes members of this group.
                intent.putExtra("GroupId", groupId);
                intent.setClass(this, AddMuteMemActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listMap directly because the adapter shows those rows in the same
        // order.
        GroupMemBean bean = (GroupMemBean) listMap.get(position).get("bean");

        Intent intent = new Intent();
        intent.putExtra("id", bean.getUserId());
        intent.putExtra("GroupId", bean.getGroupId());
        intent.setClass(this, ShowUserInfoActivity.class);
        startActivity(intent);

    }

}
