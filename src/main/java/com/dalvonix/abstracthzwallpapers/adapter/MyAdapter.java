package com.dalvonix.abstracthzwallpapers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.abstracthzwallpapers.R;
import com.dalvonix.abstracthzwallpapers.data.DalvonixCategory;

import java.util.ArrayList;

/**
 * The category list: one group per section tag, one child per source of that section, at the
 * same index in both lists.
 */
public class MyAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<String> tags;
	private ArrayList<ArrayList<DalvonixCategory>> children;

	public MyAdapter(Context context, ArrayList<String> tags,
			ArrayList<ArrayList<DalvonixCategory>> children) {
		this.context = context;
		this.tags = tags;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return tags.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return tags.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorygroup, null);
		}
		TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
		grouptext.setText(tags.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorychild, null);
		}
		// A lone child gets all corners rounded, the first child the top corners, the last child
		// the bottom ones, and middle children none.
		if (children.get(groupPosition).size() == 1) {
			convertView.setBackgroundResource(R.drawable.item_all_radius);
		} else if (childPosition == 0) {
			convertView.setBackgroundResource(R.drawable.item_up_radius);
		} else if (isLastChild) {
			convertView.setBackgroundResource(R.drawable.item_down_radius);
		} else {
			convertView.setBackgroundResource(R.drawable.item_no_radius);
		}
		ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
		TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
		DalvonixCategory ac = children.get(groupPosition).get(childPosition);
		child_text.setText(ac.getTitle());
		if ("Favorites".equals(ac.getTitle())) {
			child_icon.setImageResource(android.R.drawable.star_big_off);
		} else if ("History".equals(ac.getTitle())) {
			child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
		} else {
			child_icon.setImageBitmap(ac.getBitmap());
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
