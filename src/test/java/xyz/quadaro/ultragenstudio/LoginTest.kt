/*
 * Covers sign-in: the form is filled and submitted through the real views, the mock server answers
 * the login call, and the tests check the JSON sent, the stored session and where the app
 * navigates. A stored session skips the form entirely.
 */
package xyz.quadaro.ultragenstudio

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.view<EditText>(R.id.etUsername).setText(username)
        activity.view<EditText>(R.id.etPassword).setText(password)
        activity.view<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test fun signInSendsCredentialsStoresSessionAndOpensDashboard() {
        reply("""{"success":true,"user_id":7}""")
        // Spaces around the username are expected to be trimmed before sending.
        val activity = login(" demo ", "secret")
        // Finishing marks success, since the activity closes after opening the dashboard.
        waitUntil { activity.isFinishing }

        val request = next()
        assertEquals("POST /login HTTP/1.1", request.requestLine)
        val body = JSONObject(request.body.readUtf8())
        // hwid comes from the ANDROID_ID set in AppTest.
        assertEquals(listOf("demo", "secret", "device-42"), listOf("username", "password", "hwid").map(body::getString))
        assertEquals(Pair(7, "demo"), UserSession.getUser(app))
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun emptyFieldToastsAndSendsNothing() {
        // A whitespace-only password counts as empty.
        login("demo", " ")
        assertEquals("Fill all fields", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test fun refusedSignInShowsServerMessageAndGivesButtonBack() {
        // A 401 carrying a message; the screen must show that message word for word.
        reply("""{"success":false,"message":"Invalid username or password"}""", 401)
        val activity = login("demo", "wrong")
        val button = activity.view<Button>(R.id.btnLogin)
        waitUntil { button.isEnabled }

        assertEquals("Invalid username or password", activity.view<TextView>(R.id.tvError).text.toString())
        assertEquals(null, UserSession.getUser(app))
    }

    @Test fun storedSessionGoesStraightToDashboard() {
        signIn()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // setup alone must finish the activity, with no click, once a session is stored.
        assertTrue(activity.isFinishing)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
