/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.util.LooperExecutor;

/** A change to the model, run on the model thread; its view updates go to the main thread. */
public abstract class BaseModelUpdateTask implements Runnable {
    /** A view update, given each registered callbacks in turn. */
    public interface CallbackTask {
        void execute(BgDataModel.Callbacks callbacks);
    }

    private LauncherAppState mApp;
    private LauncherModel mModel;
    private BgDataModel mDataModel;
    private AllAppsList mAllAppsList;
    private LooperExecutor mUiExecutor;

    public void init(LauncherAppState app, LauncherModel model, BgDataModel dataModel,
            AllAppsList allAppsList, LooperExecutor uiExecutor) {
        mApp = app;
        mModel = model;
        mDataModel = dataModel;
        mAllAppsList = allAppsList;
        mUiExecutor = uiExecutor;
    }

    @Override
    public final void run() {
        execute(mApp, mDataModel, mAllAppsList);
    }

    public abstract void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps);

    public ModelWriter getModelWriter() {
        return mModel.getWriter();
    }

    /** Runs the task on the main thread for every callbacks registered at that time. */
    public final void scheduleCallbackTask(final CallbackTask task) {
        mUiExecutor.post(() -> {
            for (BgDataModel.Callbacks cb : mModel.getCallbacks()) task.execute(cb);
        });
    }
}
