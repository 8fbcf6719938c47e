package x6

import android.content.Context

/** A list row with a label and a ">" arrow on the right, for rows that lead to another screen. */
class TextArrowCell(context: Context) : TextCell(context, "#999999") {
    init {
        endView.text = ">"
    }

    fun bind(text: String, divider: Boolean) {
        textView.text = text
        setDivider(divider)
    }
}
