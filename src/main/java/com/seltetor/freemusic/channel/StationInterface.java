/*
 * Builds the display lists for the radio station screens from StationChannel data, adding section
 * titles, a see-all button or placeholder rows. Local lists (history, recorded, favorites) are
 * returned directly. Network lists are fetched on a new thread and delivered to the callback in
 * several chunks through a Handler bound to the caller's thread, ending with a null. Stream URL
 * lookup keeps one current GetStreamUrl, stops the previous one on each new request, and sets a
 * processing flag that every delivered result clears. The flag and the current lookup share one
 * lock object.
 */
package com.seltetor.freemusic.channel;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.MainApplication;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.MoreBtModel;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.model.TitleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationInterface {
	private static final String TAG = StationInterface.class.getName();
	
	/**
	 * Reports whether a stream URL lookup was started and no result has been delivered since; any
	 * call to _result, including from searches, clears it.
	 */
	public static boolean isProcessing() {
		synchronized (_processing_syc_obj) {
			return _is_processing;
		}
	}
	private static void _processing_syc(final boolean b) {
		synchronized (_processing_syc_obj) {
			_is_processing = b;
		}
	}
	private static boolean _is_processing	= false;
	private static Object _processing_syc_obj = new Object();
	
	/**
	 * Clears the processing flag on the worker thread, then posts the callback to the handler's
	 * thread, so chunks arrive in the order they are posted.
	 */
	private static void _result(Handler handler,final Object data,final IResultStationInterface result_obj) {
		_processing_syc(false);
		handler.post(new Runnable() {
			@Override
			public void run() {
				result_obj.result(data);
			}
		});
	}
	/**
	 * Mutates and returns the given list. With more than DEFAULT_LIMIT rows the last row is
	 * swapped for a see-all button carrying next_param: if the limit were 20, 21 stations become
	 * 20 stations plus the button. An empty list instead gets a single not-found title.
	 */
	private static List<ListModelBase> _addNextButton(final List list,final Object next_param) {
		if(list.size() > StationChannel.DEFAULT_LIMIT) {
			list.remove(list.size()-1);
			list.add(new MoreBtModel(-1,MainApplication.getInstance().getString(R.string.see_all),Gravity.CENTER,next_param));
		}
		else if(list.size() == 0) {
			list.add(new TitleModel(MainApplication.getInstance().getString(R.string.list_not_found),20,"#999999"));
		}
		return list;
	}
	private static List<ListModelBase> _addNextButton(final List list) {
		return _addNextButton(list,null);
	}
	public static List<ListModelBase> get_station_play_history(final int page_offset) {
		return _addNextButton(StationChannel.get_station_play_history(page_offset));
	}
	public static List<ListModelBase> get_station_recorded(final int page_offset) {
		return _addNextButton(StationChannel.get_station_recorded(page_offset));
	}
	/**
	 * Station favorites come first, then a genre title and the genre favorites, each section
	 * trimmed or marked empty on its own with the same page offset.
	 */
	public static List<ListModelBase> get_favorite(final int page_offset) {
		final List<ListModelBase> datas = new ArrayList<ListModelBase>();
		datas.addAll(_addNextButton(StationChannel.get_favorite(GeneralDatabase.TYPE_STATION, page_offset)));
		datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_genre)));
		datas.addAll(_addNextButton(StationChannel.get_favorite(GeneralDatabase.TYPE_GENRE, page_offset)));
		return datas;
	}
	/**
	 * Must be called on a thread with a Looper, since the no-argument Handler binds to it.
	 * Delivers the quoted query title, then the results, then the attribution row, then null to
	 * mark the end.
	 */
	public static void get_search_all(final String search_query,final String search_type,final int page_offset,final IResultStationInterface result_obj) {
		final Handler handler = new Handler();
		(new Thread() {
			@Override
			public void run() {
				List<ListModelBase> datas = new ArrayList<ListModelBase>();
				datas.add(new TitleModel("\""+search_query+"\""));
				_result(handler, datas, result_obj);
				datas = new ArrayList<ListModelBase>();
				boolean is_all_search = false;
				// A null search_type means a combined search showing a station section before a
				// playing section; each section passes its key as the see-all parameter.
				if(search_type == null) {
					is_all_search = true;
					final HashMap<String,List<StationModel>> search_map = StationChannel.search_all(search_query);
					if(search_map.get("playing") != null || search_map.get("station") != null) {
						
						
						if(search_map.get("station") != null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_radio_station)));
							datas.addAll(_addNextButton(search_map.get("station"),"station"));
						}
						if(search_map.get("playing") != null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_playing)));
							datas.addAll(_addNextButton(search_map.get("playing"),"playing"));
						}
					}
					else datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
				}
				List<StationModel> list = null;
				if(is_all_search == false) {
					// An unknown type is only logged, leaving list null so it is shown as a
					// connection error.
					if(search_type.equals("station")) list = StationChannel.search_station(search_query,page_offset);
					else if(search_type.equals("playing")) list = StationChannel.search_playing(search_query,page_offset);
					else Log.e(TAG, "search_type = ["+search_type+"] unknown!");
					
					if(list == null) {
						datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
					}
					else datas.addAll(_addNextButton(list,search_type));
				}
				_result(handler, datas, result_obj);
				datas = new ArrayList<ListModelBase>();
				datas.add(_getShoutcastCopy());
				_result(handler, datas, result_obj);
				_result(handler, null, result_obj);
			}
		}).start();
	}
	private static TitleModel _getShoutcastCopy() {
		return new TitleModel("powered by SHOUTcast Radio Directory API");
	}
	/**
	 * Same chunk order as searches: top stations with a top_music see-all key, then the
	 * attribution row, then null.
	 */
	public static void get_tops(final int page_offset,final IResultStationInterface result_obj) {

		final Handler handler = new Handler();
		(new Thread() {
			@Override
			public void run() {
				List<ListModelBase> datas = new ArrayList<ListModelBase>();
				datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_top_stations)));
				final List<StationModel> list = StationChannel.get_top(page_offset);
				if(list == null) {
					datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
				}
				else datas.addAll(_addNextButton(list,"top_music"));
				_result(handler, datas, result_obj);
				datas = new ArrayList<ListModelBase>();
				datas.add(_getShoutcastCopy());
				_result(handler, datas, result_obj);
				_result(handler, null, result_obj);
			}
		}).start();
	}
	public static void get_genres(final long parent_id,final int page_offset,final String genre_name,final IResultStationInterface result_obj) {
		final Handler handler = new Handler();
		(new Thread() {
			@Override
			public void run() {
				List<ListModelBase> datas;
				// An id of -1 is the root: the genre list, then a top stations section from the
				// first page. With cache on, only the cached genres are sent.
				if(parent_id == -1L) {
					datas = new ArrayList<ListModelBase>();
					datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_genre)));
					if(MainActivity.isCache()) {
						datas.addAll(StationChannel.get_genres_cache(parent_id));
						_result(handler, datas, result_obj);
					}
					else {
						final List<GenreModel> list = StationChannel.get_genres(parent_id);
						if(list == null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
						}
						else datas.addAll(list);
						_result(handler, datas, result_obj);
						datas = new ArrayList<ListModelBase>();
						datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.title_top_stations)));
						final List<StationModel> list_station = StationChannel.get_top(0);
						if(list_station == null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
						}
						else datas.addAll(_addNextButton(list_station,"top_music"));
						_result(handler, datas, result_obj);
					}
				}
				else {
					// For a child genre, stations come first, then its sub-genres under a header
					// that is skipped when there are none. Cache mode sends only the cached
					// stations.
					datas = new ArrayList<ListModelBase>();
					if(MainActivity.isCache()) {
						datas.addAll(_addNextButton(StationChannel.get_station_by_genre_cache(parent_id,page_offset)));
						_result(handler, datas, result_obj);
					}
					else {
						final List<StationModel> list = StationChannel.get_station_by_genre(parent_id,page_offset);
						if(list == null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
						}
						else datas.addAll(_addNextButton(list));
						_result(handler, datas, result_obj);
						datas = new ArrayList<ListModelBase>();
						final List<GenreModel> list_genre = StationChannel.get_genres(parent_id);
						if(list_genre == null) {
							datas.add(new TitleModel(MainApplication.getInstance().getString(R.string.connect_error),12,"#FF666666"));
						}
						else {
							if(list_genre.size() > 0) {
								datas.add(new TitleModel(String.format(MainApplication.getInstance().getString(R.string.title_explore_genre), genre_name)));
								datas.addAll(list_genre);
							}
						}
						_result(handler, datas, result_obj);
					}
				}
				// Every branch ends with the attribution row and a null end marker.
				datas = new ArrayList<ListModelBase>();
				datas.add(_getShoutcastCopy());
				_result(handler, datas, result_obj);
				_result(handler, null, result_obj);
			}
		}).start();
	}
	/**
	 * Sets the processing flag before the lookup starts, stops any earlier lookup so that its late
	 * answer is dropped, and records the new one as current.
	 */
	public static void get_stream_url(final String tunein_base,final long station_id,final IResultStationInterface result_obj) {
		_processing_syc(true);
		synchronized (_processing_syc_obj) {
			if(_current_get_stream_url != null) {
				_current_get_stream_url.stop();
				_current_get_stream_url = null;
			}
		}
		final GetStreamUrl proc = new GetStreamUrl(tunein_base, station_id, result_obj);
		synchronized (_processing_syc_obj) {
			_current_get_stream_url = proc;
		}
	}
	/**
	 * One stream lookup on its own thread; the active flag decides whether its answer is still
	 * wanted.
	 */
	static class GetStreamUrl {
		private boolean _is_active;
		public void stop() {
			_is_active = false;
		}
		/**
		 * Returns the active flag, so true means the lookup should continue and deliver.
		 */
		private boolean _isStop() {
			synchronized (_processing_syc_obj) {
				return _is_active;
			}
		}
		public GetStreamUrl(final String tunein_base,final long station_id,final IResultStationInterface result_obj) {
			synchronized (_processing_syc_obj) {
				_is_active = true;
			}
			final Handler handler = new Handler();
			(new Thread() {
				@Override
				public void run() {
					// Tries up to three times, leaving early once stopped. A null or empty URL
					// list waits five seconds and retries. The first URL of a non-empty list is
					// delivered if the lookup is still active, and the thread then ends.
					for(int i=0; i<3; i++) {
						if(_isStop() == false)break;
						final List<String> urls = StationChannel.get_stream_url(tunein_base,station_id);
						Log.d(TAG, "get_stream_url(tunein_base="+tunein_base+" , station_id="+station_id+" , urls="+(urls != null ? urls.toString() : "null")+")");
						String first_url = null;
						if(urls != null && urls.size() > 0) first_url = urls.get(0);
						if(first_url == null) {
							Log.w(TAG, "ストリームURL取得失敗再試行.."+"("+(i+1)+")");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							continue;
						}
						if(_isStop()) {
							_result(handler, first_url, result_obj);
						}
						return;
					}
					// After three failed attempts null is delivered to report failure, unless the
					// lookup was stopped.
					if(_isStop()) {
						_result(handler, null, result_obj);
					}
				}
			}).start();
		}
	}
	/**
	 * The lookup whose answer is currently wanted; it is replaced under the shared lock.
	 */
	static GetStreamUrl _current_get_stream_url;
}
