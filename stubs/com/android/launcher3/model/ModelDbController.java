/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.util.Log;

import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.ComponentKey;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** The placed items, saved in the app's launcher database cmb_launcher.db (table favorites). */
public class ModelDbController extends SQLiteOpenHelper {
    private static final String TABLE = "favorites";
    private final Context mContext;
    private boolean mEmptyDatabaseCreated;

    public ModelDbController(Context context) {
        super(context, "cmb_launcher.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table holds only the columns this code reads and writes, whereas the Launcher3
        // favorites table also has columns such as appWidgetId, rank, restored and options.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, itemType INTEGER,"
                + " container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER,"
                + " spanX INTEGER, spanY INTEGER, title TEXT, intent TEXT, profileId INTEGER)");
        mEmptyDatabaseCreated = true;
    }

    /** True once after the database was made new, so the loader lays out a first desktop. */
    public boolean takeEmptyDatabaseCreated() {
        boolean created = mEmptyDatabaseCreated;
        mEmptyDatabaseCreated = false;
        return created;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(ItemInfo item) {
        ContentValues v = new ContentValues();
        v.put("_id", item.id);
        v.put("itemType", item.itemType);
        v.put("container", item.container);
        v.put("screen", item.screenId);
        v.put("cellX", item.cellX);
        v.put("cellY", item.cellY);
        v.put("spanX", item.spanX);
        v.put("spanY", item.spanY);
        v.put("title", item.title == null ? null : item.title.toString());
        Intent intent = item.getIntent();
        v.put("intent", intent == null ? null : intent.toUri(0));
        // The profile is stored as the handle's hashCode, whereas Launcher3 stores the user's
        // serial number from UserManager.
        v.put("profileId", item.user == null ? Process.myUserHandle().hashCode() : item.user.hashCode());
        getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every saved item, folders before the shortcuts they hold. */
    public List<ItemInfo> loadAll() {
        List<ItemInfo> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null,
                "itemType DESC, _id ASC")) {
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndexOrThrow("itemType"));
                ItemInfo item;
                if (type == Favorites.ITEM_TYPE_FOLDER) {
                    item = new FolderInfo();
                } else {
                    WorkspaceItemInfo shortcut = new WorkspaceItemInfo();
                    String uri = c.getString(c.getColumnIndexOrThrow("intent"));
                    if (uri == null) continue;
                    try {
                        shortcut.intent = Intent.parseUri(uri, 0);
                    } catch (URISyntaxException e) {
                        Log.e("ModelDbController", "Bad stored intent " + uri, e);
                        continue;
                    }
                    item = shortcut;
                }
                item.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                item.itemType = type;
                item.container = c.getInt(c.getColumnIndexOrThrow("container"));
                item.screenId = c.getInt(c.getColumnIndexOrThrow("screen"));
                item.cellX = c.getInt(c.getColumnIndexOrThrow("cellX"));
                item.cellY = c.getInt(c.getColumnIndexOrThrow("cellY"));
                item.spanX = c.getInt(c.getColumnIndexOrThrow("spanX"));
                item.spanY = c.getInt(c.getColumnIndexOrThrow("spanY"));
                item.title = c.getString(c.getColumnIndexOrThrow("title"));
                item.user = ComponentKey.userFor(mContext, c.getInt(c.getColumnIndexOrThrow("profileId")));
                if (item.user != null) items.add(item);
            }
        }
        return items;
    }
}
