/*
 * Fills a weather row from the shared weather API in two steps. Any cached result is bound at
 * once, and a successful fetch result then replaces it. Views are found in onFinishInflate.
 * create(activity) must come before update(), which does nothing without an activity. The row
 * keeps its laid-out visibility until the first bind makes it visible.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.weather.WeatherActivity;
import com.welrovan.smart.android.beta.weather.common.WeatherApi;
import com.welrovan.smart.android.beta.weather.common.WeatherPreference;
import com.welrovan.smart.android.beta.weather.models.OneCallResults;

/**
 * Top section of the news page: the settings button and a weather line (temperature and place)
 * that opens the weather screen.
 */
public class TrendingLayout extends LinearLayout {

    /**
     * Set by create(); update() returns early while it is null.
     */
    private Activity mActivity;
    private TextView mTemp;
    private TextView mCity;

    public TrendingLayout(Context context) {
        this(context, null);
    }

    public TrendingLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendingLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTemp = findViewById(R.id.left_weather_temp);
        mCity = findViewById(R.id.left_weather_city);
    }

    public void create(Activity activity) {
        mActivity = activity;
        // A click opens the weather screen from the activity passed to create().
        findViewById(R.id.left_weather_row).setOnClickListener(v ->
                activity.startActivity(new Intent(activity, WeatherActivity.class)));
    }

    /**
     * Shows the cached weather at once, then asks for fresh weather (answered from the cache
     * while it is less than an hour old).
     */
    public void update() {
        if (mActivity == null) return;
        // The application context is used for the cache, the prefs and the fetch alike.
        final Context context = mActivity.getApplicationContext();
        // With no cache the row keeps its current state until the fetch answers.
        OneCallResults cached = WeatherApi.INSTANCE.getCachedResult(context, true);
        if (cached != null) bind(cached, null);
        // The saved "city", or null when none is saved, is handed to the fetch.
        final SharedPreferences prefs = context.getSharedPreferences("Weather", Context.MODE_PRIVATE);
        WeatherApi.INSTANCE.fetchWeatherFromWidget(context,
                WeatherPreference.isUseLocationEnabled(context), false, "LeftPage",
                prefs.getString("city", null), result -> {
                    // Results other than Success are dropped, so any cached values stay on screen.
                    if (result instanceof WeatherApi.WeatherResult.Success) {
                        WeatherApi.WeatherResult.Success s = (WeatherApi.WeatherResult.Success) result;
                        bind(s.getData(), s.getCity());
                    }
                });
    }

    private void bind(OneCallResults data, @Nullable String city) {
        mTemp.setText(WeatherActivity.formatTemp(getContext(), data));
        // A city from the fetch wins over the name in the data; with neither, the text is empty.
        String place = city != null ? city : data.getName();
        mCity.setText(place != null ? place : "");
        // The row becomes visible on the first bind, whether from the cache or the fetch.
        findViewById(R.id.left_weather_row).setVisibility(View.VISIBLE);
    }
}
