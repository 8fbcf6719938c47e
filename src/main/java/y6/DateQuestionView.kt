package y6

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.AnswerData
import g7.Question
import g7.QuestionView
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController
import java.util.Calendar

/** A question answered with a date picked in a dialog and shown as "yyyy/M/d". */
class DateQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
) : QuestionView(context, rootFragment, rootView, question, listener) {
    private lateinit var editText: EditText

    override fun createInput(): View {
        editText = createEditText()
        editText.isFocusable = false
        editText.setOnClickListener { showPicker() }
        return editText
    }

    override fun values(): List<String> = textValues(editText)

    override fun applyAnswer(answer: AnswerData.Answer) {
        editText.setText(answer.values.firstOrNull() ?: "")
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
