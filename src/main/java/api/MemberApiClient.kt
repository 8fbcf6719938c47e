/*
 * Gives every member-API call one path: send moves the work to Dispatchers.IO and turns an
 * IOException into a status-0 Response, while request builds the connection, writes an optional
 * JSON body, reads the reply and parses it. Callers always get a Response whose body is a
 * JSONObject, never an exception from the network or the parser, and they check isOk or
 * failureMessage on it.
 */
package api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends JSON requests to the shop's member API (RootActivityImpl.settings.apiBaseUrl) and gives back
 * the HTTP status with the parsed body. Used by the member view models.
 */
object MemberApiClient {

    /** A reply: its status (0 when the server could not be reached) and its body ({} when it has none). */
    class Response(val status: Int, val body: JSONObject) {
        /**
         * Only exactly 200 counts as success, so a 201 or 204 reply is reported as a failure.
         */
        val isOk: Boolean get() = status == 200

        /** What a failed reply is reported as: "403" for a refused token, else the server's message. */
        fun failureMessage(): String = if (status == 403) "403" else body.optString("message", "HTTP $status")
    }

    /** The query string "?a=1&b=2" of the given pairs, each value URL-encoded. */
    fun query(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&", "?") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    /**
     * Sends one request on Dispatchers.IO. [path] is relative to the base URL, e.g. "users/3/profile?app_id=x";
     * a non-empty [token] is sent as "Authorization: Bearer <token>".
     */
    suspend fun send(method: String, path: String, body: JSONObject? = null, token: String? = null): Response =
        withContext(Dispatchers.IO) {
            // Only IOException is caught, which covers unreachable hosts and timeouts; other
            // exceptions reach the caller.
            try {
                request(method, path, body, token)
            } catch (e: IOException) {
                // The exception text goes under "message", so failureMessage reports it for status
                // 0.
                Response(0, JSONObject().put("message", e.message ?: e.toString()))
            }
        }

    private fun request(method: String, path: String, body: JSONObject?, token: String?): Response {
        val connection = URL(RootActivityImpl.settings.apiBaseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are 15 seconds; when one expires it throws SocketTimeoutException, an
            // IOException that send turns into status 0.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            // A null or empty token sends no Authorization header at all.
            if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body has to be written before responseCode is read, because reading the
                // status completes the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Replies of 400 and above come on errorStream, which can be null; the null case then
            // reads as empty text.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Empty text, text that is not JSON, or a top-level JSON array all give an empty
            // object instead of an exception.
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: JSONException) {
                JSONObject()
            }
            return Response(status, json)
        } finally {
            // Runs after the reply has been fully read, since the return value is computed before
            // finally.
            connection.disconnect()
        }
    }
}
