/*
 * Checks rules that other features rest on, against the directory from useDirectory(). These are a
 * station search delivered in batches, reversible cache file names, stream URL lookup, and how
 * stream titles become cache rows. Each test starts from the fresh launch in start().
 */
package com.seltetor.freemusic.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltetor.freemusic.AppTestBase;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.MoreBtModel;
import com.seltetor.freemusic.model.StationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the app's jobs rest on: paging, cache file names, tune-in and stream titles. */
@RunWith(RobolectricTestRunner.class)
public class StationRulesTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        useDirectory();
        launch();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStationSearchPastTwentyEndsWithSeeAllForStations() throws Exception {
        // The callback gets row batches and then a null when done; the list is synchronized
        // because batches may arrive off the test thread.
        List<Object> batches = Collections.synchronizedList(new ArrayList<Object>());
        StationInterface.get_search_all("o", "station", 0, batches::add);
        waitUntil(() -> batches.contains(null));
        List<ListModelBase> rows = new ArrayList<ListModelBase>();
        // Only batches before the null are joined; every batch before it is cast to a list of
        // ListModelBase.
        for (Object batch : batches.subList(0, batches.indexOf(null))) rows.addAll((List<ListModelBase>) batch);

        // Row 0 is the quoted query, rows 1 to 20 are stations and row 21 is a MoreBtModel whose
        // user_data is "station". A search with more than twenty matches thus ends with a see-all
        // row for stations.
        assertEquals("\"o\"", rows.get(0).text);
        assertTrue(rows.subList(1, 21).stream().allMatch(row -> row instanceof StationModel));
        assertEquals("station", ((MoreBtModel) rows.get(21)).user_data);
    }

    @Test
    public void cacheIdsRoundTripAsFileNames() {
        // The ids 0, 42 and Long.MAX_VALUE cover zero, a small id and the largest. Each name must
        // be 26 characters long, hold no '/' or '=', and decode back to the same id.
        for (long id : new long[] {0, 42, Long.MAX_VALUE}) {
            String name = GeneralDatabase.encode_id(id);
            assertEquals(id, GeneralDatabase.decode_id(name));
            assertEquals(26, name.length());
            assertFalse(name, name.contains("/") || name.contains("="));
        }
    }

    @Test
    public void tuneInGivesTheStationsStreamUrl() {
        // The tune-in path gives a list of stream URLs; an unknown id gives an empty list and a
        // null path gives null.
        assertEquals(Arrays.asList("http://127.0.0.1:" + directory.port() + "/stream/19972?sid=1"),
                StationChannel.get_stream_url("/sbin/tunein-station.pls", 19972));
        assertTrue(StationChannel.get_stream_url("/sbin/tunein-station.pls", 999999).isEmpty());
        assertNull(StationChannel.get_stream_url(null, 19972));
    }

    @Test
    public void eachNewStreamTitleStartsACacheRowSplitIntoArtistAndTitle() throws Exception {
        List<String> songs = Arrays.asList("Kid Brasco|Corner Cipher", "Tavi Lune|Brick by Brick", "Oso Reign|Zephyrine Flow");
        int songBytes = directory.songBytes;
        // Setting songBytes to metaint shortens each song so that five cache rows appear within
        // the wait; the old value is restored in finally.
        directory.songBytes = directory.metaint;
        try {
            clickHomeBox("Hip Hop");
            waitUntil(() -> count("SELECT count(*) FROM cache WHERE station_id=105867") >= 5);
        } finally {
            directory.songBytes = songBytes;
        }
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = new GeneralDatabase(activity).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT artist, title FROM cache WHERE station_id=105867 ORDER BY id", null);
        while (cursor.moveToNext()) rows.add(cursor.getString(0) + "|" + cursor.getString(1));
        cursor.close();
        db.close();

        // Row 0 is "unknown|untitled", written before any title arrives. Later rows cycle through
        // the three songs from wherever the stream began. For example, with row 1 as song 2,
        // (first + i - 1) % 3 gives songs 0, 1 and 2 for rows 2 to 4.
        assertEquals("unknown|untitled", rows.get(0));
        int first = songs.indexOf(rows.get(1));
        for (int i = 1; i < 5; i++) assertEquals(songs.get((first + i - 1) % 3), rows.get(i));
    }
}
