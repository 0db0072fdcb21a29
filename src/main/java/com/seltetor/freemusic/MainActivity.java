/*
 * Hosts the app's one screen and is the hub that playback code reports to. The player updates the
 * now-playing panel from any thread; each update is posted to the UI thread, and the resulting
 * texts are passed on to MainService's notification and to LockScreenService. Static methods reach
 * the live activity through instance, which onCreate sets, so useCache needs a created activity.
 * The offline flag lives in MainApplication's saved state and the record flag in a static field,
 * so both outlive the activity. Drawer picks go through selectItem, which either opens another
 * screen or swaps a ListViewsFragment into content_frame.
 */
package com.seltetor.freemusic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norneren.common.billing.BillingListener;
import com.norneren.common.share.ShareInterface;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.fragment.HomeFragment;
import com.seltetor.freemusic.fragment.ListViewsFragment;
import com.seltetor.freemusic.sound.IcyConnector;
import com.seltetor.freemusic.util.NoticeManager;
import com.seltetor.freemusic.util.UnlockHelper;

/**
 * The one activity: Home, the station lists and the now-playing panel, with the drawer and the
 * toolbar of ActionBarBase.
 */
public class MainActivity extends ActionBarBase {
	final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Assigned first in onCreate and never cleared here, so it refers to the most recently created
	 * activity; the static useCache dereferences it.
	 */
	public static MainActivity instance;
	public UnlockHelper unlock;

	/**
	 * Request code of the preference screen. Its "reload" extra shows Home afresh.
	 */
	static final int REQUEST_PREFERENCE = 1;
	/**
	 * Key of the offline mode in MainApplication's saved state.
	 */
	static final String KEY_USE_CACHE = "use_cache";

	/**
	 * Static so it survives recreation of the activity; onCreate restores the toggle from it.
	 */
	private static boolean _is_rec;

