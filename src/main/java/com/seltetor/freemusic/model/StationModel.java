/*
 * Holds one radio station's details for list rows. The eight-argument constructor fills name, id,
 * bitrate, image, tunein base, genre, listener count and media type, while the other constructors
 * set only the tunein base, or the id, image and name. now_playing and is_listened are never set
 * by any constructor.
 */
package com.seltetor.freemusic.model;

/**
 * Radio info.
 *
 */
public class StationModel extends ListModelBase {

    // next station virtual id
    public static final int NEXT_STATION = -1;

    // bitrate
    public int br;
    // image url
    public String image_url;
    public String tunein_base;
    // genre name
    public String genre;

    // listener's count
    public int lc;
    // station's media_type
    public String mt;


    // current playing track info
    public String now_playing;

    public boolean is_listened;

    public StationModel() {
    }

    public StationModel(String tuneinbase) {
        this.tunein_base = tuneinbase;
    }

    public StationModel(long radio_id, String image_url, String name, int mytunerChartMode) {
        this.id = radio_id;
        this.image_url = image_url;
        this.text = name;
    }

    public StationModel(String name,
                        long radio_id,
                        int bitrate,
                        String image_url,
                        String tuneinbase,
                        String genre,
                        int listenners_count,
                        String media_types
    ) {
        this.text = name;
        this.id = radio_id;
        this.br = bitrate;
        this.image_url = image_url;
        this.tunein_base = tuneinbase;
        this.genre = genre;
        this.lc = listenners_count;
        this.mt = media_types;
    }

    /**
     * Returns the station name, so it is null when text was never set, for example after the
     * no-argument constructor.
     */
    @Override
    public String toString() {
        return text;
    }
}
