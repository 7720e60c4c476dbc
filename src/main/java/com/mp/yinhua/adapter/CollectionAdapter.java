/*
 * Binds a list of maps to collection_list_item rows for a list view, with each row showing a
 * banner image, a name rendered from HTML and a plain message. Recycled views are reused through a
 * holder stored as the view's tag. Tapping a row records its index in CLICKPOSITION and starts
 * CollectionMoment with that row's ctid, asking the parent activity for a result with request code
 * 111. Each map must hold banner, name, message and ctid values, since all four are read with
 * toString.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.fragment.CollectionMoment;
import com.mp.yinhua.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private ImageLoader imageLoader;

	private Context context;
	public int CLICKPOSITION = 0;

	public CollectionAdapter(Context context, List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// A null or empty list is replaced by a fresh ArrayList, so getCount never meets null; a
		// non-empty list is kept as the same object, so changes made to it elsewhere show after
		// notifyDataSetChanged.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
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
		// The position serves as the id, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and the findViewById lookups happen only for new views; a recycled view brings
		// its holder back through getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.collection_list_item, null);
			holder.collection_list_item_bg = (ImageView) convertView.findViewById(R.id.collection_list_item_bg);
			// darken the banner so the text on top stays readable
			holder.collection_list_item_bg.setColorFilter(Color.parseColor("#40000000"));

			holder.collection_list_item_name = (TextView) convertView.findViewById(R.id.collection_list_item_name);
			holder.collection_list_item_message = (TextView) convertView.findViewById(R.id.collection_list_item_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		imageLoader.loadImage(mList.get(position).get("banner").toString(), holder.collection_list_item_bg, true);
		holder.collection_list_item_name.setText(Html.fromHtml(mList.get(position).get("name").toString()));
		holder.collection_list_item_message.setText(mList.get(position).get("message").toString());

		// A new listener is set on every bind, so a recycled view always opens the row it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CLICKPOSITION = position;
				Intent intent = new Intent(context, CollectionMoment.class);
				// The context must be an Activity that has a parent activity, because the cast and
				// the getParent call below rely on it.
				intent.putExtra("ctid", mList.get(position).get("ctid").toString());
				// started from the parent activity so the result reaches the hosting container
				((Activity) context).getParent().startActivityForResult(intent, 111);
			}
		});
		return convertView;
	}

	/**
	 * Caches the three child views of one row so they are looked up once per inflated view.
	 */
	public final class ViewHolder {
		private ImageView collection_list_item_bg;

		private TextView collection_list_item_name;
		private TextView collection_list_item_message;

	}

}
