/*
 * Keeps the questionnaire answers as one JSON array string, filled from the member API, from
 * registerData during sign-up, or from a successful update. getUserAnswer rebuilds an AnswerData
 * from that string on every call. Answers given before sign-up go only into registerData, and
 * UserRegistrationViewModel sends them once the member is created.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import g7.AnswerData
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The member questionnaire's answers: read from and saved to the member API, or kept in
 * registerData during sign-up. Reports Loading, then Success with the result "get_answers" or
 * "update_answers", or Failed ("403" for a refused token, else the server's message).
 */
class UserInfoViewModel(rootActivity: RootActivityImpl) : MemberRequestViewModel(rootActivity) {

    class UserInfoViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UserInfoViewModel(rootActivity) as T
    }

    /** The answers as the question views save them: [{"questionId": n, "values": [...]}]. */
    private var answerArray: String? = null

    /** The latest event; a StateFlow, so a collector that starts late still sees the last result. */
    fun getEvent(): StateFlow<CardEvent> = event

    /** The answers last read or saved, null when there are none. */
    fun getUserAnswer(): AnswerData? = answerArray?.let { AnswerData(JSONArray(it)) }

    fun loadAnswers(appId: String, userId: String) {
        launchRequest {
            val response = MemberApiClient.send("GET", answersPath(appId, userId), null, authToken(appId))
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            // A response without an answers array stores "[]", so getUserAnswer then returns an
            // AnswerData built from an empty array, not null.
            answerArray = (response.body.optJSONArray("answers") ?: JSONArray()).toString()
            CardEvent.Success("get_answers", "get_answers")
        }
    }

    /** Takes the answers kept in registerData during sign-up. */
    fun loadRegisterAnswers() {
        // This runs without launchRequest: no coroutine starts and any running request is not
        // cancelled, so that request's later result can still replace this one.
        event.value = CardEvent.Loading
        // If registerData holds no array, answerArray becomes null and getUserAnswer returns null,
        // though Success is still reported.
        answerArray = rootActivity.registerData.answerArray
        event.value = CardEvent.Success("get_answers", "get_answers")
    }

    /** Keeps the answers in registerData; they are sent when the member registers. */
    fun saveAnswers(answer: String, array: String) {
        // Nothing is sent and no event is reported here.
        rootActivity.registerData.answer = answer
        rootActivity.registerData.answerArray = array
    }

    /** [answer] is {"answer": {...}}; [array] is the saved form of the answers. */
    fun updateAnswers(appId: String, userId: String, answer: String, array: String) {
        launchRequest {
            // For example, an answer of {"answer": {...}} and an array of [{"questionId": 1,
            // "values": [...]}] give one body with both "answer" and "answers"; an "answers" key
            // already in answer is overwritten.
            val body = JSONObject(answer).put("answers", JSONArray(array))
            val response = MemberApiClient.send("PUT", answersPath(appId, userId), body, authToken(appId))
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            answerArray = (response.body.optJSONArray("answers") ?: JSONArray()).toString()
            CardEvent.Success("update_answers", "update_answers")
        }
    }

    /** Cancels the running request; its result is then never reported. */
    fun cancelRequests() = cancelRequest()

    private fun answersPath(appId: String, userId: String) = "users/$userId/answers" + MemberApiClient.query("app_id" to appId)
}
