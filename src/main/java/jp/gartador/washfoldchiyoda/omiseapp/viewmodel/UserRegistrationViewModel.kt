/*
 * Creates the member with one POST that carries no access token, then saves what later requests
 * need: the user id in the shared user_data and in preferences, the access token, the password
 * under UserAccountViewModel.passwordKey, and the e-mail in settings. Next, the questionnaire
 * answers kept in registerData go out with the new token. Completed is reported once that send
 * returns.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import util.PreferenceStore
import util.SettingsStore

/**
 * Signs a member up (POST users) and keeps what the app needs afterwards: the user id, the access
 * token, the e-mail and the password. Answers the questionnaire saved before sign-up are sent
 * right after. Each request reports Loading, then Completed or Failed.
 */
class UserRegistrationViewModel(rootActivity: RootActivityImpl) : MemberRequestViewModel(rootActivity) {

    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UserRegistrationViewModel(rootActivity) as T
    }

    /** The latest event; a StateFlow, so a collector that starts late still sees the last result. */
    val eventFlow: StateFlow<CardEvent> = event

    /**
     * [UserId] (a user id kept from before, if any) is not part of the sign-up request; a missing
     * [deviceId] or [deviceToken] (no FCM token yet) is sent as "".
     */
    @Suppress("UNUSED_PARAMETER")
    fun register(
        ContainerAppId: String,
        UserId: String,
        mailAddress: String,
        password: String,
        gender: String,
        dateOfBirth: String,
        zipCode: String,
        appVersion: String,
        device: String,
        deviceId: String?,
        deviceToken: String?,
    ) {
        launchRequest {
            // Every value is sent as a string, gender included.
            val body = JSONObject()
                .put("app_id", ContainerAppId)
                .put("email", mailAddress)
                .put("password", password)
                .put("gender", gender)
                .put("birthday", dateOfBirth)
                .put("zip_code", zipCode)
                .put("app_version", appVersion)
                .put("device", device)
                .put("device_id", deviceId ?: "")
                .put("device_token", deviceToken ?: "")
            val response = MemberApiClient.send("POST", "users", body)
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            // optString gives "" if the response lacks user_id or access_token, and those empty
            // values are then stored as they are.
            val userId = response.body.optString("user_id")
            val token = response.body.optString("access_token")
            val preferences = PreferenceStore.getInstance(rootActivity)
            // This is set before the answers go out, so code that reads user_data.user_ID, such as
            // loadCoupon with an empty userId, sees the new member.
            RootActivityImpl.user_data.user_ID = userId
            preferences.setUserId(ContainerAppId, userId)
            preferences.setAuthToken(ContainerAppId, token)
            preferences.saveString(UserAccountViewModel.passwordKey(ContainerAppId), password)
            SettingsStore.getInstance(rootActivity).putString("email", mailAddress)
            // This send is awaited before Completed, so Completed comes after the answers request
            // has returned. Its response is not checked, so a failed send still ends in Completed.
            sendSignUpAnswers(ContainerAppId, userId, token)
            CardEvent.Completed
        }
    }

    /** Cancels the running request; its result is then never reported. */
    fun clear() = cancelRequest()

    /**
     * Sends the questionnaire answers kept in registerData (see UserInfoViewModel.saveAnswers), the
     * same PUT as UserInfoViewModel.updateAnswers. The member is registered either way.
     */
    private suspend fun sendSignUpAnswers(appId: String, userId: String, token: String) {
        // Nothing is sent unless both answer and answerArray were saved; saveAnswers sets them
        // together.
        val answer = rootActivity.registerData.answer ?: return
        val answerArray = rootActivity.registerData.answerArray ?: return
        // answer must be JSON object text and answerArray JSON array text; otherwise the
        // constructors throw inside the request's coroutine.
        val body = JSONObject(answer).put("answers", JSONArray(answerArray))
        MemberApiClient.send("PUT", "users/$userId/answers" + MemberApiClient.query("app_id" to appId), body, token)
    }
}
