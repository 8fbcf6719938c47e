package util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue

/** Sizes of the screen and dp conversions. */
object Dimens {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** With no context, the system's display metrics are used. */
    fun dpToPx(context: Context?, dp: Float): Int {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    fun dpToPx(dp: Float): Int = dpToPx(null, dp)

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** Width and height of the activity's display in pixels. */
    fun getDisplaySize(activity: Activity): Pair<Float, Float> {
        val metrics = activity.resources.displayMetrics
        return Pair(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
    }

    /** Runs the block on the main thread after the current work. */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}
