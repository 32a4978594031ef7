/*
 * Backs an expandable monitor list in which group titles come from a list and each title keys a
 * list of MonitorInfo readings in a map. Group rows show the title, a background picked by
 * position 0, 1 or 2, and an arrow rotated when expanded. Child rows are bound by matching the
 * group title against the voltage, temperature and fan speed strings. Each reading is drawn white
 * within its limits and yellow outside them, and sentinel values show as N/A. One adapter-wide
 * unit flag, flipped by the toggle in the first temperature row, drives every temperature row and
 * triggers a full redraw.
 */
package com.teltario.utils.ExpandableListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.control.MonitorInfo;
import com.teltario.tuf_detective_2.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter {
	// data info
	private List<String> mListGroupData;
	/**
	 * Keyed by group title. Every title in mListGroupData needs an entry here, or getChildrenCount
	 * and getChild fail on the null lookup.
	 */
	private HashMap<String, List<MonitorInfo>> mListDataChild;
	/**
	 * Shared by all temperature rows: false shows Celsius, true converts to Fahrenheit.
	 */
	private boolean mIsDegreeF = false;

	private Context mContext;
	/**
	 * Each holds the last reading bound for its section and is overwritten on every getChildView
	 * call.
	 */
	private MonitorInfo childTextT;
	private MonitorInfo childTextF;
	private MonitorInfo childTextV;

	/**
	 * Keeps a child row's views in the view tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvUnit;
		ImageView ivIcon;
		ToggleButton tbtnTempUnit;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public ExpandableAdapter(Context context, List<String> listDataGroup,
			HashMap<String, List<MonitorInfo>> listChildData) {
		this.mContext = context;
		this.mListGroupData = listDataGroup;
		this.mListDataChild = listChildData;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// With no recycled row, a new one is inflated and its holder is stored as the tag, which
		// the else branch reads back.
		if (convertView == null) {

			holder = new ViewHolder();

			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.child_layout, null);

			holder.tvTitle = (TextView) convertView.findViewById(R.id.expandable_child_title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.expandable_child_content);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.expandable_child_unit);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.expandable_child_icon);
			holder.tbtnTempUnit = (ToggleButton) convertView.findViewById(R.id.mbtnChangeTempUnit);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled toggle shows the current unit; its old listener is dropped first so that
		// syncing it changes nothing.
		holder.tbtnTempUnit.setOnCheckedChangeListener(null);
		holder.tbtnTempUnit.setChecked(mIsDegreeF);
		holder.tbtnTempUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Because the flag is adapter-wide, notifyDataSetChanged rebinds all visible rows,
				// and each temperature row re-reads mIsDegreeF.
				mIsDegreeF = isChecked;
				notifyDataSetChanged();
			}
		});

		// The section is picked by comparing the title with string resources, so titles must match
		// them exactly. A title matching none leaves the recycled row's contents as they were.
		if (getGroup(groupPosition).equals(mContext.getString(R.string.voltage))) {
			// Reads group index 0, not groupPosition, so the voltage group must come first. The
			// temperature and fan branches likewise use fixed indexes 1 and 2.
			childTextV = (MonitorInfo) getChild(0, childPosition);

			// Visibility is reset on every bind because a recycled row may come from the
			// temperature toggle row.
			holder.tbtnTempUnit.setVisibility(View.GONE);
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.tvUnit.setVisibility(View.VISIBLE);

			holder.tvUnit.setText("v");
			holder.tvTitle.setText(childTextV.getName());

			// Written as negated checks, so a NaN value, which fails every comparison, lands in
			// the yellow branch.
			if (!(childTextV.getValue() <= childTextV.getMaxLimit()) || !(childTextV.getValue() >= childTextV.getMinLimit())) {
				holder.tvContent.setText(String.valueOf(childTextV.getValue()));
				holder.ivIcon.setImageResource(R.drawable.bullet_point_y);
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.yellow));
			} else {
				holder.tvContent.setText(String.valueOf(childTextV.getValue()));
				// In the in-range branch only, a value equal to Float.MIN_VALUE, the smallest
				// positive float, is shown as N/A instead of its number.
				if (childTextV.getValue() == Float.MIN_VALUE)
					holder.tvContent.setText("N/A");
				holder.ivIcon.setImageResource(R.drawable.bullet_point_w);
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.white));
			}

		} else if (getGroup(groupPosition).equals(mContext.getString(R.string.temperature))) {
			childTextT = (MonitorInfo) getChild(1, childPosition);
			// The first temperature row holds the unit toggle only
			if (childPosition == 0) {
				// INVISIBLE rather than GONE keeps these views' space in the layout, and they are
				// still filled in below.
				holder.ivIcon.setVisibility(View.INVISIBLE);
				holder.tvTitle.setVisibility(View.INVISIBLE);
				holder.tvContent.setVisibility(View.INVISIBLE);
				holder.tbtnTempUnit.setVisibility(View.VISIBLE);
				holder.tvUnit.setVisibility(View.INVISIBLE);
			} else {
				holder.tvUnit.setVisibility(View.VISIBLE);
				holder.tbtnTempUnit.setVisibility(View.GONE);
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.ivIcon.setVisibility(View.VISIBLE);
			}
			holder.tvTitle.setText(childTextT.getName());
			holder.tvContent.setText(String.valueOf(childTextT.getValue()));
			// Celsius text and colors are set first, then overwritten when mIsDegreeF is true.
			holder.tvUnit.setText("°C");
			if ((childTextT.getValue() <= childTextT.getMaxLimit()) && (childTextT.getValue() >= childTextT.getMinLimit())) {
				holder.ivIcon.setImageResource(R.drawable.bullet_point_w);
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				holder.ivIcon.setImageResource(R.drawable.bullet_point_y);
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.yellow));
			}

			if (mIsDegreeF) {
				holder.tvUnit.setText("°F");
				// For example, 25 °C gives 25*9/5+32 = 77.0 °F. The limits are converted the same
				// way, so the range test compares values in one unit.
				float curF = (((childTextT.getValue()) * 9) / 5) + 32;
				float minF = (((childTextT.getMinLimit()) * 9) / 5) + 32;
				float maxF = (((childTextT.getMaxLimit()) * 9) / 5) + 32;

				holder.tvContent.setText(String.format("%.1f", curF));
				if ((curF <= maxF) && (curF >= minF)) {
					holder.ivIcon.setImageResource(R.drawable.bullet_point_w);
					holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.white));
					holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
					holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.white));
				} else {
					holder.ivIcon.setImageResource(R.drawable.bullet_point_y);
					holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.yellow));
					holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.yellow));
					holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.yellow));
				}
			}
			double minCurrentValue = -40;
			// Runs last, so N/A overrides both units. The -40 floor applies to the raw Celsius
			// value, so -41 shows N/A while -40 shows its number. The colors chosen above stay as
			// set.
			if ((childTextT.getValue() == Float.MIN_VALUE) || (childTextT.getValue() < minCurrentValue))
				holder.tvContent.setText("N/A");
		} else if (getGroup(groupPosition).equals(mContext.getString(R.string.fanspeed))) {
			childTextF = (MonitorInfo) getChild(2, childPosition);

			holder.tbtnTempUnit.setVisibility(View.GONE);
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.tvUnit.setVisibility(View.VISIBLE);

			holder.tvUnit.setText(mContext.getString(R.string.rpm));
			holder.tvTitle.setText(childTextF.getName());
			holder.tvContent.setText(String.valueOf(childTextF.getValue()));

			// A reading of 0 or Float.MIN_VALUE stays white even below the minimum limit, for
			// example 0 RPM with a minimum of 500.
			if (((childTextF.getValue() <= childTextF.getMaxLimit()) && (childTextF.getValue() >= childTextF.getMinLimit()))
					|| (childTextF.getValue() == Float.MIN_VALUE) || (childTextF.getValue() == 0)) {
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.white));
				// A fan with no reading or at 0 RPM shows N/A in white rather than a warning.
				if ((childTextF.getValue() == Float.MIN_VALUE) || (childTextF.getValue() == 0))
					holder.tvContent.setText("N/A");
				holder.ivIcon.setImageResource(R.drawable.bullet_point_w);
			} else {
				holder.ivIcon.setImageResource(R.drawable.bullet_point_y);
				holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.yellow));
				holder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.yellow));
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Looks up the group's title in the map and returns the size of that title's list.
		return this.mListDataChild.get(this.mListGroupData.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mListGroupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.mListGroupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.group_layout, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.group_tv);
		lblListHeader.setText(headerTitle);

		ImageView ivArrow = (ImageView) convertView
				.findViewById(R.id.expandable_group_arrow);

		ImageView ivGroupBg = (ImageView) convertView
				.findViewById(R.id.expandable_group_bg);

		// Positions above 2 set no background, so a recycled header keeps the image it had.
		if (groupPosition == 0) {
			ivGroupBg.setImageResource(R.drawable.monitor_voltage_btn);
		} else if (groupPosition == 1) {
			ivGroupBg.setImageResource(R.drawable.monitor_temperature_btn);
		} else if (groupPosition == 2) {
			ivGroupBg.setImageResource(R.drawable.monitor_fanspeed_btn);
		}

		if (isExpanded == false) {
			ivArrow.setImageResource(R.drawable.monitor_list_btn);
		} else {
			// An expanded header gets a copy of the arrow bitmap rotated 90 degrees by a Matrix. A
			// new bitmap is created on every bind.
			Bitmap bitmapOrg = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.monitor_list_btn)).getBitmap();

			ivArrow.setImageBitmap(bitmapOrg);

			// Rotate the arrow to show the expanded state
			Matrix matrixRotate = new Matrix();
			matrixRotate.setRotate(90);

			bitmapOrg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrixRotate, true);

			ivArrow.setImageBitmap(bitmapOrg);
		}
		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Uses the same title-keyed lookup as getChildrenCount. getChildView passes a fixed group
		// index for each section.
		return this.mListDataChild.get(this.mListGroupData.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, in line with hasStableIds returning false.
		return childPosition;
	}
}
