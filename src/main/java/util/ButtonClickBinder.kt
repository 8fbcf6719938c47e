package util

import android.app.Activity
import android.view.View

/**
 * The one click binder of the app's buttons: a click runs the action only while the activity is
 * there and not finishing.
 */
fun View.setOnClickAction(activity: Activity?, action: (View) -> Unit) {
    setOnClickListener {
        if (activity != null && !activity.isFinishing) action(it)
    }
}
