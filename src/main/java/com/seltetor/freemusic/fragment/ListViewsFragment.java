/*
 * Shows one paged list whose source is picked by the cate_type argument. Category 0 loads stations
 * or genres remotely (top stations, a genre, or a search) and fills the list in a callback;
 * categories 1, 2 and 3 read history, recordings or favorites synchronously. Items live in a list
 * shared with DefaultAdapter, which is wrapped in a swing-in animation adapter. Tapping a station
 * plays it through _playStation, while tapping a genre or a more-button pushes a new instance with
 * a fresh argument bundle onto the back stack. A context menu opens an item, toggles its favorite
 * flag, or deletes it from the local lists.
 */
package com.seltetor.freemusic.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.adapter.DefaultAdapter;
import com.seltetor.freemusic.channel.IResultStationInterface;
import com.seltetor.freemusic.channel.StationChannel;
import com.seltetor.freemusic.channel.StationInterface;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.MoreBtModel;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.sound.IcyConnector;

import java.util.ArrayList;

/**
 * １つのリストView（Dynamic）を描画するフラグメント
 */
public class ListViewsFragment extends FragmentBase implements AdapterView.OnItemClickListener {

	/**
	 * Menu item ids; onContextItemSelected dispatches on them, and MENU_ID_OPEN reuses
	 * onItemClick.
	 */
	private static final int    MENU_ID_OPEN = 0;
	private static final int    MENU_ID_FAVORITE = 1;
	private static final int    MENU_ID_DELETE = 2;

	/**
	 * Container width read in onCreateView and used by onCreateAnimator as the slide distance; it
	 * is 0 if the container has not been laid out yet.
	 */
	private int _containerWidth;
    private DynamicListView mListView;
	/**
	 * Last instance whose onCreateView ran, returned by get_current() so other code can call
	 * update_favorite_icon or clear_play_icon on it.
	 */
	private static ListViewsFragment _current_fragment;

    private int _cate_type;   //0:Station検索, 1:最近聴いた曲, 2:録音した曲, 3:お気に入り
	private String _search_query;
	private String _genre_name;
	/**
	 * Genre whose stations are listed; it is read from the arguments (default -1) only for
	 * category 0 without a search query, or set when a genre row is tapped.
	 */
	private long _genre_id;
	/**
	 * Item offset of this page; the title shows offset / DEFAULT_LIMIT + 1, so an offset of twice
	 * the limit reads Page 3.
	 */
	private int _page_offset;
	private static final String TAG = ListViewsFragment.class.getName();

	public static ListViewsFragment newInstance() {
		return new ListViewsFragment();
	}

