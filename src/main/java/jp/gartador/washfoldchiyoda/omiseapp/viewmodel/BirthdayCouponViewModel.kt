/*
 * Loads the birthday coupon's texts and the member's registration state from the member API, and
 * registers a birthday. Both requests run through launchRequest, so starting one cancels the
 * other. Each fills the private fields before returning its event, so a screen that reacts to
 * Success can read the getters at once. When a request fails, the fields keep their last values.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The birthday coupon: its texts, and whether the member has registered a birthday for it.
 * Reports Loading, then Success ("got_birthday_coupon", "succeeded_register_user_birthday") or
 * Failed ("not_found_birthday_coupon", "failed_register_user_birthday").
 */
class BirthdayCouponViewModel(rootActivity: RootActivityImpl) : MemberRequestViewModel(rootActivity) {

    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BirthdayCouponViewModel(rootActivity) as T
    }

    private var couponExplain = ""
    private var couponTermsOfUse = ""
    private var registered = false
    private var birthday = ""

    /** The latest event; a StateFlow, so a collector that starts late still sees the last result. */
    fun getEventFlow(): StateFlow<CardEvent> = event

    fun isRegistered(): Boolean = registered

    /** The registered birthday ("yyyy/M/d"), "" when none. */
    fun getBirthday(): String = birthday

    fun getCouponExplain(): String = couponExplain

    fun getCouponTermsOfUse(): String = couponTermsOfUse

    /** An empty [userId] means the member signed up on this device (RootActivityImpl.user_data.user_ID). */
    fun loadCoupon(appId: String, userId: String) {
        val member = userId.ifEmpty { RootActivityImpl.user_data.user_ID }
        launchRequest {
            // This GET sends no access token, unlike registerBirthday's POST.
            val path = "birthday_coupon" + MemberApiClient.query("app_id" to appId, "user_id" to member)
            val response = MemberApiClient.send("GET", path)
            if (!response.isOk) return@launchRequest CardEvent.Failed("not_found_birthday_coupon")
            // optString and optBoolean give "" and false for missing keys, so a body without them
            // reads as no texts and not registered.
            couponExplain = response.body.optString("explain")
            couponTermsOfUse = response.body.optString("terms_of_use")
            registered = response.body.optBoolean("registered")
            birthday = response.body.optString("birthday")
            // Action and result are the same string, so a screen may match on either.
            CardEvent.Success("got_birthday_coupon", "got_birthday_coupon")
        }
    }

    fun registerBirthday(appId: String, userId: String, birthday: String) {
        launchRequest {
            // Unlike loadCoupon, userId has no fallback here; an empty one gives the path
            // users//birthday.
            val path = "users/$userId/birthday" + MemberApiClient.query("app_id" to appId)
            val response = MemberApiClient.send("POST", path, JSONObject().put("birthday", birthday), authToken(appId))
            if (!response.isOk) return@launchRequest CardEvent.Failed("failed_register_user_birthday")
            registered = true
            // The server's form of the date wins; if the response has no birthday, the date just
            // sent is kept.
            this.birthday = response.body.optString("birthday", birthday)
            CardEvent.Success("succeeded_register_user_birthday", "succeeded_register_user_birthday")
        }
    }

    /** Cancels the running request; its result is then never reported. */
    fun cancelJobs() = cancelRequest()
}
