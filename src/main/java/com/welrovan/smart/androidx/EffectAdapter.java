/*
 * Lists the transition effects from three parallel resource arrays (values, display names and
 * icons) and lets the user pick one. setDrawerMode chooses which setting the list reads and
 * writes, marks that setting's stored value and turns the pulse on. A tap goes through select,
 * which writes the value to AppSettings and rebinds only the old and new rows. removeAnimate turns
 * the pulse off for every row. The values array sets the item count, and names and icons fall back
 * when their arrays are shorter.
 */
package com.welrovan.smart.androidx;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.AppSettings;

/**
 * The scroll effect picker (recycler_view_effects). In desktop mode a pick is stored as the
 * desktop effect, in drawer mode as the drawer's page transition. The chosen item pulses until
 * removeAnimate.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectHolder> {
    /**
     * The stored setting strings; an item's index here is its list position.
     */
    private final String[] mValues;
    private final String[] mNames;
    private final int[] mIcons;
    private boolean mDrawerMode;
    /**
     * NO_POSITION while the stored value is not found in mValues.
     */
    private int mSelected = RecyclerView.NO_POSITION;
    /**
     * Pulses the selected row; set by setDrawerMode and cleared by removeAnimate.
     */
    private boolean mAnimate;

    public EffectAdapter(NexusLauncherActivity launcher) {
        mValues = launcher.getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.transition_effect_values);
        mNames = launcher.getResources().getStringArray(R.array.transition_effect_names);
        TypedArray icons = launcher.getResources().obtainTypedArray(com.welrovan.smart.android.beta.widget.R.array.transition_effect_drawables);
        mIcons = new int[icons.length()];
        // A missing drawable entry reads as 0, which onBindViewHolder skips.
        for (int i = 0; i < mIcons.length; i++) mIcons[i] = icons.getResourceId(i, 0);
        // A TypedArray must be recycled once it has been read.
        icons.recycle();
    }

    /**
     * Switches the list to the drawer's transitions (true) or the desktop effects (false), marks
     * the stored one and returns its position, for the caller to scroll to.
     */
    public int setDrawerMode(boolean drawerMode) {
        mDrawerMode = drawerMode;
        AppSettings settings = AppSettings.get();
        String current = drawerMode ? settings.getPagerScreenTransition() : settings.getDesktopEffect();
        mSelected = indexOf(current);
        mAnimate = true;
        notifyDataSetChanged();
        // An unknown stored value still returns 0, so the caller scrolls to the top.
        return Math.max(0, mSelected);
    }

    /** Stops the pulse of the chosen item (the picker is closing). */
    public void removeAnimate() {
        mAnimate = false;
        notifyDataSetChanged();
    }

    private int indexOf(String value) {
        for (int i = 0; i < mValues.length; i++) {
            if (mValues[i].equals(value)) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    private void select(int position) {
        // Also rejects the NO_POSITION (-1) that a holder reports while it is not bound.
        if (position < 0 || position >= mValues.length) return;
        if (mDrawerMode) {
            AppSettings.get().setPagerScreenTransition(mValues[position]);
        } else {
            AppSettings.get().setDesktopEffect(mValues[position]);
        }
        int old = mSelected;
        mSelected = position;
        // Only the changed rows are rebound; when nothing was selected before, that is just the
        // new one.
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public EffectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false);
        return new EffectHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull EffectHolder holder, int position) {
        // When the names array is shorter than the values, the raw value is shown instead.
        holder.name.setText(position < mNames.length ? mNames[position] : mValues[position]);
        if (position < mIcons.length && mIcons[position] != 0) holder.icon.setImageResource(mIcons[position]);
        boolean selected = position == mSelected;
        holder.itemView.setSelected(selected);
        holder.itemView.setActivated(selected);
        // Clearing first stops a pulse left on a recycled holder that now shows another row.
        holder.icon.clearAnimation();
        if (selected && mAnimate) {
            // Scales the icon between 100% and 85% around its centre, 500 ms each way, until it is
            // cleared.
            ScaleAnimation pulse = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(500);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            holder.icon.startAnimation(pulse);
        }
        // Reads the position at click time rather than at bind time, so a row that moved after
        // binding still selects itself.
        holder.itemView.setOnClickListener(v -> select(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    static class EffectHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        EffectHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.effect_icon);
            name = itemView.findViewById(R.id.effect_name);
        }
    }
}
