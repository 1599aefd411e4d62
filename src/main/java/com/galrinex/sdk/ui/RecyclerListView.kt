package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

/**
 * A list of [ListItem] rows. Each row inflates its item's layout and binds it with the item's
 * show function.
 */
class RecyclerListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    private val items = ArrayList<ListItem>()

    private val itemsAdapter = object : BaseAdapter() {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            // A recycled row is reused only when it was inflated from the same layout.
            val view = if (convertView != null && convertView.tag == item.layoutId) {
                convertView
            } else {
                LayoutInflater.from(context).inflate(item.layoutId, parent, false).apply { tag = item.layoutId }
            }
            item.show(view)
            return view
        }
    }

    init {
        adapter = itemsAdapter
    }

    fun setItems(newItems: List<ListItem>) {
        items.clear()
        items.addAll(newItems)
        itemsAdapter.notifyDataSetChanged()
    }

    fun add(item: ListItem) {
        items.add(item)
        itemsAdapter.notifyDataSetChanged()
    }
}
