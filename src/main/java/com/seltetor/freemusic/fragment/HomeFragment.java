/*
 * Builds the home screen as stacked rows of tappable boxes: a fixed pickup row of six stations
 * (shown only when cache mode is off), the play history, and favorites. onCreateView opens one
 * writable database, passes it to _addItem for each row, and closes it after the last row, because
 * _addItem stores every station it shows. _addItem strips TitleModel entries, skips empty lists,
 * and tags each box button with its model and category type. onClick reads those tags back to
 * either play a station through _playStation or open a genre list through MainActivity. A separate
 * button toggles cache mode.
 */
package com.seltetor.freemusic.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.channel.StationInterface;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.model.TitleModel;

import java.util.ArrayList;

/**
 * Home画面を描画するフラグメント
 */
public class HomeFragment extends FragmentBase implements View.OnClickListener {

    /**
     * Static reference to the instance whose onCreateView ran last, returned by get_current(); it
     * is not cleared when the fragment goes away.
     */
    private static HomeFragment _current_fragment;
	/**
	 * Item view whose playing icon is currently shown, so the next station tap can hide that icon
	 * first.
	 */
	private View _current_play_box_view;


	public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static HomeFragment get_current() {
        return _current_fragment;
    }

    /**
     * Removes TitleModel entries in place; i is stepped back after each removal so the element
     * shifted into slot i is checked too, e.g. [Title, Title, Station] ends as [Station].
     */
    private void _checkList(ArrayList<ListModelBase> model_list) {
        for (int i = 0; i < model_list.size(); i++) {
            ListModelBase model = model_list.get(i);
            if (model instanceof TitleModel) {
                model_list.remove(i);
                i--;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _current_fragment = this;

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        LinearLayout home_content_container = (LinearLayout) rootView.findViewById(R.id.home_content_container);
        ArrayList<ListModelBase> model_list;
        // One connection serves all rows; it must stay open until the last _addItem call and is
        // closed just before returning.
        SQLiteDatabase db = new GeneralDatabase(MainApplication.getInstance()).getWritableDatabase();

        // --------------------------------------
        //   ステーションズ（固定）
        // --------------------------------------
        if (!MainActivity.isCache()) {
	        model_list = new ArrayList<ListModelBase>();
	        model_list.add(
		        new StationModel(getString(R.string.editor_power), 19972, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        model_list.add(
		        new StationModel(getString(R.string.editor_hiphop), 105867, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        model_list.add(new StationModel(getString(R.string.editor_active_rock), 55402, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        model_list.add(new StationModel(getString(R.string.editor_party), 508962, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        model_list.add(
		        new StationModel(getString(R.string.editor_hard_rock), 115999, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        model_list.add(new StationModel(getString(R.string.editor_club_dance), 155819, 128, null, "/sbin/tunein-station.pls", "R&B and Urban", 445, "audio/mpeg"));
	        // Category 0 marks pickup stations; the rows use 0, 1 and 3, and onClick passes this
	        // value on to _playStation as cat_type.
	        _addItem(0, inflater, home_content_container, R.string.home_title_pickup, model_list, R.drawable.item_box_blue, db);
        }

        // --------------------------------------
        //   直近聞いた曲
        // --------------------------------------
        model_list = new ArrayList<ListModelBase>();
        model_list.addAll(StationInterface.get_station_play_history(0));
        _addItem(1, inflater, home_content_container, R.string.drawer_title_station_play_history, model_list, R.drawable.item_box_blue, db);

        // --------------------------------------
        //   お気に入り（固定）
        // --------------------------------------
        model_list = new ArrayList<ListModelBase>();
		model_list.addAll(StationInterface.get_favorite(0));
        _addItem(3, inflater, home_content_container, R.string.drawer_title_favorite, model_list, R.drawable.item_box_green, db);

		ImageButton img_change_storage_bt =(ImageButton)rootView.findViewById(R.id.img_change_storage_bt);
		TextView change_storage_label =(TextView)rootView.findViewById(R.id.change_storage_label);
		// The button image and label are chosen from the cache mode at the time the view is built.
		img_change_storage_bt.setImageResource(MainActivity.isCache() ? R.drawable.change_storage_bt_2 : R.drawable.change_storage_bt_1);
		change_storage_label.setText(MainActivity.isCache() ? R.string.use_wifi : R.string.use_cache);
		img_change_storage_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.useCache(!MainActivity.isCache());
			}
		});

	    db.close();
        return rootView;
    }
    
    /**
     * Appends one titled row to rootView; nothing is added for a list that is empty once its
     * TitleModel entries are removed.
     */
    private void _addItem(int cate_type, LayoutInflater inflater, ViewGroup rootView, int title_id, ArrayList<ListModelBase> model_list, int box_id, SQLiteDatabase db) {
        _checkList(model_list);
        if (model_list.size() == 0) {
            return;
        }
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.fragment_home_list, null);
        rootView.addView(container);
        //title
        TextView content_title = (TextView) container.findViewById(R.id.home_content_title);
        content_title.setText(getString(title_id));
        ViewGroup scroll_container = (ViewGroup) container.findViewById(R.id.home_content_item_list);
        for (int i = 0; i < model_list.size(); i++) {
            ListModelBase model = model_list.get(i);
            View view_item = inflater.inflate(R.layout.home_box_item_bg, null);
            scroll_container.addView(view_item);
            TextView title = (TextView) view_item.findViewById(R.id.item_box_title);
            title.setText(model.text);
            ViewGroup item_box_bg = (ViewGroup) view_item.findViewById(R.id.item_box_bg);
            // Each box gets the row's background drawable, blue or green as passed in.
            item_box_bg.setBackground(getResources().getDrawable(box_id));
            Button item_box_bt = (Button) view_item.findViewById(R.id.item_box_bt);
            item_box_bt.setOnClickListener(this);
            // String resource ids serve as unique tag keys; onClick reads the model and the
            // category back from the tapped button.
            item_box_bt.setTag(R.string.TAG_MODEL, model);
            item_box_bt.setTag(R.string.TAG_CATE_TYPE, cate_type);
            if (model instanceof StationModel) {
                // Stations shown here are written to the database each time the screen is built.
                GeneralDatabase.insert_station(db, (StationModel)model);
            }
        }
    }

    @Override
    public void onClick(View view) {
        ListModelBase model = (ListModelBase)view.getTag(R.string.TAG_MODEL);
        if (model instanceof StationModel) {
            if (_current_play_box_view != null) {
                _current_play_box_view.findViewById(R.id.list_playing_ico).setVisibility(View.GONE);
            }
            // The item root sits two levels above the button, and list_playing_ico is looked up
            // there, so changing the nesting in home_box_item_bg breaks this lookup.
            _current_play_box_view = (View) view.getParent().getParent();
            View list_playing_ico = _current_play_box_view.findViewById(R.id.list_playing_ico);
            list_playing_ico.setVisibility(View.VISIBLE);
            int cate_type = (int)view.getTag(R.string.TAG_CATE_TYPE);
            // Home rows carry no genre, so 0 is passed as the genre id.
            long genre_id = 0;
            _playStation((StationModel)model, cate_type, genre_id);
        } else if (model instanceof GenreModel) {
            Bundle bundle = new Bundle();
            // Genre boxes open the genre's first page through MainActivity.selectItem with an
            // offset of 0.
            bundle.putLong("genre_id", model.id);
            bundle.putString("genre_name", model.text);
            bundle.putInt("page_offset", 0);
            MainActivity.instance.selectItem(0, 0, null, bundle);
        }
    }
}
