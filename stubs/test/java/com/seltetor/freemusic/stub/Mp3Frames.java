// Stand-in for the device's media framework (test scope): finds the MPEG audio Layer III frames
// of a file for ShadowMp3MediaExtractor and ShadowMp3MediaPlayer.
package com.seltetor.freemusic.stub;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Walks the frames of a file that may still be growing. Reads are positional only, so the offset
 * the file descriptor shares with the app's streams never moves.
 */
final class Mp3Frames {
    private static final int[] RATES = {44100, 48000, 32000};
    private static final int[] KBITS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBITS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final FileChannel channel;
    private final long end;
    private long from;          // where the next frame is looked for
    private boolean synced;     // a frame starting exactly at 'from' needs no confirmation

    /** The current frame: buf[at, at + length). length is 0 when there is none. */
    final byte[] buf = new byte[4096];
    int at, length, sampleRate, channels, samples;

    Mp3Frames(FileDescriptor fd, long offset, long size) {
        // Not closed: closing it would close the app's descriptor.
        channel = new FileInputStream(fd).getChannel();
        from = offset;
        end = size > Long.MAX_VALUE - offset ? Long.MAX_VALUE : offset + size;
    }

    /**
     * Finds the first complete frame at or after the end of the current one. False when none is
     * complete at the moment; a later call looks again, as the file may have grown.
     */
    boolean next() {
        length = 0;
        long p = from;
        while (true) {
            int n = read(p);
            boolean eof = n < buf.length;
            int i = 0;
            for (; i + 4 <= n; i++) {
                int len = frameLength(i);
                if (len == 0) continue;
                if (i + len + 4 > n && !eof) break;   // read again from this header
                if (i + len > n) return false;         // not all written yet
                boolean confirm = !(synced && p + i == from) && i + len + 4 <= n;
                if (confirm && (frameLength(i + len) == 0 || rate(i + len) != rate(i))) continue;
                at = i;
                length = len;
                sampleRate = rate(i);
                channels = ((buf[i + 3] >> 6) & 3) == 3 ? 1 : 2;
                samples = ((buf[i + 1] >> 3) & 3) == 3 ? 1152 : 576;
                from = p + i + len;
                synced = true;
                return true;
            }
            if (eof && i + 4 > n) return false;
            p += i;
        }
    }

    /** Fills buf from position p as far as the file (now) goes. */
    private int read(long p) {
        int n = 0;
        try {
            ByteBuffer b = ByteBuffer.wrap(buf, 0, (int) Math.min(buf.length, Math.max(0, end - p)));
            int r;
            while (b.hasRemaining() && (r = channel.read(b, p + n)) > 0) n += r;
        } catch (IOException e) {
            // Read as the end of the data.
        }
        return n;
    }

    /** The length of the MPEG-1/2/2.5 Layer III frame whose header is at buf[i], or 0. */
    private int frameLength(int i) {
        int b1 = buf[i + 1] & 0xFF, b2 = buf[i + 2] & 0xFF;
        int version = (b1 >> 3) & 3, bitrate = b2 >> 4;
        if ((buf[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || ((b1 >> 1) & 3) != 1
                || bitrate == 0 || bitrate == 15 || ((b2 >> 2) & 3) == 3) {
            return 0;
        }
        int bps = (version == 3 ? KBITS_V1 : KBITS_V2)[bitrate] * 1000;
        return (version == 3 ? 144 : 72) * bps / rate(i) + ((b2 >> 1) & 1);
    }

    private int rate(int i) {
        int version = (buf[i + 1] >> 3) & 3;
        return RATES[(buf[i + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }
}
