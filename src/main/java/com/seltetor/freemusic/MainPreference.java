/*
 * Settings screen that hosts a preference fragment inflated from R.xml.preferences. The fragment
 * shows storage usage on a progress-bar preference, offers a cache-deletion dialog and shows a pro
 * checkbox tied to MainActivity's unlock object. Cache deletion runs on a worker thread that
 * removes cache files and related database rows; it reports progress to a ProgressDialog only by
 * posting to a UI-thread Handler, and refreshes the disk figures when it finishes. The activity
 * result is set to OK at creation, and a "reload" extra is added to that same intent once a
 * deletion starts. Unlock results arrive through onActivityResult, which forwards them and then
 * ticks the checkbox if the upgrade is now active.
 */
package com.seltetor.freemusic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.sound.IcyConnector;
import com.seltetor.freemusic.util.ICompleteListener;
import com.seltetor.freemusic.util.StorageInfoHelper;
import com.seltetor.freemusic.view.ProgressBarPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainPreference extends PreferenceActivity {

  final static String TAG = MainPreference.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hands this activity to the unlock object; results it starts come back through
    // onActivityResult, which forwards them.
    MainActivity.instance.unlock.setActivity(this);

    // Created on the UI thread; the deletion worker goes through it for every dialog update,
    // because the dialog may only be touched from this thread.
    _mHandler = new Handler();
    getFragmentManager().beginTransaction().replace(android.R.id.content, new MainPreferenceFragment()).commit();

    _resultIntent = new Intent();
    // The result keeps a reference to this Intent, so extras added later, such as "reload", go
    // back to the caller without another setResult call.
    setResult(RESULT_OK, _resultIntent);
  }

  ProgressDialog _progressDialog;
  Intent _resultIntent;

  /**
   * Runs on the UI thread before the worker starts, so the posted setters and _closeDialog always
   * find a dialog to update.
   */
  private void _showProgress() {
    _progressDialog = new ProgressDialog(this);
    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    _progressDialog.setMessage(getString(R.string.pref_del_cache_prog));
    _progressDialog.setCancelable(false);
    _progressDialog.show();
  }

  /**
   * Both the dismiss and the listener run on the UI thread, so the listener may update views
   * directly.
   */
  private void _closeDialog(final ICompleteListener listener) {
    _mHandler.post(new Runnable() {
      public void run() {
        _progressDialog.dismiss();
        listener.complete();
      }
    });
  }

  private void _setProgressMax(final int max) {
    _mHandler.post(new Runnable() {
      public void run() {
        _progressDialog.setMax(max);
      }
    });
  }

  private void _setProgress(final int val) {
    _mHandler.post(new Runnable() {
      public void run() {
        _progressDialog.setProgress(val);
      }
    });
  }

  /**
   * The dialog passes the spinner's selected position straight in as time_mode, so position 0
   * means every entry regardless of age and positions 1 to 3 pick a one-day, one-month or one-year
   * cutoff.
   */
  final int TIME_ALL = 0;
  final int TIME_DAY = 1;
  final int TIME_MOM = 2;
  final int TIME_YEAR = 3;
  Handler _mHandler;

  /**
   * Selects the cache rows to remove, deletes each row's file and its station's history and genre
   * rows (plus favorites when asked), then deletes the cache rows with the same filter and closes
   * the dialog. is_remove_favorite is true when the "favorite" box was left unchecked.
   */
  private void _delete_cache_proc(final int time_mode, final boolean is_remove_favorite, final ICompleteListener listener) {
    _resultIntent.putExtra("reload", true);
    _showProgress();
    // stop() is called here on the UI thread, and stopSync() only inside the worker, so this
    // thread does not run that second call.
    IcyConnector.stop();
    new Thread("cache.delete") {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        IcyConnector.stopSync();

        GeneralDatabase helper = new GeneralDatabase(MainApplication.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql_str = "SELECT id,station_id FROM cache";
        if (!is_remove_favorite)
          sql_str = "SELECT id,station_id FROM cache WHERE (station_id) NOT IN (SELECT id FROM favorite)";
        String date_str = "";
        // Example: TIME_MOM moves the calendar back one month from now, and only rows whose date
        // sorts before that instant are selected.
        if (time_mode != TIME_ALL) {
          Calendar cal = Calendar.getInstance();
          switch (time_mode) {
            case TIME_DAY:
              cal.add(Calendar.DATE, -1);
              break;
            case TIME_MOM:
              cal.add(Calendar.MONTH, -1);
              break;
            case TIME_YEAR:
              cal.add(Calendar.YEAR, -1);
              break;
          }
          // Dates are compared as strings. Zero-padded fields ordered from year down to second
          // make string order match time order. This string is computed once and reused for the
          // final DELETE, so both statements use the same cutoff. It opens the WHERE clause when
          // favorites are not kept.
          date_str = (is_remove_favorite ? " WHERE" : " AND") + " cache.date < '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()) + "'";
        }
        sql_str += date_str;
        Cursor cursor = db.rawQuery(sql_str, null);
        int progressCount = 0;
        // The max is the row count plus one; with 3 rows it is 4, and progress is set to 0, 1 and
        // 2 in turn before the dialog closes.
        _setProgressMax(cursor.getCount() + 1);
        while (cursor.moveToNext()) {
          long cache_id = cursor.getLong(cursor.getColumnIndex("id"));
          long station_id = cursor.getLong(cursor.getColumnIndex("station_id"));

          // The file name is the cache directory path followed by the encoded cache id.
          File file = new File(GeneralDatabase.getCachePath() + GeneralDatabase.encode_id(cache_id));
          // Each file gets up to 10 attempts, one second apart. A file that is gone already needs
          // none.
          for (int i = 0; i < 10; i++) {
            Log.d(TAG, "delete " + cache_id);
            if (!file.exists() || file.delete()) {
              break;
            }
            Log.w(TAG, "\tretry[" + i + "]");
            SystemClock.sleep(1000L);
          }
          // These rows are deleted even if all ten file-delete attempts failed.
          db.execSQL("DELETE FROM station_play_history WHERE id=?", new Object[]{station_id});
          db.execSQL("DELETE FROM station_genre_tag WHERE station_id=?", new Object[]{station_id});

          if (is_remove_favorite) {
            // Only reached when the checkbox was unchecked, so a checked box keeps favorite rows.
            db.execSQL("DELETE FROM favorite WHERE id=?", new Object[]{station_id});
          }
          _setProgress(progressCount++);
        }
        cursor.close();

        sql_str = "DELETE FROM cache";
        if (!is_remove_favorite)
          sql_str = "DELETE FROM cache WHERE (station_id) NOT IN (SELECT id FROM favorite)";
        sql_str = sql_str + date_str;
        db.execSQL(sql_str);
        db.close();
        // Runs after db.close(), so the listener's disk-size refresh comes after all database work
        // is finished.
        _closeDialog(listener);
      }
    }.start();
  }

  public static class MainPreferenceFragment extends PreferenceFragment {

    /**
     * Used divided by total, computed as doubles, scales to the bar's 0 to 100 range: 3 units used
     * of 12 gives 0.25, progress 25, and a summary ending "(25%)". The percentage in the summary
     * is read back from the bar, so both show the same truncated value.
     */
    private void _updateDiskSize() {
      Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());

      Log.d(TAG, "Free:" + StorageInfoHelper.sd_card_free());
      Log.d(TAG, "Total:" + StorageInfoHelper.sd_card_total());
      Log.d(TAG, "Uesd:" + StorageInfoHelper.sd_card_used());

      ProgressBarPreference pref_free_space;
      ProgressBar progressbar;
      double percent;

      Log.d(TAG, "Long.MAX_VALUE > Double.MAX_VALUE : " + (Long.MAX_VALUE > Double.MAX_VALUE));

      percent = ((double) StorageInfoHelper.sd_card_used() / (double) StorageInfoHelper.sd_card_total());

      pref_free_space = (ProgressBarPreference) findPreference("pref_free_space");
      progressbar = pref_free_space.getProgressBar();
      progressbar.setMax(100);
      progressbar.setProgress((int) (100 * percent));

      pref_free_space.setSummary(StorageInfoHelper.humanReadableByteCount(StorageInfoHelper.sd_card_used(), false) + " / " +
          StorageInfoHelper.humanReadableByteCount(StorageInfoHelper.sd_card_total(), false) + " (" + progressbar.getProgress() + "%)");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);

      /**
       * ディスク容量プログレスバー
       */
      ProgressBarPreference pref_free_space;
      pref_free_space = (ProgressBarPreference) findPreference("pref_free_space");
      // The disk figures are refreshed whenever the preference reports a bind through this
      // listener, and again after each cache deletion completes.
      pref_free_space.setOnBindListener(new ICompleteListener() {
        public void complete() {
          _updateDiskSize();
        }
      });

      /**
       * キャッシュ削除
       */
      PreferenceScreen pref_del_cache = (PreferenceScreen) findPreference("pref_del_cache");
      pref_del_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          LayoutInflater factory = LayoutInflater.from(getActivity());
          // Inflated with no parent; the OK handler later finds the spinner and checkbox through
          // the dialog that holds this view.
          final View inputView = factory.inflate(R.layout.pref_del_cache, null);
          AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
          dialog_builder.setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.pref_del_cache)
              .setView(inputView)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  AlertDialog adialog = (AlertDialog) dialog;
                  Spinner pref_del_cache_time = (Spinner) adialog.findViewById(R.id.pref_del_cache_time);
                  CheckBox pref_del_cache_favorite = (CheckBox) adialog.findViewById(R.id.pref_del_cache_favorite);
                  ((MainPreference) getActivity())._delete_cache_proc(pref_del_cache_time.getSelectedItemPosition(), !pref_del_cache_favorite.isChecked(), new ICompleteListener() {
                    public void complete() {
                      _updateDiskSize();
                    }
                  });

                }
              })
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
              })

              .create().show();
          // Returning true marks the click as handled.
          return true;
        }
      });

      // ページ読み込み時に pref_pro をチェックしておく.
      CheckBoxPreference pref_pro;
      pref_pro = (CheckBoxPreference) findPreference("pref_pro");
      // Reflects the unlock state when the page loads; the checkbox is only ever set to checked,
      // never cleared.
      if (MainActivity.instance.unlock.isActive("upgrade_pro")) {
        pref_pro.setChecked(true);
      }

      pref_pro.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // unlock is started only while the upgrade is inactive. Because false is returned, a tap
          // never changes the stored value, and the box becomes checked only through setChecked
          // once isActive reports true.
          if (!MainActivity.instance.unlock.isActive("upgrade_pro")) {
            MainActivity.instance.unlock.unlock("upgrade_pro");
          }
          // 切り替え操作をキャンセルするため false.
          return false;
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent intent) {
    // Forwarded before the check below, so isActive sees any state this result changes.
    MainActivity.instance.unlock.onActivityResult(requestCode, resultCode,
        intent);
    if (MainActivity.instance.unlock.isActive("upgrade_pro")) {
      // The fragment is found by the container id that onCreate replaced it into.
      PreferenceFragment prefFragment = (PreferenceFragment) getFragmentManager().findFragmentById(
          android.R.id.content);
      CheckBoxPreference pref_pro = (CheckBoxPreference) prefFragment
          .findPreference("pref_pro");
      pref_pro.setChecked(true);
    }
  }
}
