/*
 * Plays back at least three recordings offline, with each audio frame held by the gate, then
 * drives playback from outside the activity: the notification's resume button, media-button key
 * events, phone call states, the next and previous keys, and the exit button. Toggles are asserted
 * without running the looper, so each receiver changes IcyConnector's state directly.
 */
package com.seltetor.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.seltetor.freemusic.sound.IcyConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Notification, lock-screen and headset buttons and phone calls, on recordings played offline. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends AppTestBase {

    /**
     * Builds an ACTION_UP key event inside a media-button intent and hands it to the receiver
     * directly, with no broadcast.
     */
    private void key(int code) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code));
        new LockScreenService.LockScreenButtonListener().onReceive(activity, intent);
    }

    @Test
    public void buttonsAndCallsControlPlayback() throws Exception {
        long songs = recordFromRock();
        // At least three are needed because the test moves on to the recording at place 2.
        assertTrue(songs >= 3);
        playOffline();
        String first = waitForRecording("0/" + songs, "");

        new MainService.ResumeApplicationButtonListener().onReceive(activity, new Intent());
        assertTrue(IcyConnector.isPause());
        new MainService.ResumeApplicationButtonListener().onReceive(activity, new Intent());
        assertFalse(IcyConnector.isPause());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(IcyConnector.isPause());
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(IcyConnector.isPause());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback and a return to idle resumes it; each is checked immediately
        // after the state change.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(IcyConnector.isPause());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(IcyConnector.isPause());

        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // One permit frees the audio thread held at the current frame so it can reach the next
        // recording's first frame, where the gate holds it again; the panel then shows place 1.
        frames.release();
        String second = waitForRecording("1/" + songs, first);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        frames.release();
        String third = waitForRecording("2/" + songs, second);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        frames.release();
        assertEquals(second, waitForRecording("1/" + songs, third));

        new MainService.ExitApplicationButtonListener().onReceive(activity, new Intent());
        assertFalse(IcyConnector.isPlaying());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }
}
