/*
 * Lists apps as rows with an icon, a label and a tick box, and lets the user tick at most max of
 * them. Ticks are stored in each App's selected flag, so the App objects passed to setApps are
 * changed in place. Tapping a row toggles its app and calls onChanged with the app, null and the
 * count text.
 */
package com.welrovan.smart.android.beta.ob

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The list of all apps with a tick for each one in the dock. At most max apps can be ticked.
 * Every change reports the app, null (only that app changed) and the count as "n/max".
 */
class SelectAppsAdapter(
    private val context: Context,
    private val onChanged: (app: App, allSelected: List<App>?, section: String) -> Unit
) : RecyclerView.Adapter<SelectAppsAdapter.Holder>() {

    class Holder(val row: LinearLayout, val icon: ImageView, val label: TextView, val check: CheckBox) :
        RecyclerView.ViewHolder(row)

    /**
     * These are the caller's App objects, not copies, so resetApps and toggle change selected on
     * them.
     */
    private val apps = mutableListOf<App>()
    var max: Int = 0
        private set

    fun setApps(list: List<App>, max: Int) {
        this.max = max
        apps.clear()
        apps.addAll(list)
        notifyDataSetChanged()
    }

    /** Ticks exactly the given apps. */
    fun resetApps(list: List<App>) {
        val keys = list.map { it.key }.toSet()
        // Apps not in the list are unticked. The max limit is not checked here.
        apps.forEach { it.selected = keys.contains(it.key) }
        notifyDataSetChanged()
    }

    fun getSelectedApp(): Collection<String> = apps.filter { it.selected }.map { it.key }

    private fun selectedCount(): Int = apps.count { it.selected }

    private fun toggle(app: App) {
        // Example: with max 4 and four apps ticked, tapping an unticked row does nothing and
        // reports nothing, while tapping a ticked one unticks it and reports "3/4".
        if (!app.selected && selectedCount() >= max) return
        app.selected = !app.selected
        notifyDataSetChanged()
        // The count is taken after the change. Null is passed as the second argument.
        onChanged(app, null, "${selectedCount()}/$max")
    }

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val pad = AppViews.dp(context, 8)
        row.setPadding(pad, pad, pad, pad)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = ImageView(context)
        row.addView(icon, LinearLayout.LayoutParams(AppViews.dp(context, 36), AppViews.dp(context, 36)))
        val label = TextView(context)
        label.setPadding(pad, 0, pad, 0)
        row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val check = CheckBox(context)
        // The tick box ignores taps, so the row's click listener is the only way to toggle an app.
        check.isClickable = false
        row.addView(check)
        return Holder(row, icon, label, check)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.icon ?: AppViews.circle())
        holder.label.text = app.label
        holder.check.isChecked = app.selected
        // The listener is set again on each bind, so a reused row toggles the app now shown in it.
        holder.row.setOnClickListener { toggle(app) }
    }
}
