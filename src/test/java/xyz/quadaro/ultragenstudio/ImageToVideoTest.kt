/*
 * Drives the image-to-video screen end to end: images are picked through a faked content picker,
 * generate is clicked, and the test then reads each request the app sent in turn. The replies
 * queued before the click script the whole run: token, one upload per picked image, the generation
 * call, status polling and the final video download. The tests check that uploads are JPEG shrunk
 * to 1024x768, that the endpoint depends on whether an end image was picked, and that nothing is
 * sent without a start image.
 */
package xyz.quadaro.ultragenstudio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ImageToVideoTest : AppTest() {
    private fun open(): ImageToVideoActivity {
        signIn()
        return Robolectric.buildActivity(ImageToVideoActivity::class.java).setup().get()
    }

    /** Picks a 1600x1200 PNG through the GetContent picker that [button] opens. */
    private fun pick(activity: ImageToVideoActivity, button: Int) {
        // The name includes the button id, so the start and end picks write separate files.
        val png = File(app.cacheDir, "pick$button.png")
        // 1600x1200 is 4:3, so the expected 1024x768 upload keeps the ratio at a scale of 0.64.
        png.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.view<Button>(button).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds the picker result back as if a file URI had been chosen; idling the looper
        // afterwards lets the activity's result callback run.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun generate(activity: ImageToVideoActivity) {
        val button = activity.view<Button>(R.id.btnGenerate)
        button.performClick()
        // The button being enabled again marks the end of the run, whether it succeeded or failed.
        waitUntil { button.isEnabled }
    }

    @Test fun uploadsStartAndEndImagesAndSavesVideo() {
        val activity = open()
        pick(activity, R.id.btnStartImage)
        pick(activity, R.id.btnEndImage)
        assertEquals("Selected", activity.view<TextView>(R.id.tvEndPath).text.toString())
        // Queued in call order: token, start upload, end upload, generation, one successful
        // status, then the video bytes.
        reply("""{"success":true,"token":"tok-3"}""")
        reply("""{"mediaGenerationId":{"mediaGenerationId":"m-start"}}""")
        reply("""{"mediaGenerationId":{"mediaGenerationId":"m-end"}}""")
        reply("""{"operations":[{"operation":{"name":"op-9"}}]}""")
        reply("""{"operations":[{"operation":{"name":"op-9","metadata":{"video":{"fifeUrl":"https://cdn.example/i.mp4"}}},
            "status":"MEDIA_GENERATION_STATUS_SUCCESSFUL"}]}""")
        reply("i2v-bytes")
        generate(activity)

        // The token request.
        next()
        repeat(2) {
            val upload = next()
            assertEquals("/v1:uploadUserImage", upload.path)
            assertEquals("Bearer tok-3", upload.getHeader("Authorization"))
            val input = JSONObject(upload.body.readUtf8()).getJSONObject("imageInput")
            assertEquals("image/jpeg", input.getString("mimeType"))
            val jpeg = Base64.decode(input.getString("rawImageBytes"), Base64.DEFAULT)
            // FF D8 is the JPEG start-of-image marker, so the upload is JPEG even though a PNG was
            // picked.
            assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
            val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals(listOf(1024, 768), listOf(image.width, image.height))
        }
        val generateRequest = next()
        assertEquals("/v1/video:batchAsyncGenerateVideoStartAndEndImage", generateRequest.path)
        val request = JSONObject(generateRequest.body.readUtf8()).getJSONArray("requests").getJSONObject(0)
        // With both images the model key carries a trailing _fl, which the start-only case lacks.
        assertEquals("veo_3_1_i2v_s_fast_ultra_fl", request.getString("videoModelKey"))
        assertEquals("m-start", request.getJSONObject("startImage").getString("mediaId"))
        assertEquals("m-end", request.getJSONObject("endImage").getString("mediaId"))
        val saved = savedFiles("Image To Video").single()
        // Index 0 is the only output; the digits in between are not checked.
        assertTrue(saved.name, saved.name.matches(Regex("i2v_\\d+_0\\.mp4")))
        assertEquals("i2v-bytes", saved.readText())
    }

    @Test fun startImageOnlyUsesStartImageEndpoint() {
        val activity = open()
        pick(activity, R.id.btnStartImage)
        reply("""{"success":true,"token":"tok-3"}""")
        reply("""{"mediaGenerationId":{"mediaGenerationId":"m-start"}}""")
        // A 429 with an error body on the generation call must show up as API Error in the log.
        reply("""{"error":{"message":"quota"}}""", 429)
        generate(activity)

        // The token request and the single upload.
        next(); next()
        val generateRequest = next()
        assertEquals("/v1/video:batchAsyncGenerateVideoStartImage", generateRequest.path)
        val request = JSONObject(generateRequest.body.readUtf8()).getJSONArray("requests").getJSONObject(0)
        assertEquals("veo_3_1_i2v_s_fast_ultra", request.getString("videoModelKey"))
        // A start-only request must carry no endImage key at all.
        assertFalse(request.has("endImage"))
        assertTrue(activity.view<TextView>(R.id.tvLogs).text.contains("API Error"))
    }

    @Test fun generateWithoutStartImageToastsAndSendsNothing() {
        // No image is picked, so the check must fail before any token request.
        generate(open())
        assertEquals("Start Image is Required!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }
}
