/*
 * Shows Taboola native recommendations in a RecyclerView below a trending section and a search
 * bar, adding items in pages as the list is scrolled. create builds the native unit, the adapter
 * and a scroll listener. The listener requests another page when the list comes to rest at its
 * bottom, and hides the floating items past 75 dp of scroll. fetchRecommendations uses isLoading
 * so that only one request is in flight, and addRecommendationToFeed appends the first placement's
 * items to recommendationItems, the list the adapter was given. onShow starts the first fetch or
 * returns to the top; onHide empties the list.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.theme.view.FloatingActionButton;
import com.welrovan.smart.android.beta.weather.common.WeatherApi;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLNativeListener;
import com.taboola.android.tblnative.TBLNativePage;
import com.taboola.android.tblnative.TBLNativeUnit;
import com.taboola.android.tblnative.TBLPlacement;
import com.taboola.android.tblnative.TBLRecommendationItem;
import com.taboola.android.tblnative.TBLRecommendationRequestCallback;
import com.taboola.android.tblnative.TBLRecommendationsResponse;
import com.taboola.android.tblnative.TBLRequestData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsListLayout extends FrameLayout {

    private RecyclerView mRecyclerView;
    private FloatingActionButton btnFab;
    private final List<TBLRecommendationItem> recommendationItems = new ArrayList<>();
    private NativeFeedAdapter adapter;
    private TBLNativeUnit mNativeUnit = null;
    private FloatingActionImage imgBanner;
    private TrendingLayout mLayout;
    private boolean isLoading = false;
    /**
     * offsetY is 100 px until create replaces it with 75 dp in pixels. totalScroll caches the
     * list's absolute vertical offset.
     */
    private int totalScroll = 0, offsetY = 100;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // canScrollVertically(1) being false means the list is at its bottom.
            if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!isLoading) {
                    fetchRecommendations();
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Uses the absolute offset rather than dy, so that hiding or showing depends on
            // position and not on scroll direction.
            totalScroll = recyclerView.computeVerticalScrollOffset();
            if (totalScroll > offsetY) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        }
    };


    /**
     * Initialises the library with native publisher info and an API key. getTaboolaUnit passes the
     * same info again when it builds the unit.
     */
    public static void initTaboola() {
        Taboola.init(new TBLPublisherInfo("YOUR_NATIVE_PUBLISHER_ID")
                .setApiKey("YOUR_TABOOLA_API_KEY"));
    }

    public NewsListLayout(@NonNull Context context) {
        super(context);
    }

    public NewsListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsListLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecyclerView = findViewById(R.id.recycler_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
        mLayout = findViewById(R.id.trending);
    }

    /**
     * Must run before onShow does anything, because onShow returns early while adapter is null.
     * The unit is built before the adapter and list are wired, so that a bottom-scroll fetch
     * always finds it.
     */
    public void create(Activity activity, IOnNewsLayoutListener clickListener) {
        mLayout.findViewById(R.id.btn_open_settings).setOnClickListener(v -> clickListener.onSearchSetting());
        mLayout.create(activity);
        btnFab.setOnClickListener(v -> clickListener.onSwitchToGameClicked());
        final TextView search = findViewById(R.id.mt_searchbar);
        search.setTextColor(0xFF595959);
        search.setOnClickListener(v -> clickListener.onSearchClicked());
        getTaboolaUnit();
        adapter = new NativeFeedAdapter(activity, recommendationItems);
        offsetY = Utils.dpToPx(activity.getResources(), 75);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setAdapter(adapter);
    }

    private void fetchRecommendations() {
        // Checks isLoading here as well as in the listener, so that onShow cannot start a second
        // request while one is in flight. Without a unit, it only logs.
        if (mNativeUnit != null && !isLoading) {
            isLoading = true;
            mNativeUnit.fetchRecommendations(new TBLRecommendationRequestCallback() {
                @Override
                public void onRecommendationsFetched(TBLRecommendationsResponse recommendationsResponse) {
                    // isLoading is cleared on both success and failure, so the next time the list
                    // rests at its bottom a new request can start, even after a failure.
                    isLoading = false;
                    addRecommendationToFeed(recommendationsResponse);
                }

                @Override
                public void onRecommendationsFailed(Throwable exception) {
                    isLoading = false;
                }
            });
        } else {
            Log.d("TAG", "Taboola | mNativeUnit is null");
        }
    }

    /**
     * Uses only the first placement in the response's map.
     */
    private void addRecommendationToFeed(TBLRecommendationsResponse recommendationsResponse) {
        final Iterator<TBLPlacement> iterator;
        if (recommendationsResponse != null && adapter != null) {
            iterator = recommendationsResponse.getPlacementsMap().values().iterator();
            final TBLPlacement recommendationPlacement = iterator.next();
            if (recommendationPlacement != null) {
                // The first page triggers a full refresh. Later pages notify only the inserted
                // range, using the count taken before addAll: with 5 rows and 4 new items,
                // positions 5 to 8 are inserted.
                final boolean shouldNotify = this.recommendationItems.isEmpty();
                int position = adapter.getItemCount();
                this.recommendationItems.addAll(recommendationPlacement.getItems());
                if (shouldNotify) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (position > 0) {
                        adapter.notifyItemRangeInserted(position, recommendationPlacement.getItems().size());
                    }
                }
            }
        } else {
            Log.d("TAG", "Taboola | recommendationsResponse is null");
        }
    }

    private void getTaboolaUnit() {
        TBLNativePage nativePage = Taboola.getNativePage("text", "https://blog.taboola.com");
        nativePage.setImagePlaceholder(getResources().getDrawable(com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light));
        // Each fetch asks for 4 recommendations, and images show a light placeholder until they
        // load.
        mNativeUnit = nativePage.build("list_item", new TBLPublisherInfo("YOUR_NATIVE_PUBLISHER_ID").setApiKey("YOUR_TABOOLA_API_KEY"), new TBLRequestData().setRecCount(4), new TBLNativeListener() {
            @Override
            public boolean onItemClick(String itemId, String clickUrl, String placement, boolean organic, String context) {
                 return super.onItemClick(itemId, clickUrl, placement, organic, context);
            }
        });

    }

    /**
     * With no items it starts the first fetch. Otherwise it rebinds row 0, resets totalScroll and
     * jumps to the top, keeping the items already loaded.
     */
    public void onShow() {
        if (adapter == null) return;
        mLayout.update();
        if (recommendationItems.isEmpty()) {
            fetchRecommendations();
        } else {
            adapter.notifyItemChanged(0);
            totalScroll = 0;
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Does nothing while a fetch is in flight or the list is empty. It removes rows starting at
     * position 1 and leaves row 0: a count of 9 removes positions 1 to 8.
     */
    public void onHide() {
        if (!recommendationItems.isEmpty() && !isLoading) {
            int count = adapter.getItemCount();
            recommendationItems.clear();
            adapter.notifyItemRangeRemoved(1, count - 1);
        }
    }

    /**
     * Only detaches the scroll listener; the unit and the loaded items stay as they are.
     */
    public void destroy() {
        mRecyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * Requires a built unit and a network connection, but not any loaded items.
     */
    public boolean isTaboola() {
        return mNativeUnit != null && WeatherApi.INSTANCE.isNetworkAvailable(getContext());
    }
}
