package util

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings and tokens that other parts of the app (the web pages and the sign-up) leave for the
 * native screens, such as "email" and "webview_auth_token_<app id>".
 */
class SettingsStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun getToken(key: String): String? = prefs.getString(key, null)

    fun removeToken(key: String) = prefs.edit().remove(key).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    companion object {
        fun getInstance(context: Context): SettingsStore = SettingsStore(context)
    }
}
