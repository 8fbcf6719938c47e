package g7

/** The questions a questionnaire form is built from; null when there are none. */
class QuestionAdapter(val questions: List<Question>?)
