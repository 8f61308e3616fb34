package com.welrovan.smart.android.beta.ob

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/**
 * Preview of the dock: the chosen apps with the all-apps button at its position (the middle).
 * A full dock has no room left for that button (see removeAllApps).
 */
class HotseatAppsAdapter : RecyclerView.Adapter<HotseatAppsAdapter.Holder>() {

    class Holder(val cell: LinearLayout) : RecyclerView.ViewHolder(cell)

    private val apps = mutableListOf<App>()
    private var allAppsPosition = 0
    private var showAllApps = true
    /** The dock size last checked by canAdd. */
    private var slots = Int.MAX_VALUE

    fun setApps(list: List<App>, allAppsPosition: Int) {
        this.allAppsPosition = allAppsPosition
        replace(list)
    }

    /** Replaces the dock with every selected app of the list. */
    fun updateAllApps(list: List<App>) {
        replace(list.filter { it.selected })
    }

    /** Follows one app's selection: adds it when selected, removes it otherwise. */
    fun addApp(app: App) {
        val index = apps.indexOfFirst { it.key == app.key }
        if (app.selected && index < 0) {
            apps.add(app)
        } else if (!app.selected && index >= 0) {
            apps.removeAt(index)
        }
        notifyDataSetChanged()
    }

    fun resetApps(list: List<App>) {
        replace(list)
    }

    private fun replace(list: List<App>) {
        apps.clear()
        apps.addAll(list)
        notifyDataSetChanged()
    }

    /** The dock can take the chosen apps: at least one, at most max. */
    fun canAdd(max: Int): Boolean {
        slots = max
        return apps.size in 1..max
    }

    /**
     * When the chosen apps fill the dock, the all-apps button is dropped; returns true then.
     */
    fun removeAllApps(): Boolean {
        if (showAllApps && apps.size >= slots) {
            showAllApps = false
            notifyDataSetChanged()
            return true
        }
        return false
    }

    private fun allAppsIndex(): Int = if (showAllApps) Math.min(allAppsPosition, apps.size) else -1

    override fun getItemCount(): Int = apps.size + if (showAllApps) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(AppViews.cell(parent.context, 40, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val icon = holder.cell.getChildAt(0) as ImageView
        val allApps = allAppsIndex()
        if (position == allApps) {
            icon.setImageDrawable(AppViews.circle())
            holder.cell.contentDescription = "All apps"
            return
        }
        val app = apps[if (allApps in 0 until position) position - 1 else position]
        icon.setImageDrawable(app.icon ?: AppViews.circle())
        holder.cell.contentDescription = app.label
    }
}
