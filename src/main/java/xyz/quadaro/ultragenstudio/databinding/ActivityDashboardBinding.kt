// In the form that view binding generates for res/layout/activity_dashboard.xml.
package xyz.quadaro.ultragenstudio.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import xyz.quadaro.ultragenstudio.R

/**
 * Wraps the inflated dashboard layout; the private constructor leaves inflate as the only way to
 * build one, and every view is looked up once, right then.
 */
class ActivityDashboardBinding private constructor(val root: LinearLayout) {
    /**
     * A missing id throws here through !!, at construction rather than at first use.
     */
    val tvUser: TextView = root.findViewById(R.id.tvUser)!!
    val btnLogout: Button = root.findViewById(R.id.btnLogout)!!
    val btnTextToImage: Button = root.findViewById(R.id.btnTextToImage)!!
    val btnTextToVideo: Button = root.findViewById(R.id.btnTextToVideo)!!
    val btnImageToVideo: Button = root.findViewById(R.id.btnImageToVideo)!!

    companion object {
        /**
         * Inflates with no parent and unattached, so the caller must show root itself; a layout
         * whose root is not a LinearLayout fails the cast.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): ActivityDashboardBinding =
            ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null, false) as LinearLayout)
    }
}
