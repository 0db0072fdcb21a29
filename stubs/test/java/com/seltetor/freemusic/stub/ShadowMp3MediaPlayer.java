// Stand-in for the device's media framework (test scope): a MediaPlayer that knows the length of
// a file of MPEG audio Layer III frames.
package com.seltetor.freemusic.stub;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Robolectric's ShadowMediaPlayer wants a MediaInfo registered for each data source. For a file
 * descriptor this registers one whose duration is that of the file's frames, counted without
 * moving the descriptor's offset; prepare(), getDuration() and the rest stay Robolectric's.
 */
@Implements(MediaPlayer.class)
public class ShadowMp3MediaPlayer extends ShadowMediaPlayer {

    /** setDataSource(FileDescriptor) comes here too. */
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        Mp3Frames frames = new Mp3Frames(fd, offset, length);
        long us = 0;
        boolean any = false;
        while (frames.next()) {
            us += frames.samples * 1000000L / frames.sampleRate;
            any = true;
        }
        // A file with no frame fails here, at setDataSource; a device's MediaPlayer reports an
        // unreadable file only when it prepares.
        if (!any) throw new IOException("no MPEG audio Layer III frame found");
        DataSource source = DataSource.toDataSource(fd, offset, length);
        addMediaInfo(source, new MediaInfo((int) (us / 1000), 0));
        setDataSource(source);
    }
}
