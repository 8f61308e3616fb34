/*
 * Checks that when the server refuses the stored key, the widget fetch obtains a replacement key
 * once, retries with it and stores it. When the replacement is then refused too, the fetch does
 * not ask for another key but answers from cached weather. The server's request counters prove how
 * many key and weather requests each fetch made. The server is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package com.welrovan.smart.android.beta.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.beta.weather.common.WeatherApi;
import com.welrovan.smart.android.beta.weather.util.APIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;

import server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherKeyRotationTest {

    @Test
    public void a401SwitchesToTheAlternateKeyOnce() throws Exception {
        WeatherServer server = new WeatherServer();
        String url = server.start();
        try {
            System.setProperty(APIService.WEATHER_URL_PROPERTY, url);
            System.setProperty(APIService.KEY_URL_PROPERTY, url);
            Context context = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            context.getSharedPreferences("Weather", Context.MODE_PRIVATE).edit()
                    .putFloat("latitude", 35.6f).putFloat("longitude", 139.6f)
                    .putString("sample", "revoked-key").commit();
            // From here on the server refuses requests made with the key just stored.
            server.revokeKey("revoked-key");

            // Expected path: refused weather request, one key request, then a successful retry,
            // which is why the counts are 1 key request and 2 weather requests.
            WeatherApi.WeatherResult first = fetch(context);
            assertTrue(first instanceof WeatherApi.WeatherResult.Success);
            assertEquals("Tokyo", ((WeatherApi.WeatherResult.Success) first).getData().getName());
            assertEquals(1, server.getKeyRequests());
            assertEquals(2, server.getWeatherRequests());
            // The replacement key handed out by the server has overwritten the stored one.
            assertEquals("stand-in-key-1", context.getSharedPreferences("Weather", Context.MODE_PRIVATE)
                    .getString("sample", null));

            // The new key is refused too: no second switch, the cached weather answers.
            server.revokeKey("stand-in-key-1");
            // Only one more weather request, the refused one; the key count stays at 1 and the
            // answer is flagged as coming from cache, saved by the first fetch.
            WeatherApi.WeatherResult second = fetch(context);
            // The direct cast would throw, failing the test, if the fetch did not succeed.
            assertTrue(((WeatherApi.WeatherResult.Success) second).getFromCache());
            assertEquals(1, server.getKeyRequests());
            assertEquals(3, server.getWeatherRequests());
        } finally {
            server.stop();
        }
    }

    /**
     * Waits up to 250 rounds of 20 ms for the callback; a null result means no answer came, and
     * the caller's assertions then fail.
     */
    private static WeatherApi.WeatherResult fetch(Context context) throws InterruptedException {
        AtomicReference<WeatherApi.WeatherResult> result = new AtomicReference<>();
        WeatherApi.INSTANCE.fetchWeatherFromWidget(context, false, true, "", null, result::set);
        for (int i = 0; i < 250 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }
}
