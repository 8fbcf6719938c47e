package jp.gartador.washfoldchiyoda.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import util.Dimens

/** A check box of the forms: a square that shows a check mark when checked, and its text. */
class CheckBoxTextCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val mark = TextView(context)
    val text = TextView(context)
    private var checked = false
    private var uncheckedColor = "#BDBDBD"
    private var checkedColor = "#1565C0"

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val size = Dimens.dpToPx(context, 22f)
        mark.gravity = Gravity.CENTER
        mark.setTextColor(Color.WHITE)
        addView(mark, LayoutParams(size, size))
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        text.setTextColor(Color.BLACK)
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Dimens.dpToPx(context, 10f) })
        refresh()
    }

    fun setColors(uncheckedColor: String, checkedColor: String, checkColor: String) {
        this.uncheckedColor = uncheckedColor
        this.checkedColor = checkedColor
        mark.setTextColor(Color.parseColor(checkColor))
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

    private fun refresh() {
        mark.background = GradientDrawable().apply {
            setColor(if (checked) Color.parseColor(checkedColor) else Color.WHITE)
            setStroke(Dimens.dpToPx(context, 2f), Color.parseColor(if (checked) checkedColor else uncheckedColor))
        }
        mark.text = if (checked) "\u2713" else ""
    }
}
