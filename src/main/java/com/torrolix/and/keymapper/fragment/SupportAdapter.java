/*
 * Turns a list of SupportItem rows into list row views. Each row inflates list_row_support once
 * and keeps its image and two text views in a ViewHolder stored as the view's tag, so recycled
 * rows skip the lookups. Each row shows the item's sku and title and tints the icon when the item
 * is highlighted. It picks one of four icons from the three-state owned flag combined with
 * favorite. The list is kept by reference, so the count and contents follow whatever the caller's
 * list holds when the list view asks.
 */
package com.torrolix.and.keymapper.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.List;

public final class SupportAdapter extends BaseAdapter {
    /**
     * Backing rows, kept exactly as passed in; getCount, getItem and getView index straight into
     * it by position.
     */
    private List<SupportItem> items;
    private LayoutInflater inflater;

    public SupportAdapter(Context context, List<SupportItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row id is just the position, so ids move when the list contents change.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse. Only then is the layout
        // inflated and the child views looked up, with the holder attached as tag for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_support, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.list_row_support_image);
            holder.code = (TextView) convertView.findViewById(R.id.list_row_support_code);
            holder.description = (TextView) convertView.findViewById(R.id.list_row_support_description);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SupportItem item = items.get(position);
        // Both branches set the filter because a recycled row may still carry the tint of a
        // highlighted item it showed before.
        if (item.highlighted) {
            holder.icon.setColorFilter(UiUtil.getColorFilter());
        } else {
            holder.icon.setColorFilter(null);
        }
        holder.code.setText(item.sku);
        holder.description.setText(item.title);

        // Icon choice: unknown ownership (null) shows favorite or help, owned shows accept
        // whatever favorite is, and not owned shows favorite or download. For example owned=false
        // with favorite=true gives the favorite icon.
        if (item.owned == null) {
            if (item.favorite) {
                holder.icon.setImageResource(R.drawable.ic_3_rating_favorite);
            } else {
                holder.icon.setImageResource(R.drawable.ic_2_action_help);
            }
        } else if (item.owned) {
            holder.icon.setImageResource(R.drawable.ic_1_navigation_accept);
        } else {
            if (item.favorite) {
                holder.icon.setImageResource(R.drawable.ic_3_rating_favorite);
            } else {
                holder.icon.setImageResource(R.drawable.ic_9_av_download);
            }
        }

        return convertView;
    }

    /**
     * Holds the three child views of one row, created once per inflated view and read back through
     * the view's tag.
     */
    static final class ViewHolder {
        TextView description;
        TextView code;
        public ImageView icon;

        ViewHolder() {
        }
    }
}
