/*
 * Fetches member-API images in two steps: requestImageXml asks the server which path belongs to an
 * image code, and downloadImage then loads the bitmap found at that path. Both open one
 * HttpURLConnection, treat any status other than 200 as "no result" and disconnect in a finally
 * block after the body has been read.
 */
package api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import jp.gartador.washfoldchiyoda.RootActivityImpl

/**
 * The member API's images: the XML that names an image code's path (GET images), and the image at
 * that path on the same server. Both block, so call them off the main thread.
 */
object ImageApi {

    /** The XML `<image><image_cd/><path/></image>` for [imageCd], or null when the server has no such image. */
    @Suppress("UNUSED_PARAMETER")
    fun requestImageXml(context: Context, imageCd: String, appId: String, userId: String): String? {
        val query = MemberApiClient.query("image_cd" to imageCd, "app_id" to appId, "user_id" to userId)
        // The base URL is joined by plain concatenation, so it has to end with a slash for
        // "images" to become its own path segment.
        val connection = URL(RootActivityImpl.settings.apiBaseUrl + "images" + query).openConnection() as HttpURLConnection
        try {
            // A 404 for an unknown code and any other non-200 status, such as 204, all give null.
            if (connection.responseCode != 200) return null
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /** The image at [path] (e.g. "/images/x.png") on the member API's server, or null when it cannot be read. */
    fun downloadImage(path: String): Bitmap? {
        // Resolved as a relative URL: a path beginning with "/" keeps only the base's scheme and
        // host, while a path without it is resolved against the base's last directory.
        val connection = URL(URL(RootActivityImpl.settings.apiBaseUrl), path).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) return null
            // BitmapFactory.decodeStream returns null for data it cannot decode, so a 200 reply
            // that is not an image also ends as null.
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }
}
