/*
 * Shows or hides its content at once by visibility, with no animation. Each time, it tells an
 * optional listener the new state: a fraction of 1 with EXPANDED, or 0 with COLLAPSED. The
 * listener is told on every call, even when the state does not change.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A container that shows its content when expanded and hides it when collapsed. */
class ExpandableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private var listener: OnExpansionUpdateListener? = null

    fun setOnExpansionUpdateListener(listener: OnExpansionUpdateListener?) {
        this.listener = listener
    }

    fun expand() {
        visibility = VISIBLE
        listener?.onExpansionUpdate(1f, EXPANDED)
    }

    fun collapse() {
        visibility = GONE
        listener?.onExpansionUpdate(0f, COLLAPSED)
    }

    interface OnExpansionUpdateListener {
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    companion object {
        const val COLLAPSED = 0
        const val EXPANDED = 3
    }
}
