/*
 * Reads the partner card service over blocking HTTP GETs through one shared instance. The three
 * fetch methods all go through get, which adds the JSON Accept header and the caller's
 * Authorization value and returns the raw reply text, taking the error stream for failures.
 * loadImage fetches a bitmap the same way but reports its result through a callback instead of
 * throwing.
 */
package api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import jp.gartador.washfoldchiyoda.RootActivityImpl

/**
 * The partner card service's API (RootActivityImpl.settings.oricoApiBaseUrl): the service's card
 * style, the signed-in member and the member's cards, each given back as the reply's JSON text
 * whatever its status (a refusal is "{}"), and the card images. The calls block, so make them off
 * the main thread.
 */
class OricoApiClient private constructor() {

    /** {"data": {"cardTemplate", "logo", "cardCustomStyle"}} of the service under [subdomain]. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchServiceState(context: Context, subdomain: String): String = get("services/$subdomain", null)

    /** The member that [headerToken] (the whole Authorization value, "Bearer ...") belongs to. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchMemberInfo(context: Context, subdomain: String, headerToken: String): String =
        get("$subdomain/members/me", headerToken)

    /** {"data": [cards]} of the member that [headerToken] belongs to. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchCardList(context: Context, subdomain: String, headerToken: String): String =
        get("$subdomain/cards", headerToken)

    /** Downloads the image at [url] (absolute, or relative to the base URL) and hands it to [callback]. */
    @Suppress("UNUSED_PARAMETER")
    fun loadImage(context: Context, url: String, callback: (Boolean, Bitmap?) -> Unit) {
        // Any IOException from connecting or reading becomes a null bitmap.
        val bitmap = try {
            // A relative url is resolved against the base URL: a leading "/" keeps only the base's
            // scheme and host, and an absolute url replaces the base entirely.
            val connection = URL(URL(RootActivityImpl.settings.oricoApiBaseUrl), url).openConnection() as HttpURLConnection
            try {
                // Non-200 replies give null, and so does a body that BitmapFactory cannot decode.
                if (connection.responseCode == 200) connection.inputStream.use { BitmapFactory.decodeStream(it) } else null
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        }
        // The callback runs synchronously on the calling thread, and its flag is true only when a
        // bitmap was obtained.
        callback(bitmap != null, bitmap)
    }

    /**
     * Unlike loadImage, this catches no IOException, so a network failure reaches the fetch
     * method's caller.
     */
    private fun get(path: String, headerToken: String?): String {
        val connection = URL(RootActivityImpl.settings.oricoApiBaseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            // The value is sent as given, so callers must include the "Bearer " prefix themselves.
            if (headerToken != null) connection.setRequestProperty("Authorization", headerToken)
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            // A null stream or an empty body both become "{}", for example a 401 reply with no
            // content.
            return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().ifEmpty { "{}" }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Created on first access; a default lazy is synchronized, so every thread shares the same
         * single instance.
         */
        val instance: OricoApiClient by lazy { OricoApiClient() }
    }
}
