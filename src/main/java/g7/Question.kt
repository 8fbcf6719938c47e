/*
 * Reads one question from its JSON object.
 */
package g7

import org.json.JSONObject

/** One question of the member questionnaire, as the settings give it. */
data class Question(
    val questionId: Int,
    val type: Int,
    val title: String,
    val required: Boolean,
    val choices: List<String>,
    val maxLength: Int,
) {
    /**
     * "questionId", "type" and "title" are required; the rest default to not required, no choices
     * and a maxLength of 0, which means no length limit.
     */
    constructor(json: JSONObject) : this(
        json.getInt("questionId"),
        json.getInt("type"),
        json.getString("title"),
        json.optBoolean("required"),
        json.optJSONArray("choices")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(),
        json.optInt("maxLength", 0),
    )
}
