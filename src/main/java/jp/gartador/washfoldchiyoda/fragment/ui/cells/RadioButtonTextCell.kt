/*
 * Makes a round choice cell whose mark is a plain View, so its whole look comes from the shared
 * oval background.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.cells

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

/** A radio choice of the forms: a round mark, filled with the checked colour when chosen, and its text. */
class RadioButtonTextCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ChoiceTextCell<View>(context, attrs, View(context), GradientDrawable.OVAL) {

    fun setColors(uncheckedColor: String, checkedColor: String) {
        setMarkColors(uncheckedColor, checkedColor)
    }

    /**
     * false keeps the label on one line; true lets it wrap again.
     */
    fun setMultiline(multiline: Boolean) {
        text.isSingleLine = !multiline
    }
}
