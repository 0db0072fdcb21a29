/*
 * Starts playback of a station for the list fragments: it stops any current stream and shows the
 * station name, then either plays at once in cache mode or first resolves a stream URL
 * asynchronously and plays it when the callback arrives.
 */
package com.seltetor.freemusic.fragment;

import android.app.Fragment;
import android.util.Log;

import com.seltetor.freemusic.MainActivity;
import com.seltetor.freemusic.channel.IResultStationInterface;
import com.seltetor.freemusic.channel.StationInterface;
import com.seltetor.freemusic.db.GeneralDatabase;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.sound.IcyConnector;

public class FragmentBase extends Fragment {
	
    private static final String TAG = ListViewsFragment.class.getName();

	protected void _playStation(final StationModel st_model, final int cat_type, final long genre_id) {
        IcyConnector.stop();
        // A station without now_playing text is shown as "untitled".
        MainActivity.instance.setNowPlayMusic(st_model.text, st_model.now_playing == null ? "untitled" : st_model.now_playing, 0);
        if (MainActivity.isCache()) {
	        IcyConnector.play(st_model.id, null, true, false);
        } else {
	        // Status 1 and a display id of -1 are set before the lookup starts; the row highlight
	        // moves to st_model.id only after a URL comes back.
	        MainActivity.instance.setNowPlayMusic(null, null, 1);
	        MainActivity.instance.updatePlayingDisplay(-1);
	        StationInterface.get_stream_url(st_model.tunein_base, st_model.id, new IResultStationInterface() {
		        @Override
		        public void result(Object data) {
			        Log.d(TAG, "get_stream_result");
			        MainActivity.instance.setNowPlayMusic(null, null, 2);
			        if (data == null) {
				        Log.w(TAG, "get_stream_url ストリームURL取得失敗!");
				        MainActivity.instance.setNowPlayMusic(null, null, IcyConnector.GET_STREAM_URL_FAILED);
			        } else {
				        MainActivity.instance.updatePlayingDisplay(st_model.id);
				        IcyConnector.play(st_model.id, data.toString(), false, MainActivity.isRec());
				        // cat_type 1 is the recently played list, so replaying a station from it
				        // does not write the history again.
				        if (cat_type != 1) {
					        GeneralDatabase.update_station_play_history(st_model, GeneralDatabase.getGenreModel(null, genre_id));
				        }
			        }
		        }
	        });
        }
    }
	
}
