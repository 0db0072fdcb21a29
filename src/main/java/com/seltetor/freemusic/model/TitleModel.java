/*
 * Header row that cannot be selected because isEnabled is false; the default color is fixed unless
 * a size and color are passed.
 */
package com.seltetor.freemusic.model;

public class TitleModel extends ListModelBase {

	public TitleModel(String text) {
		this.text = text;
		isEnabled = false;
		textColor = "#FFDD00DD";
	}
	
	public TitleModel(String text, int textsize, String color) {
		this.text = text;
		isEnabled = false;
		this.textSize = textsize;
		this.textColor = color;
	}
}
