/*
 * Shared row fields that subclasses override in their constructors; by default a row is enabled,
 * white, left-aligned, size 14, with id -1.
 */
package com.seltetor.freemusic.model;

import android.view.Gravity;

public class ListModelBase {

	public boolean isEnabled = true;
	public String text;
	public long id = -1;
	public int textSize = 14;
	public String textColor = "#FFFFFF";
	public int text_gravity = Gravity.LEFT;
    public boolean is_favorite;
	
	@Override
	public String toString() {
		return "ListModelBase";
	}
}
