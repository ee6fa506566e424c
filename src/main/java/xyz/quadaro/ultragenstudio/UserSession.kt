/*
 * Keeps the logged-in user's id and name in private shared preferences, returns them as a pair,
 * clears them on logout and reads the device's Android ID.
 */
package xyz.quadaro.ultragenstudio

import android.content.Context
import android.provider.Settings

object UserSession {
    private const val PREF_NAME = "UltraGenPrefs"

    fun saveUser(context: Context, userId: Int, username: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putInt("USER_ID", userId).putString("USERNAME", username).apply()
    }

    fun getUser(context: Context): Pair<Int, String>? {
        val p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val id = p.getInt("USER_ID", -1)
        val name = p.getString("USERNAME", null)
        // Both values must be present; a missing name or the -1 default id returns null.
        return if (id != -1 && name != null) Pair(id, name) else null
    }

    fun logout(context: Context) {
        // clear removes every key in this preferences file, not only the two user keys.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun getHWID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
