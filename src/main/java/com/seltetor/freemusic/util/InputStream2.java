/*
 * Wraps an InputStream in a BufferedInputStream and lays a BufferedReader over that same buffer.
 * skip and the byte reads go to the buffered stream, and the char read goes to the reader. The
 * reader takes bytes ahead of what it returns, so after a char read the byte reads start past
 * everything the reader has already taken. The InputStreamReader decodes with the platform default
 * charset.
 */
package com.seltetor.freemusic.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class InputStream2 {
    static final String TAG = InputStream2.class.getName();

    InputStream _stream;
    BufferedReader _buf_reader;
    ExecutorService _executor;
    int _timeout;
    Object _buffer;
    int _byteOffset;
    int _byteCount;
    Callable<Integer> _readTask;

    public InputStream2(String context, InputStream stream, int timeout) {
        _init(context, stream, timeout);
    }

    public InputStream2(String context, InputStream stream) {
        // Without an explicit timeout, 2000 is stored.
        _init(context, stream, 2000);
    }

    private void _init(final String title, final InputStream stream, final int timeout) {
        _stream = new BufferedInputStream(stream);
        _timeout = timeout;
        _buf_reader = new BufferedReader(new InputStreamReader(_stream));
    }

    public long skip(long byteCount) throws IOException {
        return _stream.skip(byteCount);
    }

    public int read() throws IOException {
        return _stream.read();
    }

    public int read(char[] buffer, int byteOffset, int byteCount) throws IOException {
        return _buf_reader.read(buffer, byteOffset, byteCount);
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return _stream.read(buffer, byteOffset, byteCount);
    }

    /**
     * Only clears references; the wrapped stream is not closed here, so its owner still has to
     * close it.
     */
    public void close() {
        _buffer = null;
        _buf_reader = null;
        _executor = null;
        _readTask = null;
    }

    /**
     * Gives every thread it creates the same name passed to the constructor.
     */
    class MyThreadFactory implements ThreadFactory {
        private final String name;
        public MyThreadFactory(String name) {
            this.name = name;
        }
        @Override public Thread newThread(Runnable r) {
            return new Thread(r, name);
        }
    }

}
