/*
 * Base for end-to-end tests that run the whole app under Robolectric against a local
 * DirectoryServer. launch readies the services and the activity. While the app's own threads
 * stream and record, waitUntil keeps running the main looper and polling a condition. Helpers read
 * back what a user would see and tap rows, Home boxes and buttons, and count queries the app's
 * database directly. The frames semaphore and gate hold audio output frame by frame, and
 * stopPlayback undoes the playback, record and billing state that outlives a test.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norneren.common.billing.util.IabHelper;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.fragment.ListViewsFragment;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.sound.IcyConnector;

import com.shoutcast.DirectoryServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Does the host's part, as a device would: starts the services MainApplication asked for and
 * launches MainActivity, then runs the main looper while the app's threads work.
 */
public abstract class AppTestBase {
    protected MainActivity activity;
    /**
     * Static, so one server serves every test in the process; nothing in this class stops it.
     */
    protected static DirectoryServer directory;

    /** Starts the directory stand-in once and points the proxy setting at it. */
    protected static void useDirectory() throws IOException {
        if (directory == null) {
            directory = DirectoryServer.start();
            directory.useAsProxy();
        }
    }

    /**
     * idle() after building runs what onCreate posted, such as the Home fragment commit, before
     * the test looks at the screen.
     */
    protected MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        startServices(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static void startServices(Application app) {
        Intent intent;
        // The queue is read again on each pass, so a service that is started while another one
        // starts is run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void stopPlayback() {
        // The gate is removed before permits are released, so no new frame blocks and any audio
        // thread already waiting moves on. 1 << 20 is 1048576 permits, far more than the frames
        // left. Only then is playback stopped.
        ShadowAudioTrack.removeAudioDataListener(gate);
        frames.release(1 << 20);
        // Skipped when no MainActivity has been created in this process.
        if (MainActivity.instance != null) IcyConnector.stopSync();
        // The record flag is static: it outlives this test's activity, as it outlives one on a device.
        if (MainActivity.isRec()) activity.findViewById(R.id.btnRec).performClick();
        IabHelper.resetForTest();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 40 seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass drains the main looper, checks on the test thread, then sleeps 50 ms so the
        // app's threads can progress; after 40000 ms the test fails.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The texts of the shown TextViews under root, in order. */
    protected static List<String> texts(View root) {
        List<String> list = new ArrayList<String>();
        collect(root, list);
        return list;
    }

    private static void collect(View view, List<String> list) {
        // A view that is INVISIBLE or GONE is skipped along with all its children, and empty texts
        // are left out. The walk is depth first, so texts come in layout order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), list);
        }
    }

    protected List<String> screen() {
        return texts(activity.findViewById(R.id.content_frame));
    }

    /** The text of the panel view with this id. */
    protected String panel(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list of the newest ListViewsFragment. */
    protected static ListView list() {
        return (ListView) ListViewsFragment.get_current().getView().findViewById(R.id.dynamic_listview);
    }

    /** The rows of the newest list, as the adapter holds them. */
    protected static List<ListModelBase> rows() {
        List<ListModelBase> rows = new ArrayList<ListModelBase>();
        for (int i = 0; i < list().getCount(); i++) rows.add((ListModelBase) list().getItemAtPosition(i));
        return rows;
    }

    protected static List<String> rowTexts() {
        List<String> texts = new ArrayList<String>();
        for (ListModelBase row : rows()) texts.add(row.text);
        return texts;
    }

    /** Taps the last row that shows this text, as a user does; the looper runs later. */
    protected static void clickRow(String text) {
        ListView list = list();
        // When a text appears more than once, the last row is taken. The row must be on screen,
        // since the child index is the position minus the first visible position.
        int position = rowTexts().lastIndexOf(text);
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    /** Taps the button of Home's box with this title. */
    protected void clickHomeBox(String title) {
        View home = activity.findViewById(R.id.home_content_container);
        ArrayList<View> found = new ArrayList<View>();
        // The match is by contained text ignoring case, so the first view whose text includes the
        // title is the one used; its parent holds the button.
        home.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.item_box_bt).performClick();
        idle();
    }

    protected static long count(String sql, String... args) {
        SQLiteDatabase db = new GeneralDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long count = GeneralDatabase.get_count(db, sql, args);
        db.close();
        return count;
    }

    /** Records two songs of Rock Garage Radio, played from the Rock genre, and stops. */
    protected long recordFromRock() throws Exception {
        // Songs are shortened to 3 * 8192 = 24576 bytes so they end quickly, and the finally block
        // restores 48000 even when a wait fails. Recording is switched on before the station is
        // tapped, so it is active when playback begins.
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
            // Waits for two finished, titled recordings. The returned count drops the title
            // filter, so it can be higher; ControlsTest needs at least three.
            waitUntil(() -> count("SELECT count(*) FROM cache WHERE station_id=200001 AND length!=0 AND title!='untitled'") >= 2);
            activity.findViewById(R.id.btnRec).performClick();
            IcyConnector.stopSync();
        } finally {
            directory.songBytes = 48000;
        }
        return count("SELECT count(*) FROM cache WHERE station_id=200001 AND length!=0");
    }

    /** Each audio frame written waits for a permit, so a test holds playback where it likes. */
    protected final Semaphore frames = new Semaphore(0);
    /**
     * Each frame written blocks the audio thread until one permit is released. Permits start at 0,
     * and the uninterruptible acquire means an interrupt cannot let a frame through.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener gate = (track, data, format) -> frames.acquireUninterruptibly();

    /** Waits until the recording at this place ("1/3") plays, held by the gate, and returns its song. */
    protected String waitForRecording(String place, String previousSong) throws Exception {
        // hasQueuedThreads means the audio thread is parked at a frame; the place and a different
        // song make sure the wanted recording, not the previous one, has reached the gate.
        waitUntil(() -> frames.hasQueuedThreads() && panel(R.id.now_play_b2).equals(place)
                && !panel(R.id.now_play_content).equals(previousSong));
        return panel(R.id.now_play_content);
    }

    /** Goes offline and taps the recorded station; playback holds at its first frame. */
    protected void playOffline() throws Exception {
        // The menu toggle runs useCache(true), and idle() lets the rebuilt Home settle before the
        // lists are opened.
        shadowOf(activity).clickMenuItem(R.id.change_cache_bt);
        idle();
        assertTrue(MainActivity.isCache());
        activity.selectItem(0, 0, null, null);
        waitUntil(() -> rowTexts().contains("Rock"));
        assertEquals(Arrays.asList("Genres", "Rock"), rowTexts().subList(0, 2));
        clickRow("Rock");
        waitUntil(() -> rowTexts().contains("Rock Garage Radio"));
        // The gate is added only now, so the earlier recording played freely and only offline
        // playback is held.
        ShadowAudioTrack.addAudioDataListener(gate);
        clickRow("Rock Garage Radio");
    }
}
