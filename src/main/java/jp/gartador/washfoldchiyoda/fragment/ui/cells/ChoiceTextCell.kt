/*
 * Lays out a shared choice cell: a 22 dp mark on the left, and a text that fills the rest of the
 * row 10 dp away. Subclasses pass in the mark view and its shape. The cell keeps the checked flag
 * and two colour strings, and every change to them goes through refresh(), which rebuilds the
 * mark's background.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import util.Dimens

/**
 * A choice of the forms: a [mark] of the given GradientDrawable shape, outlined in the unchecked
 * colour or filled with the checked one, and its text.
 */
abstract class ChoiceTextCell<V : View>(
    context: Context,
    attrs: AttributeSet?,
    protected val mark: V,
    private val markShape: Int,
) : LinearLayout(context, attrs) {
    val text = TextView(context)
    private var checked = false
    private var uncheckedColor = "#BDBDBD"
    private var checkedColor = "#1565C0"

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val size = Dimens.dpToPx(context, 22f)
        addView(mark, LayoutParams(size, size))
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        text.setTextColor(Color.BLACK)
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Dimens.dpToPx(context, 10f) })
        // refresh() is open, so an override runs here before the subclass's own init block; such
        // an override must not rely on fields that block sets.
        refresh()
    }

    fun setText(value: String) {
        text.text = value
    }

    /** The change shows at once; there is no animation to run. */
    fun setChecked(checked: Boolean, animate: Boolean) {
        this.checked = checked
        refresh()
    }

    fun isChecked(): Boolean = checked

    protected fun setMarkColors(uncheckedColor: String, checkedColor: String) {
        this.uncheckedColor = uncheckedColor
        this.checkedColor = checkedColor
        refresh()
    }

    /** Draws the mark for the current state; also called from this constructor. */
    protected open fun refresh() {
        // Colours are parsed on every redraw, so a malformed colour string from setMarkColors
        // throws here. A checked mark is filled and outlined in checkedColor; an unchecked one is
        // white with an uncheckedColor outline.
        mark.background = GradientDrawable().apply {
            shape = markShape
            setColor(if (checked) Color.parseColor(checkedColor) else Color.WHITE)
            setStroke(Dimens.dpToPx(context, 2f), Color.parseColor(if (checked) checkedColor else uncheckedColor))
        }
    }
}
