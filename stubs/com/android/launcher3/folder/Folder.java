/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;

/** An open folder: its title over a grid of its apps, shown in the drag layer. */
public class Folder extends AbstractFloatingView implements FolderInfo.FolderListener {
    public FolderInfo mInfo;
    private FolderIcon mFolderIcon;
    private final TextView mTitle;
    private final GridLayout mGrid;

    public Folder(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        // The background is a fixed translucent dark gray in this stub, unlike Launcher3, which
        // takes the folder fill color from the theme.
        bg.setColor(0xE6303030);
        bg.setCornerRadius(pad);
        setBackground(bg);
        setClickable(true);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(18f);
        mTitle.setGravity(Gravity.CENTER);
        addView(mTitle);
        mGrid = new GridLayout(context);
        // The grid here always has three columns, unlike Launcher3, where the folder grid size
        // depends on the item count and the device profile's folder columns and rows.
        mGrid.setColumnCount(3);
        addView(mGrid);
    }

    /** Opens the folder of the icon over the launcher. */
    public static Folder open(FolderIcon icon) {
        Launcher launcher = Launcher.getLauncher(icon.getContext());
        closeAllOpenViews(launcher, false);
        Folder folder = new Folder(launcher);
        folder.mFolderIcon = icon;
        folder.bind(icon.getFolderInfo());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        folder.mIsOpen = true;
        launcher.getDragLayer().addView(folder, lp);
        return folder;
    }

    public FolderIcon getFolderIcon() {
        return mFolderIcon;
    }

    private void bind(FolderInfo info) {
        if (mInfo != null) mInfo.removeListener(this);
        mInfo = info;
        info.addListener(this);
        mTitle.setText(info.title);
        mGrid.removeAllViews();
        Launcher launcher = Launcher.getLauncher(getContext());
        int cell = Math.round(80 * getResources().getDisplayMetrics().density);
        for (WorkspaceItemInfo item : info.contents) {
            BubbleTextView icon = new BubbleTextView(getContext());
            icon.applyFromItemInfo(item);
            icon.setOnClickListener(launcher.getItemOnClickListener());
            mGrid.addView(icon, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(cell, cell)));
        }
    }

    @Override
    public void onContentsChanged(FolderInfo folder) {
        bind(folder);
    }

    @Override
    protected void onClose() {
        if (mInfo != null) mInfo.removeListener(this);
    }

    @Override
    protected boolean isOfType(int type) {
        return (type & TYPE_FOLDER) != 0;
    }
}
