/*
 * Downloads and decodes an image on a small thread pool and posts the bitmap to the main thread,
 * where views may be touched.
 */
package online.drasavel.sdk.utils

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads an image url into an ImageView off the main thread.
 */
object ImageLoader {
    /**
     * Two threads: a third load waits in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadImage(url: String, imageView: ImageView) {
        if (url.isEmpty()) return
        executor.execute {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                mainHandler.post { imageView.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                // Any failure is logged and leaves the image view as it was.
                Log.e(ConstantSDK.LOG_TAG_ERROR, "loadImage: ${e.message}")
            }
        }
    }
}
