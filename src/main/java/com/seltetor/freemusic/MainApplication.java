/*
 * Sets up app-wide state when the process starts: it starts the main and lock-screen services,
 * configures the image loader with default settings, and registers a call-state listener that
 * pauses IcyConnector playback during calls. The constructor stores the instance and a Handler in
 * statics, so the static toast helpers can post work to that handler from any thread.
 * stopServiceAll reuses the two intents from onCreate to stop the same services again.
 */
package com.seltetor.freemusic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.seltetor.freemusic.sound.IcyConnector;

public class MainApplication extends Application {

  /**
   * Created in the constructor with no looper argument, so it binds to the constructing thread's
   * looper; for an Application that is the main thread, where toasts must be shown.
   */
  public static Handler _handler;
  /**
   * Created empty in onCreate and only handed out through getSavedInstanceState; nothing in this
   * class writes to it.
   */
  private Bundle _savedInstanceState;
  private TelephonyManager _mTelephonyManager;
  private PhoneStateListener _mPhoneStateListener;
  /**
   * Kept as fields so stopServiceAll stops exactly the components started in onCreate.
   */
  private Intent _main_service_intent;
  private Intent _lockscreen_service_intent;

  public MainApplication() {
    // Set in the constructor, before onCreate runs, so getInstance returns this object for the
    // whole life of the process.
    instance = this;
    _handler = new Handler();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    _savedInstanceState = new Bundle();
    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    _main_service_intent = new Intent();
    _main_service_intent.setClass(getApplicationContext(), MainService.class);
    startService(_main_service_intent);

    _lockscreen_service_intent = new Intent();
    _lockscreen_service_intent.setClass(getApplicationContext(), LockScreenService.class);
    startService(_lockscreen_service_intent);

    /**
     * 電話発着信の制御
     */
    _mPhoneStateListener = new PhoneStateListener() {
      // Ringing and an active call both pause the stream. IDLE resumes only playback that a call
      // paused.
      private boolean _paused_by_call;

      public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
          case TelephonyManager.CALL_STATE_IDLE:
            Log.d(TAG, "待ちうけ状態");
            if (_paused_by_call) IcyConnector.resume();
            _paused_by_call = false;
            break;
          case TelephonyManager.CALL_STATE_RINGING:
            Log.d(TAG, "着信");
            // OR-assignment keeps the flag across ringing then answering: while playing, RINGING
            // sets it to true and pauses; OFFHOOK then sees isPause true and adds false, so the
            // flag stays true; IDLE then resumes and clears it.
            _paused_by_call |= IcyConnector.isPlaying() && !IcyConnector.isPause();
            IcyConnector.pause();
            break;
          case TelephonyManager.CALL_STATE_OFFHOOK:
            Log.d(TAG, "通話中");
            _paused_by_call |= IcyConnector.isPlaying() && !IcyConnector.isPause();
            IcyConnector.pause();
            break;
        }
      }
    };
    // TelephonyManagerのlisten()メソッドに登録
    _mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // With LISTEN_CALL_STATE, onCallStateChanged is the only callback this listener receives.
    _mTelephonyManager.listen(_mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  /**
   * Stops both services by intent, then also calls stopSelf on the running MainService instance
   * when one is set.
   */
  public void stopServiceAll() {
    stopService(_main_service_intent);
    stopService(_lockscreen_service_intent);
    if (MainService.instance != null) {
      MainService.instance.stopSelf();
    }
  }

  public static MainApplication getInstance() {
    return instance;
  }

  /**
   * Resolves the string through MainActivity.instance, so that activity must exist when this is
   * called.
   */
  public static void toast(int str_id, final int duration) {
    toast(MainActivity.instance.getString(str_id), duration);
  }

  public Bundle getSavedInstanceState() {
    return _savedInstanceState;
  }

  public static void toast(final CharSequence text, final int duration) {
    _handler.post(new Runnable() {
      public void run() {
        Toast.makeText(MainApplication.instance, text, duration).show();
      }
    });
  }

  private static MainApplication instance;
  private static final String TAG = MainApplication.class.getName();
}
