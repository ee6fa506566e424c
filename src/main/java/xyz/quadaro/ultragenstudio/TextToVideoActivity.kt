/*
 * Collects a prompt, clip count and orientation, sends one batch request to a remote
 * video-generation service, polls its status until every clip finishes, then saves each clip to
 * the device's shared video store. onCreate wires the buttons and passes the stored user id to
 * startGeneration. startGeneration runs the whole network flow in an IO coroutine and reports
 * progress through log, which appends to the log view on the UI thread. The Generate button stays
 * disabled from submission until the finally block re-enables it, so the button cannot start a
 * second batch while one is running.
 */
package xyz.quadaro.ultragenstudio

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import xyz.quadaro.ultragenstudio.databinding.ActivityTextToVideoBinding

class TextToVideoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTextToVideoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTextToVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The pair holds the user id first and the name second; the id is what startGeneration
        // passes on to the token lookup.
        val user = UserSession.getUser(this)
        binding.tvUser.text = user?.second
        binding.btnLogout.setOnClickListener {
            UserSession.logout(this)
            // finishAffinity closes this task's activities before the login screen opens, so Back
            // cannot return here after logout.
            finishAffinity()
            startActivity(Intent(this, LoginActivity::class.java))
        }

        val ratios = arrayOf("Landscape", "Portrait")
        binding.spinnerRatio.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ratios)

        binding.btnGenerate.setOnClickListener {
            val prompt = binding.etPrompt.text.toString()
            // A blank or non-numeric count falls back to 1. A count such as 7 parses but fails the
            // 1..4 check, so the click does nothing, just as with an empty prompt.
            val count = binding.etCount.text.toString().toIntOrNull() ?: 1
            // Lowercasing turns the spinner labels into the keys "landscape" and "portrait" that
            // aspectMap and modelMap expect in startGeneration.
            val ratio = binding.spinnerRatio.selectedItem.toString().lowercase()
            if (prompt.isNotEmpty() && count in 1..4) startGeneration(prompt, ratio, count, user!!.first)
        }
    }

    /**
     * Can be called from any thread because the append is posted to the UI thread; each message
     * starts on a new line.
     */
    private fun log(msg: String) = runOnUiThread { binding.tvLogs.append("\n$msg") }

    private fun startGeneration(prompt: String, ratio: String, count: Int, userId: Int) {
        binding.btnGenerate.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        binding.tvLogs.text = "Initializing..."

        // lifecycleScope cancels this coroutine when the activity is destroyed, which also ends
        // the polling loop at its next delay.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                log("Fetching Token...")
                val token = AppConfig.getBearerToken(userId) ?: throw Exception("Token fetch failed. Re-login.")

                val aspectMap = mapOf("landscape" to "VIDEO_ASPECT_RATIO_LANDSCAPE", "portrait" to "VIDEO_ASPECT_RATIO_PORTRAIT")
                val modelMap = mapOf("landscape" to "veo_3_1_t2v_fast_ultra", "portrait" to "veo_3_1_t2v_fast_portrait_ultra")
                val reqBodyArray = JSONArray()
                // Builds one request entry per clip, with seeds that differ by index: a count of 3
                // sends seeds 10000, 10001 and 10002.
                for (i in 0 until count) {
                    reqBodyArray.put(JSONObject().apply {
                        put("aspectRatio", aspectMap[ratio]); put("seed", 10000 + i)
                        put("textInput", JSONObject().put("prompt", prompt)); put("videoModelKey", modelMap[ratio])
                    })
                }
                val payload = JSONObject().apply { put("clientContext", JSONObject().put("projectId", "test-project").put("tool", "PINHOLE")); put("requests", reqBodyArray) }

                log("Sending Request...")
                val req = Request.Builder().url("https://aisandbox-pa.googleapis.com/v1/video:batchAsyncGenerateVideoText")
                    .addHeader("Authorization", "Bearer $token")
                    .post(payload.toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)).build()

                val resp = NetworkClient.client.newCall(req).execute()
                // The response is closed before throwing so its connection is released; the catch
                // block logs the status code.
                if (!resp.isSuccessful) { resp.close(); throw Exception("API Error Code: ${resp.code}") }

                val respJson = JSONObject(resp.body!!.string())
                if (!respJson.has("operations")) throw Exception("Server returned invalid response: $respJson")

                val ops = respJson.getJSONArray("operations")
                // Only the operation names are copied out, wrapped as {"operation":{"name":...}}.
                // The status check below sends this same array on every poll.
                val opNames = JSONArray()
                for (i in 0 until ops.length()) {
                    opNames.put(JSONObject().put("operation", JSONObject().put("name", ops.getJSONObject(i).getJSONObject("operation").getString("name"))))
                }

                log("Waiting for generation...")
                // Polls every 4 seconds until every operation succeeds, something throws or the
                // screen is destroyed; there is no attempt limit.
                while (true) {
                    val checkReq = Request.Builder().url("https://aisandbox-pa.googleapis.com/v1/video:batchCheckAsyncVideoGenerationStatus")
                        .addHeader("Authorization", "Bearer $token").post(JSONObject().put("operations", opNames).toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)).build()
                    val checkRes = JSONObject(NetworkClient.client.newCall(checkReq).execute().body!!.string())
                    val statuses = checkRes.getJSONArray("operations")

                    // A single FAILED status aborts the whole batch at once, while any other
                    // non-successful status only marks the round as unfinished. For three
                    // operations where two are successful and one is still running, the loop waits
                    // and polls again.
                    var allSuccess = true; var hasError = false
                    for (i in 0 until statuses.length()) {
                        val s = statuses.getJSONObject(i).optString("status")
                        if (s == "MEDIA_GENERATION_STATUS_FAILED") { hasError = true; break }
                        if (s != "MEDIA_GENERATION_STATUS_SUCCESSFUL") allSuccess = false
                    }
                    if (hasError) throw Exception("Server reported generation FAILED.")
                    if (allSuccess) {
                        log("Downloading Videos...")
                        val finalOps = checkRes.getJSONArray("operations")
                        for(i in 0 until finalOps.length()){
                            val url = finalOps.getJSONObject(i).getJSONObject("operation")
                                .getJSONObject("metadata").getJSONObject("video").getString("fifeUrl")
                            // A millisecond timestamp plus a 1-based index names each file, e.g.
                            // video_<ms>_1.mp4, then video_<ms>_2.mp4.
                            val fileName = "video_${System.currentTimeMillis()}_${i + 1}.mp4"
                            val success = MediaSaver.downloadAndSave(url, fileName, "Text To Video")
                            // Each save result is logged separately, so one failed download does
                            // not stop the remaining clips.
                            if (success) log("✔ Saved: $fileName") else log("❌ Failed to Save: $fileName")
                        }
                        log("✅ ALL DONE!")
                        break
                    }
                    log("Processing... (Do not close app)")
                    delay(4000)
                }
            } catch (e: Exception) {
                // Exceptions from the token lookup, the HTTP calls, JSON parsing or a missing key
                // in a status response all end up here.
                e.printStackTrace()
                log("❌ FAILED: ${e.message}")
            } finally {
                // View changes must run on the main thread, and finally runs after both success
                // and failure, so the button and spinner reset either way.
                withContext(Dispatchers.Main) {
                    binding.btnGenerate.isEnabled = true; binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Blocks, so call it off the main thread; the whole body is held in memory before writing. An
     * error status, a null body or a failed insert saves nothing and logs nothing.
     */
    private fun downloadFile(url: String, fileName: String, mimeType: String, directory: String) {
        val request = Request.Builder().url(url).build()
        // use closes the response once the bytes are read, and the bytes are then held for the
        // insert below.
        NetworkClient.client.newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }?.let { bytes ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // RELATIVE_PATH places the file under the given folder of shared storage rather
                // than the default video folder.
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            }
            // insert creates the media entry and returns its uri, and the downloaded bytes are
            // then written through an output stream opened on that uri.
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                log("✔ Saved: $fileName")
            }
        }
    }
}
