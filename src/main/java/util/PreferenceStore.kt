package util

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * The app's stored values, one SharedPreferences file. Values that belong to one app id are kept
 * under keys that end with that id.
 */
class PreferenceStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private val filesDir: File = context.filesDir

    /** The directory of the app's images, ending in a separator. */
    fun imageDirPath(): String = File(filesDir, "images").absolutePath + File.separator

    fun saveString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun loadString(key: String): String? = prefs.getString(key, null)

    fun getUserId(appId: String): String = loadString("user_id_$appId") ?: ""

    fun setUserId(appId: String, userId: String) = saveString("user_id_$appId", userId)

    fun getAuthToken(appId: String): String = loadString("auth_token_$appId") ?: ""

    fun setAuthToken(appId: String, token: String) = saveString("auth_token_$appId", token)

    fun deviceTokenFCM(): String? = loadString("device_token_fcm")

    fun getCardStyleName(appId: String): String = loadString("card_style_$appId") ?: ""

    fun setCardStyleName(appId: String, name: String?) = saveString("card_style_$appId", name)

    fun getCardTextColor(appId: String): String = loadString("card_text_color_$appId") ?: ""

    fun setCardTextColor(appId: String, color: String) = saveString("card_text_color_$appId", color)

    fun getCardLogoUrl(appId: String): String = loadString("card_logo_url_$appId") ?: ""

    fun setCardLogoUrl(appId: String, url: String) = saveString("card_logo_url_$appId", url)

    companion object {
        fun getInstance(context: Context?): PreferenceStore = PreferenceStore(context!!.applicationContext)
    }
}
