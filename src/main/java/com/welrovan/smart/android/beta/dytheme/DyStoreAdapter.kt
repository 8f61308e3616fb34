/*
 * Binds a mutable list of untyped items to rows. A DyStoreItem shows its name, creator, PRO mark
 * and a thumb loaded by Glide; any other object shows only its toString. setItems replaces
 * everything with a full refresh, while addItems appends and reports only the new range. Each row
 * hands its own item to onClick. ProViewTracker keeps one boolean per id in prefs "DyProViewed",
 * which DySearchThemeActivity reads before opening a pro theme.
 */
package com.welrovan.smart.android.beta.dytheme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.dytheme.db.entity.DyStoreItem
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl

/** Rows of store items (themes or wallpapers): thumb, name, creator and a "PRO" mark. */
class DyStoreAdapter(private val onClick: (Any) -> Unit) : RecyclerView.Adapter<DyStoreAdapter.Holder>() {

    /**
     * Public and mutable: direct edits skip the notify calls that setItems and addItems make.
     */
    val items = mutableListOf<Any>()

    fun setItems(list: List<Any>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addItems(list: List<Any>) {
        // Taken before appending, so the range starts at the first new row, e.g. 20 rows plus 10
        // new reports positions 20 to 29.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.dy_item_thumb)
        val name: TextView = view.findViewById(R.id.dy_item_name)
        val creator: TextView = view.findViewById(R.id.dy_item_creator)
        val pro: TextView = view.findViewById(R.id.dy_item_pro)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.dy_store_item, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val store = item as? DyStoreItem
        // Items that are not DyStoreItem fall back to toString, with empty creator and no PRO
        // mark.
        holder.name.text = store?.name ?: item.toString()
        holder.creator.text = store?.creator ?: ""
        holder.pro.visibility = if (store?.pro == true) View.VISIBLE else View.GONE
        // A missing thumb becomes an empty string before conversion, and Glide is only called for
        // a non-empty URL.
        val url = (store?.thumb ?: "").toValidBaseFileUrl()
        if (url.isNotEmpty()) Glide.with(holder.thumb).load(url).into(holder.thumb)
        // The listener is set again on every bind, so a reused holder reports the item it now
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** Which pro items were unlocked by watching (prefs "DyProViewed"). */
class ProViewTracker(private val context: android.content.Context) {
    /**
     * A getter, so prefs are fetched through the application context on each use and no activity
     * context is kept in the prefs object.
     */
    private val prefs get() = context.applicationContext.getSharedPreferences("DyProViewed", android.content.Context.MODE_PRIVATE)

    fun markViewed(id: String) {
        prefs.edit().putBoolean(id, true).apply()
    }

    /**
     * Ids never marked read as false.
     */
    fun isViewed(id: String): Boolean = prefs.getBoolean(id, false)
}
