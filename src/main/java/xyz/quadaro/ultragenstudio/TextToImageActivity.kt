/*
 * Builds and sends an image generation request from the user's prompt, then downloads and saves
 * each image it returns. onCreate checks the stored session, fills the ratio and model spinners
 * and checks the inputs before it hands them to runImageGeneration. That method runs the token
 * fetch, the POST request and the downloads on an IO coroutine and writes progress to tvLogs
 * through log. A finally block puts the button and progress bar back once the work ends.
 * downloadImage is a second save path that writes the image bytes itself through MediaStore.
 */
package xyz.quadaro.ultragenstudio

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import xyz.quadaro.ultragenstudio.databinding.ActivityTextToImageBinding

class TextToImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTextToImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTextToImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Session Check
        val userSession = UserSession.getUser(this)
        // Without a stored session the activity closes before any listener is set, so the code
        // below always has a user id.
        if (userSession == null) {
            finish()
            return
        }

        // The session is destructured into its first two components, and dbUserId is what
        // runImageGeneration uses to fetch the bearer token.
        val (dbUserId, username) = userSession
        binding.tvUser.text = "User: $username"
        // finishAffinity closes this task's activities before the login screen is started.
        binding.btnLogout.setOnClickListener {
            UserSession.logout(this)
            finishAffinity()
            startActivity(Intent(this, LoginActivity::class.java))
        }

        // Setup Spinners
        val aspectRatioList = arrayOf("Landscape", "Portrait")
        // These labels are lowercased when read so they match the ratioMap keys, for example
        // "Portrait" becomes "portrait".
        binding.spinnerRatio.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, aspectRatioList)

        val modelList = arrayOf("imagen-4", "nano")
        binding.spinnerModel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, modelList)

        binding.btnGenerate.setOnClickListener {
            val prompt = binding.etPrompt.text.toString().trim()
            val countStr = binding.etCount.text.toString().trim()
            // Blank or non-numeric input falls back to 1, while "0" or "7" parse and are then
            // turned away by the range check below.
            val count = countStr.toIntOrNull() ?: 1

            if (prompt.isEmpty()) { Toast.makeText(this, "Please enter a prompt", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (count !in 1..4) { Toast.makeText(this, "Outputs must be between 1 and 4", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

            val ratioChoice = binding.spinnerRatio.selectedItem.toString().lowercase()
            val modelChoice = binding.spinnerModel.selectedItem.toString()

            runImageGeneration(prompt, ratioChoice, modelChoice, count, dbUserId)
        }
    }

    /**
     * log is called from the IO coroutine, so each append is posted to the main thread and starts
     * its own bulleted line.
     */
    private fun log(msg: String) { runOnUiThread { binding.tvLogs.append("\n• $msg") } }

    private fun runImageGeneration(prompt: String, ratioChoice: String, modelChoice: String, count: Int, userId: Int) {
        // The button stays disabled until the finally block in the coroutine runs, which blocks a
        // second request while one is in flight.
        binding.btnGenerate.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        binding.tvLogs.text = "Initializing..."

        // The outer try/finally restores the UI on every exit, including the early return@launch
        // when no token comes back.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                try {
                    log("Fetching Access Token...")
                    val accessToken = AppConfig.getBearerToken(userId)
                    if (accessToken == null) {
                        log("❌ Error: Could not fetch token. Try re-logging in.")
                        return@launch
                    }

                    log("Starting image generation ($modelChoice)...")

                    // Only the two spinner values reach this map, so the lookup below finds a
                    // value for each request.
                    val ratioMap = mapOf("landscape" to "IMAGE_ASPECT_RATIO_LANDSCAPE", "portrait" to "IMAGE_ASPECT_RATIO_PORTRAIT")
                    val apiModel = if (modelChoice == "imagen-4") "IMAGEN_3_5" else "GEM_PIX"
                    // Each request differs only by seed: three imagen-4 outputs get the seeds
                    // 800000, 800001 and 800002.
                    val seedOffset = if (modelChoice == "imagen-4") 800000 else 900000

                    val requestsArray = JSONArray()
                    for (i in 0 until count) {
                        val reqObj = JSONObject()
                        reqObj.put("clientContext", JSONObject())
                        reqObj.put("seed", seedOffset + i)
                        reqObj.put("imageModelName", apiModel)
                        reqObj.put("imageAspectRatio", ratioMap[ratioChoice])
                        reqObj.put("prompt", prompt)
                        requestsArray.put(reqObj)
                    }
                    val payload = JSONObject()
                    payload.put("requests", requestsArray)

                    val request = Request.Builder()
                        .url("https://aisandbox-pa.googleapis.com/v1/projects/YOUR_PROJECT_ID/flowMedia:batchGenerateImages")
                        .addHeader("Authorization", "Bearer $accessToken")
                        .post(payload.toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE))
                        .build()

                    log("Sending request to Google API...")
                    val response = NetworkClient.client.newCall(request).execute()
                    // A missing body becomes an empty string, and parsing it later throws, which
                    // the catch below reports in the log.
                    val responseBody = response.body?.string() ?: ""

                    // A non-2xx status becomes an exception carrying the code and body, so the
                    // catch shows it in the log.
                    if (!response.isSuccessful) throw Exception("API Error ${response.code}: $responseBody")

                    val json = JSONObject(responseBody)
                    // Only "media" is read for URLs, so a reply without it is an error.
                    if (!json.has("media")) throw Exception("Invalid API Response: $responseBody")

                    log("✔ Images generated! Processing...")
                    // If "media" is not an array this falls back to an empty one, and nothing is
                    // downloaded.
                    val mediaArray = json.optJSONArray("media") ?: JSONArray()
                    val mediaCount = mediaArray.length()
                    val imageUrls = ArrayList<String>()

                    for (i in 0 until mediaCount) {
                        // Each opt call yields null when a level is missing, and optString yields
                        // "" when the key is absent, so either case is skipped.
                        val url = mediaArray.getJSONObject(i).optJSONObject("image")?.optJSONObject("generatedImage")?.optString("fifeUrl")
                        if (!url.isNullOrEmpty()) imageUrls.add(url)
                    }

                    for ((index, url) in imageUrls.withIndex()) {
                        log("⬇ Downloading image ${index + 1}...")
                        val timeStamp = System.currentTimeMillis()
                        // The index keeps names distinct when two images are saved within the same
                        // millisecond.
                        val fileName = "${modelChoice}_${timeStamp}_${index}.png"

                        // The boolean result only decides which log line is shown, and the loop
                        // goes on to the next URL either way.
                        val success = MediaSaver.downloadAndSave(url, fileName, "Text To Image")
                        if (success) {
                            log("✔ Saved: $fileName")
                        } else {
                            log("❌ Failed: $fileName")
                        }
                    }

                    log("✅ Saved to 'Internal Storage > UltraGen Studio > Text To Image'")

                } catch (e: Exception) {
                    // This catch covers token, network, JSON and API errors alike and shows the
                    // exception message to the user.
                    e.printStackTrace()
                    log("❌ Error: ${e.message}")
                }
            } finally {
                // View changes must run on the main thread, so the coroutine switches back here
                // before touching the button and progress bar.
                withContext(Dispatchers.Main) {
                    binding.btnGenerate.isEnabled = true
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Writes to Pictures/UltraGen via MediaStore; an error status, a null body or failed insert
     * returns without logging.
     */
    private fun downloadImage(url: String, fileName: String) {
        try {
            // execute() blocks, so this method must be called off the main thread.
            val request = Request.Builder().url(url).build()
            val response = NetworkClient.client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return }
            // The whole body is read into memory before the MediaStore entry is created.
            val bytes = response.body?.bytes() ?: return

            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/UltraGen")
            }
            // A failed insert returns null, and the method then leaves without writing anything.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return

            // use closes the output stream once the bytes are written.
            resolver.openOutputStream(uri)?.use { out ->
                out.write(bytes)
            }
            log("✔ Saved: $fileName")
        } catch (e: Exception) {
            log("⚠ Save failed for $fileName: ${e.message}")
        }
    }
}
