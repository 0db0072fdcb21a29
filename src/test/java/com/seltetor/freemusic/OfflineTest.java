package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import com.seltetor.freemusic.sound.IcyConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Online playback reaches the audio track; offline mode plays what was recorded. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestBase {

    /** Records two songs of Rock Garage Radio, played from the Rock genre, and stops. */
    protected long recordFromRock() throws Exception {
        useDirectory();
        launch();
        directory.songBytes = 3 * 8192;
        try {
            activity.findViewById(R.id.btnRec).performClick();
            activity.selectItem(0, 0, null, null);
            waitUntil(() -> rowTexts().contains("Rock"));
            clickRow("Rock");
            waitUntil(() -> rowTexts().contains("Rock Garage Radio"));
            clickRow("Rock Garage Radio");
            ProgressBar progress = (ProgressBar) activity.findViewById(R.id.now_play_progress);
            waitUntil(() -> progress.getProgress() == 100 && !panel(R.id.now_play_content).startsWith("unknown"));
            waitUntil(() -> count("SELECT count(*) FROM cache WHERE station_id=200001 AND length!=0 AND title!='untitled'") >= 2);
            activity.findViewById(R.id.btnRec).performClick();
            IcyConnector.stopSync();
        } finally {
            directory.songBytes = 48000;
        }
        return count("SELECT count(*) FROM cache WHERE station_id=200001 AND length!=0");
    }

    /** Taps the recorded station in offline mode and holds playback at its first song. */
    protected void playOffline() throws Exception {
        activity.findViewById(R.id.img_change_storage_bt).performClick();
        idle();
        assertTrue(MainActivity.isCache());
        activity.selectItem(0, 0, null, null);
        waitUntil(() -> rowTexts().contains("Rock"));
        assertEquals(Arrays.asList("Genres", "Rock"), rowTexts().subList(0, 2));
        clickRow("Rock");
        waitUntil(() -> rowTexts().contains("Rock Garage Radio"));
        clickRow("Rock Garage Radio");
        IcyConnector.pause();
    }

    @Test
    public void offlineModePlaysAStationsRecordingsInTurn() throws Exception {
        long songs = recordFromRock();
        assertTrue(songs >= 2);
        assertEquals(0, count("SELECT count(*) FROM cache WHERE length=0"));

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
        waitUntil(() -> panel(R.id.now_play_b2).equals("0/" + songs));
        String first = panel(R.id.now_play_content);
        new MainService.NextApplicationButtonListener().onReceive(activity, new Intent());
        IcyConnector.pause();
        waitUntil(() -> panel(R.id.now_play_b2).equals("1/" + songs) && !panel(R.id.now_play_content).equals(first));
    }
}