	private TextView _now_play_title;
	private TextView _now_play_content;
	private TextView _now_play_b2;
	private ProgressBar _now_play_progress;
	private ImageButton _btn_favorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);

		Handler handler = new Handler();
		ShareInterface.init(this, handler);
		// No billing key is shipped here.
		unlock = new UnlockHelper(this, "", handler, new BillingListener() {
			@Override
			public void Call(String result) {
				Log.d(TAG, "billing:" + result);
			}

			@Override
			public void Call(String result, String value) {
				Log.d(TAG, "billing:" + result + " " + value);
			}
		});

		_now_play_title = (TextView) findViewById(R.id.now_play_title);
		_now_play_content = (TextView) findViewById(R.id.now_play_content);
		_now_play_b2 = (TextView) findViewById(R.id.now_play_b2);
		_now_play_progress = (ProgressBar) findViewById(R.id.now_play_progress);
		_btn_favorite = (ImageButton) findViewById(R.id.btnFavorite);
		_btn_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleFavorite();
			}
		});
		ToggleButton btn_rec = (ToggleButton) findViewById(R.id.btnRec);
		// The state is restored before the listener is attached, so restoring it does not call
		// _setRec, re-send the flag to IcyConnector or show the notice.
		btn_rec.setChecked(_is_rec);
		btn_rec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_setRec(isChecked);
			}
		});

		// On recreation the FragmentManager restores the fragment that was shown, so Home is only
		// put in on a first start; replacing it then would drop the user's place.
		if (savedInstanceState == null) {
			_showHome();
		}
	}

	/**
	 * Offline mode plays recordings; online mode streams.
	 */
	public static boolean isCache() {
		return MainApplication.getInstance().getSavedInstanceState().getBoolean(KEY_USE_CACHE, false);
	}

	/**
	 * Stops the stream before switching so nothing from the old mode keeps playing, then rebuilds
	 * Home for the new mode and refreshes the options menu; because instance is used, a
	 * MainActivity must already exist.
	 */
	public static void useCache(boolean flag) {
		IcyConnector.stop();
		MainApplication.getInstance().getSavedInstanceState().putBoolean(KEY_USE_CACHE, flag);
		instance._showHome();
		instance.invalidateOptionsMenu();
	}

	public static boolean isRec() {
		return _is_rec;
	}

	private void _setRec(boolean flag) {
		_is_rec = flag;
		IcyConnector.setRec(flag);
		// The notice row is written before the toast, so the hint shows only the first time
		// recording is switched on; switching it off never shows it.
		if (flag && !GeneralDatabase.isNotice(null, NoticeManager.ID_FIRST_RECORDING)) {
			GeneralDatabase.setNotice(null, NoticeManager.ID_FIRST_RECORDING);
			MainApplication.toast(R.string.notice_first_recording, Toast.LENGTH_LONG);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Stops playback and keeps the shown state, such as a failure.
	 */
	public static void stop() {
		IcyConnector.stop(false);
	}

	private void _showHome() {
		FragmentManager fm = getFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so Back from Home
		// cannot return to an earlier list.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, HomeFragment.newInstance()).commit();
		setTitle(R.string.app_name);
	}

	/**
	 * Called from any thread. A null title or content keeps the shown value. progress: 0 start, 1
	 * fetching the stream address, 2 address received, 10 to 99 buffering, 100 playing, below 0
	 * failed.
	 */
	public void setNowPlayMusic(final String title, final String content, final int progress) {
		// Example: progress 50 with a null content keeps the old content and sets the bar to 50;
		// progress -1 replaces the content with play_failed, sets the bar to 0 and puts the lock
		// screen in STATE_STOP.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (title != null) _now_play_title.setText(title);
				if (content != null) _now_play_content.setText(content);
				if (progress < 0) _now_play_content.setText(R.string.play_failed);
				_now_play_progress.setProgress(progress < 0 ? 0 : progress);

				// The texts are read back from the views, so the notification and lock screen get
				// the merged result even when an argument was null.
				String t = _now_play_title.getText().toString();
				String c = _now_play_content.getText().toString();
				MainService.setNotifiInfo(t, c);
				LockScreenService.setDisplay(progress < 0 ? LockScreenService.STATE_STOP
						: (IcyConnector.isPause() ? LockScreenService.STATE_PAUSE : LockScreenService.STATE_PLAY), t, c);
			}
		});
	}

	/**
	 * Shows on btnFavorite whether the station is a favorite; -1 is none.
	 */
	public void updatePlayingDisplay(final long station_id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean favorite = station_id != -1 && GeneralDatabase.isFavorite(null, GeneralDatabase.TYPE_STATION, station_id);
				_btn_favorite.setImageResource(favorite ? R.drawable.btn_favorite_ok : R.drawable.btn_favorite_not);
			}
		});
	}

	/**
	 * Acts on the station IcyConnector reports as playing, not on what the panel shows; with none
	 * (-1) the tap does nothing. The state is read once and flipped, and !favorite is what the
	 * panel and the visible list are told.
	 */
	private void _toggleFavorite() {
		long id = IcyConnector.playingStationID();
		if (id == -1) return;
		boolean favorite = GeneralDatabase.isFavorite(null, GeneralDatabase.TYPE_STATION, id);
		if (favorite) {
			GeneralDatabase.removeFavorite(GeneralDatabase.TYPE_STATION, id);
			Toast.makeText(this, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
		} else {
			GeneralDatabase.addFavorite(GeneralDatabase.TYPE_STATION, id);
			Toast.makeText(this, R.string.favorite_added, Toast.LENGTH_SHORT).show();
		}
		updatePlayingDisplay(id);
		ListViewsFragment list = ListViewsFragment.get_current();
		if (list != null && list.isVisible()) {
			list.update_favorite_icon(id, !favorite);
		}
	}

	/**
	 * Called from any thread: empties the panel, the notification and the lock screen.
	 */
	public void clearPlayInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_now_play_title.setText("");
				_now_play_content.setText("");
				_now_play_b2.setText("");
				_now_play_progress.setProgress(0);
				_btn_favorite.setImageResource(R.drawable.btn_favorite_not);
				MainService.setNotifiInfo(null, null);
				LockScreenService.setDisplay(LockScreenService.STATE_STOP);
			}
		});
	}

	/**
	 * The panel's second line, such as "2/7" while playing recordings.
	 */
	public void setPlayInfoB2(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_now_play_b2.setText(text);
			}
		});
	}

	/**
	 * The free version's record limit was reached: tells the user once and marks the way to the
	 * upgrade in the preferences.
	 */
	public void execRecordLimit() {
		// The dialog is guarded by a stored notice, so it appears only once; the menu and drawer
		// markers are set on every call.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!GeneralDatabase.isNotice(null, NoticeManager.ID_RECORD_LIMIT_WARNING)) {
					GeneralDatabase.setNotice(null, NoticeManager.ID_RECORD_LIMIT_WARNING);
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.notice_record_limit)
							.setPositiveButton("OK", null)
							.show();
				}
				setMenuNotice(true);
				for (int i = 0; i < mDrawerItems.size(); i++) {
					// Tag 4 is the entry for which selectItem opens MainPreference, so the marker
					// points at the preferences screen.
					if (mDrawerItems.get(i).getTag() == 4) setMenuListNotice(i, true);
				}
			}
		});
	}

	/**
	 * A search query wins and replaces any bundle passed in; otherwise, with no bundle, tags up to
	 * 3 become cate_type. For example, selectItem(1, 1, null, null) shows a list with cate_type 1
	 * under drawer item 1's title, while a search gets cate_type 0 in the default branch. Tags 4,
	 * 5 and 6 open other screens and show no fragment; the drawer closes in every case.
	 */
	@Override
	public void selectItem(int position, int drawerTag, String search_query, Bundle bundle) {
		Bundle args = bundle;
		if (search_query != null) {
			args = new Bundle();
			args.putString("search_query", search_query);
		} else if (args == null && drawerTag <= 3) {
			args = new Bundle();
			args.putInt("cate_type", drawerTag);
		}
		switch (drawerTag) {
			case 4:
				startActivityForResult(new Intent(this, MainPreference.class), REQUEST_PREFERENCE);
				break;
			case 5:
				ShareInterface.shareChooser(getString(R.string.share_title), getString(R.string.share_text));
				break;
			case 6:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
				break;
			default:
				if (!args.containsKey("cate_type")) args.putInt("cate_type", 0);
				// position indexes mDrawerItems, so callers must pass a real drawer position, even
				// with a search query.
				setTitle(mDrawerItems.get(position).getTitleStringId());
				Fragment fragment = ListViewsFragment.newInstance();
				fragment.setArguments(args);
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.change_cache_bt) {
			useCache(!isCache());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to unlock first, whatever its request code, so UnlockHelper sees
		// the results of its own requests.
		unlock.onActivityResult(requestCode, resultCode, data);
		// data is null when the preference screen finishes without a result intent, and a missing
		// reload extra counts as false, so Home is rebuilt only on request.
		if (requestCode == REQUEST_PREFERENCE && data != null && data.getBooleanExtra("reload", false)) {
			_showHome();
		}
	}
}
