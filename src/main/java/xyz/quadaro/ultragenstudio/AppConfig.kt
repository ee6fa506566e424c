/*
 * Holds the backend base address, app version string and JSON media type shared by the network
 * code. It also fetches a bearer token for a user id with a blocking HTTP GET.
 */
package xyz.quadaro.ultragenstudio

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import org.json.JSONObject

object AppConfig {
    const val BASE_URL = "https://backend.example"
    const val LOCAL_VERSION = "1.0.0"
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Blocks the calling thread, so it must run off the main thread. Returns the trimmed token
     * only for a 2xx response whose JSON has success set to true. A missing body, success false,
     * any other status or any exception, such as malformed JSON, gives null.
     */
    fun getBearerToken(userId: Int): String? {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/get_token/$userId")
                .build()
            val response = NetworkClient.client.newCall(request).execute()
            if (response.isSuccessful) {
                val jsonStr = response.body?.string()
                if (jsonStr != null) {
                    val json = JSONObject(jsonStr)
                    if (json.getBoolean("success")) return json.getString("token").trim()
                }
            }
            response.close()
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }
}
