package y6

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.AnswerData
import g7.Question
import g7.QuestionView
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController
import org.json.JSONArray

/** A question answered by ticking any of its choices with check boxes. */
class MultipleSelectQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
    private val colors: QuestionFormController.CheckBocColors?,
) : QuestionView(context, rootFragment, rootView, question, listener) {
    private val checkBoxes = ArrayList<CheckBox>()

    override fun createInput(): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        question.choices.forEach { choice ->
            val checkBox = CheckBox(context)
            checkBox.text = choice
            tint(checkBox, colors)
            checkBox.setOnCheckedChangeListener { _, _ -> notifyChanged() }
            layout.addView(checkBox)
            checkBoxes.add(checkBox)
        }
        return layout
    }

    override fun values(): List<String> = checkBoxes.filter { it.isChecked }.map { it.text.toString() }

    override fun sendValue(values: List<String>): Any = JSONArray(values)

    override fun applyAnswer(answer: AnswerData.Answer) {
        checkBoxes.forEach { it.isChecked = it.text.toString() in answer.values }
    }
}
