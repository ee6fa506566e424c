/*
 * Takes a username and password and posts them as JSON, together with the device's hardware id, to
 * the login endpoint. On success it stores the returned user id and name, then opens the
 * dashboard. The request runs in an IO coroutine, and every UI change switches back to the main
 * dispatcher. The login button stays disabled while a request is in flight. An activity that
 * already has a stored user skips straight to the dashboard.
 */
package xyz.quadaro.ultragenstudio

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import xyz.quadaro.ultragenstudio.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityLoginBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before the binding is inflated, so binding is never touched on this path.
        if (UserSession.getUser(this) != null) { startActivity(Intent(this, DashboardActivity::class.java)); finish(); return }
        binding = ActivityLoginBinding.inflate(layoutInflater); setContentView(binding.root)
        binding.btnLogin.setOnClickListener {
            val u = binding.etUsername.text.toString().trim()
            val p = binding.etPassword.text.toString().trim()
            // Both fields are trimmed first, so input made only of spaces counts as empty.
            if(u.isNotEmpty() && p.isNotEmpty()) login(u,p) else Toast.makeText(this, "Fill all fields", Toast.LENGTH_SHORT).show()
        }
    }
    private fun login(u:String, p:String) {
        // Disabling the button stops repeat taps from sending duplicate requests. Every failure
        // branch below enables it again.
        binding.btnLogin.isEnabled = false
        val hwid = UserSession.getHWID(this)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject(); json.put("username", u); json.put("password", p); json.put("hwid", hwid)
                val body = json.toString().toRequestBody(AppConfig.JSON_MEDIA_TYPE)
                val request = Request.Builder().url("${AppConfig.BASE_URL}/login").post(body).build()
                val response = NetworkClient.client.newCall(request).execute()
                // The body is read here on the IO thread because string() does blocking reads, and
                // a body can only be consumed once.
                val respStr = response.body?.string()
                withContext(Dispatchers.Main) {
                    if(response.isSuccessful && respStr != null) {
                        // A 2xx response without a user_id field throws here. The exception leaves
                        // withContext and lands in the catch below.
                        val userId = JSONObject(respStr).getInt("user_id")
                        UserSession.saveUser(this@LoginActivity, userId, u)
                        startActivity(Intent(this@LoginActivity, DashboardActivity::class.java)); finish()
                    } else {
                        // The server's message field is shown. An error body that is not JSON
                        // throws, and the catch then shows the exception message instead.
                        binding.tvError.text = if(respStr != null) JSONObject(respStr).optString("message") else "Login failed"
                        binding.btnLogin.isEnabled = true
                    }
                }
            } catch (e: Exception) { withContext(Dispatchers.Main) { binding.tvError.text = "Error: ${e.message}"; binding.btnLogin.isEnabled = true } }
        }
    }
}
