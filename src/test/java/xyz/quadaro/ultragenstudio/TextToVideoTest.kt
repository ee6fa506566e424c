/*
 * Checks text-to-video polling: generate queues the token reply and a PENDING operation named
 * op-1, then the status replies passed in, and clicks generate. The app is expected to post op-1
 * to the status endpoint until it sees SUCCESSFUL or FAILED, then download and save the video on
 * success.
 */
package xyz.quadaro.ultragenstudio

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TextToVideoTest : AppTest() {
    /** Answers the token and generation requests, then [statuses] in turn. */
    private fun generate(vararg statuses: String): TextToVideoActivity {
        signIn()
        reply("""{"success":true,"token":"tok-2"}""")
        reply("""{"operations":[{"operation":{"name":"op-1"},"status":"MEDIA_GENERATION_STATUS_PENDING"}]}""")
        statuses.forEach { reply(it) }
        val activity = Robolectric.buildActivity(TextToVideoActivity::class.java).setup().get()
        activity.view<EditText>(R.id.etPrompt).setText("waves at dusk")
        activity.view<Spinner>(R.id.spinnerRatio).setSelection(1)
        val button = activity.view<Button>(R.id.btnGenerate)
        button.performClick()
        waitUntil { button.isEnabled }
        return activity
    }

    /**
     * Builds one status reply; metadata, if any, is spliced inside the operation object after its
     * name, so it must begin with a comma.
     */
    private fun status(status: String, metadata: String = "") =
        """{"operations":[{"operation":{"name":"op-1"$metadata},"status":"MEDIA_GENERATION_STATUS_$status"}]}"""

    @Test fun pollsUntilSuccessfulAndSavesVideo() {
        val video = ""","metadata":{"video":{"fifeUrl":"https://cdn.example/v.mp4"}}"""
        // Two status checks: PENDING makes the app ask again, and SUCCESSFUL ends polling and
        // leads to the download.
        generate(status("PENDING"), status("SUCCESSFUL", video), "mp4-bytes")

        next()
        val request = sentJson().getJSONArray("requests").getJSONObject(0)
        assertEquals("VIDEO_ASPECT_RATIO_PORTRAIT", request.getString("aspectRatio"))
        assertEquals("veo_3_1_t2v_fast_portrait_ultra", request.getString("videoModelKey"))
        assertEquals(10000, request.getInt("seed"))
        assertEquals("waves at dusk", request.getJSONObject("textInput").getString("prompt"))
        repeat(2) {
            val check = next()
            assertEquals("/v1/video:batchCheckAsyncVideoGenerationStatus", check.path)
            assertEquals("Bearer tok-2", check.getHeader("Authorization"))
            // Each check sends only the operation name, not the prompt or settings.
            assertEquals("""{"operations":[{"operation":{"name":"op-1"}}]}""", check.body.readUtf8())
        }
        assertEquals("/v.mp4", next().path)
        val saved = savedFiles("Text To Video").single()
        // The name must end in _1 before the extension, with any digits in between.
        assertTrue(saved.name, saved.name.matches(Regex("video_\\d+_1\\.mp4")))
        assertEquals("mp4-bytes", saved.readText())
    }

    @Test fun failedStatusIsLoggedAndNothingSaved() {
        val activity = generate(status("FAILED"))
        val logs = activity.view<TextView>(R.id.tvLogs).text.toString()
        assertTrue(logs, logs.contains("❌ FAILED: Server reported generation FAILED."))
        // Token, generation and a single status check: polling stops at FAILED.
        assertEquals(3, server.requestCount)
        assertEquals(emptyList<Any>(), savedFiles("Text To Video"))
    }
}
