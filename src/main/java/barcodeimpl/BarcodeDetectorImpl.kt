/*
 * Decodes every barcode in a frame with ZXing and returns a Play services Task that is already
 * complete. Luminance comes from a bitmap's ARGB pixels, or else from the Y plane of a camera
 * image. ResultContinuation then turns the ZXing results into a map of raw values, format names
 * and the frame size.
 */
package barcodeimpl

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import visionimage.FrameImage

/** Reads every barcode in a frame with ZXing. */
class BarcodeDetectorImpl {
    /** Succeeds with the codes found, an empty list when there are none. */
    fun process(frame: FrameImage): Task<List<Result>> {
        // The source is completed before process returns, so the returned task is never pending.
        val source = TaskCompletionSource<List<Result>>()
        try {
            val bitmap = BinaryBitmap(HybridBinarizer(luminance(frame)))
            // NotFoundException means no code was found, which is a success with an empty list.
            // Any other exception reaches the outer catch and fails the task.
            val codes = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap).toList()
            } catch (e: NotFoundException) {
                emptyList()
            }
            source.setResult(codes)
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    private fun luminance(frame: FrameImage): LuminanceSource {
        // A bitmap takes precedence. The image is used only when there is no bitmap, and a frame
        // with neither throws inside the try, which fails the task.
        val bitmap = frame.bitmap
        if (bitmap != null) {
            val pixels = IntArray(frame.width * frame.height)
            // frame.width serves as both the stride and the row length. The bitmap constructor of
            // FrameImage takes the width and height from the bitmap itself.
            bitmap.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            return RGBLuminanceSource(frame.width, frame.height, pixels)
        }
        val plane = frame.image!!.planes[0]
        val buffer = plane.buffer.duplicate()
        buffer.rewind()
        val luma = ByteArray(buffer.remaining())
        buffer.get(luma)
        // dataWidth is rowStride, so row padding is skipped: with width 640 and rowStride 704, row
        // r starts at offset r * 704. The crop begins at 0,0 and spans the frame's size, and false
        // means the image is not mirrored.
        return PlanarYUVLuminanceSource(luma, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
    }
}

/** Turns the codes found into the scan result: each code's raw value and format, and the frame's size. */
class ResultContinuation(
    val detector: BarcodeDetectorImpl,
    val width: Int,
    val height: Int,
) : SuccessContinuation<List<Result>, Map<String, Any?>> {
    override fun then(result: List<Result>): Task<Map<String, Any?>> {
        val scan = mapOf(
            "barcodes" to result.map { mapOf("rawValue" to it.text, "format" to it.barcodeFormat.name) },
            "width" to width,
            "height" to height,
        )
        // The continuation gives back an already-completed task holding the map.
        return TaskCompletionSource<Map<String, Any?>>().apply { setResult(scan) }.task
    }
}
