/*
 * Row that carries an arbitrary user_data object along with its id, text and gravity, at text size
 * 20.
 */
package com.seltetor.freemusic.model;

public class MoreBtModel extends ListModelBase {

	public Object user_data;

	public MoreBtModel(long id, String text, int text_gravity, Object user_data) {
		this.id = id;
		this.text = text;
		this.textSize = 20;
		this.text_gravity = text_gravity;
		this.user_data = user_data;
	}
}
