package y6

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.Question
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController
import java.util.Calendar

/** A question answered with a date picked in a dialog and shown as "yyyy/M/d". */
class DateQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
) : FreeWordQuestionView(context, rootFragment, rootView, question, listener) {
    override fun createInput(): View = super.createInput().also {
        editText.isFocusable = false
        editText.setOnClickListener { showPicker() }
    }

    // The picker starts at the shown date, or today when there is none.
    private fun showPicker() {
        val parts = editText.text.toString().split("/").mapNotNull { it.toIntOrNull() }
        val today = Calendar.getInstance()
        val (year, month, day) = if (parts.size == 3) {
            Triple(parts[0], parts[1] - 1, parts[2])
        } else {
            Triple(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        }
        DatePickerDialog(context, { _, y, m, d -> editText.setText("$y/${m + 1}/$d") }, year, month, day).show()
    }
}
