/*
 * Keeps the app's local SQLite store for stations, genres, genre images, favorites, play history,
 * notice flags and records of cached audio files. Each cache row is tied to a file whose name is
 * the row id run through encode_id. Those files live in the directory that getCachePath returns.
 * Most static helpers take an optional database handle: given null, they open their own writable
 * handle and close it before returning. A handle passed in stays open for the caller to close.
 * Station deletion reports back through a Handler callback once its worker thread has removed both
 * files and rows.
 */
package com.seltetor.freemusic.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.channel.IResultStationInterface;
import com.seltetor.freemusic.conf.Configure;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.sound.IcyConnector;
import com.seltetor.freemusic.util.NoticeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeneralDatabase extends SQLiteOpenHelper{
	/**
	 * Log tag used for the timing and error messages below.
	 */
	final static String TAG = GeneralDatabase.class.getSimpleName();
	
	/**
	 * Values stored in favorite.type, which tells whether a favorite's id is a station id or a
	 * genre id.
	 */
	public final static int TYPE_STATION = 0;
	public final static int TYPE_GENRE = 1;

    /**
     * Opens or creates the database file gen.db at schema version 1.
     */
    public GeneralDatabase(Context context) {
        super(context, "gen.db", null, 1);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Start time in nanoseconds, used to log how long the schema setup took, in seconds.
		long procTime = System.nanoTime();
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS download_cache " +
				"(url varchar(255) primary key, content TEXT, update_time UNSIGNED int)");
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS station_play_history "
						+ "(id UNSIGNED int primary key, date TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		
		// Each row describes one cached track, and its file on disk is named encode_id(id).
		// is_update becomes 1 once the track's duration has been measured. is_cache marks tracks
		// to keep: rows left at 0 are purged by update_cache_data.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS cache " +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"station_id UNSIGNED int , " + 
						"title varchar(255), " +
						"artist varchar(255), " +
						"length UNSIGNED int DEFAULT 0, " +
						"date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
						"is_update BOOLEAN DEFAULT false, " +
						"is_cache BOOLEAN DEFAULT false)");
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS stations " +
				"(id UNSIGNED int primary key, " +
				"name varchar(255), " +
				"mt varchar(255), " +
				"br int, " +
				"genre varchar(255) , " +
				"lc int, " +
				"tunein_base varchar(255))" );
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS genres " +
				"(id UNSIGNED int primary key, name varchar(255), parentid UNSIGNED int)" );
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS genres_image " +
				"(id UNSIGNED int primary key, url varchar(255))" );
		
		// Has no unique constraint, so update_station_play_history checks for an existing pair
		// before inserting.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS station_genre_tag " +
				"(station_id UNSIGNED int , genre_id UNSIGNED int)" );
		
		// Also has no key, which is why addFavorite counts matching rows before it inserts.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS favorite " +
				"(id UNSIGNED int, type UNSIGNED int, date TIMESTAMP DEFAULT CURRENT_TIMESTAMP)" );
		
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS notice " +
				"(id UNSIGNED int, flag BOOLEAN DEFAULT false)" );
		
		db.execSQL("CREATE INDEX IF NOT EXISTS station_play_history_date_index on station_play_history(date)");
		db.execSQL("CREATE INDEX IF NOT EXISTS station_genre_tag_station_id_index on station_genre_tag(station_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS station_genre_tag_genre_id_index on station_genre_tag(genre_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS favorite_type_index on favorite(type)");
		db.execSQL("CREATE INDEX IF NOT EXISTS favorite_date_index on favorite(date)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cache_date_index on cache(date)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cache_is_update_index on cache(is_update)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cache_is_cache_index on cache(is_cache)");
		
		// Reaches the assets through MainActivity.instance, so that activity must already be set
		// whenever the database is first created or upgraded.
		_loadGenreImage(db, MainActivity.instance.getResources().getAssets());
		

		// Seeds one unflagged row for each notice index from 0 to INDEX_MAX - 1 so that
		// setNotice's UPDATE has a row to change. The count check keeps a rerun from onUpgrade
		// from adding duplicates, since notice has no key.
		for(int i = 0;i < NoticeManager.INDEX_MAX; ++i) {
			if(get_count(db, "SELECT count(*) FROM notice WHERE id=? LIMIT 1", new String[]{String.valueOf(i)}) <= 0) {
				db.execSQL("INSERT INTO notice (id) VALUES (?)", new Object[]{i});
			}
		}
		
		Log.d(TAG, "[procTime]" + "SQLiteOpenHelper.onCreate=" + ((float)(System.nanoTime() - procTime)/1000000000));
	}
	
	private void _loadGenreImage(SQLiteDatabase db, AssetManager assets) {
		long procTime = System.nanoTime();
		
		try {
			// Reads the whole asset into one string, joining lines without newlines, then
			// pull-parses it. Any parse or number error ends the loop, but rows already written
			// stay in place.
			InputStream iStream = assets.open("genre_image.xml");
			BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));

			String _line;
			StringBuilder _sb = new StringBuilder();
			while ((_line = reader.readLine()) != null) {
				_sb.append(_line);
			}
			reader.close();

			XmlPullParser xml = Xml.newPullParser();
			try {
				xml.setInput(new StringReader(_sb.toString()));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return;
			}

			int event_type;
			try {
				while((event_type = xml.getEventType()) != XmlPullParser.END_DOCUMENT) {
					switch (event_type) {
						case XmlPullParser.START_DOCUMENT:
						case XmlPullParser.END_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if(xml.getName().equals("item")) {
								// An item element with no id attribute is stored under id -1.
								int genre_id = -1;
								String image_url = null;
								
								for(int a = 0; a < xml.getAttributeCount(); ++a) {
									String attrName = xml.getAttributeName(a);
									String val = xml.getAttributeValue(a);
									
									if(attrName.equals("id"))
										genre_id = Integer.parseInt(val);
									if(attrName.equals("image_url"))
										image_url = val;
										
								}
								
								// Items whose image_url is missing or empty are skipped, so they
								// leave any earlier URL for that genre unchanged.
								if(image_url != null && !image_url.equals(""))
									insertGenreImageUrl(db, genre_id, image_url);
								
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					xml.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "[procTime]" + "SQLiteOpenHelper.loadGenreImage=" + ((float)(System.nanoTime() - procTime)/1000000000));
	}
	
	/**
	 * Upsert keyed on the genre id: it replaces the URL of an existing row, otherwise it inserts a
	 * new one.
	 */
	public static void insertGenreImageUrl(SQLiteDatabase db, long genre_id, String image_url) {
		if(db == null)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		boolean find = false;
		if(GeneralDatabase.get_count(db, "SELECT count(*) FROM genres_image WHERE id=? LIMIT 1", new String[]{String.valueOf(genre_id)}) > 0) {
			find = true;
		} else {
			find = false;
		}
		
		if(find) //update
			db.execSQL("UPDATE genres_image SET url=? WHERE id=?", new Object[]{image_url, genre_id});
		else //insert
			db.execSQL("INSERT INTO genres_image (id, url) VALUES (?, ?)", new Object[]{genre_id, image_url});
	}
	
	/**
	 * Returns the directory path with a trailing slash, so callers append an encoded cache id
	 * straight onto it. If the "m" subdirectory can't be created, the app's external files root is
	 * used instead.
	 */
	public static String getCachePath() {
		File dir = new File(MainApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/m");
		String s;
		if(!dir.exists() && !dir.mkdir()) {
			Log.e(TAG, "mkdir failed! " + dir.getAbsolutePath() );
			s = MainApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/";
		} else {
			s = dir.getAbsolutePath() + "/";
		}
		
		return s;
	}
	/**
	 * Must be called on a thread with a Looper, because new Handler() binds to the calling thread.
	 * The callback then runs there with a null result after all deletions have finished.
	 */
	public static void delete_station(final long id, final IResultStationInterface result_obj) {
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// Stops playback first if this station is the one playing, so its cached files can
				// be removed.
				if(IcyConnector.playingStationID() == id)
					IcyConnector.stopSync();
				SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
				// Deletes each cached file for the station before the cache rows are removed. Once
				// the rows are gone, the file names could no longer be derived from the ids.
				Cursor cursor = db.rawQuery("SELECT * FROM cache WHERE station_id=?", new String[]{String.valueOf(id)});
				
				while(cursor.moveToNext()) {
					long cache_id = cursor.getLong(cursor.getColumnIndex("id"));
					File f = new File(getCachePath() + encode_id(cache_id));
					if(f.exists())
						f.delete();
				}
				cursor.close();
				
				db.execSQL("DELETE FROM station_play_history WHERE id=?", new Object[]{id});
				db.execSQL("DELETE FROM cache WHERE station_id=?", new Object[]{id});
				db.execSQL("DELETE FROM station_genre_tag WHERE station_id=?", new Object[]{id});
				db.execSQL("DELETE FROM favorite WHERE id=?", new Object[]{id});
				db.close();
				handler.post(new Runnable() {
					@Override
					public void run(){
						result_obj.result(null);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Returns true when at least one favorite row matches both id and type.
	 */
	public static boolean isFavorite(SQLiteDatabase db, int type, long id) {
		boolean result = true;
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		if(get_count(db, "SELECT count(*) FROM favorite WHERE id=? AND type=? LIMIT 1", new String[]{String.valueOf(id), String.valueOf(type)}) <= 0)
			result = false;
		if(!is_db)
			db.close();
		return result;
	}
	
	/**
	 * True only once setNotice has set the flag for this notice id. A notice id with no seeded row
	 * reads as false.
	 */
	public static boolean isNotice(SQLiteDatabase db, long id) {
		boolean result = true;
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		if(get_count(db, "SELECT count(*) FROM notice WHERE id=? AND flag=1 LIMIT 1", new String[]{String.valueOf(id)}) <= 0)
			result = false;
		if(!is_db)
			db.close();
		return result;
	}
	
	public static void setNotice(SQLiteDatabase db, long id) {
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		db.execSQL("UPDATE notice SET flag=1 WHERE id=?", new Object[]{id});
		if(!is_db)
			db.close();
	}
	
	/**
	 * Returns true when station_play_history holds any row at all; it does not look at the cache
	 * table.
	 */
	public static boolean isCache(SQLiteDatabase db) {
		boolean result = true;
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		if(get_count(db, "SELECT count(*) FROM station_play_history LIMIT 1", new String[]{}) <= 0)
			result = false;
		if(!is_db)
			db.close();
		return result;
	}
	
	/**
	 * Counts only the cache rows marked to keep (is_cache=1). Rows that update_cache_data would
	 * purge are not counted.
	 */
	public static long getCacheCount(SQLiteDatabase db) {
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		long count = get_count(db, "SELECT count(*) FROM cache WHERE is_cache=1", new String[]{});
		if(!is_db)
			db.close();
		
		return count;
	}
	
	/**
	 * Adding a favorite that already exists does nothing.
	 */
	public static void addFavorite(int type, long id) {
		SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		
		if(get_count(db, "SELECT count(*) FROM favorite WHERE id=? AND type=? LIMIT 1", new String[]{String.valueOf(id), String.valueOf(type)}) == 0)
			db.execSQL("INSERT INTO favorite (id, type) VALUES (?, ?)", new Object[]{id, type});
		db.close();
		
	}
	
	public static void removeFavorite(int type, long id) {
		SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		db.execSQL("DELETE FROM favorite WHERE id=? AND type=?", new Object[]{id, type});
		db.close();
	}
	

	/**
	 * Never returns null: if no genre has this id, it returns a fresh model with id -1. Because id
	 * is the primary key, the loop reads at most one row.
	 */
	public static GenreModel getGenreModel(SQLiteDatabase db, long genre_id) {
		boolean is_db = db != null;
		if(!is_db)
			db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM genres WHERE id=?", new String[]{String.valueOf(genre_id)});

		GenreModel model = null;
		while(cursor.moveToNext()) {
			model = new GenreModel();
			model.id = genre_id;
        	model.text = cursor.getString(cursor.getColumnIndex("name"));
        	model.parentid = cursor.getLong(cursor.getColumnIndex("parentid"));
        }
		cursor.close();
		if(!is_db)
			db.close();
		if(model == null) {
			model = new GenreModel();
			model.id = -1;
		}
		return model;
	}
	
	/**
	 * Meant only for single-value aggregate queries such as count(*). These always return exactly
	 * one row, so moveToLast lands on it and column 0 holds the count.
	 */
	public static long get_count(final SQLiteDatabase db, final String sql, final String[] args) {
		Cursor cursor = db.rawQuery(sql, args);
		cursor.moveToLast();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
	}
	public static void update_station_play_history(final StationModel station, final GenreModel genre) {
		final SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		// Refreshes the timestamp for a station already in the history, otherwise adds it.
		// Ordering by date then gives recency of play.
		if(get_count(db, "SELECT count(*) FROM station_play_history WHERE id=? LIMIT 1", new String[]{String.valueOf(station.id)}) != 0) {
			db.execSQL("UPDATE station_play_history SET date=CURRENT_TIMESTAMP WHERE id=?", new Object[]{station.id});
		} else {
			db.execSQL("INSERT INTO station_play_history (id) VALUES (?)", new Object[]{station.id});
		}
		
		if(get_count(db, "SELECT count(*) FROM station_genre_tag WHERE station_id=? AND genre_id=? LIMIT 1", 
				new String[]{String.valueOf(station.id), String.valueOf(genre.id)}) == 0) {
			db.execSQL("INSERT INTO station_genre_tag (station_id, genre_id) VALUES (?, ?)", new Object[]{station.id, genre.id});
		}
		
		// Also tags the station with the parent genre when one exists. For example, genre 12 with
		// parentid 3 yields tags (station, 12) and (station, 3). A parentid of 0 or less adds no
		// second tag.
		if(genre.parentid > 0) {
			if(get_count(db, "SELECT count(*) FROM station_genre_tag WHERE station_id=? AND genre_id=? LIMIT 1", 
					new String[]{String.valueOf(station.id), String.valueOf(genre.parentid)}) == 0) {
				db.execSQL("INSERT INTO station_genre_tag (station_id, genre_id) VALUES (?, ?)", new Object[]{station.id, genre.parentid});
			}
		}
		db.close();
	}
	
	public static void update_music_info(final String cache_id_str, final FileInputStream file_input_stream, final boolean is_rec) {
		final long cache_id = decode_id(cache_id_str);
		new Thread("update_music_info") {
			@Override
			public void run() {
				SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
				
				// Skips tracks whose duration was already measured.
				if(get_count(db, "SELECT count(*) FROM cache WHERE id=? AND is_update=1 LIMIT 1", new String[]{String.valueOf(cache_id)}) == 0) {
					MediaPlayer mp = new MediaPlayer();
					int length = 0;
					try {
						mp.setDataSource(file_input_stream.getFD());
						// The duration is in milliseconds. If the file can't be prepared, length
						// stays 0, and the row is still marked is_update=1 below, so it won't be
						// measured again.
						mp.prepare();
						length = mp.getDuration();
						
					} catch (Exception e) {
					} finally {
						mp.release();
					}
					// Checks again that the row exists, since it may have been purged while the
					// file was being probed. The Boolean is_rec is bound as 1 or 0.
					if(get_count(db, "SELECT count(*) FROM cache WHERE id=? LIMIT 1", new String[]{String.valueOf(cache_id)}) != 0)
						db.execSQL("UPDATE cache SET length=?, is_update=1, is_cache=? WHERE id=?", new Object[]{length, is_rec, cache_id});
				}
				db.close();
			}
		}.run();
	}
	
	/**
	 * Returns the encoded cache id that names the track's file. title and artist must be non-null,
	 * because bindString rejects null.
	 */
	public static String insert_cache_info(final long station_id, final String title, final String artist, final boolean is_rec) {
		SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		long id = -1;
		
		// With the override setting on, a track matching an earlier one by station, title and
		// artist reuses that row's id. It is therefore written to the same file name instead of
		// getting a new row.
		if(Configure.isOverrideSameNameFile()) {
			Cursor cursor = db.rawQuery("SELECT id FROM cache WHERE station_id=? AND title=? AND artist=? LIMIT 1", new String[]{String.valueOf(station_id), title, artist});
			while(cursor.moveToNext())
				id = cursor.getLong(0);
			cursor.close();
		}
		
		if(id >= 0) {
			db.close();
			return encode_id(id);
		}
		
        String sql = "INSERT INTO cache (station_id, title, artist, is_cache) VALUES (?, ?, ?, ?)";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindLong(1, station_id);
        stmt.bindString(2, title);
        stmt.bindString(3, artist);
        stmt.bindLong(4, is_rec ? 1 : 0);
        long insert_id = stmt.executeInsert();
        db.close();
        
        return encode_id(insert_id);
	}
	
	/**
	 * Purges tracks not marked to keep: first their files, then their rows.
	 */
	public static void update_cache_data() {
		long procTime = System.nanoTime();
		
		SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT id FROM cache WHERE is_cache=0", new String[]{});
		
		Log.d(TAG, "Delte no cache file....");
		while(cursor.moveToNext()) {
			String id = encode_id(cursor.getLong(0));
			// Tries deleting each file up to five times and stops at the first success. A file
			// that doesn't exist just goes through all five passes without effect.
			for(int i = 0;i < 5; ++i) {
				Log.d(TAG, "\tdel(" + i + "):" + id);
				File f = new File(getCachePath() + id);
				if(f.exists() && f.delete())
					break;
			}
			
		}
		cursor.close();
		
		db.execSQL("DELETE FROM cache WHERE is_cache=0", new Object[]{});
		
		db.close();
		
		Log.d(TAG, "[procTime]" + "SQLiteOpenHelper.update_cache_data=" + ((float)(System.nanoTime() - procTime)/1000000000));
	}
	
	// Zero-pads the id to 19 digits and encodes it as Base64 without padding, with '/' replaced by '_'
	public static String encode_id(long id) {
		// Nineteen digits is enough for any non-negative long, since Long.MAX_VALUE has 19 digits.
		// So every encoded id has the same length: 19 bytes become 28 Base64 characters ending in
		// two '=', and stripping them leaves 26.
		String id_str = String.valueOf(id);
		while(id_str.length() < 19)
			id_str = "0" + id_str;
		byte[] str_byte = Base64.encode(id_str.getBytes(), Base64.NO_WRAP);
		try {
			// Swapping '/' for '_' keeps the result usable as a single file name under
			// getCachePath.
			return new String(str_byte, "UTF-8").replace("=", "").replace("/", "_");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Reverses encode_id: restores '/' and the stripped Base64 padding, then parses the digits
	public static long decode_id(String id) {
		String s = id.replace("_", "/");
		// Computes how many '=' restore the length to a multiple of 4. For a 26-character id, 26 %
		// 4 = 2 and (4 - 2) % 4 = 2, so two are added; a length already divisible by 4 adds none.
		int len = (4 - s.length() % 4) % 4;
		for(int i = 0; i < len;++i) {
			s += "=";
		}
		byte[] str_byte = Base64.decode(s.getBytes(), Base64.NO_WRAP);

		try {
			String id_str = new String(str_byte, "UTF-8");
			// Returns -1 if the decoded text is not a number; leading zeros from the padding parse
			// normally.
			return Long.parseLong(id_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * Upsert keyed on station id. The model's text field goes into the name column. The caller's
	 * handle is used and left open.
	 */
	public static void insert_station(SQLiteDatabase db, StationModel model) {
		if(get_count(db, "SELECT count(*) FROM stations WHERE id=? LIMIT 1", new String[]{String.valueOf(model.id)}) != 0) {
			db.execSQL(
					"UPDATE stations SET " +
					"name=?, " +
					"mt=?, " +
					"br=?, " +
					"genre=?, " +
					"lc=?, " +
					"tunein_base=? " +
					"WHERE id=?",
					new Object[]{
					model.text,
					model.mt,
					model.br,
					model.genre,
					model.lc,
					model.tunein_base,
					model.id
					});
		} else {
			db.execSQL(
					"INSERT INTO stations (id, name, mt, br, genre, lc, tunein_base) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[]{
					model.id,
					model.text,
					model.mt,
					model.br,
					model.genre,
					model.lc,
					model.tunein_base
					});
		}
	}
	
	/**
	 * Inserts only genres not yet stored; an existing row is never updated, even if name or parent
	 * differ.
	 */
	public static void insert_genre(SQLiteDatabase db, GenreModel model) {
		if(get_count(db, "SELECT count(*) FROM genres WHERE id=? LIMIT 1", new String[]{String.valueOf(model.id)}) == 0) {
			db.execSQL(
					"INSERT INTO genres (id, name, parentid) VALUES (?, ?, ?)",
					new Object[]{model.id, model.text, model.parentid});
		}
	}
	
	/**
	 * Returns null when the genre has no image row.
	 */
	public static String get_genre_image_url(final SQLiteDatabase db, GenreModel model) {
		String ret_url = null;
		
		Cursor cursor = db.rawQuery("SELECT * FROM genres_image WHERE id=?", new String[]{String.valueOf(model.id)});
		while(cursor.moveToNext()) {
			ret_url = cursor.getString(cursor.getColumnIndex("url"));
		}
		cursor.close();
		return ret_url;
	}
	
	/**
	 * Reruns onCreate; every statement there is IF NOT EXISTS or checked first, so existing tables
	 * and rows are kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
