/*
 * Supplies the navigation drawer's rows from a list of DrawerItem. It keeps the list it was given
 * rather than a copy, so a changed notice flag shows once the list is redrawn; the icon setting
 * applies to every row alike.
 */
package com.seltetor.freemusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.freemusic.R;
import com.seltetor.freemusic.model.DrawerItem;

import java.util.List;

/**
 * Drawer rows: icon text, title and, when set, the notice icon.
 */
public class DrawerAdapter extends BaseAdapter {
    private Context mContext;
    private List<DrawerItem> mItems;
    private boolean mShowIcon;

    public DrawerAdapter(Context context, List<DrawerItem> items, boolean showIcon) {
        super();
        mContext = context;
        mItems = items;
        mShowIcon = showIcon;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view, including its visibility, is set on every call;
        // otherwise a reused row would keep the previous item's icon or notice.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
        }
        DrawerItem item = mItems.get(position);
        TextView icon = (TextView) convertView.findViewById(R.id.drawer_icon);
        icon.setText(item.getIconStringId());
        icon.setVisibility(mShowIcon ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.drawer_title)).setText(item.getTitleStringId());
        convertView.findViewById(R.id.drawer_notice_ico).setVisibility(item.isNoticeIco() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
