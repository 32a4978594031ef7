/*
 * Data for one settings list row: its row type, icon resource id and title.
 */
package com.teltario.utils.listview;

public class SettingItem {

	public int mItemType;
	public int mItemIcon;
	public String mItemTitle;

	public SettingItem(int type, int itemIcon, String title) {
		this.mItemType = type;
		this.mItemIcon = itemIcon;
		this.mItemTitle = title;
	}

	/**
	 * Leaves mItemIcon at its default 0.
	 */
	public SettingItem(int type, String title) {
		this.mItemType = type;
		this.mItemTitle = title;
	}

}
