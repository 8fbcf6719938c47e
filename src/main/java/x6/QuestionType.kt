package x6

/** The kinds of questionnaire question, by the type number the settings use. */
enum class QuestionType(val value: Int) {
    FREE_WORD(1),
    SINGLE_SELECT(2),
    MULTIPLE_SELECT(3),
    DATE(4),
    DIGIT(5),
}
