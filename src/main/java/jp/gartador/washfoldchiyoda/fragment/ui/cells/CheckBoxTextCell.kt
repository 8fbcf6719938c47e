/*
 * Builds a square choice cell whose mark is a TextView: when checked, a check mark is drawn
 * centred on the filled square; when unchecked, the text is cleared. setColors sets the check
 * mark's colour, then hands the square's colours to the shared cell, which redraws it.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** A check box of the forms: a square that shows a check mark when checked, and its text. */
class CheckBoxTextCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ChoiceTextCell<TextView>(context, attrs, TextView(context), GradientDrawable.RECTANGLE) {

    init {
        mark.gravity = Gravity.CENTER
        mark.setTextColor(Color.WHITE)
    }

    fun setColors(uncheckedColor: String, checkedColor: String, checkColor: String) {
        mark.setTextColor(Color.parseColor(checkColor))
        setMarkColors(uncheckedColor, checkedColor)
    }

    /**
     * super.refresh() redraws the square first, and the mark text then follows the same checked
     * flag, so the two always agree.
     */
    override fun refresh() {
        super.refresh()
        mark.text = if (isChecked()) "\u2713" else ""
    }
}
