/*
 * Shows an array of AppEntry items as list rows inflated from R.layout.rowlay, filling a title, a
 * description and an icon for each. A ViewHolder kept in each row's tag caches the child views, so
 * recycled rows skip repeated findViewById lookups.
 */
package com.torneto.spiderinphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneto.spiderinphone.f.AppEntry;

public class ItemAdapter extends ArrayAdapter<AppEntry> {
    /**
     * The same array is handed to the superclass; getView indexes it directly by position.
     */
    private AppEntry[] items;

    static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
    }

    public ItemAdapter(Context context, int resourceId, AppEntry[] objects) {
        super(context, resourceId, objects);

        // Store the item collection object for use later.
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A recycled view without a tag is inflated afresh too, so after this block the tag always
        // holds a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlay, null);
            viewHolder = new ViewHolder();
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imageview_icon);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
            viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.textview_description);
            convertView.setTag(viewHolder);
        }

        // Set the item object data
        AppEntry playItem = items[position];

        // A null entry leaves the row showing whatever a recycled view last held, or empty fields
        // on a new row.
        if (playItem != null) {

            // Read back from the tag because on the recycled path viewHolder was never assigned
            // above.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.titleView.setText(playItem.title);
            viewHolder.descriptionView.setText(playItem.description);
            viewHolder.iconView.setImageResource(playItem.iconResId);
        }
        return convertView;
    }
}
