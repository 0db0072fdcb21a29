/*
 * Checks playback from recordings and the audio that reaches the track. One test records songs and
 * toggles offline mode on through the menu item and off through the storage button. It then plays
 * the recordings and steps to the next one through MainService's receiver. Another test watches
 * the channel count written to ShadowAudioTrack, and the last checks that offline retries for a
 * station with no recordings are paced.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.StationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Online playback reaches the audio track; offline mode plays what was recorded. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestBase {

    @Test
    public void offlineModePlaysAStationsRecordingsInTurn() throws Exception {
        // At least two recorded songs are needed so that stepping on from position 0/n can reach
        // 1/n; no cache row may be left with length 0.
        long songs = recordFromRock();
        assertTrue(songs >= 2);
        assertEquals(0, count("SELECT count(*) FROM cache WHERE length=0"));

        // The menu item turns offline mode on, which hides the online "Pickup stations" section
        // and shows the use_wifi text. The storage button turns it off again, so the test goes on
        // from online mode.
        shadowOf(activity).clickMenuItem(R.id.change_cache_bt);
        idle();
        assertTrue(MainActivity.isCache());
        assertFalse(screen().contains("Pickup stations"));
        assertTrue(screen().contains(activity.getString(R.string.use_wifi)));
        activity.findViewById(R.id.img_change_storage_bt).performClick();
        idle();
        assertFalse(MainActivity.isCache());
        assertTrue(screen().contains("Pickup stations"));

        playOffline();
        // The second call passes the title returned by the first, and the position text moves from
        // 0/n to 1/n.
        String first = waitForRecording("0/" + songs, "");
        // The receiver is called directly with an empty Intent to move to the next recording;
        // frames.release() comes before the wait for position 1/n.
        new MainService.NextApplicationButtonListener().onReceive(activity, new Intent());
        frames.release();
        waitForRecording("1/" + songs, first);
    }

    @Test
    public void aMonoStreamPlaysOnAMonoTrack() throws Exception {
        useDirectory();
        launch();
        List<Integer> channels = new CopyOnWriteArrayList<Integer>();
        // The listener records the channel count of every audio write; the list is copy-on-write
        // because the listener and waitUntil may run on different threads.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> channels.add(format.getChannelCount());
        ShadowAudioTrack.addAudioDataListener(listener);
        directory.channels = 1;
        try {
            clickHomeBox("Power");
            waitUntil(() -> !channels.isEmpty());
        } finally {
            directory.channels = 2;
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertEquals(1, (int) channels.get(0));
    }

    @Test
    public void aStationWithoutRecordingsWaitsOfflineInsteadOfSpinning() throws Exception {
        launch();
        StationModel station = new StationModel("Heard Before", 77, 128, null, "/sbin/tunein-station.pls", "Pop", 1, "audio/mpeg");
        GeneralDatabase.insert_station(new GeneralDatabase(activity).getWritableDatabase(), station);
        GeneralDatabase.update_station_play_history(station, new GenreModel());
        // The storage button switches to offline mode, where "Heard Before" has play history but
        // no recordings.
        activity.findViewById(R.id.img_change_storage_bt).performClick();
        idle();
        long start = SystemClock.uptimeMillis();
        clickHomeBox("Heard Before");
        Thread.sleep(500);
        // Each "cache error!!" line logged under IcyConnector counts as one failed try. For
        // example, if 3000 ms of device time pass, at most 4 tries are allowed, which a loop
        // retrying without sleeping would exceed.
        long tries = ShadowLog.getLogsForTag("IcyConnector").stream().filter(log -> log.msg.equals("cache error!!")).count();
        long waited = SystemClock.uptimeMillis() - start;
        // Robolectric's SystemClock.sleep moves the clock on without waiting: each try must move it a second.
        assertTrue(tries + " tries in " + waited + " ms", tries >= 1 && tries <= waited / 1000 + 1);
    }
}
