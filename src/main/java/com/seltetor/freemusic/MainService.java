/*
 * Foreground service that shows a custom RemoteViews notification under id 1, with a play/pause
 * toggle, a next button and an exit button, each wired to a static broadcast receiver.
 * onStartCommand stores the running instance in a static field, which lets the static
 * setNotifiInfo and setNotifiPlayIco helpers update the same builder and views; they do nothing
 * until the service has started. forceExit stops the services, playback and activity, clears
 * notifications and kills the process.
 */
package com.seltetor.freemusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.seltetor.freemusic.sound.IcyConnector;

public class MainService extends Service {

  private final IBinder mBinder = new MyServiceLocalBinder();
  /**
   * Set in onStartCommand; every static helper checks it for null first.
   */
  public static MainService instance;

  public class MyServiceLocalBinder extends Binder {
    MainService getService() {
      return MainService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again later.
    return true;
  }

  private RemoteViews _ntfViews;
  private NotificationCompat.Builder _nfb;

  /**
   * Static entry point for code without a service reference; it does nothing if the service has
   * not started.
   */
  public static void setNotifiInfo(String title, String content) {
    if (instance != null) {
      instance._setNotifiInfo(title, content);
    }
  }

  private void _setNotifiInfo(String title, String content) {
    // With both values null, the notification falls back to the app name with empty content, and
    // the play/pause button is hidden.
    if (title == null && content == null) {
      title = getString(R.string.app_name);
      content = "";
      _ntfViews.setViewVisibility(R.id.ntf_resume_button, View.GONE);
    } else {
      _ntfViews.setViewVisibility(R.id.ntf_resume_button, View.VISIBLE);
    }

    _ntfViews.setTextViewText(R.id.ntf_title_text, title);
    _ntfViews.setTextViewText(R.id.ntf_content_text, content);

    // The next button shows only while playing and while MainActivity.isCache() is true.
    _ntfViews.setViewVisibility(R.id.ntf_next_button, IcyConnector.isPlaying() && MainActivity.isCache() ? View.VISIBLE : View.GONE);
    NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses id 1, the same id passed to startForeground, so the foreground notification is replaced
    // rather than a second one added.
    nfm.notify(1, _nfb.build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    instance = this;

    Intent notificationIntent = new Intent(this, MainActivity.class);
    // The activity intent and the three button broadcasts each target a different component, so
    // each gets its own PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 123, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    _ntfViews = new RemoteViews(getPackageName(), R.layout.notification);
    _ntfViews.setTextViewText(R.id.ntf_title_text, getString(R.string.app_name));
    _ntfViews.setImageViewResource(R.id.ntf_icon_img_view, R.drawable.ic_launcher);

    _ntfViews.setOnClickPendingIntent(R.id.ntf_resume_button, PendingIntent.getBroadcast(this, 456, new Intent(this, ResumeApplicationButtonListener.class), 0));
    _ntfViews.setViewVisibility(R.id.ntf_resume_button, View.VISIBLE);

    _ntfViews.setOnClickPendingIntent(R.id.ntf_next_button, PendingIntent.getBroadcast(this, 789, new Intent(this, NextApplicationButtonListener.class), 0));
    _ntfViews.setViewVisibility(R.id.ntf_next_button, View.VISIBLE);

    _ntfViews.setOnClickPendingIntent(R.id.ntf_exit_button, PendingIntent.getBroadcast(this, 123, new Intent(this, ExitApplicationButtonListener.class), 0));

    _nfb = new NotificationCompat.Builder(getApplicationContext()).setContentIntent(pendingIntent).setContent(_ntfViews).setSmallIcon(R.drawable.ic_launcher);
    Notification notification = _nfb.build();

    NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nfm.notify(1, notification);
    // Running in the foreground with the same id ties the service's lifetime to this notification.
    startForeground(1, notification);
    // START_NOT_STICKY: if the system kills the service, it is not recreated until started again.
    return Service.START_NOT_STICKY;
  }

  public static class ResumeApplicationButtonListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Toggles pause state, then redraws the button icon to match.
      if (IcyConnector.isPause()) {
        IcyConnector.resume();
      } else {
        IcyConnector.pause();
      }
      setNotifiPlayIco();
    }
  }

  public static class NextApplicationButtonListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("TAG", "NextApplicationButtonListener");
      IcyConnector.playlist_next();
    }
  }

  public static class ExitApplicationButtonListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      forceExit();
    }
  }

  /**
   * Each step checks for null, so this works whether or not the activity, the application or the
   * service currently exists.
   */
  public static void forceExit() {
    // アプリを強制終了
    MainActivity main = MainActivity.instance;
    if (main != null) {
      main.stopService(new Intent(main, MainService.class));
    }
    if (MainApplication.getInstance() != null) {
      MainApplication.getInstance().stopServiceAll();
    }
    IcyConnector.stop(false);
    if (main != null) {
      main.finish();
    }
    if (instance != null) {
      instance.stopSelf();
    }
    if (instance != null) {
      NotificationManager nfm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
      nfm.cancelAll();
    }
    // Ends this process. The steps above run first so the services, playback, activity and
    // notification are stopped before it.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public static void setNotifiPlayIco() {
    if (instance != null) {
      instance._setNotifiPlayIco();
    }
  }

  private void _setNotifiPlayIco() {
    // The icon shows the action a tap will take: play while paused, pause otherwise.
    if (IcyConnector.isPause()) {
      _ntfViews.setImageViewResource(R.id.ntf_resume_button, android.R.drawable.ic_media_play);
    } else {
      _ntfViews.setImageViewResource(R.id.ntf_resume_button, android.R.drawable.ic_media_pause);
    }
    _ntfViews.setViewVisibility(R.id.ntf_next_button, IcyConnector.isPlaying() && MainActivity.isCache() ? View.VISIBLE : View.GONE);
    NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nfm.notify(1, _nfb.build());
  }
}
