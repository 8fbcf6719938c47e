/*
 * Wraps a RecyclerView so that rows need no click handling of their own. Each row view gets a
 * click listener as it attaches. A tap is passed on only when a listener is set, the adapter is a
 * ListAdapterBase that calls the row selectable, and the row still has a position.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.components

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView whose rows report taps to an [OnItemClickListener], but only for rows that the
 * adapter, a [ListAdapterBase], says are selectable.
 */
class ShopListView(context: Context) : RecyclerView(context) {

    /** An adapter that says which rows can be tapped. */
    abstract class ListAdapterBase : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        abstract fun isSelectable(holder: RecyclerView.ViewHolder?): Boolean
    }

    /** A holder for a row view built in code. */
    class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /** Told of a tap on a selectable row, with the row view and its adapter position. */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    private var itemClickListener: OnItemClickListener? = null

    init {
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // The listener is set on every attach, so recycled rows always go to onRowClicked;
                // it replaces any click listener the adapter put on the row view.
                view.setOnClickListener { onRowClicked(it) }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    private fun onRowClicked(view: View) {
        val listener = itemClickListener ?: return
        val holder = getChildViewHolder(view) ?: return
        val base = adapter as? ListAdapterBase ?: return
        if (!base.isSelectable(holder)) return
        // bindingAdapterPosition is NO_POSITION while a row is being removed or its data has
        // changed before the next layout; taps on such rows are dropped.
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        listener.onItemClick(view, position)
    }
}
