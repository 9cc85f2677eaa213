package com.dalvonix.abstracthzwallpapers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonix.abstracthzwallpapers.R;

import java.util.ArrayList;

/**
 * The gallery strip of the category view: one item per section tag.
 */
public class MyGalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> tags;

	public MyGalleryAdapter(Context context, ArrayList<String> tags) {
		this.context = context;
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gallery_item, null);
		}
		TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
		grouptext.setText(tags.get(position));
		return convertView;
	}
}
