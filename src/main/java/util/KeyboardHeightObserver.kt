package util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the activity's visible frame and reports the soft keyboard's height: the part of the
 * window's root that the visible frame no longer covers.
 */
class KeyboardHeightObserver(private val activity: Activity) {
    private var listener: KeyboardHeightListener? = null
    private var lastHeight = 0

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = activity.window.decorView
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        val height = (root.rootView.height - frame.bottom).coerceAtLeast(0)
        if (height != lastHeight) {
            val wasShown = lastHeight > 0
            lastHeight = height
            listener?.onKeyboardHeightChanged(height, activity.resources.configuration.orientation)
            if (wasShown != height > 0) listener?.onKeyboardVisibilityChanged(height > 0)
        }
    }

    fun setKeyboardHeightListener(listener: KeyboardHeightListener?) {
        this.listener = listener
        if (listener == null) activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    fun start() {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(height: Int, orientation: Int)

        fun onKeyboardVisibilityChanged(isVisible: Boolean)
    }
}
