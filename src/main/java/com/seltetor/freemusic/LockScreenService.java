/*
 * Keeps one lock-screen media control, a RemoteControlClient, in step with playback and turns
 * media-button presses into IcyConnector calls. onCreate stores the service in the static
 * _instance, and onStartCommand registers the button receiver, requests audio focus and creates
 * the client once. The static setDisplay and LockScreenButtonListener reach the client through
 * _instance. setDisplay does nothing while no instance exists. onDestroy undoes the registrations
 * and clears _instance. Clients that bind get the service object itself through
 * MyServiceLocalBinder.
 */
package com.seltetor.freemusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.seltetor.freemusic.sound.IcyConnector;

public class LockScreenService extends Service  {

	public class MyServiceLocalBinder extends Binder {
		LockScreenService getService() {
			return LockScreenService.this;
		}
	}
		
	private final IBinder mBinder = new MyServiceLocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * App-level playback states accepted by setDisplay. _getChangeState converts them to
	 * RemoteControlClient states.
	 */
	public static final int STATE_PLAY = 0;
	public static final int STATE_PAUSE = 1;
	public static final int STATE_STOP = 2;
		
	private static final String TAG = LockScreenService.class.getName();

	private static LockScreenService _instance = null;
	private RemoteControlClient mRemoteControlClient;
	private AudioManager.OnAudioFocusChangeListener mFocusListener;
	
	@Override
	public void onCreate() {				
		super.onCreate();
		
		_instance = this;
	}

	public static class LockScreenButtonListener extends BroadcastReceiver
	{
		public LockScreenButtonListener() {
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Both key-down and key-up arrive. Acting only on key-up makes one press toggle
				// once, not twice.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK: // ヘッドセットフック
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						// The headset hook and every play/pause key toggle based on IcyConnector's
						// current pause state. The lock-screen state is then set to match.
						if (IcyConnector.isPause()){
							IcyConnector.resume();						
							_instance.mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						} else {
							IcyConnector.pause();							
							_instance.mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
						}
						
						break;
					// Stop, rewind and fast-forward are received but do nothing. Keys not listed
					// are only logged.
					case KeyEvent.KEYCODE_MEDIA_STOP:
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						IcyConnector.playlist_next();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						IcyConnector.playlist_prev();
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						break;
					default:
						Log.e(TAG, "予期しないコードが呼ばれた: " + event.getKeyCode());
					}
				}
			}
		}	
	}
	
	/**
	 * Maps STATE_PAUSE to PLAYSTATE_PAUSED and STATE_PLAY to PLAYSTATE_PLAYING, and returns any
	 * other value unchanged. setDisplay handles STATE_STOP itself before calling this.
	 */
	private static int _getChangeState(int state){
		int res = state;
		
		switch(state){
		case STATE_PAUSE:
			res = RemoteControlClient.PLAYSTATE_PAUSED;
			break;
		case STATE_PLAY:
			res = RemoteControlClient.PLAYSTATE_PLAYING;
			break;
		}

		return res;
	}

	public static void setDisplay(final int state){
		setDisplay(state, null, null);
	}
	
	public static void setDisplay(final int state, String artist, String content) {
		if (_instance == null)
			return;
		
		if (artist == null) artist = "";
		if (content == null) content = "";
		
		// Stopping clears every transport button and the playback state but leaves the metadata as
		// it was.
		if (state == STATE_STOP){
			_instance.mRemoteControlClient.setTransportControlFlags(0);
			// 0: no playback state
			_instance.mRemoteControlClient.setPlaybackState(0);
		} else {
			_instance.mRemoteControlClient.setPlaybackState(_getChangeState(state));			
			
			// Play and pause are always offered. Previous and next are added only when
			// MainActivity.isCache() is true.
			int flag = RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
			if (MainActivity.isCache()) flag |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT; 
			_instance.mRemoteControlClient.setTransportControlFlags(flag);
					
			// editMetadata(true) starts from empty metadata, so no album or title from an earlier
			// call remains.
			RemoteControlClient.MetadataEditor meta = _instance.mRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			// Content like "X - Y" becomes album X and title Y. "X - Y - Z" keeps only X and Y.
			// Content with no separator, including the empty string that null becomes, is used
			// whole as the title.
			String []contents = content.split(" - ");
			if (contents.length > 1){
				meta.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, contents[0]);
				meta.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, contents[1]);
			} else {
				meta.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, contents[0]);
			}
			meta.apply();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check makes later start requests reuse the existing client instead of
		// registering a second one.
		if (mRemoteControlClient == null){
			ComponentName myEventReceiver = new ComponentName(getPackageName(), LockScreenButtonListener.class.getName());
			
			// オーディオマネージャにリスナーを登録
			AudioManager myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);

			myAudioManager.requestAudioFocus(mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			    public void onAudioFocusChange(int focusChange) {
			    	Log.d(TAG, "focusChanged:" + focusChange);
			    }
			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			// Build the PendingIntent for the remote control client
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// The PendingIntent is aimed directly at LockScreenButtonListener, so button presses
			// from the lock screen reach that receiver.
			mediaButtonIntent.setComponent(myEventReceiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
			// create and register the remote control client
			mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
						
			myAudioManager.registerRemoteControlClient(mRemoteControlClient);
			// The new client starts with no buttons and no playback state until setDisplay is
			// called.
			mRemoteControlClient.setTransportControlFlags(0);
			mRemoteControlClient.setPlaybackState(0);
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Undoes what onStartCommand registered, so no button reaches a stopped service.
	 */
	@Override
	public void onDestroy() {
		if (mRemoteControlClient != null) {
			AudioManager myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			myAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
			myAudioManager.abandonAudioFocus(mFocusListener);
			// A new ComponentName built from the same package and class name is equal to the one
			// registered, so this unregisters that receiver.
			myAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), LockScreenButtonListener.class.getName()));
			mRemoteControlClient = null;
		}
		// Clearing the instance makes later setDisplay calls return at once.
		_instance = null;
		super.onDestroy();
	}
}