	public ListViewsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static ListViewsFragment get_current() {
		return _current_fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_current_fragment = this;

		final View rootView = inflater.inflate(R.layout.fragment_list_views, container, false);

		_containerWidth = container.getWidth();
		mListView = (DynamicListView) rootView.findViewById(R.id.dynamic_listview);

		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		// Without a cate_type argument, the layout is returned with no adapter or data.
		if (getArguments().containsKey("cate_type")) {
			_cate_type = getArguments().getInt("cate_type");
			_search_query = getArguments().getString("search_query", null);
			String more_user_data = getArguments().getString("more_user_data", null);
			MainActivity mainAct = (MainActivity) getActivity();
			_page_offset = getArguments().getInt("page_offset", 0);

			ArrayList<ListModelBase> model_list = new ArrayList<ListModelBase>();
			// model_list is shared with the adapter; the code below adds to it and then notifies
			// the wrapping animAdapter.
			BaseAdapter adapter = new DefaultAdapter(MainApplication.getInstance(), model_list, false);
			AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
			animAdapter.setAbsListView(mListView);
			mListView.setAdapter(animAdapter);

			switch (_cate_type) {
				case 0:  //Station検索

					// Runs when the remote request returns. Null data hides the loading panel and
					// lets the list fill the screen; otherwise the panel is moved to child index 1
					// of its parent with wrap-content height, and the list also wraps its content.
					final IResultStationInterface result = new IResultStationInterface() {
						@Override
						public void result(Object data) {
							View loadingPanel = rootView.findViewById(R.id.loadingPanel);
							if (data == null) {
								loadingPanel.setVisibility(View.GONE);
								rootView.findViewById(R.id.dynamic_listview).setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							} else {
								ViewGroup parent = (ViewGroup) loadingPanel.getParent();
								parent.removeView(loadingPanel);
								parent.addView(loadingPanel, 1, new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								rootView.findViewById(R.id.dynamic_listview).setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

								// data must be an ArrayList of ListModelBase, since this cast is
								// unchecked.
								model_list.addAll((ArrayList<ListModelBase>)data);

								// When browsing a genre rather than searching, the first station
								// with a non-empty image_url gives the genre its image, and break
								// stops after one insert. _genre_id is assigned below before the
								// request starts, so it is already set when this runs.
								if (_search_query == null) {
									if (_genre_id != -1) {
										for (int i = 0; i < model_list.size(); i++) {
											ListModelBase model = model_list.get(i);
											if (model instanceof StationModel) {
												StationModel smodel = (StationModel)model;
												if (smodel.image_url != null && !smodel.image_url.equals("")) {
													GeneralDatabase.insertGenreImageUrl(null, _genre_id, smodel.image_url);
													break;
												}
											}
										}
									}
								}
								animAdapter.notifyDataSetChanged();
							}
						}
					};

					if (_search_query == null) {
						_genre_id = getArguments().getLong("genre_id", -1);
						_genre_name = getArguments().getString("genre_name", "");

						if ("top_music".equals(more_user_data)) {
							// A more_user_data value of "top_music" selects top stations; the page
							// number is derived from the offset.
							mainAct.setTitle(getString(R.string.title_top_stations) + "    Page " + (_page_offset / StationChannel.DEFAULT_LIMIT + 1));
							StationInterface.get_tops(_page_offset, result);
						} else {
							// An empty genre name leaves the title unchanged.
							if (_genre_name.length() != 0) {
								mainAct.setTitle(_genre_name + "    Page " + (_page_offset / StationChannel.DEFAULT_LIMIT + 1));
							}
							StationInterface.get_genres(_genre_id, _page_offset, _genre_name, result);
						}
					} else {
						// A search passes the query, more_user_data and offset; _genre_id keeps
						// its field default here.
						StationInterface.get_search_all(_search_query, more_user_data, _page_offset, result);
					}
					break;
				case 1:  //最近聴いた曲
					// Local categories load synchronously, so the loading panel is hidden at once.
					rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
					model_list.addAll(StationInterface.get_station_play_history(_page_offset));
					animAdapter.notifyDataSetChanged();
					break;
				case 2:  //録音した曲
					rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
					model_list.addAll(StationInterface.get_station_recorded(_page_offset));
					animAdapter.notifyDataSetChanged();
					break;
				case 3:  //お気に入り
					// Only the favorites category sets the title here.
					mainAct.setTitle(getString(R.string.drawer_title_favorite));
					rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
					model_list.addAll(StationInterface.get_favorite(_page_offset));
					animAdapter.notifyDataSetChanged();
					break;
			}
		}
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
			case R.id.dynamic_listview:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				menu.setHeaderTitle("");

				ListModelBase model_base = (ListModelBase) mListView.getItemAtPosition(info.position);
				// Only station and genre rows get menu items; the first item reads play or open to
				// match what onItemClick does for that row.
				if (model_base instanceof StationModel || model_base instanceof GenreModel) {
					if (model_base instanceof StationModel) {
						menu.add(0, MENU_ID_OPEN, 0, getString(R.string.menu_play));
					} else {
						menu.add(0, MENU_ID_OPEN, 0, getString(R.string.menu_open));
					}
					menu.add(0, MENU_ID_FAVORITE, 1,
						model_base.is_favorite ? getString(R.string.menu_remove_favorite) : getString(R.string.menu_add_favorite));
					// Delete is offered only in the local lists: history, recordings and
					// favorites.
					if (_cate_type == 3 || _cate_type == 1 || _cate_type == 2) {
						menu.add(0, MENU_ID_DELETE, 2, getString(R.string.menu_del));
					}
				}
				break;

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case MENU_ID_OPEN:
				// Opening reuses the tap handler; onItemClick never reads its parent argument, so
				// passing null works.
				onItemClick(null, info.targetView, info.position, info.id);
				break;
			case MENU_ID_FAVORITE:
				ListModelBase model_base = (ListModelBase) mListView.getItemAtPosition(info.position);
				int type = (model_base instanceof StationModel) ? GeneralDatabase.TYPE_STATION : GeneralDatabase.TYPE_GENRE;

				ImageButton btnFavorite = (ImageButton)MainActivity.instance.findViewById(R.id.btnFavorite);
				// The player's favorite button is updated only when the toggled row is the station
				// now playing.
				boolean is_playing = type == GeneralDatabase.TYPE_STATION && model_base.id == IcyConnector.playingStationID();

				if (model_base.is_favorite) {
					GeneralDatabase.removeFavorite(type, model_base.id);
					Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
					if (is_playing) btnFavorite.setImageResource(R.drawable.btn_favorite_not);
				} else {
					GeneralDatabase.addFavorite(type, model_base.id);
					Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
					if (is_playing) btnFavorite.setImageResource(R.drawable.btn_favorite_ok);
				}
				// The model flag is flipped after the database call, and the long-pressed row's
				// icon follows the new value.
				model_base.is_favorite = !model_base.is_favorite;
				ImageView list_favorite_ico = (ImageView) info.targetView.findViewById(R.id.list_favorite_ico);
				list_favorite_ico.setVisibility(model_base.is_favorite ? View.VISIBLE : View.GONE);
				break;
			case MENU_ID_DELETE:
				final ListModelBase model_base2 = (ListModelBase) mListView.getItemAtPosition(info.position);
				// The confirmation names the item, and deleting runs only after OK, behind a
				// spinner dialog.
				new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.confirm_title))
					.setMessage(getString(R.string.confirm_msg, model_base2.text))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							final ProgressDialog progressDialog = new ProgressDialog(getActivity());
							progressDialog.setTitle("title");
							progressDialog.setMessage("message");
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.show();

