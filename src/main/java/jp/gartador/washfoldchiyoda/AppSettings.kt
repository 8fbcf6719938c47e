/*
 * Parses the settings JSON once into typed fields; the nested classes wrap their own JSON objects.
 * Keys read with get* are required and make construction throw JSONException when they are
 * missing, while opt* keys fall back to null, 0, false or an empty string.
 */
package jp.gartador.washfoldchiyoda

import g7.Question
import org.json.JSONObject

/**
 * The app's settings, read from res/raw/app_settings.json: the app id, the servers' base URLs,
 * the partner's pages, the sign-up question set, the member questionnaire, the birthday coupon
 * image and the shops.
 */
class AppSettings(json: JSONObject) {
    /**
     * Required keys: a missing one stops the app's start, since RootActivityImpl builds the
     * settings in onCreate.
     */
    val containerAppId: String = json.getString("containerAppId")
    val apiBaseUrl: String = json.getString("apiBaseUrl")
    val oricoApiBaseUrl: String = json.getString("oricoApiBaseUrl")
    val webUrl: String = json.getString("webUrl")
    val oricoUrls: JSONObject = json.getJSONObject("oricoUrls")
    val appMode: String = json.getString("appMode")
    val guideShown: Boolean = json.getBoolean("guideShown")
    /**
     * Absent objects give null, so callers must handle missing question sets.
     */
    val questionSet: QuestionSet? = json.optJSONObject("questionSet")?.let { QuestionSet(it) }
    val userQuestion: UserQuestion? = json.optJSONObject("userQuestion")?.let { UserQuestion(it) }
    /**
     * optString returns "" for a missing key, so these two hold "" rather than null when they are
     * absent.
     */
    val urlProfileEdit: String? = json.optString("urlProfileEdit")
    val urlCardEdit: String? = json.optString("urlCardEdit")
    private val birthdayInfo: BirthdayInfo? = json.optJSONObject("birthdayInfo")?.let { BirthdayInfo(it) }
    /**
     * "shops" is required, and each entry needs an "id" and a "name".
     */
    val shops: List<Shop> = json.getJSONArray("shops").let { a ->
        List(a.length()) { Shop(a.getJSONObject(it).getInt("id"), a.getJSONObject(it).getString("name")) }
    }

    fun getBirthdayInfo(): BirthdayInfo? = birthdayInfo

    /** The sign-up question set: which profile fields are required (0 optional, 1 required). */
    class QuestionSet(json: JSONObject) {
        val questions: List<RequiredFields> = json.getJSONArray("questions").let { a ->
            List(a.length()) { RequiredFields(a.getJSONObject(it)) }
        }
        /**
         * termsOfUse is optional, but when it is present its "text" is required.
         */
        private val terms: TermsOfUse? = json.optJSONObject("termsOfUse")?.let { TermsOfUse(it.getString("text")) }

        fun termsOfUse(): TermsOfUse? = terms
    }

    class RequiredFields(json: JSONObject) {
        /**
         * Missing flags read as 0, which means optional.
         */
        val requiredGender: Int = json.optInt("requiredGender")
        val requiredBirthday: Int = json.optInt("requiredBirthday")
        val requiredTel: Int = json.optInt("requiredTel")
        val requiredAddress: Int = json.optInt("requiredAddress")
    }

    class TermsOfUse(private val text: String) {
        fun text(): String = text
    }

    class UserQuestion(json: JSONObject) {
        private val questions: List<Question> = json.getJSONArray("questions").let { a ->
            List(a.length()) { Question(a.getJSONObject(it)) }
        }

        fun getQuestions(): List<Question> = questions
    }

    class BirthdayInfo(json: JSONObject) {
        /**
         * A missing or empty imageCd is stored as null, so callers only need a null check.
         */
        private val couponImage: CouponImage? = json.optJSONObject("couponImage")?.let { CouponImage(it.optString("imageCd").ifEmpty { null }) }

        fun getCouponImage(): CouponImage? = couponImage
    }

    class CouponImage(private val imageCd: String?) {
        fun getImageCd(): String? = imageCd
    }

    /**
     * Being a data class, two shops are equal when both id and name match.
     */
    data class Shop(val id: Int, val name: String)
}
