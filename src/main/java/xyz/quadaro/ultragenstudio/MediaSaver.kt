/*
 * Downloads a URL fully into memory and writes it under a fixed folder in external storage,
 * returning whether it worked. It blocks, so callers must be off the main thread.
 */
package xyz.quadaro.ultragenstudio

import android.os.Environment
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

object MediaSaver {
    // Returns true if saved, false if error
    fun downloadAndSave(url: String, fileName: String, subFolderName: String): Boolean {
        try {
            val request = Request.Builder().url(url).build()
            val response = NetworkClient.client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return false }
            // A null body counts as failure. The whole download is held in memory before anything
            // is written.
            val bytes = response.body?.bytes() ?: return false

            // Save inside "UltraGen Studio" -> [specific subfolder]
            val root = File(Environment.getExternalStorageDirectory(), "UltraGen Studio")
            // The mkdirs result is not checked. A folder that could not be made shows up as an
            // exception when the stream opens, and the method then returns false.
            if (!root.exists()) root.mkdirs()

            val specificDir = File(root, subFolderName)
            if (!specificDir.exists()) specificDir.mkdirs()

            val file = File(specificDir, fileName)

            // An existing file with the same name is overwritten. use closes the stream even if
            // write throws.
            FileOutputStream(file).use { it.write(bytes) }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}