							// delete_station is called with the item's id for every local
							// category. When its callback fires, the spinner closes and the row at
							// the position captured when the menu opened is removed from the
							// decorated DefaultAdapter.
							GeneralDatabase.delete_station(model_base2.id, new IResultStationInterface() {
								@Override
								public void result(Object data) {
									progressDialog.dismiss();
									AnimationAdapter anim_adapter = (AnimationAdapter) mListView.getAdapter();
									DefaultAdapter def_adapter = (DefaultAdapter) anim_adapter.getDecoratedBaseAdapter();
									def_adapter.remove(info.position);
									anim_adapter.notifyDataSetChanged();
								}
							});
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				break;

			default:
				ret = false;
				break;
		}
		return ret;
	}

	/**
	 * Finds the first visible row whose model id matches, then sets its flag and favorite icon;
	 * off-screen rows are not scanned. The child index is the position minus the first visible
	 * one, e.g. a first visible position of 10 and a match at 12 gives child 2.
	 */
	public void update_favorite_icon(long id, boolean is_favorite) {
		int firstPos = mListView.getFirstVisiblePosition();
		int lastPos = (firstPos + mListView.getChildCount()) - 1;
		for (int i = firstPos; i <= lastPos; i++) {
			ListModelBase model_base = (ListModelBase) mListView.getItemAtPosition(i);
			Log.d(TAG, i + " " + id + " " + (model_base.id == id) + " " + model_base.text);
			if (model_base.id == id) {
				model_base.is_favorite = is_favorite;
				View child;
				if (i >= firstPos && i <= lastPos) {
					int childIndex = i - firstPos;
					child = mListView.getChildAt(childIndex);
				} else {
					child = mListView.getAdapter().getView(i, null, mListView);
				}
				ImageView list_favorite_ico = (ImageView) child.findViewById(R.id.list_favorite_ico);
				list_favorite_ico.setVisibility(model_base.is_favorite ? View.VISIBLE : View.GONE);
				break;
			}
		}
	}

	/**
	 * Hides the playing icon on every row view currently attached to the list.
	 */
	public void clear_play_icon() {
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			if (child == null)
			{
				continue;
			}
			((ImageView)child.findViewById(R.id.list_playing_ico)).setVisibility(View.GONE);
		}
	}


	/**
	 * Listviewのどのアイテムが押されたか？
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListModelBase model_base = (ListModelBase) mListView.getItemAtPosition(position);
		if (model_base instanceof StationModel) {
			StationModel st_model = (StationModel) model_base;
			// Tapping the station that is already playing does nothing.
			if (IcyConnector.playingStationID() == st_model.id) {
				;
			} else {
				// Other rows lose the playing icon before this row gets it, along with the
				// listened text color.
				clear_play_icon();
				((ImageView)view.findViewById(R.id.list_playing_ico)).setVisibility(View.VISIBLE);
				TextView text = (TextView)view.findViewById(R.id.text);
				text.setTextColor(Color.parseColor(DefaultAdapter.LISTENED));
				_playStation(st_model, _cate_type, _genre_id);
			}
		} else {
			Bundle bundle = new Bundle();
			// Non-station rows open a new list, which starts from this fragment's offset, query
			// and genre.
			int def_page_offset = _page_offset;
			String more_user_data = null;
			String search_query = _search_query;
			if (model_base instanceof GenreModel) {
				// A genre tap starts at offset 0 and carries no search query, so the genre itself
				// opens. From favorites it switches to station search (0), so the new fragment
				// fetches that genre remotely.
				_genre_id = model_base.id;
				_genre_name = model_base.text;
				def_page_offset = 0;
				search_query = null;
				if (_cate_type == 3) {  //お気に入りのジャンルを押したら、ステーションズになる
					// _cate_type is changed on this fragment itself, not just in the bundle.
					_cate_type = 0;
					def_page_offset = 0;
				}
			} else if (model_base instanceof MoreBtModel) {
				// A more-button advances by one page of DEFAULT_LIMIT items and passes its
				// user_data as the more_user_data string that onCreateView checks against
				// "top_music".
				def_page_offset += StationChannel.DEFAULT_LIMIT;
				if (((MoreBtModel) model_base).user_data != null) {
					more_user_data = ((MoreBtModel) model_base).user_data.toString();
				}
			}
			// These keys match the ones onCreateView reads back.
			bundle.putInt("cate_type", _cate_type);
			bundle.putString("search_query", search_query);
			bundle.putString("more_user_data", more_user_data);
			bundle.putLong("genre_id", _genre_id);
			bundle.putString("genre_name", _genre_name);
			bundle.putInt("page_offset", def_page_offset);

			ListViewsFragment fragment = ListViewsFragment.newInstance();
			fragment.setArguments(bundle);

			FragmentManager fragmentManager = getFragmentManager();
			// addToBackStack lets Back return here; the OPEN transit drives the slide in
			// onCreateAnimator, and popping the transaction runs the CLOSE case.
			fragmentManager.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.replace(R.id.content_frame, fragment)
				.commit();
		}
	}

	// アニメーションを変更する処理
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// On open, the new view slides in from the right edge to 0 while the old one leaves to
		// minus the width; on close, the directions reverse.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			return enter ? ObjectAnimator.ofFloat(getView(), "x", _containerWidth, 0.0f) :
					   ObjectAnimator.ofFloat(getView(), "x", 0.0f, -_containerWidth);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			// 以前のfragmentが表示されるときと消えるときのアニメーション処理
			return enter ? ObjectAnimator.ofFloat(getView(), "x", -_containerWidth, 0.0f) :
					   ObjectAnimator.ofFloat(getView(), "x", 0.0f, _containerWidth);
		} else {
			// Other transits use the default animation.
			return super.onCreateAnimator(transit, enter, nextAnim);
		}

	}

}
