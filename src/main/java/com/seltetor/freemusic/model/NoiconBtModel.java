/*
 * Row built only from id, text and gravity, at text size 20.
 */
package com.seltetor.freemusic.model;

public class NoiconBtModel extends ListModelBase {

	public NoiconBtModel(long id, String text, int text_gravity) {
		this.id = id;
		this.text = text;
		this.textSize = 20;
		this.text_gravity = text_gravity;
	}
}
