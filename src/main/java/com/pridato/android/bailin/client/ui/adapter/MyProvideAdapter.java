/*
 * Holds a static list of provides shared by every instance and shows each one as a row with name,
 * description and a thumbnail read from a cache folder on external storage. Constructing an
 * adapter sets the static cache path and creates the folder if needed. deleteProvide also builds
 * paths from that static value, so an adapter must have been constructed before it runs.
 * Thumbnails are matched to cache files by the last path segment of the thumbnail URL, and getView
 * only reads the cache.
 */
package com.pridato.android.bailin.client.ui.adapter;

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

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.parcelableBeans.Provide;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MyProvideAdapter extends BaseAdapter{
	
	private static final String TAG = MyProvideAdapter.class.getSimpleName();
	private LayoutInflater mInflater;

	private Context mContext;
	
	private static LinkedList<Provide> myProvides = new LinkedList<Provide>();

	private String CACHE_PROVIDE_FOLDER = "/com.pridato.cache/image/provides/";
	/**
	 * Set by the constructor rather than at class load; static methods that build file paths
	 * depend on it.
	 */
	private static String SD_CACHE_PROVIDE_FOLDER;
	
	public MyProvideAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SD_CACHE_PROVIDE_FOLDER = Environment.getExternalStorageDirectory().toString() + CACHE_PROVIDE_FOLDER;
		File sdRequestFolder = new File(SD_CACHE_PROVIDE_FOLDER);
    	if(!sdRequestFolder.exists()) sdRequestFolder.mkdirs();
	}
	
	/**
	 * Each element goes to the head in turn, so the batch ends up reversed and ahead of existing
	 * items: adding [a, b] to [x] gives [b, a, x]. A null or empty list changes nothing.
	 */
	public static void addMyProvideList(List<Provide> provides) {
		if(provides != null && provides.size() > 0) {
			for(int i = 0, size = provides.size(); i < size; i++) {
				myProvides.addFirst(provides.get(i));
			}
		}
	}
	
	/**
	 * Unlike the batch method, this appends at the tail; null is ignored.
	 */
	public static void addMyProvide(Provide provide) {
		if(provide != null) {
			myProvides.add(provide);
		}
	}
	
	public static void deleteProvide(int provideId) {
		String thumfilename = null;
		// Only the first provide with this id is removed, and the loop breaks at once, so the size
		// captured before removal is never used on the shortened list.
		for(int i = 0, size = myProvides.size(); i < size; i++) {
			Provide provide = myProvides.get(i);
			if(provide.id == provideId) {
				thumfilename = provide.thumbnailUrl;
				myProvides.remove(i);
				break;
			}
		}
		
		// An unknown id or a provide without a thumbnail has no cached file to delete.
		int index = thumfilename == null ? -1 : thumfilename.lastIndexOf("/");
		if(index != -1) {
			// The cache file is named after the URL's last segment; for example a/b/p12.jpg maps
			// to p12.jpg inside the cache folder.
			thumfilename = SD_CACHE_PROVIDE_FOLDER + thumfilename.substring(index + 1);
			File originmage = new File(thumfilename);
			// A file that is not there is ignored, and the result of delete is not checked.
			if(originmage.exists()) originmage.delete();
		}
	}
	
	public static int getProvideNumber() {
		return myProvides.size();
	}

	@Override
	public int getCount() {
		return myProvides.size();
	}

	@Override
	public Object getItem(int position) {
		return myProvides.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_provide_row, null);
			ProvideListViewItemHolder holder = new ProvideListViewItemHolder(convertView);
			convertView.setTag(holder);
		}
		
        ProvideListViewItemHolder holder = (ProvideListViewItemHolder)convertView.getTag();
        
        Provide provide = myProvides.get(position);
        mContext.getResources();
        
        TextView nameTV = holder.getNameTV();       
        nameTV.setText(provide.name);        
        
        TextView descriptionTV = holder.getDescriptionTV();
        descriptionTV.setText(provide.description);        
        
        ImageView provideIV = holder.getProvideIV();
        String thumUrl = provide.thumbnailUrl;
                               
        Log.e(TAG, "thumbnailUrl: " + thumUrl);
        
        String filename = null;      
    	// Uses the same last-segment rule as deleteProvide to find the cached file; a null URL or
    	// one without a slash gives no file and falls through to the empty image.
    	int index = thumUrl == null ? -1 : thumUrl.lastIndexOf("/");
    	if(index != -1) {
    				
			filename = SD_CACHE_PROVIDE_FOLDER + thumUrl.substring(index + 1);					
		}
    	
    	File file = filename == null ? null : new File(filename);
    	if(file != null && file.exists())  {
			
    		// Decodes the full file on every bind, with no scaling and no in-memory cache.
    		Bitmap bitmap = BitmapFactory.decodeFile(filename);
			provideIV.setImageBitmap(bitmap); 
			
		} else {
			// No cached thumbnail: a recycled row shows none rather than another provide's.
			provideIV.setImageDrawable(null);
		}
        
        return convertView;
	}

}
