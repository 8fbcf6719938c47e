package y6

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import g7.AnswerData
import g7.Question
import g7.QuestionView
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController

/** A question answered by picking one of its choices with radio buttons. */
class SingleSelectQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
    private val colors: QuestionFormController.CheckBocColors?,
) : QuestionView(context, rootFragment, rootView, question, listener) {
    private lateinit var radioGroup: RadioGroup
    private val buttons = ArrayList<RadioButton>()

    override fun createInput(): View {
        radioGroup = RadioGroup(context)
        question.choices.forEach { choice ->
            val button = RadioButton(context)
            button.id = View.generateViewId()
            button.text = choice
            tint(button, colors)
            radioGroup.addView(button)
            buttons.add(button)
        }
        radioGroup.setOnCheckedChangeListener { _, _ -> notifyChanged() }
        return radioGroup
    }

    override fun values(): List<String> = buttons.filter { it.isChecked }.map { it.text.toString() }

    override fun applyAnswer(answer: AnswerData.Answer) {
        val button = buttons.firstOrNull { it.text.toString() == answer.values.firstOrNull() }
        if (button != null) radioGroup.check(button.id) else radioGroup.clearCheck()
    }
}
