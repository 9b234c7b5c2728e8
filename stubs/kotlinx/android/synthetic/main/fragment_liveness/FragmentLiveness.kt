// Stand-in for the kotlin-android-extensions code generator's output for res/layout/fragment_liveness.xml
// (only the property the code uses); the plugin can't run in this build.
package kotlinx.android.synthetic.main.fragment_liveness

import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.LivenessView

/** The fragment view's livenessView; fails when the fragment has no view. */
val Fragment.livenessView: LivenessView
    get() = requireView().findViewById<LivenessView>(R.id.livenessView)!!
