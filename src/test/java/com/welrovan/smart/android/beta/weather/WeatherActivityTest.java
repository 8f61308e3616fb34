/*
 * Drives the weather screen and the shared weather fetch against a local WeatherServer, whose
 * address is injected through system properties for both the weather and the key endpoints. setUp
 * marks the active network as Wi-Fi and stores a location and a key; tearDown stops the server.
 * Tests check the shown texts and the server's weather request counter. Since answers arrive
 * asynchronously, the helpers pump the main looper with short sleeps until a condition holds or
 * the tries run out.
 */
package com.welrovan.smart.android.beta.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.weather.common.WeatherApi;
import com.welrovan.smart.android.beta.weather.util.APIService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    private WeatherServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new WeatherServer();
        String url = server.start();
        // Both properties point at the same server, so key requests as well as weather requests
        // reach it and are counted there.
        System.setProperty(APIService.WEATHER_URL_PROPERTY, url);
        System.setProperty(APIService.KEY_URL_PROPERTY, url);
        context = RuntimeEnvironment.getApplication();
        // Gives the active network Wi-Fi capabilities, so connectivity checks in the fetch path
        // find the device online.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // London, with the device location off and a stored (encoded) key.
        context.getSharedPreferences("Weather", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", 51.5f).putFloat("longitude", -0.12f)
                .putBoolean("use_location", false).putString("sample", "stored-key").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheServersWeather() throws Exception {
        WeatherActivity activity = waitForAnswer(Robolectric.buildActivity(WeatherActivity.class).setup().get());
        assertEquals("London", text(activity, R.id.weather_city));
        assertEquals("52°F", text(activity, R.id.weather_temp));
        assertEquals("light rain", text(activity, R.id.weather_desc));
        // Exactly one weather request: the screen asked the server once and did not repeat the
        // request.
        assertEquals(1, server.getWeatherRequests());
    }

    @Test
    public void withinTheHourShowsTheCacheWithoutARequest() throws Exception {
        // The cache timestamp is in seconds: now minus 1800 s, so the entry is 30 minutes old,
        // within the hour.
        long halfAnHourAgo = System.currentTimeMillis() / 1000L - 30 * 60;
        context.getSharedPreferences("Weather", Context.MODE_PRIVATE).edit().putString("weather_cache",
                "{\"dt\":" + halfAnHourAgo + ",\"name\":\"Cachetown\",\"main\":{\"temp\":70.4},"
                        + "\"weather\":[{\"description\":\"haze\"}]}").commit();
        WeatherActivity activity = waitForAnswer(Robolectric.buildActivity(WeatherActivity.class).setup().get());
        assertEquals("Cachetown", text(activity, R.id.weather_city));
        // The cached 70.4 is shown as a whole number of degrees.
        assertEquals("70°F", text(activity, R.id.weather_temp));
        // No server request is made because the fresh cache answered.
        assertEquals(0, server.getWeatherRequests());
    }

    /** A caller that waits on a running request is answered once, and not again by later requests. */
    @Test
    public void aWaitingCallerIsAnsweredOnce() throws Exception {
        List<WeatherApi.WeatherResult> waiting = new ArrayList<>(), later = new ArrayList<>();
        // The first call starts a request and ignores its answer; the second, made while that
        // request runs, becomes the waiting caller.
        WeatherApi.INSTANCE.fetchWeather(context, false, 51.5, -0.12, "", null, r -> { });
        WeatherApi.INSTANCE.fetchWeather(context, false, 51.5, -0.12, "", null, waiting::add);
        // Up to 250 rounds of 20 ms, about 5 s, until the waiting caller has an answer.
        pump(250, () -> !waiting.isEmpty());
        // Made after the first answer, this call starts a new request, which is why the server
        // sees two.
        WeatherApi.INSTANCE.fetchWeather(context, false, 51.5, -0.12, "", null, later::add);
        pump(250, () -> !later.isEmpty());
        // Ten more rounds give any repeated delivery to the waiting caller time to arrive, so a
        // double answer would show in the size check below.
        pump(10, () -> false); // the wake-up that follows a fresh answer
        assertEquals(1, waiting.size());
        assertEquals(2, server.getWeatherRequests());
    }

    /** A caller that waits on a request that fails (server unreachable) is answered too. */
    @Test
    public void aWaitingCallerIsAnsweredWhenTheRequestFails() throws Exception {
        // Redirects weather requests to a local address where no server listens, so the running
        // request fails.
        System.setProperty(APIService.WEATHER_URL_PROPERTY, "http://localhost:1/");
        List<WeatherApi.WeatherResult> waiting = new ArrayList<>();
        WeatherApi.INSTANCE.fetchWeather(context, false, 51.5, -0.12, "", null, r -> { });
        WeatherApi.INSTANCE.fetchWeather(context, false, 51.5, -0.12, "", null, waiting::add);
        pump(250, () -> !waiting.isEmpty());
        assertEquals(1, waiting.size());
    }

    /**
     * Checks the condition before each round, so a condition already true costs no wait; after the
     * tries run out it returns silently and the caller's assertions report the failure.
     */
    private static void pump(int tries, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The progress bar goes once the answer (cache or server) is shown. */
    private static WeatherActivity waitForAnswer(WeatherActivity activity) throws InterruptedException {
        // The spinner turning GONE is the signal that either the cache or the server's answer has
        // been shown.
        pump(250, () -> activity.findViewById(R.id.weather_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(WeatherActivity activity, int id) {
        // The view must be a TextView; getText() may hold spans, hence the toString().
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
