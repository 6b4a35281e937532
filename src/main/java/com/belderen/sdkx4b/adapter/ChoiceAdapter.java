/*
 * Turns an array of labels, with an optional parallel array of ids, into a list of single-text
 * rows. Each row shows labels[position]. Its item id is ids[position] when ids is given, and the
 * position otherwise.
 */
package com.belderen.sdkx4b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

public class ChoiceAdapter extends BaseAdapter {

    private String[] labels = new String[]{};
    private int[] ids = new int[]{};
    private LayoutInflater inflater;

    /**
     * labels must not be null, because getCount reads its length. A non-null ids must be at least
     * as long as labels.
     */
    public ChoiceAdapter(Context c, String[] labels, int[] ids) {
        inflater = LayoutInflater.from(c);
        this.labels = labels;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        // Example: with ids null, position 2 has id 2; with ids {5, 9}, position 1 has id 9.
        return ids != null ? ids[position] : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_choose, null);

            holder = (TextView) convertView.findViewById(R.id.name);

            // The tag is the TextView itself, so recycled rows skip findViewById.
            convertView.setTag(holder);

        } else {
            holder = (TextView) convertView.getTag();
        }

        holder.setText(labels[position]);

        return convertView;
    }
}
