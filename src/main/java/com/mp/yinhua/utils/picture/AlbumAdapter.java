/*
 * Grid adapter over image maps from AlbumActivity. An item whose path is "0" is drawn as a camera
 * tile that stores a new target path in AlbumActivity.cameraPath and launches the camera through
 * the host activity with request code 0. Every other item shows a placeholder, loads its thumbnail
 * through ImageLoader, and toggles its own map in MyApplication.mSelectedImage on tap, with a
 * selected icon and a dark overlay while chosen. Row views are recycled through ViewHolder, so
 * every bind resets the state it sets.
 */
package com.mp.yinhua.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends BaseAdapter {
	
	private ImageLoader imageLoader;
	private LayoutInflater mInflater;  
	private Activity activity;
	/**
	 * Held by reference, not copied, so it is the caller's own list unless that list was null or
	 * empty.
	 */
	public List<Map<String, Object>> mList;
	
	public AlbumAdapter(Activity activity, List<Map<String, Object>> plist) {  
		this.mInflater = LayoutInflater.from(activity);
		this.imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		this.activity = activity;
		
		// A null or empty list is replaced by a fresh empty one, so getCount returns 0 instead of
		// failing.
		if(plist != null && plist.size()>0){  
            this.mList = plist;  
        }else{  
            this.mList = new ArrayList<Map<String, Object>>();  
        }  
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		ViewHolder holder = null;
		
		if(convertView == null){
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.album_grid_item, null);
			holder.album_grid_item_image = (ImageView)convertView.findViewById(R.id.album_grid_item_image);
			holder.album_grid_item_select = (ImageButton)convertView.findViewById(R.id.album_grid_item_select);
			holder.album_grid_item_camera = (ImageView)convertView.findViewById(R.id.album_grid_item_camera);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Only the camera placeholder has path "0"; scanned images carry real file paths.
		if(mList.get(position).get("path").equals("0")){
			holder.album_grid_item_camera.setVisibility(View.VISIBLE);
			holder.album_grid_item_camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // Uses the same naming as AlbumActivity's direct camera launch, so the result
			        // is handled by the same request-code-0 branch in the host activity.
			        File file = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACH + "/", String.valueOf(System.currentTimeMillis()) + ".jpg");
			        AlbumActivity.cameraPath = file.getPath(); 
			        Uri imageUri = Uri.fromFile(file);
			        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			        activity.startActivityForResult(openCameraIntent, 0);
				}
			});

		}else{
			// These resets are needed because a recycled row may still show another image, its
			// selection icon or its overlay.
			holder.album_grid_item_camera.setVisibility(View.GONE);
			holder.album_grid_item_image.setImageResource(R.drawable.album_empty);
			holder.album_grid_item_select.setImageResource(R.drawable.album_selecte);
			
			imageLoader.loadImage(mList.get(position).get("path").toString(), holder.album_grid_item_image, false);
			holder.album_grid_item_image.setColorFilter(null);
			// The selection check uses the item's own map object, so the selected look follows the
			// map wherever it appears in the grid.
			if(MyApplication.mSelectedImage.contains(mList.get(position))){
				holder.album_grid_item_select.setImageResource(R.drawable.album_selected);
				holder.album_grid_item_image.setColorFilter(Color.parseColor("#77000000"));
			}
			
			// Captured as final so the click listener can update this row's views; a new listener
			// is attached on every bind, replacing the old one.
			final ViewHolder holder1 = holder;
			holder.album_grid_item_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles membership and the visuals together, so the grid matches the
					// selection without being refreshed.
					if(MyApplication.mSelectedImage.contains(mList.get(position))){
						MyApplication.mSelectedImage.remove(mList.get(position));
						holder1.album_grid_item_select.setImageResource(R.drawable.album_selecte);
						holder1.album_grid_item_image.setColorFilter(null);
					}else{
						MyApplication.mSelectedImage.add(mList.get(position));
						holder1.album_grid_item_select.setImageResource(R.drawable.album_selected);
						holder1.album_grid_item_image.setColorFilter(Color.parseColor("#77000000"));
					}

				}
			});
		}
		return convertView;
	}

	public final class ViewHolder {  
		ImageView album_grid_item_image;  
		ImageView album_grid_item_camera;
		ImageButton album_grid_item_select;
    } 
}
