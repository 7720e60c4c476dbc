/*
 * Lists the folders AlbumActivity found, parsed from the "childArray" JSON extra into string maps.
 * Each row shows the folder's cover thumbnail and "name (count)". Tapping a row returns its ppath
 * and pname with result code 5 and closes. The cancel text closes without setting a result.
 */
package com.mp.yinhua.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListActivity extends Activity{
	
	private TextView album_list_cancel;
	private ListView album_list_listview;
	
	/**
	 * One map per folder with path (cover image), ppath, pname and pcount, in childArray order, so
	 * "所有图片" comes first.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	
	private ImageLoader imageLoader;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list);
		
		imageLoader = ImageLoader.getInstance(); 
		album_list_listview = (ListView) findViewById(R.id.album_list_listview);
		album_list_cancel = (TextView) findViewById(R.id.album_list_cancel);
		
		album_list_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// On a JSONException the loop stops and the entries parsed so far are still shown;
		// getString turns the numeric pcount of the first entry into text.
		try {
			JSONArray cArray = new JSONArray(getIntent().getStringExtra("childArray"));
			for(int i=0; i<cArray.length(); i++){
				JSONObject cjson = cArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("path", cjson.getString("path"));
				map.put("ppath", cjson.getString("ppath"));
				map.put("pname", cjson.getString("pname"));
				map.put("pcount", cjson.getString("pcount"));
				mList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ChildListAdapter childListAdapter = new ChildListAdapter();
		album_list_listview.setAdapter(childListAdapter);
	}
	
	class ChildListAdapter extends BaseAdapter{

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
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(AlbumListActivity.this).inflate(R.layout.album_list_item, null);
				holder.album_list_item_image = (ImageView)convertView.findViewById(R.id.album_list_item_image);
				holder.album_list_item_text = (TextView)convertView.findViewById(R.id.album_list_item_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// The placeholder is set before the async load so a recycled row never shows its
			// previous folder's cover.
			holder.album_list_item_image.setImageResource(R.drawable.album_list_empty);
			imageLoader.loadImage(mList.get(position).get("path"), holder.album_list_item_image, false);
			// For example pname "DCIM" and pcount "12" display as "DCIM (12)".
			holder.album_list_item_text.setText(mList.get(position).get("pname") + " ("
					+ mList.get(position).get("pcount") + ")");
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AlbumListActivity.this, AlbumActivity.class);
					intent.putExtra("ppath", mList.get(position).get("ppath"));
					intent.putExtra("pname", mList.get(position).get("pname"));
					// Result code 5 is not RESULT_CANCELED, so AlbumActivity's request-5 branch
					// reads ppath and pname from this intent.
					setResult(5, intent);
					finish();
				}
			});
			
			return convertView;
		}
		
		public final class ViewHolder{
			ImageView album_list_item_image;
			TextView album_list_item_text;
		}
	}
 }
