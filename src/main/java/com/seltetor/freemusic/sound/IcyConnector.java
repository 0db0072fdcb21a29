/*
 * Streams MP3 audio into an MP3Player, either live from an Icecast/SHOUTcast server or by
 * replaying songs already saved in the cache table, and keeps one active instance in a static
 * field guarded by _singleton_syn_obj. play() disposes any previous instance, publishes the new
 * one, then starts an io thread and a player thread that both run while _is_active is set. In live
 * mode the io thread writes each song's audio to a cache file and hands the player a
 * FileInputStream on that same file once enough bytes have arrived, starting a new file whenever
 * the stream title changes. The player thread drives MP3Player.play() and reacts to its retry and
 * error states by moving through the playlist, reconnecting or stopping. _dispose clears the
 * singleton and _is_active, and each thread raises its own end flag so stopSync can wait for both.
 */
package com.seltetor.freemusic.sound;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.util.InputStream2;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * IcecastストリームからデータをGETしてきて、MP3Playerに引き渡す。MP3Playerはバッファから読みだしたデータをハードウェアで再生する。
 * このクラスはこれらすべてのスレッドを管理し、同期を取る。
 * {@link #play(long, String, boolean, boolean)} にて始動する。
 * ファイルキャッシュ機能も持っている。
 *
 */
public class IcyConnector {
	static final String TAG = IcyConnector.class.getSimpleName();
	/**
	 * Station whose cache rows _load_cache and insert_cache_info use; unlike _nowplay_station_id
	 * it keeps its value after _dispose.
	 */
	private long _current_station_id = -1;
	/**
	 * Reported by playingStationID and reset to -1 by _dispose, so isPlaying turns false once this
	 * instance is torn down.
	 */
	private long _nowplay_station_id = -1;
	private boolean _is_pause;
	private boolean _use_cache;
	private boolean _is_rec;
	public boolean isFailed;
	/**
	 * Negative status codes. GET_HEADER_FAILED is passed as the progress argument of
	 * setNowPlayMusic when the server response has no icy-metaint header.
	 */
	public static final int GET_STREAM_URL_FAILED = -1;
	public static final int MP3_INIT_FAILED = -2;
	public static final int GET_HEADER_FAILED = -3;

	private MP3Player _mp3player;
	private String _url;
	/**
	 * Loop condition of both worker threads and of every wait loop in _load_cache and
	 * _connect_thread; volatile because _dispose clears it from another thread.
	 */
	private volatile boolean _is_active;
	private Thread _thread_player;
	private Thread _thread_io;

	/**
	 * 0 means play the cache in order; playlist_prev and playlist_next set -1 or +1, and
	 * _load_cache applies the value once and resets it to 0.
	 */
	private int _next_prev_index;
	/**
	 * Each is set as the last step of its thread's run(), so stopSync knows when both threads have
	 * finished.
	 */
	private volatile boolean _is_end_player_thread;
	private volatile boolean _is_end_io_thread;

	private static IcyConnector _singleton;
	private static Object _singleton_syn_obj = new Object();
	static final String[] PROHIBITED_SYMBOLS = { "\\", "/", ":", "*", "?", "'", "\"", "<", ">", "!" };

	/**
	 * In cache mode the URL argument is not kept and _url stays null, since songs come from cache
	 * files; each connector owns a new MP3Player.
	 */
	public IcyConnector(long station_id, String uri_arg, boolean use_cache, boolean is_rec) {
		_current_station_id = station_id;
		_nowplay_station_id = station_id;
		_use_cache = use_cache;
		_is_rec = is_rec;

		if (_use_cache) {
			Log.d(TAG, "IcyConnector(station_id=" + station_id + ", use_cache=true)");
		} else {
			_url = uri_arg;
			Log.d(TAG, "IcyConnector(host=" + _url + ")");
		}
		_mp3player = new MP3Player();
	}

	/**
	 * Icecastへの接続を行う
	 */
	public static void play(long station_id, String uri_arg, boolean use_cache, boolean is_rec) {
		// The old instance is disposed first so its threads see _is_active false, and the new one
		// is published under the lock before its threads start, so static calls made from those
		// threads find it.
		_stop();
		IcyConnector con = new IcyConnector(station_id, uri_arg, use_cache, is_rec);
		synchronized (IcyConnector._singleton_syn_obj) {
			_singleton = con;
		}
		con._connect();
	}

	/**
	 * 現在もうPauseが発動されているかの判定を行う。
	 */
	public static boolean isPause() {
		synchronized (IcyConnector._singleton_syn_obj) {
			return _singleton == null ? false : _singleton._is_pause;
		}
	}

	/**
	 * Pauseを発動します。
	 */
	public static void pause() {
		// Cache playback is paused, but a live stream is only muted: the io thread keeps reading
		// the socket, so the connection keeps receiving data.
		synchronized (IcyConnector._singleton_syn_obj) {
			if (_singleton != null) {
				_singleton._is_pause = true;
				if (_singleton._use_cache)
					_singleton._mp3player.pause(true);
				else
					_singleton._mp3player.mute(true);
			}
		}
	}

	/**
	 * Pauseを解除します。
	 */
	public static void resume() {
		synchronized (IcyConnector._singleton_syn_obj) {
			if (IcyConnector._singleton != null) {
				_singleton._is_pause = false;
				if (_singleton._use_cache)
					_singleton._mp3player.pause(false);
				else
					_singleton._mp3player.mute(false);
			}
		}
	}

	/**
	 * 録音するかチェックします
	 */
	public static boolean isRec() {
		synchronized (_singleton_syn_obj) {
			return IcyConnector._singleton == null ? false : _singleton._is_rec;
		}
	}

	/**
	 * 録音するかどうか設定します
	 */
	public static void setRec(boolean flag) {
		synchronized (_singleton_syn_obj) {
			if (IcyConnector._singleton != null)
				_singleton._is_rec = flag;
		}
	}

	/**
	 * 切断処理を行います。このメソッド内でwhileで回って切断が正常に行われているかを確認しています。
	 */
	static public void stopSync() {
		// The instance is captured before stop() clears the singleton, so its end flags can still
		// be polled afterwards; the wait sleeps in 100 ms steps with no time limit.
		IcyConnector tmp;
		synchronized (IcyConnector._singleton_syn_obj) {
			tmp = IcyConnector._singleton;
		}
		stop();
		if (tmp != null) {
			while (!(tmp._is_end_io_thread && tmp._is_end_player_thread))
				SystemClock.sleep(100);
		}
		Log.d(TAG, "stopSync end.");
	}

	public static void stop() {
		stop(true);
	}

	/**
	 * Passing false keeps the activity's play info, which the cache-free restart in the player
	 * thread does not need to clear before calling play again.
	 */
	public static void stop(boolean clearPlayInfo) {
		if (clearPlayInfo)
			MainActivity.instance.clearPlayInfo();
		_stop();
	}

	private static void _stop() {
		if (_singleton != null)
			_singleton._dispose();
	}

	/**
	 * Pairs a socket with a buffered reader and the parsed response headers. If getInputStream
	 * throws, the exception is only printed, so reader may be null and isActive stays false.
	 */
	static class IcySocket {
		public Socket socket;
		public InputStream2 reader;
		public Map<String, String> header;
		public boolean isActive;
		public IcySocket(Socket _socket) {
			try {
				socket = _socket;
				reader = new InputStream2("IcySocket", socket.getInputStream(), 10000);
				header = new HashMap<String, String>();
				isActive = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Clears every field after closing, so a closed IcySocket cannot be reused.
		 */
		public void close() {
			try {
				if (socket != null) socket.close();
				if (reader != null) reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
			reader = null;
			header = null;
			isActive = false;
		}
	}

	/**
	 * 接続を実行し、WebSocketを取得する
	 * 
	 * @param uri_arg
	 *            接続URL
	 * @return 情報取得に成功すればWebSocketが返る 失敗すればnull
	 */
	private static IcySocket _getSocket(String uri_arg) {
		// Each pass opens a new plain TCP socket to the URL's host (port 80 when the URL gives
		// none) and sends a raw request; a Location header closes it and repeats with the new URL.
		// After ten redirects, or on any exception, the result is null.
		IcySocket socket = null;
		try {
			// Locationが変わっているときがあるので、10回まで再接続を試みる
			for (int i = 0; i < 10; i++) {
				URL host_obj = new URL(uri_arg);
				String host = host_obj.getHost();
				String path = host_obj.getPath();
				path = path.equals("") ? "/" : path;
				if (host_obj.getQuery() != null)
					path += "?" + host_obj.getQuery();
				int port = host_obj.getPort();
				if (port == -1)
					port = 80;
				socket = new IcySocket(new Socket(host, port));

				// ヘッダ送信要求
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.socket.getOutputStream()));
				writer.write("GET " + path + " HTTP/1.1\r\n");
				writer.write("Host: " + host + "\r\n");
				// Icy-MetaData: 1 asks the server to insert a metadata block every icy-metaint
				// audio bytes, which is the layout _connect_thread reads.
				writer.write("Icy-MetaData: 1\r\n");
				writer.write("Connection: Close\r\n");
				writer.write("User-Agent: WinampMPEG/2.7\r\n");
				writer.write("Cache-Control: no-cache\r\n");
				writer.write("\r\n");
				writer.flush();
				long start = System.currentTimeMillis();
				socket.header = _getHeader(socket.reader);
				Log.d(TAG,
						"IcyConnector._getHeader " + (System.currentTimeMillis() - start) + "msec "
								+ uri_arg);

				if (socket.header != null) {
					if (socket.header.containsKey("Location")) {
						Log.d(TAG, "Location change!");
						uri_arg = socket.header.get("Location");
						socket.close();
						continue;
					} else
						return socket;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (socket != null) socket.close();
		}
		return null;
	}

	/**
	 * Socketのヘッダ部分を取得し、連想配列として返す
	 * 
	 * @param reader
	 *            Socketの入力リーダ
	 * @return mapで格納されたヘッダ情報が返る
	 * @throws Exception
	 *             ソケットの読み込みエラー
	 */
	private static Map<String, String> _getHeader(InputStream2 reader) throws Exception {
		// Reads one byte at a time until the blank line ending the headers. End of stream returns
		// an empty map because parsing happens only after the loop, and more than 1000 header
		// characters throws IOException.
		Map<String, String> map = new HashMap<String, String>();
		StringBuilder str = new StringBuilder();
		for (;;) {
			int _val = reader.read();
			if (_val == -1) return map;
			char val = (char) _val;
			str.append(val);
			if (str.length() > 5) {
				if (str.substring(str.length() - 4, str.length()).equals("\r\n\r\n"))
					break;
			}
			if (str.length() > 1000) throw new IOException();
		}
		// Lines without a colon, such as the status line, are skipped. Keys keep the server's
		// case, so later lookups like "Location" are case sensitive, and a repeated key keeps its
		// last value; "icy-metaint: 16000" becomes key icy-metaint, value 16000.
		String[] arr = str.toString().replace("\r\n", "\n").replace("\r", "\n").split("\n");
		for (int i = 0; i < arr.length; i++) {
			String item = arr[i];
			int index;
			if ((index = item.indexOf(":")) != -1) {
				String key = item.substring(0, index);
				String val = item.substring(index + 1, item.length());
				if (val.length() > 0 && val.substring(0, 1).equals(" "))
					val = val.substring(1, val.length());
				map.put(key, val);
			}
		}
		return map;
	}

	/**
	 * Socketのメタ部分を取得し、連想配列として返す
	 * 
	 * @param stream
	 *            Socketの入力ストリーム
	 * @param meta_size
	 *            Metaの長さ
	 * @return Metaなら連想配列のMap Metaが存在しなければnull
	 * @throws Exception
	 *             ソケットの読み込みエラー
	 */
	private Map<String, String> _getMeta(InputStream2 stream, int meta_size) throws Exception {
		// A size of 0 returns null, so the caller keeps its previous metadata; end of stream
		// before meta_size bytes also returns null.
		Map<String, String> map = null;
		if (meta_size != 0) {
			byte[] meta_buffer = new byte[meta_size];
			StringBuilder meta_str = new StringBuilder();
			int read_total = 0;

			for (;;) {
				int len = meta_size - read_total;
				if (len <= 0) break;
				Log.d(TAG, "[H]" + (meta_size - read_total));
				int read_size = stream.read(meta_buffer, read_total, len);
				if (read_size == -1) return map;
				read_total += read_size;
			}
			meta_str.append(new String(meta_buffer, 0, read_total, "UTF-8"));
			map = new HashMap<String, String>();
			Log.d(TAG, "[META]=" + meta_str);
			// The block is split on ';' and each part must match key='value'; "StreamTitle='A -
			// B';StreamUrl='';" yields StreamTitle=A - B and StreamUrl as an empty string, while
			// trailing padding after the last ';' matches nothing.
			String[] arr = meta_str.toString().split(";");

			Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
			for (int i = 0; i < arr.length; i++) {
				Matcher m = p.matcher(arr[i]);
				if (m.find()) {
					Log.d(TAG, m.group(1) + ", " + m.group(2));
					map.put(m.group(1), m.group(2));
				}
			}
		}
		return map;
	}

	/**
	 * BUF_SIZE caps each socket read. PLAY_BUF_SIZE is the number of bytes a new cache file must
	 * exceed before it is handed to the player.
	 */
	final int BUF_SIZE = 8192;
	final int PLAY_BUF_SIZE = 10000;
	private void _connect() {
		_is_active = true;
		//
		// ストリームの送信を受け付け、バッファに送るスレッド
		// ソケットから取得する場合と、キャッシュを再生する場合とで2つの入口がある
		//
		_thread_io = new Thread("IcyConnector.io") {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
				if (_use_cache)
					_load_cache();
				else
					_connect_thread();
				IcyConnector.this._is_end_io_thread = true;
			}
		};
		//
		// ストリームを処理するスレッド
		//
		_thread_player = new Thread("IcyConnector.player") {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
				MP3Player mp3player = IcyConnector.this._mp3player;
				// On a retry state, cache playback advances with playlist_next, while a live
				// stream is stopped and restarted with the same station and settings; that restart
				// disposes this instance, so the loop breaks. The error state stops playback and
				// ends the thread.
				while (IcyConnector.this._is_active) {
					int state = mp3player.play();
					if (state == MP3Player.PLAY_STATE_RETRY) {// next play
						boolean is_find = false;
						long station_id = -1;
						String uri_arg = null;
						boolean use_cache = false;
						boolean is_rec = false;
						synchronized (IcyConnector._singleton_syn_obj) {
							if (IcyConnector._singleton != null) {
								is_find = true;
								// The station id comes from this instance, while the URL and flags
								// come from whatever instance is the singleton at that moment.
								station_id = IcyConnector.this._current_station_id;
								uri_arg = _singleton._url;
								use_cache = _singleton._use_cache;
								is_rec = _singleton._is_rec;
							}
						}
						if (!is_find)
							continue;
						if (use_cache) {
						    IcyConnector.playlist_next();
						    continue;
						}
						IcyConnector.stop();
						IcyConnector.play(station_id, uri_arg, use_cache, is_rec);
						break;
					} else if (state == MP3Player.PLAY_STATE_ERROR) {// terminated
						IcyConnector.stop();
						break;
					}
				}
				IcyConnector.this._is_end_player_thread = true;
			}
		};
		_thread_io.start();
		_thread_player.start();
	}

	/**
	 * 曲のスライダーとステータスを表示する
	 */
	private void _setDisplayInfo(int progress, String msg) {
		// Does nothing once the instance is disposed, so a finishing thread cannot overwrite the
		// display of a newer connection.
		if (_is_active)
			MainActivity.instance.setNowPlayMusic(null, msg, progress);
	}

	/**
	 * clearStream drops the queued song and setPlaying(false) ends the wait loops in _load_cache,
	 * so the io thread moves on at once; resume also lifts any pause so the next song is heard.
	 */
	public static void playlist_prev() {
		synchronized (_singleton_syn_obj) {
		    if (_singleton != null) {
		        _singleton._mp3player.clearStream();
		        resume();
		        _singleton._mp3player.setPlaying(false);
		        // -1 combined with the step back at the end of _load_cache moves back from the
		        // current song. playlist_next uses +1.
		        _singleton._next_prev_index = -1;
		    }
		}
	}

    /**
     * Unlike playlist_prev the queued stream is not cleared here; setPlaying(false) alone ends
     * _load_cache's waits.
     */
    public static void playlist_next() {
        synchronized (_singleton_syn_obj) {
            if (_singleton != null) {
                resume();
                _singleton._mp3player.setPlaying(false);
                _singleton._next_prev_index = +1;
            }
        }
    }

	/**
	 * キャッシュ済みの曲を順番に再生する
	 */
	private boolean _load_cache() {
		// Plays cached songs of the current station in table order, one row per pass, queries rows
		// with LIMIT offset,1 and shows the zero-based position as position/count.
		MP3Player mp3player = _mp3player;
		long data_count;
		MainApplication _application = MainApplication.getInstance();
		GeneralDatabase database = new GeneralDatabase(_application);
		SQLiteDatabase db = database.getWritableDatabase();
		// The song count is read once, so rows added or removed later do not change the wrap point
		// or the count shown.
		data_count = GeneralDatabase.get_count(db,
				"SELECT count(*) FROM cache WHERE station_id=? AND length != 0",
				new String[] {
					String.valueOf(_current_station_id)
				});
		db.close();
		int offset = 0;
		while (_is_active) {
			Log.d(TAG, "loop start");
			db = new GeneralDatabase(_application).getWritableDatabase();
			Cursor cur = db.rawQuery(
					"SELECT * FROM cache WHERE station_id=? AND length != 0 LIMIT ?,1",
					new String[] {
							String.valueOf(_current_station_id),
							String.valueOf(offset++)
					});
			long id = -1;
			String title = "untitled";
			String artist = "unknown";
			while (cur.moveToNext()) {
				id = cur.getLong(cur.getColumnIndex("id"));
				title = cur.getString(cur.getColumnIndex("title"));
				artist = cur.getString(cur.getColumnIndex("artist"));
			}
			cur.close();
		    db.close();
			// No row at this offset. The loop starts again from the first row after a second.
			if (id < 0) {
				Log.e(TAG, "cache error!!");
				offset = 0;
				SystemClock.sleep(1000);
				continue;
			}

			Log.d(TAG, "next queue.. offset=" + (offset - 1) + " cache.id=" + id + " artist=" + artist + " title=" + title);
			MainActivity.instance.setPlayInfoB2((offset - 1) + "/" + data_count);

			// offset already points at the next row; with 5 songs, playing offset 4 leaves offset
			// 5, which wraps to 0.
			if (offset >= data_count)
				offset = 0;

			FileInputStream file_input_stream;
			try {
				file_input_stream = new FileInputStream(
						GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(id));
			} catch (Exception e) {
				Log.e(TAG, "cache file_input_stream error!!");
				// A missing cache file skips to the next offset without waiting.
				continue;
			}
			mp3player.clearStream();
			mp3player.addStream(new MusicStreamInfo(file_input_stream, artist, title, false));
			Log.d(TAG, "MP3.dequeu stream stop..");
			// First waits until the player has taken the queued stream, then until it finishes
			// playing it; either wait ends early when the instance is disposed.
			while (mp3player.streamLength() > 0 && _is_active) {
				try { SystemClock.sleep(1); } catch (Exception e) {};
			}
			Log.d(TAG, "MP3.isPlaing stop.. streamLength=" + mp3player.streamLength());
			while (mp3player.isPlaying() && _is_active) {
				try { SystemClock.sleep(1); } catch (Exception e) {};
			}
			Log.d(TAG, "MP3.isPlaying done... offset=" + offset + " , _next_prev_index=" + _next_prev_index);

			synchronized (this) {
				if (_next_prev_index != 0) {
					// offset has already moved one past the song that just ended, so it is stepped
					// back to that song and then shifted by _next_prev_index. For example, offset
					// 4 with +1 gives 4, and with -1 gives 2. An offset of 0 after a wrap steps
					// back to the last song. The result is clamped at 0, and past the last song
					// it wraps to the first.
					offset = (offset == 0) ? (int) data_count - 1 : offset - 1;
					offset += _next_prev_index;
					offset = offset < 0 ? 0 : (offset >= data_count ? 0 : offset);
					_next_prev_index = 0;
				}
			}
			Log.d(TAG, "loop restart offset=" + offset);
		}
		Log.d(TAG, "loop end");
		return true;
	}

	/**
	 * コネクションを張り、MP3のByteDataを取得して、MP3Playerに流し込む
	 */
	private boolean _connect_thread() {
		// The outer loop reconnects after any exception; the inner loop repeats one cycle per
		// metadata interval: read icy_metaint audio bytes into the cache file, start the player
		// when enough has arrived, then read the metadata block.
		MP3Player mp3player = _mp3player;
		String current_fileName = null;
		String current_cache_id = null;
		BufferedOutputStream bw = null;
		FileInputStream file_input_stream = null;
		FileChannel file_channel = null;
		boolean is_player_init = false;
		MusicStreamInfo music_stream_info = null;
		Map<String, String> meta_data = new HashMap<String, String>();
		// Starting with a title means the first pass of the inner loop always creates a cache file
		// and record.
		meta_data.put("StreamTitle", "unknown - untitled"); // Default Value

		while (_is_active) {
			IcySocket _socket = null;
			try {
				_socket = _getSocket(_url);
				if (_socket == null) throw new IOException();
				// Without icy-metaint the audio and metadata cannot be separated, so playback is
				// stopped instead of retried.
				if (!_socket.header.containsKey("icy-metaint")) {
					_socket.close();
					MainActivity.instance.setNowPlayMusic(null, null, GET_HEADER_FAILED);
					MainActivity.stop();
					return false;
				}
				int icy_metaint = Integer.parseInt(_socket.header.get("icy-metaint"));

				_setDisplayInfo(10, meta_data.get("StreamTitle"));
				byte[] buffer = new byte[BUF_SIZE];
				while (_is_active) {
					//
					// 同一ファイル名判定
					// 曲が変わったか再接続した場合は、あたらしくキャッシュファイルを作る
					//
					if (meta_data != null) {
						String current_artist = "unknown";
						String current_title = "untitled";
						if (meta_data.containsKey("StreamTitle")) {
							String streamTitle = meta_data.get("StreamTitle");
							// "Foo - Bar" gives artist Foo and title Bar; a title with no " - " or
							// starting with one keeps unknown and untitled.
							int index = streamTitle.indexOf(" - ");
							if (index > 0) {
								current_artist = streamTitle.substring(0, index);
								current_title = streamTitle.substring(index + 3,
										streamTitle.length());
							}
						}
						StringBuilder _fileName = new StringBuilder();
						if (meta_data.containsKey("StreamTitle"))
							_fileName.append(meta_data.get("StreamTitle"));
						if (_fileName.length() == 0) _fileName.append("untitled");

						// A new file starts when the title changes or after a reconnect. On
						// reconnect the previous cache id is kept, so the same record's file is
						// reopened rather than a new record inserted.
						if (meta_data.containsKey("reconnect")
								|| !_fileName.toString().equals(current_fileName)) {
							current_fileName = _fileName.toString();
							if (bw != null) {
								bw.close();
								bw = null;
							}
							if (file_channel != null) {
								file_channel = null;
							}
							// The finished song's record is updated through its reading stream
							// before that stream reference is dropped.
							if (file_input_stream != null) {
								GeneralDatabase.update_music_info(
										current_cache_id,
										file_input_stream,
										_execIsRec(_is_rec));
								file_input_stream = null;
							}
							if (music_stream_info != null)
								music_stream_info.is_not_over_file_point = false;

							if (!meta_data.containsKey("reconnect")) {
								current_cache_id = GeneralDatabase.insert_cache_info(
										_current_station_id,
										current_title,
										current_artist,
										_execIsRec(_is_rec));
								if (current_cache_id == null)
									Log.d(TAG, "current_cache_id is null!");
							}
							meta_data.remove("reconnect");

							Log.d(TAG,
									"current_fileName = " + current_fileName
											+ " , current_cache_id=" + current_cache_id);

							String path = GeneralDatabase.getCachePath() + current_cache_id;
							// 1分以上経過している古いキャッシュファイルが残っていたら削除する
							if (new File(path).exists()
							        && new File(path).lastModified() + 1000 * 60 < new Date().getTime()) {
							    boolean ret = new File(path).delete();
							    Log.d(TAG, "delete " + path + "(" + ret + ")");
							}
							// FileOutputStream is opened without append, so the file starts empty;
							// the reading stream and its channel are opened on the same path so
							// the player reads what bw writes.
							bw = new BufferedOutputStream(new FileOutputStream(new File(path)));
							file_input_stream = new FileInputStream(path);
							file_channel = file_input_stream.getChannel();
							music_stream_info = new MusicStreamInfo(
									file_input_stream,
									current_artist,
									current_title,
									true);
							is_player_init = true;
						}
					}

					boolean is_download_status = true;
					int read_total = 0;
					File current_file = new File(
							GeneralDatabase.getCachePath()
									+ current_cache_id);
					while (_is_active) {
						// Reads no more than the bytes left before the next metadata block, in
						// chunks of at most BUF_SIZE: icy_metaint 16000 reads 8192, then 7808,
						// then stops.
						int len = icy_metaint - read_total;
						if (len > BUF_SIZE)
							len = BUF_SIZE;
						else if (len <= 0)
							break;

						int read_size = _socket.reader.read(buffer, 0, len);
						if (read_size == -1) {
							is_download_status = false;
							Log.d(TAG, "socket.reader.read read_size = -1");
							MainApplication.toast("切断されました read = -1 ", Toast.LENGTH_SHORT);
							break;
						}
						read_total += read_size;
						if (bw != null) {
							bw.write(buffer, 0, read_size);

							// Buffering progress is shown only while the player has no stream
							// queued. Before handoff it is based on the file size; after handoff
							// it is based on bytes written but not yet read by the player.
							if (mp3player.streamLength() == 0) {
								int buf_percent;
								// The buffering percentage runs 10–100. A 5000-byte file gives
								// 5000/10000*90+10 = 55. In the else branch 4096 unread bytes
								// give 0.5*80+10 = 50.
								if (!is_player_init || current_file.length() <= PLAY_BUF_SIZE) {
									buf_percent = (int) ((float) current_file.length()
											/ PLAY_BUF_SIZE * 90) + 10;
								} else {
									float rate = (float)(file_channel.size() - file_channel
											.position()) / BUF_SIZE;
									buf_percent = (int) (rate * 80) + 10;
								}
								if (buf_percent < 100)
									_setDisplayInfo(buf_percent, null);
							}
						}
					}
					// Turns end of stream into the catch path, which waits a second and
					// reconnects.
					if (!is_download_status) throw new IOException();

					// バッファが溜まったら再生を開始する
					if (is_player_init && current_file.length() > PLAY_BUF_SIZE) {
						bw.flush();
						mp3player.addStream(music_stream_info);
						is_player_init = false;
					}
					// メタ情報取得
					int meta_byte_size = _socket.reader.read() * 16;
					Map<String, String> meta_obj = _getMeta(_socket.reader, meta_byte_size);
					if (meta_obj != null) meta_data = meta_obj;
				}
				_socket.close();
			} catch (Exception e) {
				if (_socket != null) _socket.close();
				Log.d(TAG, "connection close2!! ex=" + e.getClass().getName());
				e.printStackTrace();
				MainApplication.toast(R.string.reconnecting, Toast.LENGTH_SHORT);
				Log.e(TAG, "再接続...1秒待つ　切断の時だけにしたい");
				SystemClock.sleep(1000);
				// The "reconnect" marker makes the first pass after reconnecting reopen the file
				// under the same cache id; that pass removes it.
				if (!meta_data.containsKey("reconnect"))
					meta_data.put("reconnect", "true");
				continue;
			}
			// Reached only when the instance is no longer active, after which the last song's
			// record is updated and the cache data is refreshed.
			if (current_cache_id != null && file_input_stream != null) GeneralDatabase
					.update_music_info(current_cache_id, file_input_stream, _execIsRec(_is_rec));
			GeneralDatabase.update_cache_data();
			Log.e(TAG, "終了しました");
			break;
		}
		return true;
	}

    /**
     * Recording stays on only if the upgrade_pro unlock is active or
     * GeneralDatabase.getCacheCount(null) is below 10; otherwise the activity's record-limit
     * handler runs and false is returned for this record.
     */
    private boolean _execIsRec(boolean is_rec) {
        if (is_rec) {
            boolean ab = (MainActivity.instance.unlock.isActive("upgrade_pro")) || GeneralDatabase.getCacheCount(null) < 10;
            if (!ab) {
                MainActivity.instance.execRecordLimit();
                is_rec = false;
            }
        }
        return is_rec;
    }

	public static boolean isPlaying() {
		return IcyConnector.playingStationID() != -1;
	}

	/**
	 * Returns -1 when no instance exists or the current one has been disposed.
	 */
	public static long playingStationID() {
		synchronized (IcyConnector._singleton_syn_obj) {
			return IcyConnector._singleton == null ? -1 : _singleton._nowplay_station_id;
		}
	}

	/**
	 * The singleton is cleared first so static calls no longer reach this instance. The threads
	 * are not joined; they end when they next check _is_active.
	 */
	private void _dispose() {
		synchronized (_singleton_syn_obj) {
			_singleton = null;
		}
		_is_active = false;
		_mp3player.dispose();
		_mp3player = null;
		_thread_io = null;
		_thread_player = null;
		_nowplay_station_id = -1;
	}
}
