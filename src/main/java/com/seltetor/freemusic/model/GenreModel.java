/*
 * Genre list row that also carries an image URL and parent id, with text size 20.
 */
package com.seltetor.freemusic.model;

public class GenreModel extends ListModelBase {

	public String image_url;
    public long parentid=0;
	
	public GenreModel() {
		this.textSize = 20;
	}
}
