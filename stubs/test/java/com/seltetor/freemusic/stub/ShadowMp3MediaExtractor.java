// Stand-in for the device's media framework (test scope): a MediaExtractor that reads a file's
// MPEG audio Layer III frames as one audio/mpeg track.
package com.seltetor.freemusic.stub;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes the place of Robolectric's ShadowMediaExtractor. The file may still be growing while it
 * is read: a sample is the next complete frame at the moment it is asked for.
 */
@Implements(MediaExtractor.class)
public class ShadowMp3MediaExtractor {
    private Mp3Frames frames;
    private int sampleRate, channels;
    private boolean selected;
    private long samplesBefore;   // audio samples of the frames before the current one

    /** setDataSource(FileDescriptor) comes here too. */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        frames = new Mp3Frames(fd, offset, length);
        if (!frames.next()) {
            frames = null;
            throw new IOException("no MPEG audio Layer III frame found");
        }
        sampleRate = frames.sampleRate;
        channels = frames.channels;
    }

    @Implementation
    protected int getTrackCount() {
        return frames == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (frames == null || index != 0) throw new IllegalArgumentException("no track " + index);
        // Unlike a device's extractor, this format carries only the MIME type, sample rate and
        // channel count, with no duration or bit rate.
        return MediaFormat.createAudioFormat("audio/mpeg", sampleRate, channels);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (frames == null || index != 0) throw new IllegalArgumentException("no track " + index);
        selected = true;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!current()) return -1;
        if (buffer.capacity() - offset < frames.length) {
            throw new IllegalArgumentException("buffer of " + (buffer.capacity() - offset)
                    + " bytes is too small for a frame of " + frames.length);
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(frames.buf, frames.at, frames.length);
        buffer.flip();
        buffer.position(offset);
        return frames.length;
    }

    @Implementation
    protected long getSampleTime() {
        return current() ? samplesBefore * 1000000L / sampleRate : -1;
    }

    @Implementation
    protected boolean advance() {
        if (!current()) return false;
        samplesBefore += frames.samples;
        return frames.next();
    }

    @Implementation
    protected void release() {
        frames = null;
    }

    /** Whether there is a complete frame to give, looking again if the last look found none. */
    private boolean current() {
        return frames != null && selected && (frames.length > 0 || frames.next());
    }
}
