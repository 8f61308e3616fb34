package com.welrovan.smart.android.beta.wizard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.beta.widget.R;

/**
 * The app's toast: a message with an optional icon, shown at the top, the bottom or the centre.
 */
public class CustomToast {

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private int icon;
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTop() {
            gravity = Gravity.TOP;
            return this;
        }

        public Builder setBottom() {
            gravity = Gravity.BOTTOM;
            return this;
        }

        public Builder center() {
            gravity = Gravity.CENTER;
            return this;
        }

        public void show() {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
            ((TextView) view.findViewById(R.id.message_toast)).setText(message);
            ImageView iconView = view.findViewById(R.id.icon_toast);
            int iconVisibility = icon != 0 ? View.VISIBLE : View.GONE;
            if (icon != 0) {
                iconView.setImageResource(icon);
            }
            iconView.setVisibility(iconVisibility);
            view.findViewById(R.id.devider_toast).setVisibility(iconVisibility);
            Toast toast = new Toast(context.getApplicationContext());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(gravity | Gravity.CENTER_HORIZONTAL, 0, gravity == Gravity.CENTER ? 0 : 120);
            toast.show();
        }
    }
}
