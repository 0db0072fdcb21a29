/*
 * Fetches SHOUTCAST station and genre listings over HTTP and reads locally stored stations,
 * genres, play history, recordings and favorites from the app's SQLite database. Every network
 * request goes through _download, which checks the download_cache table before fetching and writes
 * the body back afterwards. XML responses pass through a two-stage pull parser: the first stage
 * finds the list element, and the second walks the rest of the document. That second stage maps
 * attributes onto StationModel or GenreModel and inserts each model into the database. Methods
 * that query the database open a fresh handle, pass it down to helpers, and close it before
 * returning; paged methods treat the page argument as a row offset and request GET_LIST_SIZE rows.
 */
package com.seltetor.freemusic.channel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.StationModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All members are static and the class keeps no fields of its own beyond constants, so the
 * database and the network are the only shared resources.
 */
public class StationChannel {
    private static final String TAG = StationChannel.class.getSimpleName();
    //缓存，http数据最大的使用时长。
    private static final int CACHE_TIME = 5;//5秒钟
    /**
     * In _download, ON returns any cached copy whatever its age, TIME returns only a copy younger
     * than CACHE_TIME seconds, and NONE always fetches but still stores the fetched body in the
     * table.
     */
    private static final int CACHE_MODE_ON = 0;//遇到就直接返回。
    private static final int CACHE_MODE_TIME = 1;//判断时间
    private static final int CACHE_MODE_NONE = 2;//不使用缓存
    public static final int DEFAULT_LIMIT = 20;
    /**
     * Each paged request asks for this many rows, 21 with the default limit of 20. The value is
     * sent as the count in limit=offset,count or bound to the second LIMIT placeholder.
     */
    public static final int GET_LIST_SIZE = DEFAULT_LIMIT + 1;

    //Shoutcast 开发者 ID，分段拼接。
    private static String _get_icy_did() {
        // Joins the middle, first and last segments in that order; the result is sent as the k
        // query parameter of every api.shoutcast.com request in this class.
        String[] dids = {"_DEV", "SHOUTCAST", "_ID"};
        String did = "";
        did += dids[1];
        did += dids[0];
        did += dids[2];
        return did;
    }

    private static String _download(String url_str) {
        // With CACHE_MODE_TIME, a repeated request for the same URL string within 5 seconds is
        // served from the table instead of the network.
        return _download(url_str, CACHE_MODE_TIME);
    }

    /**
     * Returns the response body as text, or null when opening or reading the connection throws.
     * The lookup by exact URL string decides two things: whether a cached body can be returned,
     * and whether the later write is an UPDATE or an INSERT.
     */
    private static String _download(String url_str, int cache_mode) {
        boolean find_cache = false;
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        String sql = "SELECT * FROM download_cache WHERE url=? LIMIT 1";
        Cursor cursor = db.rawQuery(sql, new String[]{url_str});
        String content2;
        while (cursor.moveToNext()) {
            // Set for any matching row, fresh or stale, so a stale entry is later overwritten in
            // place rather than inserted a second time.
            find_cache = true;
            // Age check in milliseconds. A row written 3000 ms ago is under 1000*5 = 5000 and is
            // returned; one written 7000 ms ago falls through to a new download.
            if (cache_mode == CACHE_MODE_ON ||
                    (cache_mode == CACHE_MODE_TIME && (System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("update_time"))) < ((1000) * CACHE_TIME))) {
                content2 = cursor.getString(cursor.getColumnIndex("content"));
                // Cursor and handle are closed before this early return because a separate handle
                // is opened later for the write.
                cursor.close();
                db.close();
                return content2;
            }
        }
        // Closed before networking, so no database handle stays open while the HTTP body is read.
        cursor.close();
        db.close();


