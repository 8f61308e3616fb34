/*
 * Shows recommendation items under one date header. Adapter positions are shifted by one against
 * the list: position 0 is the header, and position n shows item n-1. The list is held as passed
 * in, not copied, so changes to it show only after the adapter is notified.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.taboola.android.tblnative.TBLRecommendationItem;

import java.util.Date;
import java.util.List;

/**
 * The native news list: a header row at position 0 (today's date), then one row per
 * recommendation. A tapped row opens its article in FullNewsActivity.
 */
public class NativeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Activity mActivity;
    /**
     * The caller's own list; the adapter never changes it.
     */
    private final List<TBLRecommendationItem> mItems;

    public NativeFeedAdapter(Activity activity, List<TBLRecommendationItem> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Plus one for the header, so an empty list still shows the date row.
        return mItems.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.holder_content_header, parent, false));
        }
        return new ItemHolder(inflater.inflate(R.layout.feed_taboola_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).date.setText(DateFormat.format("EEEE, d MMMM", new Date()));
            return;
        }
        // Minus one skips the header: position 1 binds the first item.
        final TBLRecommendationItem item = mItems.get(position - 1);
        ItemHolder h = (ItemHolder) holder;
        h.title.setText(item.getTitle());
        // Glide is not started for an activity that is already destroyed; such rows, and rows
        // without a thumbnail URL, get the placeholder.
        if (!TextUtils.isEmpty(item.getThumbnailUrl()) && !mActivity.isDestroyed()) {
            Glide.with(mActivity).load(item.getThumbnailUrl())
                    .placeholder(com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light)
                    .into(h.image);
        } else {
            // Setting the placeholder here also replaces any image left in a recycled holder.
            h.image.setImageResource(com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light);
        }
        // Each bind sets a new listener holding that bind's item, so a recycled holder opens the
        // right article.
        h.itemView.setOnClickListener(v -> FullNewsActivity.openTaboola(mActivity, item.getUrl()));
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView date;

        HeaderHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.dateTextView);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.titleTextView);
            image = itemView.findViewById(R.id.newsImageView);
        }
    }
}
