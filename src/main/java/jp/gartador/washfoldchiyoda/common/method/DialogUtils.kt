/*
 * Small helpers for the screens: image scaling, one-button alerts, and QR-code id parsing. The QR
 * ids stamped so far are stored as one newline-separated string in PreferenceStore, and each new
 * id is appended to it.
 */
package jp.gartador.washfoldchiyoda.common.method

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import util.PreferenceStore

/** Dialogs, image resizing and the QR codes' ids. */
object DialogUtils {
    private const val STAMPED_IDS_KEY = "stamped_qrcode_ids"

    /**
     * Sizes are truncated by toInt, so 99.7 becomes 99; true asks for filtered, smoother scaling.
     */
    fun img_resize(bitmap: Bitmap, width: Number, height: Number): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), true)

    /** A dialog with one button that closes it. */
    fun showAlertDialog(activity: Activity, title: String, message: String, button: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button, null)
            .show()

    /**
     * The id of a stamp QR code: its "id" query parameter, or the whole text when it has none.
     * Each id is kept once stamped on this device, and a code already stamped gives "-1".
     */
    fun parseQrCodeId(activity: Activity, raw: String?): String {
        val text = raw.orEmpty().trim()
        // For example, text with "?id=12" gives "12"; an opaque URI makes getQueryParameter throw,
        // and runCatching then falls back to the whole text.
        val id = runCatching { Uri.parse(text).getQueryParameter("id") }.getOrNull() ?: text
        val store = PreferenceStore.getInstance(activity)
        // Empty lines are dropped, so a missing or blank stored value reads as no ids.
        val stamped = store.loadString(STAMPED_IDS_KEY).orEmpty().split("\n").filter { it.isNotEmpty() }
        // A repeated id returns "-1" and leaves the stored list unchanged.
        if (id in stamped) return "-1"
        // Each new id is appended, so the stored string grows with every new code.
        store.saveString(STAMPED_IDS_KEY, (stamped + id).joinToString("\n"))
        return id
    }
}
