// Stand-in for the recyclical list library (com.afollestad.recyclical), which is not served: a
// RecyclerView adapter for one item layout, with only the members the project uses.
package com.afollestad.recyclical

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.recyclical.datasource.DataSource
import com.afollestad.recyclical.datasource.SelectableDataSource

fun RecyclerView.setup(block: RecyclicalSetup.() -> Unit) {
    val setup = RecyclicalSetup().apply(block)
    if (layoutManager == null) layoutManager = LinearLayoutManager(context)
    adapter = RecyclicalAdapter(setup.itemSource, setup.itemDefinition!!).also { setup.itemSource.adapter = it }
}

fun <IT : Any, VH : RecyclerView.ViewHolder> RecyclicalSetup.withItem(
    @LayoutRes layoutRes: Int,
    block: ItemDefinition<IT, VH>.() -> Unit
) {
    // Each call replaces the single definition, so this stub supports one item type per list,
    // unlike recyclical, which registers one definition per item class.
    itemDefinition = ItemDefinition<IT, VH>(layoutRes).apply(block)
}

class RecyclicalSetup {
    internal lateinit var itemSource: DataSource<*>
    internal var itemDefinition: ItemDefinition<*, *>? = null

    fun withDataSource(dataSource: DataSource<*>) {
        itemSource = dataSource
    }
}

class ItemDefinition<IT : Any, VH : RecyclerView.ViewHolder>(internal val layoutRes: Int) {
    internal lateinit var createViewHolder: (View) -> VH
    internal lateinit var bind: VH.(index: Int, item: IT) -> Unit
    internal var click: (SelectionStateProvider<IT>.(index: Int) -> Unit)? = null

    fun onBind(viewHolderCreator: (View) -> VH, block: VH.(index: Int, item: IT) -> Unit) {
        createViewHolder = viewHolderCreator
        bind = block
    }

    fun onClick(block: SelectionStateProvider<IT>.(index: Int) -> Unit) {
        click = block
    }
}

/** The clicked row: its item, and its selection when the data source is selectable. */
class SelectionStateProvider<IT : Any>(private val source: DataSource<IT>, private val index: Int) {
    val item: IT get() = source[index]

    fun toggleSelection() {
        (source as? SelectableDataSource<IT>)?.toggleSelection(item)
    }
}

@Suppress("UNCHECKED_CAST")
internal class RecyclicalAdapter(
    private val dataSource: DataSource<*>,
    private val item: ItemDefinition<*, *>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val definition get() = item as ItemDefinition<Any, RecyclerView.ViewHolder>
    private val items get() = dataSource as DataSource<Any>

    override fun getItemCount() = dataSource.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(definition.layoutRes, parent, false)
        val holder = definition.createViewHolder(view)
        view.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) definition.click?.invoke(SelectionStateProvider(items, index), index)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.isSelected = (dataSource as? SelectableDataSource<*>)?.isSelectedAt(position) == true
        definition.bind(holder, position, items[position])
    }
}
