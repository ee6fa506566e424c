package xyz.quadaro.ultragenstudio

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppTest() {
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

    @Test fun signOutClearsSessionAndOpensLogin() {
        for (screen in listOf(DashboardActivity::class.java, TextToImageActivity::class.java)) {
            signIn()
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertEquals(LoginActivity::class.java.name, startedBy(activity, R.id.btnLogout))
            assertEquals(null, UserSession.getUser(app))
        }
    }
}