        URL url_xml = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            url_xml = new URL(url_str);
            URLConnection urlConn = url_xml.openConnection();
            urlConn.setDoInput(true);
            is = urlConn.getInputStream();
            // Reads up to 2048 chars per call until read returns -1; InputStreamReader without a
            // charset argument decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[2048];
            int size = 0;
            while (true) {
                size = br.read(buffer, 0, buffer.length);
                if (size == -1) {
                    //结束
                    break;
                }
                sb.append(buffer, 0, size);
            }
            br.close();
        } catch (Exception e) {
            // Any failure while connecting or reading gives null and leaves the cache row
            // untouched, which is why every caller tests for null before parsing.
            e.printStackTrace();
            try {
                if (is != null) is.close();
            } catch (Exception e2) {
            }
            return null;
        }

        // This text is returned even if storing it in the cache below throws.
        String content = sb.toString();
        try {
            db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
            // The write happens in every mode, CACHE_MODE_NONE included, and update_time is set to
            // now so the 5-second window restarts from this fetch.
            if (find_cache) {
                String sql2 = "UPDATE download_cache SET content=?, update_time=? WHERE url=?";
                Object[] args2 = {sb.toString(), System.currentTimeMillis(), url_str};
                db.execSQL(sql2, args2);
            } else {
                String sql2 = "INSERT INTO download_cache (url, content, update_time) VALUES (?, ?, ?)";
                Object[] args2 = {url_str, sb.toString(), System.currentTimeMillis()};
                db.execSQL(sql2, args2);
            }
            db.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return content;
    }

    /**
     * Skips events until the first stationlist start tag, then hands the parser, positioned on
     * that tag, to _parse_xml_shoutcast. If no such tag appears, or the input cannot be set or
     * read, the list built so far is returned (possibly empty), never null.
     */
    private static List<StationModel> _parse_xml_stationlist(String data) {
        XmlPullParser xml = Xml.newPullParser();
        List<StationModel> stations = new ArrayList<StationModel>();

        try {
            xml.setInput(new StringReader(data));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return stations;
        }

        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("stationlist")) {
                            stations = _parse_xml_shoutcast(xml, stations);
                            // Returns right away because the inner parser has already consumed the
                            // rest of the document.
                            return stations;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                }
                event = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return stations;
        }

        return stations;
    }

    /**
     * Walks from the current event to END_DOCUMENT, appending each station to the given list and
     * storing it in the database; the same list object is returned. A tunein tag's base attribute
     * is kept in tunein_base and handed to every later station tag, so stations that come before
     * any tunein tag get null.
     */
    private static List<StationModel> _parse_xml_shoutcast(XmlPullParser xml, List<StationModel> stations) {
        // One handle serves the history and favorite lookups and the inserts for every station in
        // the response.
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        try {
            String tunein_base = null;
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("tunein")) {
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                String attr_name = xml.getAttributeName(i);
                                String attr_value = xml.getAttributeValue(i);

                                if (attr_name.equals("base")) {
                                    tunein_base = attr_value;
                                } else if (attr_name.equals("base-m3u")) {
                                } else if (attr_name.equals("base-xspf")) {
                                }
                            }

                        } else if (xml.getName().equals("station")) {
                            StationModel station = new StationModel(tunein_base);
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                String attr_name = xml.getAttributeName(i);
                                String attr_value = xml.getAttributeValue(i);

                                if (attr_name.equals("name")) {
                                    station.text = attr_value;
                                } else if (attr_name.equals("id")) {
                                    // The history and favorite flags are only looked up when an id
                                    // attribute is present. A non-numeric id throws here, which
                                    // ends the walk through the catch below.
                                    station.id = Long.valueOf(attr_value);
                                    station.is_listened = (GeneralDatabase.get_count(
                                            db,
                                            "SELECT COUNT(*) FROM station_play_history WHERE id=?",
                                            new String[]{String.valueOf(station.id)}
                                    ) > 0);//是否此台曾使用过

                                    station.is_favorite = GeneralDatabase.isFavorite(db, GeneralDatabase.TYPE_STATION, station.id);
                                } else if (attr_name.equals("logo")) {
                                    station.image_url = attr_value;
                                } else if (attr_name.equals("ct")) {//Current Song
                                    station.now_playing = attr_value;
                                } else if (attr_name.equals("mt")) {//MIME Type
                                    station.mt = attr_value;
                                } else if (attr_name.equals("br")) {//Bitrate
                                    // Integer.parseInt throws on an empty or non-numeric value;
                                    // the catch then returns the stations collected before this
                                    // one, without it, because add comes after the attribute loop.
                                    station.br = Integer.parseInt(attr_value);
                                } else if (attr_name.equals("genre")) {
                                    station.genre = attr_value;
                                } else if (attr_name.equals("lc")) {//Listener Count
                                    station.lc = Integer.parseInt(attr_value);
                                }
                            }
                            // Added to the list before the insert, so if insert_station throws,
                            // the station is still in the returned list but the walk stops there.
                            stations.add(station);
                            GeneralDatabase.insert_station(db, station);

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                }
                event = xml.next();
            }
        } catch (Exception e) {
            // Any exception closes the handle and returns the partial list; callers cannot tell
            // that parsing stopped early.
            e.printStackTrace();
            db.close();
            return stations;
        }
        db.close();

        return stations;
    }

    /**
     * Percent-encodes with URLEncoder in UTF-8, then also encodes '*' as %2a and '-' as %2d. For
     * example, 'a-b*c d' becomes 'a%2db%2ac+d'.
     */
    public static String urlEncode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replace("*", "%2a");
            url = url.replace("-", "%2d");
            url = url.replace(" ", "%20");
        } catch (Exception e) {
            e.printStackTrace();
            return "urlEncode failed!";
        }
        return url;
    }

    //按正在播放的歌曲搜索
    public static List<StationModel> search_playing(String search, int page) {
        // page is a row offset, not a page number: page 40 sends limit=40,21. A failed download
        // yields null, while a body without a stationlist yields an empty list.
        String text_data = _download("http://api.shoutcast.com/station/nowplaying" + "?f=xml&k=" + _get_icy_did() + "&ct=" + urlEncode(search) + "&limit=" + page + "," + GET_LIST_SIZE);
        return (text_data == null) ? null : _parse_xml_stationlist(text_data);
    }

    //搜索电台名称
    public static List<StationModel> search_station(String search, int page) {
        // Same offset,count form as search_playing, but this endpoint is called without the f
        // parameter.
        String text_data = _download("http://api.shoutcast.com/legacy/stationsearch" + "?k=" + _get_icy_did() + "&search=" + urlEncode(search) + "&limit=" + page + "," + GET_LIST_SIZE);
        return (text_data == null) ? null : _parse_xml_stationlist(text_data);
    }

    //综合搜索
    public static HashMap<String, List<StationModel>> search_all(String search) {
        // Runs both searches one after the other from offset 0. Either map value may be null if
        // its download failed, so callers should check each key.
        HashMap<String, List<StationModel>> result = new HashMap<String, List<StationModel>>();
        List<StationModel> list_playing = search_playing(search, 0);
        List<StationModel> list_station = search_station(search, 0);
        result.put("playing", list_playing);
        result.put("station", list_station);
        return result;
    }

    //分析服务器返回的data
    private static List<GenreModel> _parse_xml_genres(String data) {
        // Mirrors _parse_xml_stationlist: it finds the first genrelist tag and lets
        // _parse_xml_genrelist consume the rest of the document, returning a partial or empty list
        // on errors.
        XmlPullParser xml = Xml.newPullParser();
        List<GenreModel> genres = new ArrayList<GenreModel>();

        try {
            xml.setInput(new StringReader(data));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return genres;
        }

        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("genrelist")) {
                            genres = _parse_xml_genrelist(xml, genres);
                            return genres;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                }
                event = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return genres;
        }

        return genres;
    }

    //分析服务器返回的data
    private static List<GenreModel> _parse_xml_genrelist(XmlPullParser xml, List<GenreModel> genres) {
        // Each genre start tag becomes a GenreModel; its favorite flag and image URL come from the
        // database, and it is inserted there. Every other tag is ignored, so primary and secondary
        // responses are read the same way.
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("genre")) {
                            GenreModel genre = new GenreModel();
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                String attr_name = xml.getAttributeName(i);
                                String attr_value = xml.getAttributeValue(i);

                                if (attr_name.equals("name")) {
                                    genre.text = attr_value;
                                } else if (attr_name.equals("id")) {
                                    // The favorite lookup needs a numeric id; a bad id throws and
                                    // returns the genres parsed so far.
                                    genre.id = Long.valueOf(attr_value);
                                    genre.is_favorite = GeneralDatabase.isFavorite(db, GeneralDatabase.TYPE_GENRE, genre.id);
                                } else if (attr_name.equals("parentid")) {
                                    genre.parentid = Long.valueOf(attr_value);
                                }
                            }

                            // Resolved after the attribute loop, so the model already carries
                            // whatever id, name and parentid the tag supplied.
                            genre.image_url = GeneralDatabase.get_genre_image_url(db, genre);
                            genres.add(genre);
                            GeneralDatabase.insert_genre(db, genre);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                }
                event = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            return genres;
        }
        db.close();

        return genres;
    }

    //parentid等于-1，代表获取主类
    public static List<GenreModel> get_genres(long parent_id) {
        String text_data = null;

        // -1 selects the primary list; any other value is sent as parentid to get that genre's
        // sub-genres. Both use CACHE_MODE_ON, so once a list is stored it is returned from the
        // table without a network call, however old it is.
        if (parent_id == -1) {
            //主类列表
            text_data = _download("http://api.shoutcast.com/genre/primary" + "?k=" + _get_icy_did() + "&f=xml", CACHE_MODE_ON);
        } else {
            //次类列表
            text_data = _download("http://api.shoutcast.com/genre/secondary" + "?parentid=" + parent_id + "&k=" + _get_icy_did() + "&f=xml", CACHE_MODE_ON);
        }
        return (text_data == null) ? null : _parse_xml_genres(text_data);
    }

    /**
     * Offline counterpart of get_genres. It reads stored genres under a parent, with -1 mapped to
     * parentid 0, and keeps only genres tagged on at least one station in station_genre_tag.
     */
    public static List<GenreModel> get_genres_cache(long parent_id) {
        List<GenreModel> genres = new ArrayList<GenreModel>();
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        String sql = "";
        long select_id = 0;

        if (parent_id == -1) {
            sql = "SELECT * FROM genres WHERE parentid=?";
            select_id = 0;
            //主类列表
        } else {
            sql = "SELECT * FROM genres WHERE parentid=?";
            select_id = parent_id;
            //次类列表
        }
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(select_id)});
        while (cursor.moveToNext()) {
            long genre_id = cursor.getLong(cursor.getColumnIndex("id"));

            // Despite the variable name, this holds a row count; genres with zero tagged stations
            // are dropped.
            long station_id = GeneralDatabase.get_count(db, "SELECT COUNT(*) FROM station_genre_tag WHERE genre_id=?",
                    new String[]{String.valueOf(genre_id)});
            if (station_id > 0) {
                GenreModel genre = new GenreModel();
                genre.id = genre_id;
                genre.text = cursor.getString(cursor.getColumnIndex("name"));
                genre.parentid = cursor.getLong(cursor.getColumnIndex("parentid"));
                genres.add(genre);
            }
        }
        cursor.close();

        // Favorite flags are set in a second pass after the genres cursor is closed, reusing the
        // same handle.
        for (int i = 0; i < genres.size(); i++) {
            GenreModel genre = genres.get(i);
            genre.is_favorite = GeneralDatabase.isFavorite(db, GeneralDatabase.TYPE_GENRE, genre.id);
        }
        db.close();
        return genres;
    }

    //根据类型获取电台
    public static List<StationModel> get_station_by_genre(long genre_id, int page) {
        // Restricted to mt=audio/mpeg, with the same offset and count form as the search methods.
        String text_data = _download("http://api.shoutcast.com/station/advancedsearch" + "?genre_id=" + genre_id + "&limit=" + page + "," + GET_LIST_SIZE + "&f=xml&mt=audio/mpeg&k=" + _get_icy_did());
        return (text_data == null) ? null : _parse_xml_stationlist(text_data);
    }

    public static List<StationModel> get_station_by_genre_cache(long genre_id, int page) {
        List<StationModel> stations = new ArrayList<StationModel>();
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        // Joins station_genre_tag with station_play_history, so only stations that have been
        // played before appear for the genre. The results are paged by offset with LIMIT ?,?.
        String sql = "SELECT * FROM station_genre_tag AS t, station_play_history as h " +
                "WHERE t.genre_id=? AND t.station_id" +
                "=h.id LIMIT ?,?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(genre_id),
                String.valueOf(page),
                String.valueOf(GET_LIST_SIZE)});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            StationModel station = _getStationModel(db, id);
            // Stations with no row in the stations table are skipped; for the rest, now_playing is
            // replaced with recording totals.
            if (station != null) {
                station.now_playing = _getCacheInfo(db, id);//标题换成录制时间。
                stations.add(station);
            }
        }
        cursor.close();
        db.close();
        return stations;
    }

    //获得录音数据
    private static String _getCacheInfo(SQLiteDatabase db, long station_id) {
        // The aggregate query returns exactly one row, so moveToLast lands on it. Rows with length
        // 0 are excluded from both the count and the sum.
        Cursor cursor = db.rawQuery("SELECT COUNT(*), SUM(length) FROM cache WHERE station_id=? AND length != 0",
                new String[]{String.valueOf(station_id)});
        cursor.moveToLast();
        // The summed length is treated as milliseconds and formatted in GMT so no zone offset is
        // added; for example, 3725000 becomes 01:02:05. The result reads 'HH:mm:ss, ' followed by
        // the count and the app's songs string.
        DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String s1 = sdf.format(new Date(cursor.getLong(1)));
        // Needs MainActivity.instance to be set, since the suffix is taken from its resources.
        String s2 = cursor.getInt(0) + MainActivity.instance.getString(R.string.songs);
        cursor.close();
        return s1+", " + s2;
    }

    //获得听歌历史的数据
    private static String _getHistoryInfo(SQLiteDatabase db, long station_id) {
        // Returns the date column of the station's history row as text, taking the last row if
        // several match. Callers pass ids read from that table, so a row exists.
        Cursor cursor = db.rawQuery("SELECT date FROM station_play_history WHERE id=?", new String[]{String.valueOf(station_id)});
        cursor.moveToLast();
        String date = cursor.getString(0);
        cursor.close();
        return ""+date;
    }

    //从tunein服务器获得真实地址
    public static List<String> get_stream_url(String tunein_base, long id) {
        List<String> urls = null;
        if (tunein_base == null) {
            Log.e(TAG, "get_stream_url() tunein_base is null!");
        } else {
            String url = "http://yp.shoutcast.com/" + tunein_base + "?id=" + id;
            String text_data = _download(url, CACHE_MODE_NONE);
            if (text_data == null) {
                Log.w(TAG, "get_stream_url download error tunein_base="+tunein_base+" station_id="+id);
            } else {
                //File1=http://stream.example/high.aac
                Pattern p = Pattern.compile("^File[0-9]+=.*$");//必须添加^和$符号，否则搜索很大的字符串，会特别慢。
                urls = new ArrayList<String>();
                // Line endings are normalized to \n so the anchored pattern matches each whole
                // line whatever ending style the server uses.
                text_data = text_data.replace("\r\n", "\n");
                text_data = text_data.replace("\r", "\n");
                String[] lines = text_data.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        String[] f = line.split("=", 2); //1为地址。
                        if (f.length == 2) {
                            String link_url = f[1];
                            urls.add(link_url);
                        }
                    }
                }
                if (urls.size() == 0) {
                    // Logs the whole body so a response without File lines can be inspected.
                    Log.w(TAG, "get_stream_url urls.size=0\n"+text_data);
                }
            }
        }
        return urls;
    }

    //获取热门电台
    public static List<StationModel> get_top(int page) {
        // Top list restricted to mt=audio/mpeg, with the same offset and count form as the other
        // paged requests.
        String text_data = _download("http://api.shoutcast.com/legacy/Top500" + "?k=" + _get_icy_did() + "&mt=audio/mpeg&limit=" + page + "," + GET_LIST_SIZE);
        return (text_data == null) ? null : _parse_xml_stationlist(text_data);
    }

    /**
     * Builds a StationModel from the first stations row with this id, plus its favorite flag, or
     * returns null when no row exists. now_playing and image_url are not filled here, and the
     * caller's handle is left open.
     */
    static StationModel _getStationModel(SQLiteDatabase db, long id) {
        StationModel station = null;
        Cursor cursor2 = db.rawQuery("SELECT * FROM stations WHERE id=?", new String[]{"" + id});
        if (cursor2.moveToNext()) {//只取第一条记录。
            station = new StationModel();
            station.id = id;
            station.text = cursor2.getString(cursor2.getColumnIndex("name"));
            station.mt = cursor2.getString(cursor2.getColumnIndex("mt"));
            station.br = cursor2.getInt(cursor2.getColumnIndex("br"));
            station.genre = cursor2.getString(cursor2.getColumnIndex("genre"));
            station.lc = cursor2.getInt(cursor2.getColumnIndex("lc"));
            station.tunein_base = cursor2.getString(cursor2.getColumnIndex("tunein_base"));

            station.is_favorite = GeneralDatabase.isFavorite(db, GeneralDatabase.TYPE_STATION, id);
        }
        cursor2.close();
        return station;

    }

    //获得最近播放的。
    public static List<StationModel> get_station_play_history(int page) {
        List<StationModel> stations = new ArrayList<StationModel>();
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        // Newest first by date; page is the row offset.
        String sql = "SELECT * FROM station_play_history ORDER BY date DESC LIMIT ?,?";
        Cursor cursor1 = db.rawQuery(sql, new String[]{String.valueOf(page), String.valueOf(GET_LIST_SIZE)});
        while (cursor1.moveToNext()) {
            int id = cursor1.getInt(cursor1.getColumnIndex("id"));
            StationModel station = _getStationModel(db, id);
            if (station != null) {
                // now_playing shows the stored history date in place of a track title.
                station.now_playing = _getHistoryInfo(db, id);//历史记录。
                stations.add(station);
            }
        }
        cursor1.close();
        db.close();
        return stations;
    }

    //获得曾经录制的
    public static List<StationModel> get_station_recorded(int page) {
        List<StationModel> stations = new ArrayList<StationModel>();
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        // The correlated subquery gives a station_id from cache for each history row, or NULL when
        // that station has no cache rows. Filtering on r IS NOT NULL keeps only recorded stations,
        // newest played first.
        String sql = "SELECT (SELECT station_id FROM cache AS c WHERE h." +
                "id=c.station_id) AS r FROM " +
                "station_play_history AS h WHERE r IS NOT NULL ORDER BY date DESC LIMIT ?,?";
        Cursor cursor1 = db.rawQuery(sql, new String[]{String.valueOf(page), String.valueOf(GET_LIST_SIZE)});
        while (cursor1.moveToNext()) {
            // Column 0 is r, which equals the history id whenever it is not null.
            int id = cursor1.getInt(0);
            StationModel station = _getStationModel(db, id);
            if (station != null) {
                station.now_playing = _getCacheInfo(db, id);//录音数据。
                stations.add(station);
            }
        }
        cursor1.close();
        db.close();
        return stations;
    }

    //获得收藏
    public static List<ListModelBase> get_favorite(int type, int page) {
        List<ListModelBase> models = new ArrayList<ListModelBase>();
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();
        String sql = "SELECT * FROM favorite WHERE type=" +
                "? ORDER BY date DESC LIMIT ?,?";
        Cursor cursor1 = db.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(page), String.valueOf(GET_LIST_SIZE)});
        while (cursor1.moveToNext()) {
            int id = cursor1.getInt(cursor1.getColumnIndex("id"));
            if (type == GeneralDatabase.TYPE_STATION) {
                StationModel station = _getStationModel(db, id);
                // Favorite stations with no row in the stations table are left out of the result.
                if (station != null) {
                    station.now_playing = _getCacheInfo(db, id);//用当前录制状况代替。
                    models.add(station);
                }
            } else {
                // Genres are always added, even when no genres row matches; text and parentid then
                // keep their defaults, while is_favorite is set true because the row came from the
                // favorite table.
                GenreModel genre = new GenreModel();
                genre.id = id;
                genre.is_favorite = true;
                Cursor cursor2 = db.rawQuery("SELECT * FROM genres WHERE id=? LIMIT 1", new String[]{String.valueOf(id)});
                while (cursor2.moveToNext()) {
                    genre.text = cursor2.getString(cursor2.getColumnIndex("name"));
                    genre.parentid = cursor2.getLong(cursor2.getColumnIndex("parentid"));
                }
                cursor2.close();

                models.add(genre);
            }
        }
        cursor1.close();
        db.close();
        return models;
    }

}
