/*
 * Supplies ListView rows from a list of SettingItem, choosing a layout by each item's mItemType.
 * getItemViewType returns that type, so ListView recycles a row only into rows of the same type,
 * and getView then reuses the Holder kept under R.id.tag_first instead of calling findViewById
 * again. Types 0 and 1 share the category layout, type 2 uses the item layout, and only type 1
 * rows are reported as not enabled.
 */
package com.teltario.utils.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.tuf_detective_2.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListViewAdapter extends BaseAdapter {

	Activity m_activity;
	private LayoutInflater inflater;
	private List<SettingItem> mSettingItemList = new ArrayList<SettingItem>();
	private HolderSwitch holderSwitch;
	private onSettingAdapterUpdaterListener mListener = null;

	public SettingListViewAdapter(LayoutInflater inflater, List<SettingItem> settingItems, Activity context, onSettingAdapterUpdaterListener listener) {
		this.inflater = inflater;
		// Keeps the caller's list itself rather than a copy; getCount and getItem read it on every
		// call.
		this.mSettingItemList = settingItems;
		this.m_activity = context;
		this.mListener = listener;
	}

	boolean isSettingEnable = true;

	/**
	 * Only type 1 is disabled; types 0, 2 and any other value fall back to BaseAdapter, which
	 * reports true.
	 */
	@Override
	public boolean isEnabled(int position) {

		SettingItem settingItem = (SettingItem) getItem(position);

		// Category headers (type 1) are not selectable
		if (settingItem.mItemType == 1) {

			return false;

		} else if (settingItem.mItemType == 0) {
			return super.isEnabled(position);

		} else {

			return super.isEnabled(position);
		}

	}

	@Override
	public int getCount() {
		return mSettingItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSettingItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		SettingItem settingItem = (SettingItem) getItem(position);

		// Returned unchanged, so every mItemType must lie in 0 to 2, the range implied by
		// getViewTypeCount returning 3.
		return settingItem.mItemType;
	}

	@Override
	public int getViewTypeCount() {

		// Item types 0, 1 and 2

		return 3;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View view = convertView;
		SettingItem settingItem = (SettingItem) getItem(position);

		switch (settingItem.mItemType) {

		case 0:
		// Both types inflate the category layout; a recycled convertView came from a row of the
		// same type, so its tag_first tag already holds a Holder.
		case 1: {
			Holder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.setting_listview_category, parent, false);

				holder = new Holder();
				holder.textView_title = (TextView) view.findViewById(R.id.textvTitle);
				holder.imageView_Icon = (ImageView) view.findViewById(R.id.imgvIcon);
				view.setTag(R.id.tag_first, holder);
			} else {
				holder = (Holder) view.getTag(R.id.tag_first);
			}

			holder.textView_title.setText(settingItem.mItemTitle);
			holder.imageView_Icon.setImageResource(settingItem.mItemIcon);

		}
			break;

		case 2: {
			Holder holder = null;
			if (view == null) {
				if (settingItem.mItemType == 2) {
					view = inflater.inflate(R.layout.setting_listview_item, parent, false);
				}

				holder = new Holder();
				holder.textView_title = (TextView) view.findViewById(R.id.textvTitle);
				holder.imageView_Icon = (ImageView) view.findViewById(R.id.imgvIcon);
				view.setTag(R.id.tag_first, holder);
			} else {
				holder = (Holder) view.getTag(R.id.tag_first);
			}

			holder.textView_title.setText(settingItem.mItemTitle);
			holder.imageView_Icon.setImageResource(settingItem.mItemIcon);

		}
			break;
		}
		// Set after the switch on new and recycled views alike, so the tag always names the
		// current item.
		view.setTag(R.id.tag_second, settingItem.mItemTitle);

		return view;
	}

	/**
	 * Child views of a row, cached as the row's tag_first tag so lookups happen only when the row
	 * is inflated.
	 */
	public static class Holder {
		TextView textView_title;
		ImageView imageView_Icon;
	}

	static class HolderSwitch {
		TextView textView_title;
		ImageView imageView_Icon;
		Switch switchbtn;
	}

	/**
	 * Implemented by the caller and handed to the constructor, which keeps it in mListener.
	 */
	public interface onSettingAdapterUpdaterListener {
		public void onSettingAdapterUpdate();
	}

}
