// Stand-in for recyclical's view holder helpers (com.afollestad.recyclical.viewholder), which are
// not served: a row is selected when the adapter marked its view selected.
package com.afollestad.recyclical.viewholder

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.ViewHolder.isSelected(): Boolean = itemView.isSelected
