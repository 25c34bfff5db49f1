/*
 * Feeds a sticky-header photo grid from a list of AlbumPicMsgBean items, grouping cells under
 * headers by each bean's section and labelling each header with a date formatted from that item's
 * time. Tapping a picture flips the bean's isSelected flag, redraws its tick and frame at once,
 * updates a running count reported through TextCallback, and adds or removes the picture id in
 * idMap so callers can read which pictures are chosen. Selection lives on the beans themselves, so
 * getView can redraw recycled cells correctly.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetor.guild.bean.AlbumPicMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickyDeletePicsAdapter extends BaseAdapter implements
    StickyGridHeadersSimpleAdapter{
  private LayoutInflater mInflater;
  private List<AlbumPicMsgBean> list;
  private GridView mGridView;
  private Context mcontext;
  /**
   * Stays null until setTextCallback is called; every toggle checks for null before reporting.
   */
  private TextCallback textcallback = null;
  /**
   * Counted only from taps in this adapter: each select adds one and each deselect subtracts one,
   * starting from 0.
   */
  private int selectTotal = 0;
  /**
   * Key and value are both the picture id as a string, so selecting the same id twice still leaves
   * one entry, and deselecting removes it by that key.
   */
  public Map<String, String> idMap = new HashMap<String, String>();
   
  
  public StickyDeletePicsAdapter(Context context, List<AlbumPicMsgBean> list,
      GridView mGridView) {
    this.list = list;
    mInflater = LayoutInflater.from(context);
    this.mGridView = mGridView;
    mcontext = context;
  }

  public int getCount() {
    return list.size();
  }

  public Object getItem(int position) {
    return list.get(position);
  }

  /**
   * The list position doubles as the row id, so ids shift if the list is reordered.
   */
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder mViewHolder;
    // Recycled cells already carry their ViewHolder in the tag, which saves repeated findViewById
    // lookups.
    if (convertView == null) {
      mViewHolder = new ViewHolder();
      convertView = View.inflate(mcontext, R.layout.item_image_grid, null);
      mViewHolder.iv = (ImageView) convertView.findViewById(R.id.image);

      mViewHolder.selected =
          (ImageView) convertView.findViewById(R.id.isselected);
      mViewHolder.text =
          (TextView) convertView.findViewById(R.id.item_image_grid_text);
      convertView.setTag(mViewHolder);
    }
    else {
      mViewHolder = (ViewHolder) convertView.getTag();
    }
    // Declared final so the click listener below can toggle this exact bean.
    final AlbumPicMsgBean bean = list.get(position);
    String url = list.get(position).getPicUrl();
   
    // Shows a loading placeholder, falls back to a default icon on failure, caches in memory and
    // on disk, and decodes as RGB_565, which uses half the memory per pixel of ARGB_8888.
    DisplayImageOptions options =
        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_loading)
            .showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    ImageLoader.getInstance().displayImage(url, mViewHolder.iv,options);
    // The tick and frame must be redrawn from the bean on every bind, because a recycled cell may
    // still show the previous item's state.
    if (bean.isSelected) {
      mViewHolder.selected.setImageResource(R.drawable.icon_data_select);
      mViewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
    } else {
      mViewHolder.selected.setImageResource(-1);
      mViewHolder.text.setBackgroundColor(Color.TRANSPARENT);
    }
    // A new listener is set on each bind so it captures the current bean and holder rather than
    // the item the recycled cell showed before.
    mViewHolder.iv.setOnClickListener(new View.OnClickListener() {
     
      public void onClick(View v) {
        int picId = bean.getPicId();
        // Example: an unselected bean with picId 17 is tapped, so it becomes selected, selectTotal
        // goes from 0 to 1, onListen(1) fires, and "17" is put into idMap; a second tap reverses
        // each step.
        bean.isSelected = !bean.isSelected;
        if (bean.isSelected) {
          mViewHolder.selected.setImageResource(R.drawable.icon_data_select);
          mViewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
          selectTotal++;
          if (textcallback != null)
            textcallback.onListen(selectTotal);
          idMap.put(picId + "", picId + "");
        }
        else if (!bean.isSelected) {
          mViewHolder.selected.setImageResource(-1);
          mViewHolder.text.setBackgroundColor(Color.TRANSPARENT);
          selectTotal--;
          if (textcallback != null)
            textcallback.onListen(selectTotal);
          idMap.remove(picId + "");
        }
      }
    });
    return convertView;
  }

  // 标题Holder
  public static class HeaderViewHolder {
    public TextView mTextView;
  }

  // 内容Holder
  public static class ViewHolder {

    private ImageView iv;
    private ImageView selected;
    private TextView text;
  }

  /**
   * Counts are reported only for taps made after the listener is set.
   */
  public void setTextCallback(TextCallback listener) {
    textcallback = listener;
  }
  

  /** 必须重写这个，获取header的id */
  @Override
  public long getHeaderId(int position) {
    // Items that return the same section share one header in the sticky grid.
    return list.get(position).getSection();
  }

  /** 创建或重复使用一个 header view */
  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    //Reuse
    HeaderViewHolder mHeaderHolder;
    // Header views are recycled through HeaderViewHolder like cells; the label is then set from
    // the time string of the item at position, parsed as a long and formatted as year, month and
    // day.
    if (convertView == null) {
      mHeaderHolder = new HeaderViewHolder();
      convertView = mInflater.inflate(R.layout.photo_header, parent, false);
      mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
      convertView.setTag(mHeaderHolder);
    }
    else {
      mHeaderHolder = (HeaderViewHolder) convertView.getTag();
    }

    // 设置顶部的标示
    mHeaderHolder.mTextView.setText( DateUtil.paserTimeToYMD(
        Long.parseLong(list.get(position).getTime()), "yyyy年MM月dd日"));
    return convertView;
  }
  

  /** 为图片选中的次数设置回调函数的接口类 */
  public static interface TextCallback {

    /**
     * Receives selectTotal after each toggle.
     */
    public void onListen(int count);
  }

  
}
