/*
 * Tests the preference screen started from MainActivity: the disk usage summary, deleting old
 * cache with or without favorites, recreation, and the pro checkbox. open() has the activity start
 * MainPreference, keeps that intent in opened and builds the screen from it. A result can then be
 * handed back to MainActivity against the same intent. row() and click() find a preference's row
 * in the fragment's list and tap it. cached() and kept() create and check cache rows together with
 * their files, since deleting must remove both.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norneren.common.billing.util.IabHelper;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The preference screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTestBase {
    /**
     * Set by open() and reused by receiveResult so the returned result matches the request that
     * started the screen.
     */
    private Intent opened;

    private MainPreference open() {
        // The started intent is taken from the shadow before MainPreference is built and set up
        // from it.
        activity.selectItem(5, 4, null, null);
        opened = shadowOf(activity).getNextStartedActivity();
        MainPreference preference = Robolectric.buildActivity(MainPreference.class, opened).setup().get();
        idle();
        return preference;
    }

    private static PreferenceFragment fragment(MainPreference screen) {
        // The preference fragment sits in android.R.id.content.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference find(MainPreference screen, String key) {
        return fragment(screen).findPreference(key);
    }

    /** The preference's row on screen. */
    private static View row(MainPreference screen, String key) {
        // i serves as both adapter position and child index, and the two agree only while the list
        // is not scrolled. A preference that is not laid out ends in "is not shown".
        ListView list = (ListView) fragment(screen).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by identity with the Preference object the fragment returns.
            if (list.getItemAtPosition(i) == find(screen, key)) return list.getChildAt(i);
        }
        throw new AssertionError(key + " is not shown");
    }

    /** Taps the preference's row, as a user does. */
    private static void click(MainPreference screen, String key) {
        View row = row(screen, key);
        ListView list = (ListView) row.getParent();
        // performItemClick needs the row's adapter position, taken from the view itself.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle();
    }

    /** A cache row of the station with its file; old rows are dated in 2000. */
    private long cached(long station, boolean old) throws Exception {
        SQLiteDatabase db = new GeneralDatabase(activity).getWritableDatabase();
        // The row gets length 1000 and is_cache 1, and its id is read back as max(id).
        db.execSQL("INSERT INTO cache (station_id, title, artist, length, is_cache) VALUES (?, 't', 'a', 1000, 1)", new Object[]{station});
        long id = GeneralDatabase.get_count(db, "SELECT max(id) FROM cache", new String[]{});
        // Old rows get a fixed date far in the past, so any "older than" choice selects them.
        if (old) db.execSQL("UPDATE cache SET date='2000-01-01 00:00:00' WHERE id=?", new Object[]{id});
        db.close();
        // An empty file named by encode_id(id) is created in the cache path.
        new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(id)).createNewFile();
        return id;
    }

    private static boolean kept(long id) {
        // Kept means both the row and its file exist.
        return count("SELECT count(*) FROM cache WHERE id=?", String.valueOf(id)) == 1
                && new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(id)).exists();
    }

    @Test
    public void diskBarAndCacheDeleteOlderThanADayKeepingFavorites() throws Exception {
        launch();
        // The three rows are an old one for favorite station 1, an old one for station 2 and a
        // recent one for station 2.
        long favoriteOld = cached(1, true), old = cached(2, true), recent = cached(2, false);
        GeneralDatabase.addFavorite(GeneralDatabase.TYPE_STATION, 1);
        // Leaves Home before the preferences open, so the final HomeFragment check depends on the
        // reload result.
        activity.selectItem(1, 1, null, null);
        // Registers 1000 blocks with 600 free and 600 available. With ShadowStatFs's 4096-byte
        // blocks, 400 used blocks are 1638400 B, shown as 1.6 MiB. The total of 4096000 B is shown
        // as 3.9 MiB, and 400 of 1000 gives 40%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 600);
        MainPreference screen = open();
        TextView disk = (TextView) row(screen, "pref_free_space").findViewById(android.R.id.summary);
        assertEquals(View.VISIBLE, disk.getVisibility());
        assertEquals("1.6 MiB / 3.9 MiB (40%)", disk.getText().toString());

        // Spinner position 1 picks the older-than-a-day choice. The checked favorite box keeps
        // favorite stations' rows, as the favoriteOld check shows.
        click(screen, "pref_del_cache");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.pref_del_cache_time)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.pref_del_cache_favorite)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs in the background, so the test waits for the old row to go; the old
        // favorite and the recent row must stay.
        waitUntil(() -> !kept(old));
        assertTrue(kept(favoriteOld));
        assertTrue(kept(recent));

        // The screen's result carries reload=true. Handing it back with the original intent must
        // make MainActivity show HomeFragment.
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("reload", false));
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, result);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    @Test
    public void cacheDeleteOlderThanADayWithFavoritesAndRowsWhoseFileIsGone() throws Exception {
        launch();
        long favoriteOld = cached(1, true), gone = cached(2, true), recent = cached(2, false);
        // The old row's file is removed first, so the delete must also clear a row whose file is
        // already gone.
        new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(gone)).delete();
        GeneralDatabase.addFavorite(GeneralDatabase.TYPE_STATION, 1);
        MainPreference screen = open();

        click(screen, "pref_del_cache");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.pref_del_cache_time)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.pref_del_cache_favorite)).setChecked(false);
        long start = SystemClock.uptimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Device time must stay under 5000 ms until the progress dialog closes, so the missing
        // file must not add long waits.
        waitUntil(() -> !screen._progressDialog.isShowing());
        // The device's clock: Robolectric's SystemClock.sleep moves it on without waiting.
        assertTrue(SystemClock.uptimeMillis() - start < 5000);
        // With the favorite box unchecked, the old favorite row goes as well, while the recent row
        // stays.
        assertFalse(kept(favoriteOld));
        assertEquals(0, count("SELECT count(*) FROM cache WHERE id=?", String.valueOf(gone)));
        assertTrue(kept(recent));
    }

    @Test
    public void preferencesComeBackWhenTheScreenIsRecreated() {
        launch();
        open();
        // recreate() rebuilds the screen, and pref_pro must again be found as a
        // CheckBoxPreference.
        MainPreference screen = Robolectric.buildActivity(MainPreference.class, opened).setup().recreate().get();
        assertTrue(find(screen, "pref_pro") instanceof CheckBoxPreference);
    }

    @Test
    public void proStaysUncheckedUnpaidAndIsCheckedOnceOwned() {
        launch();
        MainPreference screen = open();
        // Tapped while unowned, pro stays unchecked. After ownForTest marks upgrade_pro as owned,
        // a tap followed by a fresh open() shows it checked.
        click(screen, "pref_pro");
        assertFalse(((CheckBoxPreference) find(screen, "pref_pro")).isChecked());

        IabHelper.ownForTest("upgrade_pro");
        click(screen, "pref_pro");
        assertTrue(((CheckBoxPreference) find(open(), "pref_pro")).isChecked());
    }
}
