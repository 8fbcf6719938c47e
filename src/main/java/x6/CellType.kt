package x6

/** The kinds of list rows, each with the view type number the adapters use. */
enum class CellType(val viewType: Int) {
    TEXT_CHECK_CELL(1),
    TEXT_ARROW_CELL(2),
    TEXT_VALUE_CELL(3),
    NONE_CELL(0),
}
