/*
 * Runs MainActivity against the directory that useDirectory() sets up. It covers genre browsing,
 * search, playing a station, a dropped stream, an unknown station, recording, and the free
 * recording limit. Each test starts from the fresh launch in start(), and results that arrive
 * later are awaited with waitUntil on rows, panels or the database. Tests that change the
 * directory's fields, such as songBytes and quietTitles, restore them in finally so later tests
 * get the usual streams.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.sound.IcyConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Browse, search, play and record, from MainActivity, against the directory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        useDirectory();
        launch();
    }

    @Test
    public void browseGenresTopStationsSubgenresAndSeeAll() throws Exception {
        // With no query, selectItem opens the genre and top-station list; waiting for "See all"
        // keeps the assertions off a list that is still loading.
        activity.selectItem(0, 0, null, null);
        waitUntil(() -> rowTexts().contains("See all"));
        assertTrue(rowTexts().containsAll(Arrays.asList("Genres", "Rock", "Electronic", "Top stations", "Power R&B Nation")));

        clickRow("Rock");
        waitUntil(() -> rowTexts().contains("Explore Rock"));
        assertTrue(rowTexts().containsAll(Arrays.asList("Hard Rock Heaven", "See all", "Hard Rock", "Classic Rock")));

        // The page behind "See all" must hold 4 stations. The bar title must read "Rock    Page 2"
        // with exactly four spaces, so any change in spacing fails the check.
        clickRow("See all");
        waitUntil(() -> rowTexts().contains("powered by SHOUTcast Radio Directory API"));
        assertEquals(4, rows().stream().filter(row -> row instanceof StationModel).count());
        assertEquals("Rock    Page 2", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchListsStationsAndNowPlayingOrNotFound() throws Exception {
        activity.openOptionsMenu();
        // Menu item 10 carries the search field as its action view; an ENTER key-down submits its
        // text as the query.
        EditText field = (EditText) activity._current_menu.findItem(10).getActionView();
        field.setText("strobe");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> rowTexts().contains("powered by SHOUTcast Radio Directory API"));
        // For "strobe" no station matches but a station's current song does, so "Now playing"
        // lists "Club Dance Floor". For "zzzz" both sections show "Not found".
        assertEquals(Arrays.asList("\"strobe\"", "Stations", "Not found", "Now playing", "Club Dance Floor"),
                rowTexts().subList(0, 5));

        // A query passed as selectItem's third argument runs the same search without the menu
        // field.
        activity.selectItem(0, 0, "zzzz", null);
        waitUntil(() -> rowTexts().contains("powered by SHOUTcast Radio Directory API"));
        assertEquals(Arrays.asList("\"zzzz\"", "Stations", "Not found", "Now playing", "Not found"), rowTexts().subList(0, 5));
    }

    @Test
    public void playingAStationShowsItsSongWritesHistoryAndTheNotification() throws Exception {
        clickHomeBox("Power");
        // The song line reads "unknown…" until a stream title arrives, so the wait requires an
        // artist-title pair with " - " and no such prefix.
        waitUntil(() -> panel(R.id.now_play_content).contains(" - ") && !panel(R.id.now_play_content).startsWith("unknown"));
        String song = panel(R.id.now_play_content);
        assertEquals("Power", panel(R.id.now_play_title));
        // Exactly one history row must exist for the played station.
        assertEquals(1, count("SELECT count(*) FROM station_play_history WHERE id=19972"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1's RemoteViews are inflated so that ntf_content_text can be compared with
        // the song shown in the panel.
        Notification notification = shadowOf(manager).getNotification(1);
        View shown = notification.contentView.apply(activity.getApplicationContext(), null);
        assertEquals(song, ((TextView) shown.findViewById(R.id.ntf_content_text)).getText().toString());
    }

    @Test
    public void aDroppedStreamGoesOnInTheSameSongFile() throws Exception {
        // With songBytes at Integer.MAX_VALUE and quietTitles set, the whole stream is expected to
        // stay one song. The newest cache row's file is therefore the one that must keep growing
        // after the drop.
        directory.songBytes = Integer.MAX_VALUE;
        directory.quietTitles = true;
        try {
            clickHomeBox("Active Rock");
            ProgressBar progress = (ProgressBar) activity.findViewById(R.id.now_play_progress);
            // The file is looked up only after the progress bar reaches 100.
            waitUntil(() -> progress.getProgress() == 100);
            File file = new File(GeneralDatabase.getCachePath()
                    + GeneralDatabase.encode_id(count("SELECT max(id) FROM cache WHERE station_id=55402")));
            directory.dropConnections();
            // The file must grow past six metadata intervals after the drop; if metaint were 8192,
            // that means past 49152 bytes.
            waitUntil(() -> file.length() > 6 * directory.metaint);
        } finally {
            // Restores the directory's usual values, 48000 song bytes and titled songs.
            directory.songBytes = 48000;
            directory.quietTitles = false;
        }
    }

    @Test
    public void aStationTheDirectoryDoesNotKnowEndsInTheFailedState() throws Exception {
        // Id 999999 gives an empty stream list, as StationRulesTest checks. It is stored and
        // marked a favorite before the second launch so Home shows a box for it.
        StationModel unknown = new StationModel("Gone Radio", 999999, 128, null, "/sbin/tunein-station.pls", "Pop", 1, "audio/mpeg");
        GeneralDatabase.insert_station(new GeneralDatabase(activity).getWritableDatabase(), unknown);
        GeneralDatabase.addFavorite(GeneralDatabase.TYPE_STATION, unknown.id);
        launch();
        clickHomeBox("Gone Radio");
        // The play_failed text together with isPlaying() false shows that playback ended in the
        // failed state.
        waitUntil(() -> panel(R.id.now_play_content).equals(activity.getString(R.string.play_failed)));
        assertFalse(IcyConnector.isPlaying());
    }

    @Test
    public void recordingKeepsFinishedSongsAndDropsTheRest() throws Exception {
        // The record button sets isRec at once; the first-recording toast is read only after
        // idle().
        activity.findViewById(R.id.btnRec).performClick();
        assertTrue(MainActivity.isRec());
        idle();
        assertEquals(activity.getString(R.string.notice_first_recording), ShadowToast.getTextOfLatestToast());
        clickHomeBox("Hip Hop");
        // Waits for a finished, titled song: is_cache=1, length>0 and a title other than
        // 'untitled'.
        waitUntil(() -> count("SELECT count(*) FROM cache WHERE is_cache=1 AND length>0 AND title!='untitled'") > 0);

        activity.findViewById(R.id.btnRec).performClick();
        assertFalse(MainActivity.isRec());
        long kept = count("SELECT id FROM cache WHERE is_cache=1 AND length>0 AND title!='untitled' LIMIT 1");
        // Once stopSync returns, no row may be left with is_cache=0 or is_update=0. The kept row
        // and its file, named by encode_id, must still exist.
        IcyConnector.stopSync();

        assertEquals(0, count("SELECT count(*) FROM cache WHERE is_cache=0 OR is_update=0"));
        assertEquals(1, count("SELECT count(*) FROM cache WHERE id=?", String.valueOf(kept)));
        assertTrue(new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(kept)).exists());
    }

    @Test
    public void pastTheFreeLimitASongIsNotKeptAndTheUserIsTold() throws Exception {
        // Ten cache rows are inserted first so the next recorded song passes the free limit. The
        // notice_record_limit dialog must then appear and the count must stay at 10.
        for (int i = 0; i < 10; i++) GeneralDatabase.insert_cache_info(1, "song " + i, "artist", true);
        activity.findViewById(R.id.btnRec).performClick();
        clickHomeBox("Party");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notice_record_limit), shadowOf(dialog).getMessage().toString());
        IcyConnector.stopSync();
        assertEquals(10, GeneralDatabase.getCacheCount(null));
    }
}
