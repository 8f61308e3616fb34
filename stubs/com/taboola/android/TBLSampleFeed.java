// Part of the Taboola SDK stand-in (ad and content service, not used here); not a Taboola class.
// Reads the recommendations both page kinds hand out from the local file
// src/main/assets/taboola_sample_feed.json: a JSON array of {"title", "url", "thumbnail"}.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.tblnative.TBLRecommendationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TBLSampleFeed {

    public static final String FILE_NAME = "taboola_sample_feed.json";

    private TBLSampleFeed() {
    }

    /**
     * Reads the file from the context's assets. Without a context, or when the assets lack it, the
     * class loader is asked for "assets/" + FILE_NAME, which finds it inside an APK or on a
     * classpath holding src/main.
     */
    public static List<TBLRecommendationItem> read(Context context) throws IOException, JSONException {
        InputStream in = null;
        if (context != null) {
            try {
                in = context.getAssets().open(FILE_NAME);
            } catch (IOException ignored) {
                // Falls back to the class loader below.
            }
        }
        if (in == null) {
            in = TBLSampleFeed.class.getClassLoader().getResourceAsStream("assets/" + FILE_NAME);
        }
        if (in == null) {
            throw new FileNotFoundException(FILE_NAME);
        }
        String text;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONArray array = new JSONArray(text);
        List<TBLRecommendationItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            items.add(new TBLRecommendationItem(o.getString("title"), o.getString("url"), o.optString("thumbnail", "")));
        }
        return items;
    }
}
