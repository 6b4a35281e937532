/*
 * Shows SignModel entries as a vertical timeline. Each row shows a date and some content between a
 * top and a bottom connector line. The first row hides its top line and gets 8dp of extra top
 * padding, and the last row hides its bottom line. Because rows are recycled, every bind first
 * restores both lines and the default padding, then applies the exceptions for the row's position.
 */
package com.belderen.sdkx4b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.model.SignModel;
import com.belderen.sdkx4b.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    private List<SignModel> schedules = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * schedules must not be null, because getCount calls size on it.
     */
    public ScheduleAdapter(Context c, List<SignModel> schedules) {
        inflater = LayoutInflater.from(c);
        this.schedules = schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScheduleHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_schedule, null);

            holder = new ScheduleHolder();
            holder.topLine = convertView.findViewById(R.id.top_line);
            holder.bottomLine = convertView.findViewById(R.id.bottom_line);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.content = (TextView) convertView.findViewById(R.id.content);

            convertView.setTag(holder);

        } else {
            holder = (ScheduleHolder) convertView.getTag();
        }

        // A recycled view may come from the first or last row with a line hidden or extra padding.
        // Resetting here keeps middle rows from inheriting that.
        holder.topLine.setVisibility(View.VISIBLE);
        holder.bottomLine.setVisibility(View.VISIBLE);
        // The default padding is 13dp left, 12dp right and no top.
        convertView.findViewById(R.id.layout_bg).setPadding(AppUtils.dp2px(13), 0, AppUtils.dp2px(12), 0);

        // Example with 3 entries: row 0 has no top line, row 2 has no bottom line, and row 1 keeps
        // both. With a single entry, both lines are hidden.
        if (position == 0) {
            convertView.findViewById(R.id.layout_bg).setPadding(AppUtils.dp2px(13), AppUtils.dp2px(8), AppUtils.dp2px(12), 0);
            holder.topLine.setVisibility(View.GONE);
        }
        if (position == getCount() - 1) {
            holder.bottomLine.setVisibility(View.GONE);
        }

        SignModel signModel = schedules.get(position);
        holder.date.setText(signModel.getDate());
        holder.content.setText(signModel.getContent());

        return convertView;
    }

    class ScheduleHolder {
        public View topLine;
        public View bottomLine;
        public TextView date;
        public TextView content;
    }
}
