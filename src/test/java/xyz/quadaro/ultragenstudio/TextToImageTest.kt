/*
 * Exercises text-to-image generation: generate signs in, fills the form, clicks and waits for the
 * button to come back. Tests then check the token fetch, the batch request built from prompt,
 * count, ratio and model, the downloads and the saved files, plus the refusal of bad input and of
 * a refused token.
 */
package xyz.quadaro.ultragenstudio

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class TextToImageTest : AppTest() {
    /**
     * ratio and model are spinner positions, not values; both default to the first entry.
     */
    private fun generate(prompt: String, count: String, ratio: Int = 0, model: Int = 0): TextToImageActivity {
        signIn()
        val activity = Robolectric.buildActivity(TextToImageActivity::class.java).setup().get()
        activity.view<EditText>(R.id.etPrompt).setText(prompt)
        activity.view<EditText>(R.id.etCount).setText(count)
        activity.view<Spinner>(R.id.spinnerRatio).setSelection(ratio)
        activity.view<Spinner>(R.id.spinnerModel).setSelection(model)
        val button = activity.view<Button>(R.id.btnGenerate)
        button.performClick()
        waitUntil { button.isEnabled }
        return activity
    }

    private fun logs(activity: TextToImageActivity) = activity.view<TextView>(R.id.tvLogs).text.toString()

    @Test fun generatesAndSavesEachImage() {
        reply("""{"success":true,"token":"tok-1"}""")
        reply("""{"media":[{"image":{"generatedImage":{"fifeUrl":"https://cdn.example/a.png"}}},
            {"image":{"generatedImage":{"fifeUrl":"https://cdn.example/b.png"}}}]}""")
        reply("png-a")
        reply("png-b")
        // Spinner position 1 in each is expected to map to IMAGE_ASPECT_RATIO_PORTRAIT and
        // GEM_PIX.
        val activity = generate("a red fox", "2", ratio = 1, model = 1)

        // The token path carries the user id 7 stored by signIn.
        assertEquals("/get_token/7", next().path)
        val generateRequest = next()
        assertEquals("/v1/projects/YOUR_PROJECT_ID/flowMedia:batchGenerateImages", generateRequest.path)
        assertEquals("Bearer tok-1", generateRequest.getHeader("Authorization"))
        val requests = org.json.JSONObject(generateRequest.body.readUtf8()).getJSONArray("requests")
        // A count of 2 gives two entries in one request, not two separate calls.
        assertEquals(2, requests.length())
        for (i in 0..1) with(requests.getJSONObject(i)) {
            // Seeds are 900000 plus the entry index: 900000, then 900001.
            assertEquals(900000 + i, getInt("seed"))
            assertEquals("GEM_PIX", getString("imageModelName"))
            assertEquals("IMAGE_ASPECT_RATIO_PORTRAIT", getString("imageAspectRatio"))
            assertEquals("a red fox", getString("prompt"))
        }
        // The image URLs name another host, but NetworkClient rewrites them to the mock server, so
        // only their paths are seen here.
        assertEquals(listOf("/a.png", "/b.png"), listOf(next().path, next().path))
        val saved = savedFiles("Text To Image").sortedBy { it.name }
        // Sorted by name so that file i lines up with reply i.
        assertEquals(listOf("png-a", "png-b"), saved.map { it.readText() })
        saved.forEachIndexed { i, file -> assertTrue(file.name, file.name.matches(Regex("nano_\\d+_$i\\.png"))) }
        assertEquals(View.GONE, activity.view<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test fun imageUrlErrorStatusIsLoggedAsFailedAndNotSaved() {
        reply("""{"success":true,"token":"tok-1"}""")
        reply("""{"media":[{"image":{"generatedImage":{"fifeUrl":"https://cdn.example/gone.png"}}}]}""")
        // The download answers 404, which must be logged as a failure and leave no file.
        reply("Not Found", 404)
        val activity = generate("a fox", "1")
        assertTrue(logs(activity), logs(activity).contains("❌ Failed: imagen-4_"))
        assertEquals(emptyList<Any>(), savedFiles("Text To Image"))
    }

    @Test fun emptyPromptOrCountOutsideRangeToastsAndSendsNothing() {
        generate(" ", "1")
        assertEquals("Please enter a prompt", ShadowToast.getTextOfLatestToast())
        // 5 is above the allowed 4; both this and the earlier blank prompt stop before any
        // request.
        generate("a fox", "5")
        assertEquals("Outputs must be between 1 and 4", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test fun tokenRefusalIsLoggedAndButtonComesBack() {
        reply("""{"success":false,"message":"Unknown user"}""", 404)
        // An empty count still reaches the token call, since one request is recorded.
        val activity = generate("a fox", "")
        assertTrue(logs(activity), logs(activity).contains("Could not fetch token"))
        assertEquals(1, server.requestCount)
    }
}
