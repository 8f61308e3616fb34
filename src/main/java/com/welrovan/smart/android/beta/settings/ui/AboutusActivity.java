/*
 * Shows the about screen with the app's version in its header, and closes when the action bar's up
 * arrow is tapped.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.beta.widget.R;

/**
 * About screen, opened from the settings list: the launcher's name and installed version.
 */
public class AboutusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The title comes from the snakegame R class, while the layout and header come from the
        // widget R class.
        setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView header = findViewById(R.id.about_header);
        // This resource string is the fallback when the package lookup fails or reports no version
        // name.
        String version = getString(R.string.version_name);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (Exception ignored) {
        }
        header.setText(getString(R.string.version_name_about, version));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow arrives as android.R.id.home; finishing closes the screen instead of
        // passing the item on.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
