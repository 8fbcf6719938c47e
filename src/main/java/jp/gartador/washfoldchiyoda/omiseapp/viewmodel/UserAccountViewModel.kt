/*
 * Wraps the member API's profile and password endpoints for one member. Profile reads and writes
 * replace the cached Profile before reporting Success, so observers can read [profile] after that
 * event. Password changes and resets store the new password in preferences under
 * passwordKey(appId), and only after the server accepts them. All requests share launchRequest, so
 * a new one cancels any that is still running.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import util.PreferenceStore

/**
 * The member's account: reads and updates the profile, changes the password, and resets a
 * forgotten one. Each request reports Loading, then Success (profile requests), Completed
 * (password requests) or Failed ("403" for a refused token, else the server's message).
 */
class UserAccountViewModel(rootActivity: RootActivityImpl) : MemberRequestViewModel(rootActivity) {

    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UserAccountViewModel(rootActivity) as T
    }

    /** The profile as the member API gives it; "" or -1 where nothing is set. */
    class Profile(json: JSONObject) {
        val lastName: String = json.optString("last_name")
        val firstName: String = json.optString("first_name")
        val lastNameKana: String = json.optString("last_name_kana")
        val firstNameKana: String = json.optString("first_name_kana")
        /**
         * A missing gender reads as 0, since optInt's default here is 0.
         */
        val gender: Int = json.optInt("gender")
        val birthday: String = json.optString("birthday")
        val zipCode: String = json.optString("zip_code")
        /**
         * An absent key or a JSON null gives null, and a value that is not a number gives -1; for
         * example, {"prefecture_code": "x"} gives -1.
         */
        val prefectureCode: Int? = if (json.isNull("prefecture_code")) null else json.optInt("prefecture_code", -1)
        val addressCity: String = json.optString("address_city")
        val addressStreet: String = json.optString("address_street")
        val addressBuilding: String = json.optString("address_building")
        val tel: String = json.optString("tel")
    }

    /** The latest event; a StateFlow, so a collector that starts late still sees the last result. */
    fun events(): StateFlow<CardEvent> = event

    /** The last profile read or saved, null until then. */
    var profile: Profile? = null
        private set

    fun fetchProfile(appId: String, userId: String) {
        launchRequest {
            val response = MemberApiClient.send("GET", profilePath(appId, userId), null, authToken(appId))
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            // A response without a profile object gives a Profile of all defaults; the old profile
            // is not kept.
            profile = Profile(response.body.optJSONObject("profile") ?: JSONObject())
            CardEvent.Success("fetch_profile", "fetch_profile")
        }
    }

    /** [body] is {"profile": {...}} with the keys to change. */
    fun updateProfile(appId: String, userId: String, body: String) {
        launchRequest {
            // body must be valid JSON text; otherwise JSONObject(body) throws JSONException inside
            // the request's coroutine.
            val response = MemberApiClient.send("PUT", profilePath(appId, userId), JSONObject(body), authToken(appId))
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            profile = Profile(response.body.optJSONObject("profile") ?: JSONObject())
            CardEvent.Success("update_profile", "update_profile")
        }
    }

    /** [body] is {"old_password", "new_password"}; [token] is the member's access token. */
    fun changePassword(appId: String, userId: String, token: String, newPassword: String, body: String) {
        launchRequest {
            val path = "users/$userId/password" + MemberApiClient.query("app_id" to appId)
            // The request uses the token passed in, not the stored one that authToken(appId)
            // returns.
            val response = MemberApiClient.send("POST", path, JSONObject(body), token)
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            // The password is stored only after the server accepts the change, so the saved
            // password never runs ahead of the server's.
            storePassword(appId, newPassword)
            CardEvent.Completed
        }
    }

    /** Sets [newPassword] with the one-time token of a reset mail, which [body] carries as "onetime_token". */
    fun resetPassword(appId: String, userId: String, newPassword: String, body: String) {
        launchRequest {
            // put overwrites any app_id, user_id or new_password already in body, so the arguments
            // win. This request sends no access token.
            val json = JSONObject(body).put("app_id", appId).put("user_id", userId).put("new_password", newPassword)
            val response = MemberApiClient.send("POST", "password/reset/confirm", json)
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            storePassword(appId, newPassword)
            CardEvent.Completed
        }
    }

    /** Asks for a reset mail; [body] is {app_id, email, zip_code or birthday}. */
    @Suppress("UNUSED_PARAMETER")
    fun resetPassword(appId: String, userId: String, body: String) {
        launchRequest {
            // userId is not sent; only body goes out, with no access token.
            val response = MemberApiClient.send("POST", "password/reset", JSONObject(body))
            if (!response.isOk) return@launchRequest CardEvent.Failed(response.failureMessage())
            CardEvent.Completed
        }
    }

    /** The password the member signed up with or last set on this device, "" if none. */
    fun getStoredPassword(): String =
        PreferenceStore.getInstance(rootActivity).loadString(passwordKey(rootActivity.container_app_id)) ?: ""

    /** Cancels the running request; its result is then never reported. */
    fun cancelJobs() = cancelRequest()

    /**
     * For example, profilePath("a1", "u9") gives "users/u9/profile" followed by whatever
     * MemberApiClient.query builds for app_id=a1.
     */
    private fun profilePath(appId: String, userId: String) = "users/$userId/profile" + MemberApiClient.query("app_id" to appId)

    /**
     * This is the same key that UserRegistrationViewModel writes at sign-up. getStoredPassword
     * looks it up with container_app_id, so it finds this value only when appId equals that id.
     */
    private fun storePassword(appId: String, password: String) =
        PreferenceStore.getInstance(rootActivity).saveString(passwordKey(appId), password)

    companion object {
        /** The preference key of the member's password for [appId]. */
        fun passwordKey(appId: String) = "password_$appId"
    }
}
