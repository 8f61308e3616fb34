/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DropTarget;
import com.android.launcher3.Launcher;
import com.android.launcher3.icons.BitmapRenderUtils;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;

/** A folder on the workspace: its title under a preview of up to four of its icons. */
public class FolderIcon extends BubbleTextView implements DropTarget, FolderInfo.FolderListener {
    private FolderInfo mInfo;

    public FolderIcon(Context context) {
        super(context);
    }

    public void bind(FolderInfo info) {
        if (mInfo != null) mInfo.removeListener(this);
        mInfo = info;
        setTag(info);
        info.addListener(this);
        setText(info.title);
        setContentDescription(info.title);
        setIcon(new BitmapDrawable(getResources(), renderPreview()));
    }

    public FolderInfo getFolderInfo() {
        return mInfo;
    }

    @Override
    public void onContentsChanged(FolderInfo folder) {
        bind(folder);
    }

    /** Adds the dropped app or shortcut to the folder, unless it already holds that app. */
    @Override
    public void onDrop(DragObject d, boolean itemReturnedOnFailedDrop) {
        WorkspaceItemInfo item;
        if (d.dragInfo instanceof AppInfo) {
            item = ((AppInfo) d.dragInfo).makeWorkspaceItem(getContext());
        } else if (d.dragInfo instanceof WorkspaceItemInfo) {
            item = (WorkspaceItemInfo) d.dragInfo;
        } else {
            return;
        }
        for (WorkspaceItemInfo existing : mInfo.contents) {
            if (existing.getComponentKey() != null && existing.getComponentKey().equals(item.getComponentKey())) {
                return;
            }
        }
        Launcher launcher = Launcher.getLauncher(getContext());
        launcher.getModel().getWriter().addItemToDatabase(item, mInfo.id, 0, mInfo.contents.size(), 0);
        mInfo.add(item, true);
    }

    private Bitmap renderPreview() {
        return BitmapRenderUtils.renderToSoftwareBitmap(mIconSize, mIconSize, c -> {
            int size = c.getWidth();
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The preview disc has a fixed translucent white color in this stub, unlike Launcher3,
            // which takes its folder preview colors from the theme.
            bg.setColor(0x66FFFFFF);
            c.drawOval(new RectF(0, 0, size, size), bg);
            int half = size / 2;
            int pad = size / 10;
            for (int i = 0; i < Math.min(4, mInfo.contents.size()); i++) {
                WorkspaceItemInfo item = mInfo.contents.get(i);
                if (item.bitmap == null) continue;
                // Each item among the first four fills a fixed quarter of the preview, whatever
                // the count, unlike Launcher3, where previews of one to three items are laid out
                // differently.
                int x = (i % 2) * half;
                int y = (i / 2) * half;
                c.drawBitmap(item.bitmap.icon, null,
                        new Rect(x + pad, y + pad, x + half - pad / 2, y + half - pad / 2), null);
            }
        });
    }

}
