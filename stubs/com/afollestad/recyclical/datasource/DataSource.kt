// Stand-in for recyclical's data sources (com.afollestad.recyclical.datasource), which are not
// served: a list of items, and one that keeps which of them are selected.
package com.afollestad.recyclical.datasource

import androidx.recyclerview.widget.RecyclerView

open class DataSource<IT : Any>(initialItems: List<IT> = emptyList()) {
    protected val items = initialItems.toMutableList()
    internal var adapter: RecyclerView.Adapter<*>? = null

    val size: Int get() = items.size

    operator fun get(index: Int): IT = items[index]

    fun addAll(newItems: List<IT>) {
        items.addAll(newItems)
        adapter?.notifyDataSetChanged()
    }
}

class SelectableDataSource<IT : Any> : DataSource<IT>() {
    private val selectedIndices = mutableSetOf<Int>()

    val selectedItems: List<IT> get() = selectedIndices.sorted().map { items[it] }

    fun isSelectedAt(index: Int) = index in selectedIndices

    fun select(item: IT) {
        selectedIndices.add(items.indexOf(item))
        adapter?.notifyDataSetChanged()
    }

    fun toggleSelection(item: IT) {
        val index = items.indexOf(item)
        if (!selectedIndices.remove(index)) selectedIndices.add(index)
        adapter?.notifyDataSetChanged()
    }
}

fun <IT : Any> dataSourceTypedOf(items: List<IT>) = DataSource(items)

fun <IT : Any> selectableDataSourceTypedOf() = SelectableDataSource<IT>()
