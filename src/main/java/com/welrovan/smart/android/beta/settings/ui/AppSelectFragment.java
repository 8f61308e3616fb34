/*
 * Builds a checkbox list of this user's launchable apps, minus the app itself, for screens that
 * pick apps; each subclass reports whether an app is ticked and stores each change. onViewCreated
 * starts reload, which reads apps, labels, icons and ticks on the IO thread, sorts them by label
 * and hands the list to the main thread. Until then the adapter shows a single loading row;
 * afterwards it shows either one empty row or one row per app. Ticking a row updates its AppItem
 * and calls onChecked at once.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.widget.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of the launchable apps, one checkbox each (hide_appitem2), shared by the hidden-apps,
 * search-exclusion and locked-apps screens. Subclasses say which apps are ticked and store a tick.
 * The list loads off the main thread and shows hide_appitem_loading meanwhile, hide_appitem_empty
 * when there is nothing to list.
 */
public abstract class AppSelectFragment extends BaseSettingFragment {

    /**
     * One list row; checked is mutable so a ticked row keeps its state when it scrolls away and is
     * bound again.
     */
    protected static final class AppItem {
        public final ComponentKey key;
        public final CharSequence label;
        public final Drawable icon;
        public boolean checked;

        AppItem(ComponentKey key, CharSequence label, Drawable icon, boolean checked) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.checked = checked;
        }
    }

    private static final int TYPE_APP = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_EMPTY = 2;

    private final List<AppItem> mItems = new ArrayList<>();
    /**
     * False while a load runs; the adapter then shows one loading row instead of mItems.
     */
    private boolean mLoaded = false;
    private RecyclerView mRecycler;

    /** Whether the app is ticked now. Runs on the loading thread. */
    protected abstract boolean isChecked(Context context, ComponentKey key);

    /** Stores a tick change made by the user. */
    protected abstract void onChecked(Context context, ComponentKey key, boolean checked);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mRecycler = new RecyclerView(inflater.getContext());
        mRecycler.setId(R.id.recyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mRecycler.setAdapter(new Adapter());
        root.addView(mRecycler, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The settings screens are added over each other, so this one needs its own background
        // and must take the touches.
        root.setClickable(true);
        // The theme's colorBackground is used when the attribute resolves; otherwise the root has
        // no background.
        android.util.TypedValue tv = new android.util.TypedValue();
        if (inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
            root.setBackgroundColor(tv.data);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reload();
    }

    /** Reads the app list and the ticks again. */
    protected void reload() {
        // The application context outlives the fragment, so the background load holds no activity;
        // requireContext throws if the fragment is detached when reload is called.
        final Context context = requireContext().getApplicationContext();
        mLoaded = false;
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            List<AppItem> items = loadApps(context);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // mItems is changed only here on the main thread, where the adapter also reads it.
                mItems.clear();
                mItems.addAll(items);
                mLoaded = true;
                if (mRecycler != null && mRecycler.getAdapter() != null) {
                    mRecycler.getAdapter().notifyDataSetChanged();
                }
            });
        });
    }

    private List<AppItem> loadApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(main, 0);
        // Only the current user's handle is used, so every key belongs to this profile.
        UserHandle user = Process.myUserHandle();
        List<AppItem> items = new ArrayList<>();
        for (ResolveInfo info : infos) {
            if (info.activityInfo == null) continue;
            ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // The launcher itself is never listed.
            if (cn.getPackageName().equals(context.getPackageName())) continue;
            ComponentKey key = new ComponentKey(cn, user);
            // A null label falls back to the package name, so sorting always has a string.
            CharSequence label = info.loadLabel(pm);
            Drawable icon = info.loadIcon(pm);
            // isChecked runs here, on the IO thread, once per app.
            items.add(new AppItem(key, label == null ? cn.getPackageName() : label, icon, isChecked(context, key)));
        }
        final Collator collator = Collator.getInstance();
        // Collator orders by the device locale and looks at letters before case, so "apple" comes
        // before "Banana".
        Collections.sort(items, (a, b) -> collator.compare(a.label.toString(), b.label.toString()));
        return items;
    }

    private static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemViewType(int position) {
            if (!mLoaded) return TYPE_LOADING;
            return mItems.isEmpty() ? TYPE_EMPTY : TYPE_APP;
        }

        @Override
        public int getItemCount() {
            // One row stands for the loading or empty state; otherwise there is one row per app.
            return (!mLoaded || mItems.isEmpty()) ? 1 : mItems.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layout = viewType == TYPE_LOADING ? R.layout.hide_appitem_loading
                    : viewType == TYPE_EMPTY ? R.layout.hide_appitem_empty : R.layout.hide_appitem2;
            return new Holder(inflater.inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Loading and empty rows have nothing to bind.
            if (getItemViewType(position) != TYPE_APP) return;
            final AppItem item = mItems.get(position);
            ImageView icon = holder.itemView.findViewById(R.id.IVappIcon);
            TextView name = holder.itemView.findViewById(R.id.TVappName);
            final CheckBox cb = holder.itemView.findViewById(R.id.CBappSelect);
            icon.setImageDrawable(item.icon);
            name.setText(item.label);
            // The old listener is removed first, so setting a recycled checkbox to this item's
            // state does not report a change for the item it showed before.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(item.checked);
            cb.setOnCheckedChangeListener((button, checked) -> {
                item.checked = checked;
                // getContext is null once the fragment is detached; the tick is then kept in the
                // item but not stored.
                Context context = getContext();
                if (context != null) onChecked(context.getApplicationContext(), item.key, checked);
            });
            // A row tap toggles the box, which runs the listener above.
            holder.itemView.setOnClickListener(v -> cb.toggle());
        }
    }
}
