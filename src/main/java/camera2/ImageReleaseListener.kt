/*
 * A single-method callback that is handed an ImageWriter.
 */
package camera2

import android.media.ImageWriter

fun interface ImageReleaseListener {
    fun onImageReleased(writer: ImageWriter)
}
