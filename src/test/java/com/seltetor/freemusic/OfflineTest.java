package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online playback reaches the audio track; offline mode plays what was recorded. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestBase {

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
        String first = waitForRecording("0/" + songs, "");
        new MainService.NextApplicationButtonListener().onReceive(activity, new Intent());
        frames.release();
        waitForRecording("1/" + songs, first);
    }
}
