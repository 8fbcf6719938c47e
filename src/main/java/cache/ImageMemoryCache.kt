/*
 * Keeps bitmaps in an LruCache whose size is counted in kilobytes, with the sizing rule in the
 * class comment above.
 */
package cache

import android.graphics.Bitmap
import android.util.LruCache

/** Downloaded images kept in memory by key, up to an eighth of the app's heap; the least recently used go first. */
object ImageMemoryCache {
    /**
     * The limit is in kilobytes: for example, a 256 MB heap gives 262144 KB, divided by 8 to 32768
     * KB.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // Must use the same unit as the limit, so each bitmap's byte count is converted to
        // kilobytes.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * Uses get, so checking for an image also marks it as recently used.
     */
    fun hasImage(key: String): Boolean = cache.get(key) != null

    fun getImage(key: String): Bitmap? = cache.get(key)

    fun putImage(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
