/*
 * Shows the icons and labels of the first few apps of a list. setApps replaces the content, and
 * each cell is an AppViews.cell with a label.
 */
package com.welrovan.smart.android.beta.ob

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Preview of the smart folders' content: the icons and labels of the first count apps.
 */
class FoldersAdapter : RecyclerView.Adapter<FoldersAdapter.Holder>() {

    class Holder(val cell: LinearLayout) : RecyclerView.ViewHolder(cell)

    private val apps = mutableListOf<App>()

    fun setApps(list: List<App>, count: Int) {
        apps.clear()
        /**
         * take returns the whole list when count is larger than it, and throws when count is
         * negative.
         */
        apps.addAll(list.take(count))
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(AppViews.cell(parent.context, 40, true))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Child 0 of the cell is the icon and child 1 the label, the order AppViews.cell adds them
        // in.
        val app = apps[position]
        (holder.cell.getChildAt(0) as ImageView).setImageDrawable(app.icon ?: AppViews.circle())
        (holder.cell.getChildAt(1) as TextView).text = app.label
    }
}
