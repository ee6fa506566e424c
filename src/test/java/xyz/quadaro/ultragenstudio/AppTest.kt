/*
 * Sets up each Robolectric test the same way: a MockWebServer on a free loopback port that
 * NetworkClient is pointed at, a fixed device id and external storage. Replies are served in the
 * order they were queued, so tests must queue them in the order the app calls, then click and use
 * waitUntil before reading requests.
 */
package xyz.quadaro.ultragenstudio

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** Shared set-up: a phone's device state, MockWebServer on 127.0.0.1 behind ultragen.server, the looper wait. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // NetworkClient reads this property on every request, so each app call, even one to an
        // absolute outside URL, lands on the mock server.
        System.setProperty("ultragen.server", server.url("/").toString())
        // LoginTest expects this value as the hwid that sign-in sends.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @After fun stopServer() {
        // Cleared before shutdown so that a later test never routes to a stopped server.
        System.clearProperty("ultragen.server")
        server.shutdown()
    }

    fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    fun signIn() = UserSession.saveUser(app, 7, "demo")

    fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** The next request that the app sent; fails rather than waits forever. */
    fun next(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request")

    fun sentJson() = JSONObject(next().body.readUtf8())

    /**
     * A missing folder makes listFiles return null, which becomes an empty list.
     */
    fun savedFiles(folder: String): List<File> =
        File(Environment.getExternalStorageDirectory(), "UltraGen Studio/$folder").listFiles()?.toList().orEmpty()

    /** Idles the main looper until [done], while the app's IO coroutines run. */
    fun waitUntil(done: () -> Boolean) {
        // Up to 400 rounds with a 50 ms sleep, about 20 seconds in all, before failing.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }
}
