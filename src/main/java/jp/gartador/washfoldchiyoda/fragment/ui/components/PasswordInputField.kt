/*
 * Draws a rounded, outlined background for a text field in one of three looks: empty, input or
 * error. Each look is a new drawable with its own stroke and fill colours. The field starts in the
 * empty look. Switching looks is up to the caller, since nothing here watches the text.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatEditText
import util.Dimens

/** The forms' text field, with an empty, a filled and an error look. */
class PasswordInputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatEditText(context, attrs) {

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val padding = Dimens.dpToPx(context, 12f)
        setPadding(padding, padding, padding, padding)
        showEmptyState()
    }

    private fun applyLook(stroke: String, fill: String) {
        background = GradientDrawable().apply {
            cornerRadius = Dimens.dpToPx(context, 4f).toFloat()
            setColor(Color.parseColor(fill))
            setStroke(Dimens.dpToPx(context, 1f), Color.parseColor(stroke))
        }
    }

    fun showEmptyState() = applyLook("#BDBDBD", "#FAFAFA")

    fun showInputState() = applyLook("#1565C0", "#FFFFFF")

    fun showErrorState() = applyLook("#D32F2F", "#FFEBEE")
}
