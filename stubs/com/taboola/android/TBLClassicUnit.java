// Stand-in for the Taboola SDK (ad and content service, not used here): a classic unit, a view
// that lists the sample feed's items (see TBLSampleFeed) as tappable titles and reports its
// events to the TBLClassicListener. Tapping an item asks the listener first; when the listener
// returns true the unit opens the item's link itself.
package com.taboola.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taboola.android.listeners.TBLClassicListener;
import com.taboola.android.tblnative.TBLRecommendationItem;

import java.util.List;
import java.util.Map;

public class TBLClassicUnit extends LinearLayout {

    private final String placementName;
    private final TBLClassicListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private boolean progressBarEnabled = false;
    private long progressBarDurationMs = 0;
    private boolean destroyed = false;

    TBLClassicUnit(Context context, String placementName, TBLClassicListener listener) {
        super(context);
        this.placementName = placementName;
        this.listener = listener;
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Whether a progress bar shows while content loads.
     */
    public void setProgressBarEnabled(boolean enabled) {
        progressBarEnabled = enabled;
    }

    /**
     * How long, in seconds, the progress bar stays up once shown.
     */
    public void setProgressBarDuration(float seconds) {
        progressBarDurationMs = (long) (seconds * 1000);
    }

    public void setProgressBarColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void setUnitExtraProperties(Map<String, String> extraProperties) {
    }

    /**
     * First load; success is reported with onAdReceiveSuccess.
     */
    public void fetchContent() {
        load(false);
    }

    /**
     * Reload; completion is reported with onUpdateContentCompleted as well.
     */
    public void updateContent() {
        load(true);
    }

    /**
     * Removes the listed items.
     */
    public void clear() {
        removeItemViews();
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeItemViews();
        progressBar.setVisibility(GONE);
    }

    private void load(boolean update) {
        if (destroyed) return;
        if (progressBarEnabled) {
            progressBar.setVisibility(VISIBLE);
            mainHandler.postDelayed(() -> progressBar.setVisibility(GONE), progressBarDurationMs);
        }
        final Context context = getContext();
        try {
            final List<TBLRecommendationItem> items = TBLSampleFeed.read(context);
            mainHandler.post(() -> {
                showItems(items);
                listener.onAdReceiveSuccess();
                if (update) listener.onUpdateContentCompleted();
            });
        } catch (Exception e) {
            mainHandler.post(() -> listener.onAdReceiveFail(String.valueOf(e.getMessage())));
        }
    }

    private void showItems(List<TBLRecommendationItem> items) {
        removeItemViews();
        final Context context = getContext();
        final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < items.size(); i++) {
            final TBLRecommendationItem item = items.get(i);
            final String itemId = String.valueOf(i + 1);
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> onItemClicked(itemId, item));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onItemClicked(String itemId, TBLRecommendationItem item) {
        // Every sample item counts as organic (the publisher's own content).
        if (!listener.onItemClick(placementName, itemId, item.getUrl(), true, null)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No browser: the tap does nothing.
        }
    }

    /**
     * Keeps the progress bar, which is always the first child.
     */
    private void removeItemViews() {
        if (getChildCount() > 1) {
            removeViews(1, getChildCount() - 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!destroyed && h != oldh) {
            listener.onResize(h);
        }
    }
}
