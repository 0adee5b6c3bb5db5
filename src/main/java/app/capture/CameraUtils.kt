/*
 * Turns a camera frame into an ARGB_8888 bitmap, reading plane 0 only, and gives an executor that
 * posts each task to the main looper through a new Handler.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object CameraUtils {
    /** The frame as a bitmap: JPEG decoded from its plane, YUV_420_888 as grey from its Y plane. */
    fun imageToBitmap(image: ImageProxy): Bitmap {
        // Throws NullPointerException if the delegate has no Image.
        val frame = image.delegate.getImage()!!
        val plane = frame.planes[0]
        // The duplicate has its own position, so rewinding and reading here leave the plane
        // buffer's position as it was.
        val buffer = plane.buffer.duplicate()
        buffer.rewind()
        when (frame.format) {
            ImageFormat.JPEG -> {
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            ImageFormat.YUV_420_888 -> {
                val pixels = IntArray(frame.width * frame.height) {
                    // Row is it / width and column is it % width, with rows stepped by rowStride
                    // so that row padding is skipped: width 4, rowStride 8, pixel 5 reads offset
                    // 9. Masking gives 0..255, and multiplying by 0x010101 copies that into red,
                    // green and blue under opaque alpha, so 0x80 becomes 0xFF808080.
                    val luma = buffer.get(it / frame.width * plane.rowStride + it % frame.width).toInt() and 0xFF
                    (0xFF shl 24) or (luma * 0x010101)
                }
                return Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
            }
            else -> throw IllegalArgumentException("Unsupported image format: ${frame.format}")
        }
    }

    /** Runs its tasks on the main thread. */
    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
