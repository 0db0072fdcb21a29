/*
 * One queue entry for MP3Player: the open file stream to decode, artist and title for display, and
 * a flag that makes play wait while reading nears the file's current end.
 */
package com.seltetor.freemusic.sound;

import java.io.FileInputStream;

public class MusicStreamInfo {
    public MusicStreamInfo(FileInputStream stream, String artist, String title, boolean is_not_over_file_point) {
        this.stream = stream;
        this.title = title;
        this.artist = artist;
        this.is_not_over_file_point = is_not_over_file_point;
    }
    public FileInputStream stream;
    public long stream_pos;
    public String title;
    public String artist;
    public boolean is_not_over_file_point ;
}
