/*
 * A custom layout that shows a titled list where one option at a time is marked selected, built
 * with the recyclical library. Each option is a pair: the first value is reported to the listener
 * and the second supplies the label. setOptions fills the data source, preselects the matching key
 * and binds the RecyclerView. setListener can be called before or after it, because a click reads
 * the listener field at click time.
 */
package com.dravilor.bplayer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.recyclical.datasource.SelectableDataSource
import com.afollestad.recyclical.datasource.selectableDataSourceTypedOf
import com.afollestad.recyclical.setup
import com.afollestad.recyclical.withItem
import com.afollestad.recyclical.viewholder.isSelected
import com.dravilor.bplayer.R

internal class SingleSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {
    private var title: TextView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Stays null until setListener is called, so clicks before then report nothing.
     */
    private var listener: ((String) -> Unit)? = null
    private val dataSource: SelectableDataSource<Pair<String, String>> =
        selectableDataSourceTypedOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_single_selection_component, this, true)
        this.title = this.findViewById(R.id.list_title)
        this.recyclerView = this.findViewById(R.id.list_items)
    }

    fun setTitle(title: String) {
        this.title?.text = title
    }

    /**
     * Options are appended to any existing entries. A null list still binds the RecyclerView to
     * the current data source.
     */
    fun setOptions(options: List<Pair<String, String>>?, selected: String) {
        options?.let {
            this.dataSource.addAll(it)
            // Only the first pair whose key equals selected is preselected; if none matches,
            // nothing starts selected.
            it.find { elem -> elem.first == selected }?.let { elem ->
                this.dataSource.select(elem)
            }
        }

        this.recyclerView?.setup {
            withDataSource(dataSource)
            withItem<Pair<String, String>, ViewHolder>(R.layout.layout_single_selection_item) {
                onBind(::ViewHolder) { _, pair ->
                    // Only the first comma-separated part is shown as the label
                    this.label.text = pair.second.split(",").first()

                    // Selected rows show the check icon with white text; other rows hide it with
                    // GONE and use gray text.
                    if (this.isSelected()) {
                        this.icon.visibility = View.VISIBLE
                        this.label.setTextColor(
                            ContextCompat.getColor(
                                this.label.context,
                                R.color.white
                            )
                        )
                    } else {
                        this.icon.visibility = View.GONE
                        this.label.setTextColor(
                            ContextCompat.getColor(
                                this.label.context,
                                R.color.gray5
                            )
                        )
                    }
                }

                onClick {
                    // Clearing the previous selection first keeps at most one item selected.
                    // Clicking the already-selected item deselects it here and then reselects it
                    // below, so it stays selected.
                    dataSource.selectedItems.firstOrNull()?.let {
                        dataSource.toggleSelection(it)
                    }
                    this.toggleSelection()
                    // The listener receives the pair's first value, not the displayed label.
                    this@SingleSelectionView.listener?.let { listener -> listener(this.item.first) }
                }
            }
        }
    }

    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    /**
     * Looks up the label and check icon views once for each inflated row.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val label: TextView = v.findViewById(R.id.item_title)
        val icon: ImageView = v.findViewById(R.id.checked_icon)
    }
}
