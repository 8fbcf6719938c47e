package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Reads an image file of the app's image directory. */
object ImageLoader {
    /** Throws when the file is missing or is no image. */
    fun getImage(path: String): Bitmap =
        BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("No image at $path")
}
