/*
 * Rebuilds saved answers from the JSON array that QuestionView.collect builds, one Answer for each
 * element.
 */
package g7

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved questionnaire answers, one per question. The JSON form is the array the question views
 * fill in collect(): [{"questionId": n, "values": ["..."]}].
 */
class AnswerData(val answers: List<Answer>) {
    /**
     * Every element must be an object, or getJSONObject throws JSONException.
     */
    constructor(json: JSONArray) : this(List(json.length()) { Answer(json.getJSONObject(it)) })

    /** The values given to one question. */
    data class Answer(val questionId: Int, val values: List<String>) {
        // Both "questionId" and "values" are required, and a missing one throws JSONException.
        constructor(json: JSONObject) : this(
            json.getInt("questionId"),
            json.getJSONArray("values").let { a -> List(a.length()) { a.getString(it) } },
        )
    }
}
