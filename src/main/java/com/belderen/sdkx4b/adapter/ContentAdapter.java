/*
 * Shows Content items as rows with the goods name, the count and the price, each formatted through
 * a string resource. The row layout is either item_service_content or the one passed in, and
 * showSpot decides whether the layout's spot view is hidden. The list is held by reference;
 * setContents only swaps the reference and does not call notifyDataSetChanged.
 */
package com.belderen.sdkx4b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.AdaptableTextView;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends BaseAdapter {

    private List<Content> contents = new ArrayList<>();
    private LayoutInflater inflater;
    private boolean showSpot;
    private int layoutRes;

    /**
     * contents must not be null, because getCount calls size on it.
     */
    public ContentAdapter(Context c, List<Content> contents, boolean showSpot) {
        inflater = LayoutInflater.from(c);
        this.contents = contents;
        this.showSpot = showSpot;
        layoutRes = R.layout.item_service_content;
    }

    /**
     * The given layout must contain views with ids name, count and price, plus spot when showSpot
     * is false, or binding fails on a null view.
     */
    public ContentAdapter(Context c, List<Content> contents, boolean showSpot, int layoutRes) {
        inflater = LayoutInflater.from(c);
        this.contents = contents;
        this.showSpot = showSpot;
        this.layoutRes = layoutRes;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    @Override
    public int getCount() {
        return contents.size();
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

        ContentHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(layoutRes, null);

            // Spot visibility is set only at inflation. Since showSpot is fixed for each adapter,
            // recycled rows already have the right visibility.
            if (!showSpot) {
                convertView.findViewById(R.id.spot).setVisibility(View.GONE);
            }

            holder = new ContentHolder();
            holder.name = (AdaptableTextView) convertView.findViewById(R.id.name);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            holder.containerPrice = (TextView) convertView.findViewById(R.id.container_price);
            holder.containerFee = (TextView) convertView.findViewById(R.id.container_fee);

            convertView.setTag(holder);

        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        Content content = contents.get(position);

        holder.name.setText(content.getGoodsName());
        // The count is formatted through a string resource, so its surrounding words and placement
        // come from the resources.
        holder.count.setText(AppUtils.formatString(R.string.service_content_item_count, content.getGoodsCount()));
        // The price goes through the shared two-decimal formatter before it is inserted into the
        // price string.
        holder.price.setText(AppUtils.formatString(R.string.service_content_item_price, AppUtils.twoDecimalFormat.format(content.getGoodsPrice())));

        return convertView;
    }

    /**
     * Caches the row's views so a recycled row skips repeated findViewById calls.
     */
    class ContentHolder {
        AdaptableTextView name;
        TextView count;
        TextView price;
        TextView containerPrice;
        TextView containerFee;
        LinearLayout container;
    }
}
