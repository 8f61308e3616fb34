package com.welrovan.smart.android.beta.wizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.widget.R;

/**
 * The boost result panel (layout_boost_rate, put into the launcher's booster container): the
 * message of the finished boost with a rate button and a later button. Without a container the
 * message is shown as a toast.
 */
public class CleanWizard {
    private static final long AUTO_HIDE_MS = 6000;

    public static void showBoostResult(Activity activity, View container, String message, boolean success) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (container == null) {
            new CustomToast.Builder(activity).setMessage(message).setIcon(R.drawable.ic_cleaner_done).setTop().show();
            return;
        }
        if (container.findViewById(R.id.boost_result) == null && container instanceof ViewGroup) {
            LayoutInflater.from(activity).inflate(R.layout.layout_boost_rate, (ViewGroup) container, true);
        }
        TextView text = container.findViewById(R.id.boost_result);
        if (text != null) text.setText(message);
        final Runnable hide = () -> container.setVisibility(View.GONE);
        View rate = container.findViewById(R.id.btn_boost_rate);
        if (rate != null) {
            // Rating is offered only after a boost that worked.
            rate.setVisibility(success ? View.VISIBLE : View.GONE);
            rate.setOnClickListener(v -> {
                hide.run();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception ignored) {
                }
            });
        }
        View later = container.findViewById(R.id.btn_boost_rate_later);
        if (later != null) later.setOnClickListener(v -> hide.run());
        container.setOnClickListener(v -> hide.run());
        container.removeCallbacks(hide);
        container.setVisibility(View.VISIBLE);
        container.postDelayed(hide, AUTO_HIDE_MS);
    }
}
