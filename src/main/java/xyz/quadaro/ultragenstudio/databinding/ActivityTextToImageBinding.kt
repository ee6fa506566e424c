// In the form that view binding generates for res/layout/activity_text_to_image.xml.
package xyz.quadaro.ultragenstudio.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import xyz.quadaro.ultragenstudio.R

/**
 * Holds the text-to-image screen; unlike the text-to-video binding it adds spinnerModel, and
 * TextToImageTest selects positions in both spinners by index.
 */
class ActivityTextToImageBinding private constructor(val root: ScrollView) {
    val tvUser: TextView = root.findViewById(R.id.tvUser)!!
    val btnLogout: Button = root.findViewById(R.id.btnLogout)!!
    val etPrompt: EditText = root.findViewById(R.id.etPrompt)!!
    /**
     * etCount is plain text; TextToImageTest expects values outside 1 to 4 to be refused with a
     * toast.
     */
    val etCount: EditText = root.findViewById(R.id.etCount)!!
    val spinnerRatio: Spinner = root.findViewById(R.id.spinnerRatio)!!
    val spinnerModel: Spinner = root.findViewById(R.id.spinnerModel)!!
    val btnGenerate: Button = root.findViewById(R.id.btnGenerate)!!
    /**
     * The tests expect progressBar to end GONE once a run finishes.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val tvLogs: TextView = root.findViewById(R.id.tvLogs)!!

    companion object {
        /**
         * Inflated detached; the cast needs a ScrollView root.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): ActivityTextToImageBinding =
            ActivityTextToImageBinding(inflater.inflate(R.layout.activity_text_to_image, null, false) as ScrollView)
    }
}
