/*
 * Lets the user choose one or more entries from a list passed in as JSON, and returns the choice
 * to the calling screen as an activity result. initAttr parses the mycollection extra into
 * mapList, which WriteListAdapter renders. The choice is held in the shared ctid string: row
 * clicks edit it, and getView reads it to show or hide each checkmark. Leaving by the back image
 * or the back key returns ctid and name with result code 123, but only when ctid is non-empty.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteList extends Activity {

	private ImageView write_list_back;
	private ListView write_list_listview;
	private WriteListAdapter writeListAdapter;
	
	private List<Map<String,Object>> mapList;
	/**
	 * Comma-terminated list of selected ids, such as "3,7,". It starts as the setCtid extra, so
	 * that extra is expected to be empty or in the same form.
	 */
	private String ctid = "";
	private String name = "";
	
	public WriteList(){
		mapList = new ArrayList<Map<String,Object>>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_list);
		
		initAttr();
		
	}
	
	private void initAttr(){
		
		ctid = this.getIntent().getStringExtra("setCtid");
		String mycollection = this.getIntent().getStringExtra("mycollection");
		// Each element needs ctid, name and banner. A missing key throws, is caught here and ends
		// parsing; entries added before it stay in the list.
		try {
			JSONArray jsonArray = new JSONArray(mycollection);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("ctid", obj.get("ctid"));
				map.put("name", obj.get("name"));
				map.put("banner", obj.get("banner"));
				mapList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		write_list_back = (ImageView) findViewById(R.id.write_list_back);
		write_list_listview = (ListView) findViewById(R.id.write_list_listview);
		writeListAdapter = new WriteListAdapter(this,mapList);
		write_list_listview.setAdapter(writeListAdapter);
		write_list_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same check as onBackPressed: the screen can't be left until at least one id is
				// selected.
				if(ctid.equals("")){
					Toast.makeText(WriteList.this, "请至少选择一个记录集", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(WriteList.this,Write.class);
					intent.putExtra("ctid", ctid);
					intent.putExtra("name", name);
					setResult(123,intent);
					finish();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// the result must be set before finishing, so the default back handling is not used
		if(ctid.equals("")){
			Toast.makeText(WriteList.this, "请至少选择一个记录集", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(WriteList.this,Write.class);
			intent.putExtra("ctid", ctid);
			intent.putExtra("name", name);
			setResult(123,intent);
			finish();
		}
	}
	
	class WriteListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<Map<String,Object>> mList;
		
		public WriteListAdapter(Context context,List<Map<String,Object>> pList){
			mInflater = LayoutInflater.from(context);
			// A null or empty list is replaced by a new one, so in that case the adapter no longer
			// shares the activity's mapList.
			if(pList!=null && pList.size()>0){
				mList = pList;
			}else{
				mList = new ArrayList<Map<String,Object>>();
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
			ViewHolder holder;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.write_list_item, null);
				holder.write_item_photo = (CircularImage) convertView.findViewById(R.id.write_item_photo);
				holder.write_item_name = (TextView) convertView.findViewById(R.id.write_item_name);
				holder.write_item_select = (ImageView) convertView.findViewById(R.id.write_item_select);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The placeholder is set first so that a recycled row doesn't keep the previous row's
			// image while the new one loads.
			holder.write_item_photo.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage("http://app.example/"+mList.get(position).get("banner").toString(), holder.write_item_photo);
			holder.write_item_name.setText(mList.get(position).get("name").toString());
			// Putting a comma in front bounds every id by commas, so id 7 matches in ",3,7," but
			// not in ",3,17,".
			if(("," + ctid).indexOf("," + mList.get(position).get("ctid").toString() + ",") == -1){
				holder.write_item_select.setVisibility(View.GONE);
				// The tag records the state shown here, and the click listener below reads it to
				// decide whether to add or remove the id.
				holder.write_item_select.setTag("0");
			}else{
				holder.write_item_select.setVisibility(View.VISIBLE);
				holder.write_item_select.setTag("1");
			}
			final ViewHolder clickHolder = holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(clickHolder.write_item_select.getTag().toString().equals("1")){
						// Removing 7: ",3,7," with ",7," replaced by "," gives ",3,", and dropping
						// the first character leaves "3,".
						ctid = ("," + ctid).replace("," + mList.get(position).get("ctid").toString() + ",", ",").substring(1);
					}else{
						// Appending keeps the trailing comma: "3," plus 7 gives "3,7,", and an
						// empty ctid gives "7,".
						ctid = ctid + mList.get(position).get("ctid").toString() + ",";
					}
					// Rebinds the visible rows so the checkmarks follow the new ctid.
					WriteListAdapter.this.notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		public final class ViewHolder {
			public CircularImage write_item_photo;
			public TextView write_item_name;
			private ImageView write_item_select;
		}
		
	}
	
	
}
