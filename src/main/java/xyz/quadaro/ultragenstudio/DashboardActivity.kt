/*
 * Shows the signed-in user's name and opens either the logout flow or one of the three generation
 * screens. On Android 11 and later it sends the user to the system settings screen for all-files
 * access when that access is not granted. onCreate asks for storage access before it checks the
 * session. It closes the activity when no user is stored.
 */
package xyz.quadaro.ultragenstudio

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import xyz.quadaro.ultragenstudio.databinding.ActivityDashboardBinding

class DashboardActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDashboardBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); binding = ActivityDashboardBinding.inflate(layoutInflater); setContentView(binding.root); checkStoragePermission()
        // A null user means there is no saved session, so the activity just finishes instead of
        // opening the login screen.
        val user = UserSession.getUser(this); if (user == null) { finish(); return }
        // The second element of the stored user is shown as the name.
        binding.tvUser.text = "User: ${user.second}"
        // The session is cleared before LoginActivity starts. This order matters because
        // LoginActivity jumps straight back here when a user is still stored.
        binding.btnLogout.setOnClickListener { UserSession.logout(this); startActivity(Intent(this, LoginActivity::class.java)); finish() }
        binding.btnTextToVideo.setOnClickListener { startActivity(Intent(this, TextToVideoActivity::class.java)) }
        binding.btnTextToImage.setOnClickListener { startActivity(Intent(this, TextToImageActivity::class.java)) }
        binding.btnImageToVideo.setOnClickListener { startActivity(Intent(this, ImageToVideoActivity::class.java)) }
    }
    private fun checkStoragePermission() {
        // Below Android 11 nothing is requested, because isExternalStorageManager only exists from
        // that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                    startActivityForResult(intent, 2296)
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    startActivityForResult(intent, 2296)
                }
            }
        }
    }
}
