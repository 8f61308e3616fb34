/*
 * Turns the search state into a flat list of rows that a grid shows. rebuild reads mQuery, the
 * recent apps and the data of the shared SearchFactory, clears and refills mItems, then notifies
 * the whole list. Every state change (setQuery, refresh, onVisible, onHidden,
 * autoUpdatePredictionApps) ends in rebuild, so the rows follow the latest state. The span lookup
 * reads the same mItems to give apps one cell and other rows the full width. Clicks are bound per
 * row and start activities through startSafely, which catches a missing or forbidden target
 * instead of throwing.
 */
package com.welrovan.smart.androidx.search;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.views.ActivityContext;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.androidx.AppPredictor;
import com.welrovan.smart.androidx.search.provider.SearchModels;
import com.welrovan.smart.androidx.search.utils.SearchFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen's results in a grid: with no query the recent apps; with a query the
 * matching apps, the matching contacts (or a row asking for the contacts permission) and a row
 * that searches the web for the query. Apps take one cell, every other row the whole width.
 */
public class SearchRecyclerAdapter<T extends Context & ActivityContext> extends RecyclerView.Adapter<SearchRecyclerAdapter.Holder> {
    private static final String TAG = "SearchRecyclerAdapter";

    /**
     * Row kinds, also returned as view types; only TYPE_APP takes a single grid cell, and any
     * other value takes a full row.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_CONTACTS_PERMISSION = 3;
    public static final int TYPE_WEB = 4;

    /**
     * Column count used when the device profile is missing or gives zero or fewer columns.
     */
    private static final int DEFAULT_APPS_PER_ROW = 4;

    /** One row or cell of the results. */
    static class Item {
        /**
         * Only the fields that fit the type are set: app for TYPE_APP, contact for TYPE_CONTACT,
         * otherwise null; text is the label shown for headers and action rows.
         */
        final int type;
        final CharSequence text;
        final AppInfo app;
        final SearchModels.ContactsModel contact;

        Item(int type, CharSequence text, AppInfo app, SearchModels.ContactsModel contact) {
            this.type = type;
            this.text = text;
            this.app = app;
            this.contact = contact;
        }
    }

    /**
     * Holds only the row view; binding looks up the child views each time.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The Context and ActivityContext bound lets one object both give the device profile and start
     * activities.
     */
    private final T mActivity;
    private final SearchFactory mFactory;
    private final GridLayoutManager mLayoutMgr;
    /**
     * Rebuilt from scratch by rebuild; indexes in it are adapter positions.
     */
    private final List<Item> mItems = new ArrayList<>();
    private List<AppInfo> mPredictionApps = new ArrayList<>();
    /**
     * Always trimmed and never null; empty means no query, which shows the recent row instead of
     * results.
     */
    private String mQuery = "";
    private int mAppsPerRow;

