/*
 * Holds the user's provides in a static, process-wide list and shows each one's name, description
 * and a thumbnail read from a cache folder on external storage. Thumbnails are found by the last
 * path segment of thumbnailUrl. Nothing here downloads them, so getView shows an image only when
 * the file already exists. The static folder path is set only in the constructor, so deleteProvide
 * needs an adapter to have been built first before it can find the cached file.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MyProvideAdapter extends BaseAdapter {
    private static final String TAG = MyProvideAdapter.class.getSimpleName();

    /**
     * Static and shared by every adapter instance; the static mutators change it without
     * refreshing any list view.
     */
    private static LinkedList<Provide> myProvides = new LinkedList<Provide>(); // shared data
    private LayoutInflater mInflater;
    /**
     * Full path of the thumbnail cache: the external storage root plus CACHE_PROVIDE_FOLDER. It
     * ends in a slash so a file name can be appended directly.
     */
    private static String SD_CACHE_PROVIDE_FOLDER; // SD中存放provide缩略图的路径

    private Context mContext;
    private String CACHE_PROVIDE_FOLDER = "/com.pridato.cache/image/provides/";

    public MyProvideAdapter(Context c) {
        this.mContext = c;
        this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MyProvideAdapter.SD_CACHE_PROVIDE_FOLDER = Environment.getExternalStorageDirectory()
                .toString()
                + this.CACHE_PROVIDE_FOLDER;
        File file = new File(MyProvideAdapter.SD_CACHE_PROVIDE_FOLDER);
        // The result of mkdirs is not checked; if the folder is missing, getView finds no file and
        // shows no thumbnail.
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * 在list最前面加多个对象
     * 
     * @param myProvide
     */
    public static void addMyProvideList(List<Provide> myProvide) {
        if (myProvide == null || myProvide.size() <= 0)
            return;

        int len = myProvide.size();
        // Each element goes to the front in turn, so the input order is reversed. For example, [a,
        // b, c] ends up as c, b, a ahead of the existing items.
        for (int i = 0; i < len; i++) {
            MyProvideAdapter.myProvides.addFirst(myProvide.get(i));
        }
    }

    /**
     * 在list最后面加一个对象
     * 
     * @param myProvide
     */
    public static void addMyProvide(Provide myProvide) {
        if (myProvide == null) {
            return;
        }
        MyProvideAdapter.myProvides.add(myProvide);
    }

    /**
     * Removes the first provide whose id is proid. If that provide had a thumbnailUrl, it also
     * deletes the cached file named after the part after the URL's last '/'. For example,
     * "img/p12.jpg" deletes SD_CACHE_PROVIDE_FOLDER + "p12.jpg". A URL without '/' leaves the
     * cache untouched.
     */
    public static void deleteProvide(int proid) {
        int len = MyProvideAdapter.myProvides.size();
        String thumbnailurl = null;
        for (int i = 0; i < len; i++) {
            Provide provide = MyProvideAdapter.myProvides.get(i);
            if (provide.id == proid) {
                thumbnailurl = provide.thumbnailUrl;
                // The break right after the remove keeps the loop from reading past the list that
                // len no longer describes.
                MyProvideAdapter.myProvides.remove(i);
                break;
            }
        }
        // 未找到或没有缩略图时无需删除缓存文件
        if (thumbnailurl == null) {
            return;
        }
        int index = thumbnailurl.lastIndexOf("/");
        if (index != -1) {
            String filename = MyProvideAdapter.SD_CACHE_PROVIDE_FOLDER
                    + thumbnailurl.substring(index + 1);
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }
        }

    }

    public static int getProvideNumber() {
        return MyProvideAdapter.myProvides.size();
    }

    @Override
    public int getCount() {
        return MyProvideAdapter.myProvides.size();
    }

    @Override
    public Object getItem(int position) {
        return MyProvideAdapter.myProvides.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not tied to a particular provide.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProvideListViewItemHolder holder = null;

        if (convertView == null) {
            /* 从listview_provide_row.xml中实例化一个View */
            convertView = mInflater.inflate(R.layout.listview_provide_row, null);
            holder = new ProvideListViewItemHolder(convertView);
            convertView.setTag(holder);
        }

        holder = (ProvideListViewItemHolder)convertView.getTag();
        Provide provide = MyProvideAdapter.myProvides.get(position);
        mContext.getResources();

        TextView tv_name = holder.getNameTV();
        tv_name.setText(provide.name);

        TextView tv_desc = holder.getDescriptionTV();
        tv_desc.setText(provide.description);

        ImageView imgV = holder.getProvideIV();
        String thumbnailUrl = provide.thumbnailUrl;
        Log.e(TAG, "thumbnailUrl: " + thumbnailUrl);

        String filename = null;
        // Builds the file name the same way deleteProvide does, so the file deleted there is the
        // one shown here. A null URL or one without '/' gives no file name.
        int index = (thumbnailUrl == null) ? -1 : thumbnailUrl.lastIndexOf("/");
        if (index != -1) {
            filename = MyProvideAdapter.SD_CACHE_PROVIDE_FOLDER
                    + thumbnailUrl.substring(index + 1);
        }
        File file = (filename == null) ? null : new File(filename);
        if (file != null && file.exists()) {
            // Decodes the whole file each time the row is bound. If decoding fails, the bitmap is
            // null and the ImageView shows nothing.
            Bitmap bmp = BitmapFactory.decodeFile(filename);
            imgV.setImageBitmap(bmp);
        } else {
            // No cached thumbnail: a recycled row shows none rather than another provide's.
            imgV.setImageDrawable(null);
        }

        return convertView;
    }
}
