/*
 * Holds one drawer entry: string resource ids for its icon text and title, a tag that selectItem
 * switches on, and a notice flag that starts false and is the only field that can change.
 */
package com.seltetor.freemusic.model;

public class DrawerItem {
	private int _iconStringId;
	private int _titleStringId;
	private int _tag;
	private boolean _noticeIco;

	public DrawerItem(int iconStringId, int titleStringId, int tag) {
		_iconStringId = iconStringId;
		_titleStringId = titleStringId;
		_tag = tag;
	}

	public int getIconStringId() {
		return _iconStringId;
	}

	public int getTitleStringId() {
		return _titleStringId;
	}

	public int getTag() {
		return _tag;
	}

	public boolean isNoticeIco() {
		return _noticeIco;
	}

	public void setNoticeIco(boolean flag) {
		_noticeIco = flag;
	}
}
