/*
 * Holds the state of the sign-up flow between screens. The screens set answer and answerArray as
 * the questionnaire is filled in, or call setAnswerSkipped, and the registration step reads them
 * back. The getters pass the settings' values through unchanged.
 */
package jp.gartador.washfoldchiyoda

/**
 * What the sign-up flow gathers before the member registers: the questionnaire's answers, or that
 * the questionnaire was skipped. The questionnaire and the profile pages come from the settings.
 */
class RegisterData(private val settings: AppSettings) {
    /** The answers as sent to the member API ({"answer": {...}}) and as kept for the form. */
    var answer: String? = null
    /**
     * Both are null until the questionnaire fills them in, and after a skip.
     */
    var answerArray: String? = null
    /**
     * Only setAnswerSkipped sets this; nothing in this class sets it back to false.
     */
    var answerSkipped: Boolean = false
        private set

    fun getUserQuestion(): AppSettings.UserQuestion? = settings.userQuestion

    fun getUrlProfileEdit(): String? = settings.urlProfileEdit

    fun getUrlCardEdit(): String? = settings.urlCardEdit

    fun setAnswerSkipped() {
        // Clears both answer forms so a skipped flow holds no old answers.
        answerSkipped = true
        answer = null
        answerArray = null
    }
}
