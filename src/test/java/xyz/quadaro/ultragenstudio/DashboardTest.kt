/*
 * Checks the dashboard and sign-out: each test signs in first, builds the activity through
 * Robolectric's full lifecycle, then reads which activity a button click started or which settings
 * screen was requested at launch.
 */
package xyz.quadaro.ultragenstudio

import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppTest() {
    /**
     * Returns the class name of the next activity started after the click, or null when none was
     * started.
     */
    private fun startedBy(activity: Activity, button: Int): String? {
        activity.view<Button>(button).performClick()
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test fun showsUserAndOpensEachTool() {
        signIn()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        assertEquals("User: demo", dashboard.view<TextView>(R.id.tvUser).text.toString())
        assertEquals(TextToImageActivity::class.java.name, startedBy(dashboard, R.id.btnTextToImage))
        assertEquals(TextToVideoActivity::class.java.name, startedBy(dashboard, R.id.btnTextToVideo))
        assertEquals(ImageToVideoActivity::class.java.name, startedBy(dashboard, R.id.btnImageToVideo))
    }

    @Test fun asksForAllFilesAccessWhenNotGranted() {
        signIn()
        // MODE_ERRORED denies all-files access, so creating the dashboard should request the
        // system permission screen.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        val request = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        // The data URI must name this app's own package.
        assertEquals("package:xyz.quadaro.ultragenstudio", request.intent.dataString)
    }

    @Test fun signOutClearsSessionAndOpensLogin() {
        for (screen in listOf(DashboardActivity::class.java, TextToImageActivity::class.java)) {
            // Signs in on every pass, since the previous pass's logout cleared the session.
            signIn()
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertEquals(LoginActivity::class.java.name, startedBy(activity, R.id.btnLogout))
            // Sign-out must clear the stored user, not only navigate to the login screen.
            assertEquals(null, UserSession.getUser(app))
        }
    }
}
