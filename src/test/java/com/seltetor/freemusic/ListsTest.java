/*
 * After recording one station, walks through the lists opened by drawer tags 1, 3 and 2 and works
 * them through the long-press menu, checking both the database and the row's favorite icon. The
 * second test taps the panel's favorite button while the genre's station list is shown, so that
 * _toggleFavorite's update of the visible list can be seen on the row.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.sound.IcyConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** History, Recorded and Favorites with the long-press menu, and the panel's favorite button. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestBase {
    static final long STATION = 200001;
    static final String NAME = "Rock Garage Radio";

    /** Long-presses the row with this text and picks the menu entry with this title. */
    private void longPress(String row, String entry) {
        // The context menu appears as an AlertDialog whose entries are matched by their text; the
        // test fails if the entry is missing. The row must be on screen.
        ListView list = list();
        int position = rowTexts().lastIndexOf(row);
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail(entry + " is not in the menu");
    }

    /**
     * The visibility of the favorite icon on the last on-screen row with this text.
     */
    private int favoriteIcon(String row) {
        ListView list = list();
        View child = list.getChildAt(rowTexts().lastIndexOf(row) - list.getFirstVisiblePosition());
        return child.findViewById(R.id.list_favorite_ico).getVisibility();
    }

    private long favorites() {
        return count("SELECT count(*) FROM favorite WHERE id=?", String.valueOf(STATION));
    }

    /**
     * STATION and NAME are the station that recordFromRock records, so each of the three lists
     * holds a row for it.
     */
    @Test
    public void historyRecordedAndFavoritesWithTheLongPressMenu() throws Exception {
        recordFromRock();

        activity.selectItem(1, 1, null, null);
        idle();
        longPress(NAME, "Add to favorites");
        assertEquals(1, favorites());
        assertEquals(View.VISIBLE, favoriteIcon(NAME));
        // Play from the menu starts the station; playback runs on other threads, so the test polls
        // until IcyConnector reports it.
        longPress(NAME, "Play");
        waitUntil(() -> IcyConnector.playingStationID() == STATION);

        activity.selectItem(3, 3, null, null);
        idle();
        longPress(NAME, "Remove from favorites");
        assertEquals(0, favorites());
        assertEquals(View.GONE, favoriteIcon(NAME));

        activity.selectItem(2, 2, null, null);
        idle();
        // count is used here to read one cache row's id before the deletion, so the file path can
        // still be checked afterwards.
        long cacheId = count("SELECT id FROM cache WHERE station_id=? LIMIT 1", String.valueOf(STATION));
        longPress(NAME, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's positive button starts the deletion, and the row disappears later, so
        // the test polls for it.
        waitUntil(() -> !rowTexts().contains(NAME));
        // Deleting a recorded station clears its cache rows, its play history row and the file
        // named by encode_id of the cache id.
        assertEquals(0, count("SELECT count(*) FROM cache WHERE station_id=?", String.valueOf(STATION)));
        assertEquals(0, count("SELECT count(*) FROM station_play_history WHERE id=?", String.valueOf(STATION)));
        assertFalse(new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(cacheId)).exists());
    }

    @Test
    public void thePanelsFavoriteButtonFollowsThePlayingStation() throws Exception {
        useDirectory();
        launch();
        activity.selectItem(0, 0, null, null);
        waitUntil(() -> rowTexts().contains("Rock"));
        clickRow("Rock");
        waitUntil(() -> rowTexts().contains(NAME));
        clickRow(NAME);
        waitUntil(() -> IcyConnector.playingStationID() == STATION);

        View button = activity.findViewById(R.id.btnFavorite);
        // The station list stays visible, so each tap updates both the database and the row icon;
        // two taps return the station to not being a favorite.
        button.performClick();
        idle();
        assertEquals(1, favorites());
        assertEquals(View.VISIBLE, favoriteIcon(NAME));
        button.performClick();
        idle();
        assertEquals(0, favorites());
        assertEquals(View.GONE, favoriteIcon(NAME));
    }
}
