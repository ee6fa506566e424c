// In the form that view binding generates for res/layout/activity_login.xml.
package xyz.quadaro.ultragenstudio.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import xyz.quadaro.ultragenstudio.R

/**
 * Holds the sign-in screen's two fields, button and error text, each found once at construction;
 * LoginTest reads tvError for the server's refusal message.
 */
class ActivityLoginBinding private constructor(val root: LinearLayout) {
    val etUsername: EditText = root.findViewById(R.id.etUsername)!!
    val etPassword: EditText = root.findViewById(R.id.etPassword)!!
    val btnLogin: Button = root.findViewById(R.id.btnLogin)!!
    val tvError: TextView = root.findViewById(R.id.tvError)!!

    companion object {
        /**
         * No parent is given, so the caller must set root as the content view; a root that is not
         * a LinearLayout fails the cast.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): ActivityLoginBinding =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false) as LinearLayout)
    }
}
