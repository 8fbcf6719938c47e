package x6

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

/** An empty list row, for positions that show nothing. */
class PlainCell(context: Context) : FrameLayout(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