    public SearchRecyclerAdapter(T activity) {
        mActivity = activity;
        mFactory = SearchFactory.getInstance(activity);
        DeviceProfile dp = activity.getDeviceProfile();
        // Example: a profile with 5 shown columns gives 5 apps per row; a missing profile gives 4.
        mAppsPerRow = dp != null && dp.numShownAllAppsColumns > 0 ? dp.numShownAllAppsColumns : DEFAULT_APPS_PER_ROW;
        mLayoutMgr = new GridLayoutManager(activity, mAppsPerRow);
        mLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Out-of-range positions get one cell instead of an exception.
                if (position < 0 || position >= mItems.size()) return 1;
                // With 4 columns a header takes all 4 cells and each app 1, so apps wrap into rows
                // of 4 under their header.
                return mItems.get(position).type == TYPE_APP ? 1 : mAppsPerRow;
            }
        });
    }

    public GridLayoutManager getGridLayoutMgr() {
        return mLayoutMgr;
    }

    /** Starts the first load of the search data, or shows what is already loaded. */
    public void onInit() {
        // A first load is asynchronous, so nothing is rebuilt here; the rows appear when a later
        // refresh, such as onLoadFinished, runs rebuild.
        if (!mFactory.isAppsLoaded()) {
            mFactory.reloadAll();
        } else {
            rebuild();
        }
    }

    /** The query typed in the search bar; the results follow it at once. */
    public void setQuery(String query) {
        // Trimming first makes " maps" and "maps" the same query, so typing spaces alone does not
        // rebuild.
        String q = query == null ? "" : query.trim();
        if (q.equals(mQuery)) return;
        mQuery = q;
        rebuild();
    }

    /** Shows the results of the current query again, from the data as it is now. */
    public void refresh() {
        // Recomputed before rebuild so the recent row reflects apps loaded or removed since the
        // last call.
        updatePredictions();
        rebuild();
    }

    /** The contacts were read again. */
    public void resetContactsSection() {
        rebuild();
    }

    /** Every pending load is over. */
    public void onLoadFinished() {
        refresh();
    }

    /**
     * The screen is shown. A settings change that asked for it (SharedValues.mShouldReloadSearch)
     * reads the data again.
     */
    public void onVisible() {
        // The flag is cleared before the reload so one settings change reloads once; the rebuild
        // below still uses the old data until the asynchronous reload is applied.
        if (SharedValues.mShouldReloadSearch) {
            SharedValues.mShouldReloadSearch = false;
            mFactory.reloadAll();
        }
        updatePredictions();
        rebuild();
    }

    /** The screen is hidden: the query is dropped. */
    public void onHidden() {
        // Clearing the query makes the next showing start from the recent row.
        mQuery = "";
        rebuild();
    }

    public void onDestroy() {
        // Drops the rows and the recent apps and tells the grid the list is empty.
        mItems.clear();
        mPredictionApps.clear();
        notifyDataSetChanged();
    }

    public void reloadContacts() {
        mFactory.reloadAllContacts();
    }

    /** Sets the apps of the recent row (shown while there is no query). */
    public void autoUpdatePredictionApps(List<AppInfo> apps) {
        // Copied so later changes to the caller's list do not change the rows; with a query the
        // recent row is not shown, so no rebuild is needed.
        mPredictionApps = apps == null ? new ArrayList<>() : new ArrayList<>(apps);
        if (mQuery.isEmpty()) rebuild();
    }

    public void setAppsPerRow(int appsPerRow) {
        // Zero, negative and unchanged counts are ignored; a new count resizes the grid and
        // redraws every row so the span lookup runs again.
        if (appsPerRow <= 0 || appsPerRow == mAppsPerRow) return;
        mAppsPerRow = appsPerRow;
        mLayoutMgr.setSpanCount(appsPerRow);
        notifyDataSetChanged();
    }

    /** The recent row from the launches the predictor remembers, as far as they are searchable. */
    private void updatePredictions() {
        List<AppInfo> apps = new ArrayList<>();
        // findApp returns null for apps no longer installed or excluded from search, which drops
        // them; an app already in the row is skipped.
        for (ComponentKey key : new AppPredictor(mActivity).getRecentApps()) {
            AppInfo app = mFactory.findApp(key);
            if (app != null && !apps.contains(app)) apps.add(app);
            // Stops at one row's worth, e.g. 4 apps with 4 columns, however many launches the
            // predictor lists.
            if (apps.size() >= mAppsPerRow) break;
        }
        mPredictionApps = apps;
    }

    private void rebuild() {
        mItems.clear();
        // Without a query only the recent row is shown, and only when the setting allows it and
        // there are apps; otherwise the list is empty.
        if (mQuery.isEmpty()) {
            if (AppSettings.get(mActivity).showPredictionApps() && !mPredictionApps.isEmpty()) {
                mItems.add(new Item(TYPE_HEADER, mActivity.getString(R.string.search_section_recent), null, null));
                for (AppInfo app : mPredictionApps) mItems.add(new Item(TYPE_APP, app.title, app, null));
            }
        } else {
            List<AppInfo> apps = mFactory.searchApps(mQuery);
            if (!apps.isEmpty()) {
                mItems.add(new Item(TYPE_HEADER, mActivity.getString(R.string.search_section_apps), null, null));
                for (AppInfo app : apps) mItems.add(new Item(TYPE_APP, app.title, app, null));
            }
            // Without the permission the contacts header still appears, followed by a row that
            // asks for it instead of results.
            if (mFactory.hasContactsPermission()) {
                List<SearchModels.ContactsModel> contacts = mFactory.searchContacts(mQuery);
                if (!contacts.isEmpty()) {
                    mItems.add(new Item(TYPE_HEADER, mActivity.getString(R.string.search_section_contacts), null, null));
                    for (SearchModels.ContactsModel c : contacts) mItems.add(new Item(TYPE_CONTACT, c.name, null, c));
                }
            } else {
                mItems.add(new Item(TYPE_HEADER, mActivity.getString(R.string.search_section_contacts), null, null));
                mItems.add(new Item(TYPE_CONTACTS_PERMISSION, mActivity.getString(R.string.search_contacts_permission), null, null));
            }
            // The web row comes last for every non-empty query. Example: query "ma" with two
            // matching apps and no permission gives header, app, app, header, permission row, web
            // row: six items.
            mItems.add(new Item(TYPE_WEB, mActivity.getString(R.string.search_web_for, mQuery), null, null));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout;
        switch (viewType) {
            // Permission and web rows share one action layout and differ only in text, icon and
            // click; any other type, headers included, gets the header layout.
            case TYPE_APP:
                layout = R.layout.search_item_app;
                break;
            case TYPE_CONTACT:
                layout = R.layout.search_item_contact;
                break;
            case TYPE_CONTACTS_PERMISSION:
            case TYPE_WEB:
                layout = R.layout.search_item_action;
                break;
            default:
                layout = R.layout.search_item_header;
                break;
        }
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final Item item = mItems.get(position);
        View view = holder.itemView;
        switch (item.type) {
            case TYPE_APP: {
                // The app layout's root view must be a BubbleTextView for this cast.
                BubbleTextView icon = (BubbleTextView) view;
                icon.applyFromItemInfo(item.app);
                // Listeners are set on every bind because holders are reused for other rows; item
                // is captured so the click acts on this row.
                icon.setOnClickListener(v -> launchApp(v, item.app));
                break;
            }
            case TYPE_CONTACT: {
                TextView name = view.findViewById(R.id.search_contact_name);
                ImageView photo = view.findViewById(R.id.search_contact_photo);
                name.setText(item.contact.name);
                // Contacts without a thumbnail get the generic contact icon.
                if (!TextUtils.isEmpty(item.contact.photoUri)) {
                    photo.setImageURI(Uri.parse(item.contact.photoUri));
                } else {
                    photo.setImageResource(R.drawable.ic_search_contact);
                }
                view.setOnClickListener(v -> startSafely(
                        new Intent(Intent.ACTION_VIEW, item.contact.getLookupUri())));
                break;
            }
            case TYPE_CONTACTS_PERMISSION: {
                ((TextView) view.findViewById(R.id.search_action_text)).setText(item.text);
                ((ImageView) view.findViewById(R.id.search_action_icon)).setImageResource(R.drawable.ic_search_contact);
                view.setOnClickListener(v -> requestContactsPermission());
                break;
            }
            case TYPE_WEB: {
                ((TextView) view.findViewById(R.id.search_action_text)).setText(item.text);
                ((ImageView) view.findViewById(R.id.search_action_icon)).setImageResource(R.drawable.ic_search_web);
                // Reads mQuery when clicked, not when bound, so it searches the query current at
                // that moment.
                view.setOnClickListener(v -> openWebSearch(mQuery));
                break;
            }
            default:
                ((TextView) view).setText(item.text);
                break;
        }
    }

    /**
     * In the launcher the launch goes through Launcher.startActivitySafely, whose launch report
     * fills the recent row; elsewhere the launch is started and remembered here.
     */
    void launchApp(View v, AppInfo app) {
        // The copy keeps startSafely's new-task flag off the app's own intent; the app joins the
        // recent row here only when the start succeeded.
        if (mActivity instanceof Launcher) {
            ((Launcher) mActivity).startActivitySafely(v, app.getIntent(), app);
        } else if (startSafely(new Intent(app.getIntent()))) {
            new AppPredictor(mActivity).addToRecent(app);
        }
    }

    /** Opens the web search for the query; an empty query opens nothing. */
    public void openWebSearch(String query) {
        // Blank queries return early; the search address gets the trimmed text.
        if (query == null || query.trim().isEmpty()) return;
        startSafely(new Intent(Intent.ACTION_VIEW, SharedValues.getCMMSearchUri(query.trim())));
    }

    private void requestContactsPermission() {
        // The permission request needs an Activity, so other hosts get none; the request code
        // marks the result as the search screen's.
        if (mActivity instanceof Activity) {
            PermissionUtils.requestPermissionsTracked((Activity) mActivity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH);
        }
    }

    private boolean startSafely(Intent intent) {
        // The new-task flag lets the start work when the host context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Nothing opens " + intent, e);
            return false;
        }
    }
}
