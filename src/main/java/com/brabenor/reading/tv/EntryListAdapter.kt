/*
 * Supplies entries to an Android list view, one MainActivity.EntryRow per position; a recycled
 * view is reused only when it is already an EntryRow, otherwise a new row is built.
 */
package com.brabenor.reading.tv

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

internal class EntryListAdapter(
    private val items: List<Entry>,
    private val activity: MainActivity,
    private val chapterMode: Boolean,
) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are simply positions, so they shift when the list order changes.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (convertView as? MainActivity.EntryRow ?: activity.EntryRow()).apply {
            // Chapters are numbered from one; other lists carry no number.
            bind(items[position], if (chapterMode) position + 1 else null)
        }
}
