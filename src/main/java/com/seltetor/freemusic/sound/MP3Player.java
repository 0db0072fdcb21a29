/*
 * Decodes queued audio files one at a time and plays the decoded PCM through an AudioTrack.
 * Callers queue MusicStreamInfo entries with addStream, and each play call removes the head of the
 * queue. It then builds a MediaExtractor, a MediaCodec and an AudioTrack on that stream through
 * _init and _initDecoder, and pumps samples through them until end of stream, a dispose request or
 * setPlaying(false). Other threads steer the loop only through the volatile pause, disposing and
 * playing flags, which play polls on every pass. The queue is guarded by _stream_syn_obj, and
 * progress and failures are reported to MainActivity.instance.
 */
package com.seltetor.freemusic.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.seltetor.freemusic.MainActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MP3Player {
    final String TAG = MP3Player.class.getSimpleName();

    /**
     * Each constructor call overwrites this, so it refers to the most recently created player.
     */
    public static MP3Player singleton;

    /**
     * Used only in the buffering log line, where f_pos minus this value is printed.
     */
    static final int BUFFER_SIZE = 1000;
    private FileInputStream _file_input_stream;
    private FileChannel _file_channel;
    private MediaExtractor _extractor;
    private MediaFormat _format;
    private MediaCodec _codec;
    private ByteBuffer[] _codecInputBuffers;
    private ByteBuffer[] _codecOutputBuffers;
    private AudioTrack _track;
    private MediaCodec.BufferInfo _info;
    /**
     * Serializes setPlaying and isPlaying; the play loop reads _is_playing directly, relying on it
     * being volatile.
     */
    private Object _is_playing_obj = new Object();
    private volatile boolean _is_playing;
    private volatile boolean _is_disposing;
    private volatile boolean _is_pause;
    private Object _stream_syn_obj = new Object();
    private List<MusicStreamInfo> _streams;
    /**
     * The gain sent to the track is _volume times _mute_val, so muting keeps the chosen volume for
     * when it is lifted.
     */
    private float _volume = 1.0f, _mute_val = 1.0f;


    /**
     * play returns RETRY when a codec call throws mid-stream, ERROR when the decoder could not be
     * set up, and SUCCESS otherwise, including when the queue is empty.
     */
    public final static int PLAY_STATE_SUCCESS = 0, PLAY_STATE_RETRY = 1, PLAY_STATE_ERROR = -1;

    public MP3Player() {
        singleton = this;
        _streams = new ArrayList<>();
    }

    /**
     * Only sets a flag: play sees it at its next loop check, leaves the loop and calls
     * _dispose(true), which clears the flag again.
     */
    public void dispose() {
        _is_disposing = true;
    }

    /**
     * Releases the extractor, codec and track and nulls the codec buffer arrays, so the next _init
     * starts from nothing. With is_all true the queue is also cleared and set to null, after which
     * addStream and clearStream do nothing until _init recreates the list. Any exception is logged
     * and swallowed.
     */
    private void _dispose(boolean is_all) {
        try {
            // The stream and channel references are dropped here, not closed.
            _file_input_stream = null;
            _file_channel = null;

            if (_extractor != null) {
                _extractor.release();
                _extractor = null;
            }
            _format = null;
            if (_codec != null) {
                // stop throws IllegalStateException when the codec is not in a started state; it
                // is caught so that release still runs.
                try {
                    _codec.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                _codec.release();
                _codec = null;
            }
            _codecInputBuffers = null;
            _codecOutputBuffers = null;

            if (_track != null) {
                _track.stop();
                _track.release();
                _track = null;
            }
            if (is_all) {
                if (_streams != null) {
                    _streams.clear();
                    _streams = null;
                }
            }
            _is_disposing = false;
            Log.d(TAG, "disposed!");
        } catch (Exception ex) {
            Log.e(TAG, "MP3Player.dispose error!");
            ex.printStackTrace();
        }
    }

    public void clearStream() {
        synchronized (_stream_syn_obj) {
            if (_streams != null) {
                _streams.clear();
                Log.d(TAG, "clearStream()");
            }
        }
    }

    /**
     * Returns 0 when the queue is null; the size is read without taking the queue lock.
     */
    public int streamLength() {
        try {
            if (_streams != null)
                return _streams.size();
        } catch (Exception ex) {
        }
        return 0;
    }

    public void addStream(MusicStreamInfo stream_info) {
        synchronized (_stream_syn_obj) {
            if (_streams != null) {
                _streams.add(stream_info);
                Log.d(TAG, "addStream(" + stream_info.artist + " - " + stream_info.title);
            }
        }
    }

    /**
     * Rewinds the given stream's channel to 0 and hands its file descriptor to _initDecoder. A
     * null argument falls back to the stream used last time. Returns false if the seek or getFD
     * throws.
     */
    private boolean _init(FileInputStream file_input_stream) {
        boolean result = false;

        if (file_input_stream == null) {
            Log.e(TAG, "init stream null???? ここにはいることあるのか？");
            file_input_stream = _file_input_stream;
        }
        Log.d(TAG, "Mp3PLayer.init");
        // The null fallback above has already copied the old field into the local, because this
        // call nulls _file_input_stream. Passing false keeps the queue intact.
        _dispose(false);

        if (_streams == null) {
            _streams = new ArrayList<MusicStreamInfo>();
        }

        _file_input_stream = file_input_stream;
        _file_channel = file_input_stream.getChannel();

        try {
            _file_channel.position(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
        FileDescriptor file_desc = null;
        try {
            file_desc = _file_input_stream.getFD();
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }

        return _initDecoder(file_desc);
    }

    /**
     * Uses track 0 only: its format supplies the MIME type for the decoder and the sample rate and
     * channel count for the AudioTrack. Returns false if the extractor, the track format or the
     * decoder cannot be obtained. Exceptions from configure, start or the AudioTrack constructor
     * are not caught here and reach play.
     */
    private boolean _initDecoder(FileDescriptor file_desc) {
        boolean result = false;
        try {
            _extractor = new MediaExtractor();
            _extractor.setDataSource(file_desc);
            result = true;
        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
        }

        if (!result) return false;

        try {
            _format = _extractor.getTrackFormat(0);
        } catch (Exception ex0) {
            return false;
        }
        Log.v(TAG, "mp3player.init format=" + _format.toString());
        String mime = _format.getString(MediaFormat.KEY_MIME);

        try {
            _codec = MediaCodec.createDecoderByType(mime);
        } catch (Exception ex1) {
            return false;
        }
        // No surface, no crypto and flags 0 configure the codec as a decoder.
        _codec.configure(_format, null, null, 0);
        _codec.start();
        // These arrays are indexed by the buffer indices that dequeueInputBuffer and
        // dequeueOutputBuffer return in play.
        _codecInputBuffers = _codec.getInputBuffers();
        _codecOutputBuffers = _codec.getOutputBuffers();

        _extractor.selectTrack(0);

        // One channel maps to mono and any other count to stereo; output is 16-bit PCM with an
        // 8000-byte streaming buffer.
        _track = new AudioTrack(AudioManager.STREAM_MUSIC, _format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                _format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                8000, AudioTrack.MODE_STREAM);
        _track.play();
        // Applies the stored volume and mute state to the new track.
        setVolume(_volume);

        _info = new MediaCodec.BufferInfo();

        return true;
    }

    public void setPlaying(boolean flag) {
        synchronized (_is_playing_obj) {
            _is_playing = flag;
        }
    }

    public boolean isPlaying() {
        synchronized (_is_playing_obj) {
            return _is_playing;
        }
    }

    public void pause(boolean flag) {
        _is_pause = flag;
    }

    /**
     * Only takes effect while a track exists; otherwise _volume keeps its old value. Example: val
     * 0.5 while muted sends 0.0 to both channels, and 0.5 once unmuted.
     */
    public void setVolume(float val) {
        if (_track != null) {
            _volume = val;
            float val2 = val * _mute_val;
            _track.setStereoVolume(val2, val2);
        }
    }

    /**
     * The mute factor is stored in any case, but it only reaches the track if one exists.
     */
    public void mute(boolean flag) {
        _mute_val = flag ? 0.0f : 1.0f;
        setVolume(_volume);
    }

    /**
     * Runs on the caller's thread and blocks until the stream ends or is stopped. On an empty
     * queue it does nothing and returns SUCCESS.
     */
    public int play() {
        MusicStreamInfo minfo = null;

        synchronized (_stream_syn_obj) {
            if (_streams != null && _streams.size() > 0) {
                setPlaying(true);
                // The head is removed under the queue lock, so a concurrent addStream or
                // clearStream cannot interleave with it.
                minfo = _streams.remove(0);
            }
        }

        if (minfo != null) {
            // メディアストリームを解析して初期化
            Log.d(TAG, "minfo = " + minfo.artist + " - " + minfo.title);
            boolean init_success = _init(minfo.stream);  // blocking..
            if (init_success == false) {
                setPlaying(false);
                // Null artist and title with -1 tell the activity that nothing is playing.
                MainActivity.instance.setNowPlayMusic(null, null, -1);
                return PLAY_STATE_ERROR;
            }

            MainActivity.instance.setNowPlayMusic(null, minfo.artist + " - " + minfo.title, 100);

            // Clears a dispose request made before this stream started, so it does not end the new
            // stream at once.
            _is_disposing = false;
            boolean inputEos = false;
            boolean outputEos = false;
            long timeoutUs = 1000L;

            setPlaying(true);
            while (!outputEos && !_is_disposing && _is_playing) {
                // For growing files, waits while the channel position is past 98% of the file
                // size, sleeping one second per round and reporting the percentage. Example:
                // position 990 of 1000 gives 0.99, so it waits at 99%; once the size grows to 2000
                // the ratio drops to 0.495 and decoding resumes. Reaching 100% also ends the wait.
                if ((minfo != null) && minfo.is_not_over_file_point) {
                    try {
                        while (((float) _file_channel.position() / (float) _file_channel.size()) > 0.98f && !_is_disposing) {
                            long f_size = _file_channel.size();
                            long f_pos = _file_channel.position();
                            int percent = (int) ((float) _file_channel.position() / (float) _file_channel.size() * 100.0f);
                            if (percent > 100) percent = 100;

                            Log.d(TAG, "buffer:" + percent + "% , " + f_pos + "(" + (f_pos - BUFFER_SIZE) + ") / " + f_size);
                            MainActivity.instance.setNowPlayMusic(null, null, percent);
                            if (percent >= 100)
                                break;
                            SystemClock.sleep(1000);
                        }
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                }

                // input buffer
                int inputBufIndex = -1;
                try {
                    // A 1000 µs timeout keeps each pass short, so the flags are rechecked often.
                    inputBufIndex = _codec.dequeueInputBuffer(timeoutUs);
                } catch (Exception ex0) {
                    Log.e(TAG, "codec.dequeueInputBuffer");
                    ex0.printStackTrace();
                    return PLAY_STATE_RETRY;
                }

                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = _codecInputBuffers[inputBufIndex];

                    int size = _extractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0L;
                    // A negative size means there are no more samples; an empty buffer carrying
                    // END_OF_STREAM is queued so the decoder flushes what it still holds.
                    if (size < 0) {
                        Log.d(TAG, "input EOS.");
                        size = 0;
                        inputEos = true;
                    } else {
                        presentationTimeUs = _extractor.getSampleTime();
                    }

                    try {
                        _codec.queueInputBuffer(inputBufIndex, 0, size, presentationTimeUs, inputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return PLAY_STATE_RETRY;
                    }
                    // Moves to the next sample only after this one was queued, and never after end
                    // of input.
                    if (!inputEos) {
                        _extractor.advance();
                    }
                }

                int res = -1;
                try {
                    res = _codec.dequeueOutputBuffer(_info, timeoutUs);
                } catch (Exception ex0) {
                    Log.e(TAG, "codec.dequeueOutputBuffer");
                    ex0.printStackTrace();
                    return PLAY_STATE_RETRY;
                }

                // 一時停止
                while (_is_pause) {
                    if (_is_disposing) {
                        break;
                    }
                    SystemClock.sleep(10);
                }

                if (res >= 0) {
                    int outputBufIndex = res;
                    ByteBuffer buf = _codecOutputBuffers[outputBufIndex];
                    // Copies _info.size bytes from the buffer's current position, then restores
                    // that position.
                    final byte[] chunk = new byte[_info.size];
                    int orgpos = buf.position();
                    buf.get(chunk);
                    ((Buffer) buf).position(orgpos); // Rewind

                    // In streaming mode this write blocks until the data is queued, which paces
                    // the loop to playback speed.
                    _track.write(chunk, 0, chunk.length);

                    try {
                        _codec.releaseOutputBuffer(outputBufIndex, false);
                    } catch (Exception ex) {
                        Log.e(TAG, "codec.releaseOutputBuffer");
                        ex.printStackTrace();
                        return PLAY_STATE_RETRY;
                    }

                    if ((_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "output eos.");
                        outputEos = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(TAG, "output buffer changed.");
                    _codecOutputBuffers = _codec.getOutputBuffers();
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change is only logged; the AudioTrack keeps the rate and channel
                    // layout chosen at init.
                    MediaFormat f = _codec.getOutputFormat();
                    Log.d(TAG, "output format changed. " + f);
                } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (_is_disposing) {
                        break;
                    }
                }

                // _info keeps the flags of the last dequeued buffer, so this check also ends the
                // loop on passes where no new buffer arrived.
                if ((_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "output eos 2.");
                    break;
                }
            }
            setPlaying(false);
            // Everything, including the queue, is released only on a dispose request; after a
            // normal end the codec and track stay until the next _init releases them.
            if (_is_disposing) {
                _dispose(true);
            }

            return PLAY_STATE_SUCCESS;
        }
        return PLAY_STATE_SUCCESS;
    }
}
