/*
 * Lets a signed-in user pick a required start image and an optional end image, then asks a remote
 * video API for one to four clips and saves each finished clip. The Generate button checks the
 * input and calls runImageToVideoGeneration. That method runs on an IO coroutine: it fetches a
 * bearer token, uploads each image through uploadImage to get a media id, sends one batch request,
 * polls the status every four seconds and downloads the results through MediaSaver. The picker
 * callbacks write the two URI fields, which the coroutine later reads, and log posts every message
 * to the UI thread.
 */
package xyz.quadaro.ultragenstudio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import xyz.quadaro.ultragenstudio.databinding.ActivityImageToVideoBinding

class ImageToVideoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityImageToVideoBinding
    /**
     * Both URIs stay null until a picker returns a result; a cancelled pick leaves the earlier
     * choice unchanged.
     */
    private var startImageUri: Uri? = null
    private var endImageUri: Uri? = null

    private val pickStartImage = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) { startImageUri = it; binding.tvStartPath.text = "Selected" }
    }
    private val pickEndImage = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) { endImageUri = it; binding.tvEndPath.text = "Selected" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageToVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no saved session the screen closes at once, and the return skips all of the wiring
        // below; user.first is later passed as the id used for the token lookup.
        val user = UserSession.getUser(this) ?: run { finish(); return }
        binding.tvUser.text = "User: ${user.second}"
        binding.btnLogout.setOnClickListener { UserSession.logout(this); finishAffinity(); startActivity(Intent(this, LoginActivity::class.java)) }

        val ratios = arrayOf("Landscape", "Portrait")
        binding.spinnerRatio.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ratios)

        binding.btnStartImage.setOnClickListener { pickStartImage.launch("image/*") }
        binding.btnEndImage.setOnClickListener { pickEndImage.launch("image/*") }

        binding.btnGenerate.setOnClickListener {
            if (startImageUri == null) { Toast.makeText(this, "Start Image is Required!", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val prompt = binding.etPrompt.text.toString().trim()
            // Blank or non-numeric input falls back to 1, while a number such as 7 parses and is
            // then rejected by the range check.
            val count = binding.etCount.text.toString().trim().toIntOrNull() ?: 1
            // Lowercasing gives "landscape" or "portrait", which the generation code compares
            // against "landscape" to pick the aspect ratio and model.
            val ratio = binding.spinnerRatio.selectedItem.toString().lowercase()

            if (count !in 1..4) { Toast.makeText(this, "Outputs must be between 1 and 4", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            runImageToVideoGeneration(prompt, ratio, count, user.first)
        }
    }

    /**
     * Safe to call from the IO coroutine because the append is posted to the main thread; each
     * message goes on its own bullet line.
     */
    private fun log(msg: String) { runOnUiThread { binding.tvLogs.append("\n• $msg") } }

    // --- SPECIAL UPLOAD FOR I2V (Resizes to 1024 max) ---
    private fun uploadImage(token: String, uri: Uri): String {
        log("⏳ Processing & Uploading image...")
        // Blocking disk and network work, so it is only called from inside the IO coroutine; on
        // any failure it throws, which stops the whole run.
        val inputStream = contentResolver.openInputStream(uri) ?: throw Exception("Cannot open image")
        var bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        if (bitmap == null) throw Exception("Failed to decode image")

        // Keep the aspect ratio while fitting the longer side into maxDim
        val maxDim = 1024
        var w = bitmap.width
        var h = bitmap.height
        // For example, 3000×2000 gives ratio 1.5, so w = 1024 and h = 682, and 2000×3000 gives h =
        // 1024 and w = 682; a square image takes the else branch and becomes 1024×1024.
        if (w > maxDim || h > maxDim) {
            val ratio = w.toFloat() / h.toFloat()
            if (ratio > 1) { w = maxDim; h = (w / ratio).toInt() }
            else { h = maxDim; w = (h * ratio).toInt() }
        }
        // This runs even when no resize was needed, and then the width and height are unchanged.
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)

        val baos = ByteArrayOutputStream()
        // The image is always sent as JPEG at quality 80, which matches the mimeType declared in
        // the payload below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

        val jsonPayload = JSONObject().put("imageInput", JSONObject()
            .put("rawImageBytes", b64)
            .put("mimeType", "image/jpeg")
            .put("isUserUploaded", true))

        val req = Request.Builder()
            .url("https://aisandbox-pa.googleapis.com/v1:uploadUserImage").addHeader("Authorization", "Bearer $token")
            .post(jsonPayload.toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)).build()

        NetworkClient.client.newCall(req).execute().use { response ->
            val respStr = response.body?.string() ?: ""
            if (!response.isSuccessful) throw Exception("Upload Failed: $respStr")
            val json = JSONObject(respStr)
            if (!json.has("mediaGenerationId")) throw Exception("Invalid Response: $respStr")
            // The id is read from a field of the same name nested inside the mediaGenerationId
            // object.
            val mediaId = json.getJSONObject("mediaGenerationId").getString("mediaGenerationId")
            log("✔ Image Uploaded")
            return mediaId
        }
    }

    /**
     * The button stays disabled until the finally block turns it back on, so a second run cannot
     * start while one is in progress.
     */
    private fun runImageToVideoGeneration(prompt: String, ratioChoice: String, count: Int, userId: Int) {
        binding.btnGenerate.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        binding.tvLogs.text = "Initializing I2V..."

        // Errors from any step are logged, and the finally block always restores the button and
        // progress bar on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val token = AppConfig.getBearerToken(userId) ?: throw Exception("Token fetch failed.")

                log("Processing images...")
                // Upload Start Image
                val startMediaId = uploadImage(token, startImageUri!!)

                // Upload End Image (If exists)
                var endMediaId: String? = null
                // The end image is uploaded only after the start image succeeds, and it uses the
                // same token.
                if (endImageUri != null) {
                    endMediaId = uploadImage(token, endImageUri!!)
                }

                val isLandscape = (ratioChoice == "landscape")
                val aspectRatio = if (isLandscape) "VIDEO_ASPECT_RATIO_LANDSCAPE" else "VIDEO_ASPECT_RATIO_PORTRAIT"

                // The endpoint defaults to the start-and-end variant; the branches below switch it
                // only when there is no end image. The result is four cases: landscape or
                // portrait, each with or without an end image.
                var endpoint = "video:batchAsyncGenerateVideoStartAndEndImage"
                var modelKey: String

                if (isLandscape) {
                    if (endMediaId != null) modelKey = "veo_3_1_i2v_s_fast_ultra_fl" // Start & End (Landscape)
                    else { modelKey = "veo_3_1_i2v_s_fast_ultra"; endpoint = "video:batchAsyncGenerateVideoStartImage" } // Start Only (Landscape)
                } else {
                    if (endMediaId != null) modelKey = "veo_3_1_i2v_s_fast_portrait_ultra_fl" // Start & End (Portrait)
                    else { modelKey = "veo_3_1_i2v_s_fast_portrait_ultra"; endpoint = "video:batchAsyncGenerateVideoStartImage" } // Start Only (Portrait)
                }

                val reqBody = JSONArray()
                // Builds one request per output, all alike except the seed; for count 3 the seeds
                // are 20000, 20001 and 20002.
                for (i in 0 until count) {
                    val req = JSONObject()
                    req.put("aspectRatio", aspectRatio)
                    req.put("seed", 20000 + i) // Seeds start at 20000
                    req.put("textInput", JSONObject().put("prompt", prompt))
                    req.put("videoModelKey", modelKey)

                    val startImgObj = JSONObject()
                    startImgObj.put("mediaId", startMediaId)
                    req.put("startImage", startImgObj)

                    // endImage is added only when an end image was uploaded, which keeps the
                    // payload consistent with the start-only endpoint chosen above.
                    if (endMediaId != null) {
                        val endImgObj = JSONObject()
                        endImgObj.put("mediaId", endMediaId)
                        req.put("endImage", endImgObj)
                    }
                    reqBody.put(req)
                }

                val fullPayload = JSONObject()
                fullPayload.put("clientContext", JSONObject().put("projectId", "test-project").put("tool", "PINHOLE"))
                fullPayload.put("requests", reqBody)

                log("Sending Generation Request...")
                val genReq = Request.Builder()
                    .url("https://aisandbox-pa.googleapis.com/v1/$endpoint").addHeader("Authorization", "Bearer $token")
                    .post(fullPayload.toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)).build()

                val genResp = NetworkClient.client.newCall(genReq).execute()
                val genJson = JSONObject(genResp.body!!.string())
                // A response without operations, including an error body, ends the run with the
                // raw JSON in the message.
                if (!genJson.has("operations")) throw Exception("API Error: $genJson")

                log("Request approved! Generating...")
                val ops = genJson.getJSONArray("operations")
                val opNames = JSONArray()
                // Only each operation's name is kept, wrapped in the same operation/name shape
                // that the status check expects.
                for(i in 0 until ops.length()) opNames.put(JSONObject().put("operation", JSONObject().put("name", ops.getJSONObject(i).getJSONObject("operation").getString("name"))))

                // Polling logic
                while (true) {
                    // Each pass sends every operation name together, so the status of the whole
                    // batch comes back in one response.
                    val checkReq = Request.Builder()
                        .url("https://aisandbox-pa.googleapis.com/v1/video:batchCheckAsyncVideoGenerationStatus").addHeader("Authorization", "Bearer $token")
                        .post(JSONObject().put("operations", opNames).toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)).build()

                    val checkResp = NetworkClient.client.newCall(checkReq).execute()
                    val checkJson = JSONObject(checkResp.body!!.string())
                    val checkOps = checkJson.getJSONArray("operations")
                    var allDone = true
                    var failed = false

                    // One failure ends the batch at once; any status other than successful,
                    // including an empty string from optString, keeps the loop waiting.
                    for(i in 0 until checkOps.length()) {
                        val status = checkOps.getJSONObject(i).optString("status")
                        if (status == "MEDIA_GENERATION_STATUS_FAILED") { failed = true; break }
                        if (status != "MEDIA_GENERATION_STATUS_SUCCESSFUL") allDone = false
                    }

                    if (failed) throw Exception("Generation FAILED by Server")
                    if (allDone) {
                        log("Downloading...")
                        // The same status response already holds each video's fifeUrl, so no
                        // further request is made before downloading.
                        val finalOps = checkJson.getJSONArray("operations")
                        for(i in 0 until finalOps.length()) {
                            val url = finalOps.getJSONObject(i).getJSONObject("operation").getJSONObject("metadata").getJSONObject("video").getString("fifeUrl")
                            // The time-based name plus the index keeps the outputs of one batch
                            // from overwriting each other; a failed download is only logged and
                            // the rest still proceed.
                            val filename = "i2v_${System.currentTimeMillis()}_$i.mp4"
                            if (MediaSaver.downloadAndSave(url, filename, "Image To Video")) log("✔ Saved: $filename") else log("❌ Failed: $filename")
                        }
                        log("✅ COMPLETE!"); break
                    }
                    // This is reached only when some operation is still pending, since both the
                    // failure and completion paths leave the loop first.
                    log("Processing... waiting 4s")
                    // There is no attempt limit. The loop ends only when every operation succeeds,
                    // one fails, an exception is thrown, or the screen is destroyed.
                    delay(4000)
                }
            } catch (e: Exception) { e.printStackTrace(); log("❌ Error: ${e.message}") } finally { withContext(Dispatchers.Main) { binding.btnGenerate.isEnabled = true; binding.progressBar.visibility = View.GONE } }
        }
    }
}
