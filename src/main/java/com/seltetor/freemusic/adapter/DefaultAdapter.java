/*
 * Feeds a list view with rows for stations, genres, plain buttons and titles, all drawn from one
 * caller-owned list of ListModelBase models. getView inflates one shared row layout and caches its
 * child views in a ViewHolder. On every bind it then recomputes each margin, padding, colour and
 * icon visibility from the model's concrete type, so a recycled row never keeps another type's
 * look. swapItems, onDismiss and remove edit that same list in place and never call
 * notifyDataSetChanged. Undo rows for swipe-dismiss come from a separate layout.
 */
package com.seltetor.freemusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;
import com.seltetor.freemusic.R;
import com.seltetor.freemusic.model.GenreModel;
import com.seltetor.freemusic.model.ListModelBase;
import com.seltetor.freemusic.model.NoiconBtModel;
import com.seltetor.freemusic.model.StationModel;
import com.seltetor.freemusic.model.TitleModel;
import com.seltetor.freemusic.sound.IcyConnector;
import com.seltetor.freemusic.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;

public class DefaultAdapter extends BaseAdapter implements Swappable, UndoAdapter, OnDismissCallback {

    /**
     * Station row text colours, chosen by the station's is_listened flag and passed through
     * Color.parseColor in getView.
     */
    public static final String LISTENED = "#d277ff";
    public static final String YET_LISTEN = "#FFFFFF";
    private Context mContext;
    /**
     * Held by reference, not copied, so swaps and removals here also change the caller's list, and
     * positions index straight into it.
     */
    private ArrayList<ListModelBase> mModelList;
    private LayoutInflater mInflater;

    public DefaultAdapter(Context context, ArrayList<ListModelBase> list, boolean shouldShowDragAndDropIcon) {
        super();
        mContext = context;
        // The inflater is fetched once here and reused for every row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mModelList = list;
    }

    @Override
    public boolean hasStableIds() {
        // This promise holds only if every model's id is unique, since getItemId returns that id.
        return true;
    }

    @Override
    public int getCount() {
        return mModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mModelList.get(position).id;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Collections.swap throws IndexOutOfBoundsException if either position is outside the
        // list.
        Collections.swap(mModelList, positionOne, positionTwo);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its children looked up once; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_base, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.sub_text = (TextView) convertView.findViewById(R.id.sub_text);
            holder.border = convertView.findViewById(R.id.border);
            holder.text_container = convertView.findViewById(R.id.text_container);
            holder.list_favorite_ico = (ImageView) convertView.findViewById(R.id.list_favorite_ico);
            holder.list_playing_ico = (ImageView) convertView.findViewById(R.id.list_playing_ico);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ListModelBase model_base = mModelList.get(position);
        // Defaults that each model type below overrides. For example, a TitleModel ends with top
        // padding 30, bottom padding 10 and left text margin 10.
        int list_favorite_ico_visible = View.GONE;
        int list_playing_ico_visible = View.GONE;
        int border_margin = 0;
        int text_container_margin_bottom = 0;
        int text_container_margin_left = 0;
        int container_padding_top = 10;
        int container_padding_bottom = 10;

        final String textColor;
        int sub_text_visible = View.GONE;

        // Set in raw pixels on every bind, even for rows whose image is then hidden.
        holder.image.getLayoutParams().width = 55;

        if (model_base instanceof StationModel || model_base instanceof GenreModel) {
            holder.image.setVisibility(View.VISIBLE);

            if (model_base.is_favorite) {
                list_favorite_ico_visible = View.VISIBLE;
            }

            if (model_base instanceof StationModel) {
                StationModel station_model = (StationModel) model_base;
                sub_text_visible = View.VISIBLE;
                holder.sub_text.setText(station_model.now_playing);
                ImageUtil.displayImage(holder.image, station_model.image_url, null);

                // The playing icon shows only on the row whose id matches the station IcyConnector
                // reports as playing.
                if (IcyConnector.playingStationID() == station_model.id) {
                    list_playing_ico_visible = View.VISIBLE;
                }
                if (station_model.is_listened) {
                    textColor = LISTENED;
                } else {
                    textColor = YET_LISTEN;
                }
            } else {
                // Genres take the model's own colour and a bottom text margin of 10 but show no
                // sub text.
                textColor = model_base.textColor;
                GenreModel genre_model = (GenreModel) model_base;
                ImageUtil.displayImage(holder.image, genre_model.image_url, null);
                text_container_margin_bottom = 10;
            }
        } else {
            holder.image.setVisibility(View.GONE);
            textColor = model_base.textColor;

            if (model_base instanceof NoiconBtModel) {
                // Button rows indent the border by 16 and pad 20 above and below.
                border_margin = 16;

                container_padding_top =  container_padding_bottom = 20;
                text_container_margin_bottom = 10;

            } else if(model_base instanceof TitleModel) {
                container_padding_top = 30;
                text_container_margin_left = 10;
            }
        }

        holder.text.setText(model_base.text);
        holder.sub_text.setVisibility(sub_text_visible);
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, model_base.textSize);
        // Color.parseColor throws IllegalArgumentException if the model's textColor string can't
        // be parsed.
        holder.text.setTextColor(Color.parseColor(textColor));

        ViewGroup.MarginLayoutParams border_mlp = (ViewGroup.MarginLayoutParams) holder.border.getLayoutParams();
        // Only the left margin is replaced; the other three keep their current values.
        border_mlp.setMargins(border_margin, border_mlp.topMargin, border_mlp.rightMargin, border_mlp.bottomMargin);
        holder.border.setLayoutParams(border_mlp);


        ViewGroup.MarginLayoutParams text_container_mlp = (ViewGroup.MarginLayoutParams) holder.text_container.getLayoutParams();
        text_container_mlp.setMargins(text_container_margin_left, text_container_mlp.topMargin, text_container_mlp.rightMargin, text_container_margin_bottom);
        holder.text_container.setLayoutParams(text_container_mlp);

        holder.text.setGravity(model_base.text_gravity);
        // Fresh layout params are built on each bind, so this overrides any width or height set in
        // the XML.
        holder.text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.text.refreshDrawableState();

        // Both paddings are written on every bind, so a recycled row drops the previous model's
        // spacing.
        convertView.setPadding(convertView.getPaddingLeft(), container_padding_top, convertView.getPaddingRight(), container_padding_bottom);

        holder.list_favorite_ico.setVisibility(list_favorite_ico_visible);
        holder.list_playing_ico.setVisibility(list_playing_ico_visible);

        return convertView;
    }

    @Override
    @NonNull
    public View getUndoClickView(@NonNull View view) {
        // Finds the button inside the view that getUndoView returns.
        return view.findViewById(R.id.undo_button);
    }

    @Override
    @NonNull
    public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled undo view is returned as is; only a missing one is inflated.
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_undo_view, parent, false);
        }
        return view;
    }

    @Override
    public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
        // Positions arrive highest first, so each removal leaves the lower indices still in place.
        // For [5, 2], removing 5 does not shift item 2.
        for (int position : reverseSortedPositions) {
            remove(position);
        }
    }

    /**
     * Removes from the shared list without notifying observers; the caller must refresh the view.
     */
    public void remove(int position) {
        mModelList.remove(position);
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView text;
        public TextView sub_text;
        public View border;
        public View text_container;
        public ImageView list_favorite_ico;
        public ImageView list_playing_ico;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose model has isEnabled false can't be selected or clicked in the list view.
        ListModelBase dm = mModelList.get(position);
        return dm.isEnabled;
    }

}
