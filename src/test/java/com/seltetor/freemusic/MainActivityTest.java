/*
 * Drives MainActivity under Robolectric to check the home screen, the navigation drawer and the
 * share helper. The private helpers flush pending fragment transactions before reading the content
 * fragment, fetch the drawer list and click its rows. Each click is followed by idle(), so the
 * fragment swap or started intent is in place for the next assertion. A test that needs database
 * rows launches once to get a context, writes the rows, then launches again so Home is built from
 * them.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norneren.common.share.ShareInterface;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.fragment.HomeFragment;
import com.seltetor.freemusic.fragment.ListViewsFragment;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.StationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Pending transactions run first because a drawer click only queues the fragment replacement;
     * without this, findFragmentById may still return the fragment from before the click.
     */
    private Fragment content() {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView drawer() {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    /**
     * Passes the position as both the position and the row id, with no view; idle() then runs the
     * queued work before the caller inspects the result.
     */
    private void clickDrawer(int position) {
        drawer().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void startsOnHomeWithItsSectionsAndTheDrawer() {
        // The first launch only supplies a context to open the database. The station, its play
        // history and its favorite mark are written next. The second launch builds Home from them,
        // which is why "Heard Before" is expected among the home texts.
        launch();
        StationModel station = new StationModel("Heard Before", 77, 128, null, "/sbin/tunein-station.pls", "Pop", 1, "audio/mpeg");
        GeneralDatabase.insert_station(new GeneralDatabase(activity).getWritableDatabase(), station);
        GeneralDatabase.update_station_play_history(station, new GenreModel());
        GeneralDatabase.addFavorite(GeneralDatabase.TYPE_STATION, 77);
        launch();

        assertTrue(content() instanceof HomeFragment);
        List<String> home = screen();
        assertTrue(home.toString(), home.containsAll(Arrays.asList(
                "Use recordings (offline)", "Pickup stations", "Power", "Club Dance", "History", "Favorites", "Heard Before")));
        // count() returns the query's first value, so it also reads a plain column here: the
        // stations row with id 19972 must hold 128 in br.
        assertEquals(128, count("SELECT br FROM stations WHERE id=19972"));

        List<String> entries = new ArrayList<String>();
        // Every row is built fresh through the adapter's getView rather than read from the list's
        // children, so rows that are not laid out are checked too.
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
            entries.addAll(texts(drawer().getAdapter().getView(i, null, drawer())));
        }
        assertEquals(7, drawer().getAdapter().getCount());
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(
                "Music", "History", "Recorded", "Favorites", "Share", "Preferences", "Privacy policy")));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenOrIntent() throws Exception {
        useDirectory();
        launch();
        // Rows 0 to 3 each show a ListViewsFragment whose cate_type argument equals the row, e.g.
        // clicking row 2 must yield cate_type 2.
        int[] lists = {0, 1, 2, 3};
        for (int position : lists) {
            clickDrawer(position);
            Fragment fragment = content();
            assertTrue(fragment instanceof ListViewsFragment);
            assertEquals(position, fragment.getArguments().getInt("cate_type"));
        }
        // After the loop the content is the fragment from row 3, and its screen must list
        // "Genres".
        assertTrue(screen().contains("Genres"));

        // Row 4 starts a chooser, so the share text is read from the intent wrapped in the
        // chooser's EXTRA_INTENT, not from the chooser itself.
        clickDrawer(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 5 starts MainPreference as an activity; it is recognised by the started component's
        // class name.
        clickDrawer(5);
        assertEquals(MainPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 6 sends ACTION_VIEW, and its data must equal the privacy_policy_url string resource.
        clickDrawer(6);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), view.getDataString());
    }

    @Test
    public void theDrawerMarksARowWithTheNoticeIcon() {
        launch();
        // Row 5 is marked and row 0 is left plain, so both the VISIBLE and GONE states of
        // drawer_notice_ico are covered; idle() runs queued work before the rows are rebuilt.
        activity.setMenuListNotice(5, true);
        idle();
        ListView drawer = drawer();
        View marked = drawer.getAdapter().getView(5, null, drawer);
        View plain = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(View.VISIBLE, marked.findViewById(R.id.drawer_notice_ico).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.drawer_notice_ico).getVisibility());
    }

    @Test
    public void plusShareStartsAShareIntentWithTheUrl() {
        launch();
        // plusShareActivity is static and takes only the URL. The test checks that its ACTION_SEND
        // is started from the launched activity, read from the activities it started for a result.
        ShareInterface.plusShareActivity("http://localhost/app");
        idle();
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://localhost/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
