/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.Executors;

/**
 * Places items in the model and saves them (on the model thread), so they are there on the next
 * load too.
 */
public class ModelWriter {
    private final BgDataModel mBgDataModel;
    private final ModelDbController mDb;

    public ModelWriter(BgDataModel dataModel, ModelDbController db) {
        mBgDataModel = dataModel;
        mDb = db;
    }

    /** Gives the item an id if it has none, places it and stores it. */
    public void addItemToDatabase(ItemInfo item, int container, int screenId, int cellX, int cellY) {
        synchronized (mBgDataModel) {
            if (item.id == ItemInfo.NO_ID) item.id = mBgDataModel.generateNewItemId();
            item.container = container;
            item.screenId = screenId;
            item.cellX = cellX;
            item.cellY = cellY;
            mBgDataModel.addItem(item);
        }
        if (mDb != null) {
            final ModelDbController db = mDb;
            Executors.MODEL_EXECUTOR.execute(() -> db.save(item));
        }
    }
}
