/*
 * Builds in-memory android.media.Image frames for the scanner tests. yuv draws ZXing QR codes into
 * one luma plane, jpeg draws one code into a bitmap and compresses it, and image wraps raw bytes
 * without checking them. FakeImage serves every frame with a single plane. Proxy is the ImageProxy
 * handed to the analyzer, and it records whether it was closed.
 */
package testing

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import app.capture.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Camera frames as the camera hands them in, holding QR codes drawn with ZXing's writer. */
object Frames {
    /**
     * Side of each drawn code, in pixels.
     */
    const val SIZE = 200

    /** A YUV_420_888 frame whose Y plane, with padded rows, holds one code a text, side by side. */
    fun yuv(vararg texts: String, lightOnDark: Boolean = false, stride: Int = SIZE * texts.size + 16): Image {
        // A byte of -1 is full luma, white, and 0 is black; lightOnDark swaps paper and ink.
        val (paper, ink) = if (lightOnDark) 0.toByte() to (-1).toByte() else (-1).toByte() to 0.toByte()
        val luma = ByteArray(stride * SIZE) { paper }
        texts.forEachIndexed { i, text ->
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
            // Code i fills its own 200-pixel column band. With stride 416, pixel (3, 2) of the
            // second code lands at 2 * 416 + 200 + 3 = 1035.
            for (y in 0 until SIZE) for (x in 0 until SIZE) if (code[x, y]) luma[y * stride + i * SIZE + x] = ink
        }
        // Width counts only the codes; the 16 default padding bytes of each row lie beyond it.
        return FakeImage(ImageFormat.YUV_420_888, SIZE * texts.size, SIZE, ByteBuffer.wrap(luma), stride)
    }

    /** A JPEG frame of [width] x [height] with the code in its top left corner. */
    fun jpeg(text: String, width: Int, height: Int): Image {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // -1 is opaque white, so everything outside the 200-pixel code stays white.
        bitmap.eraseColor(-1)
        for (y in 0 until SIZE) for (x in 0 until SIZE) if (code[x, y]) bitmap.setPixel(x, y, 0xFF000000.toInt())
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return FakeImage(ImageFormat.JPEG, width, height, ByteBuffer.wrap(out.toByteArray()), 0)
    }

    /**
     * Row stride equals width, and the array length is not checked against width * height.
     */
    fun image(format: Int, width: Int, height: Int, plane: ByteArray): Image =
        FakeImage(format, width, height, ByteBuffer.wrap(plane), width)

    class Proxy(private val image: Image?, private val rotation: Int = 0) : ImageProxy {
        var closed = false

        override val delegate = ImageProxy.Delegate { image }
        override val imageInfo = ImageProxy.Info { rotation }

        override fun close() {
            closed = true
        }
    }

    private class FakeImage(
        private val format: Int,
        private val width: Int,
        private val height: Int,
        private val data: ByteBuffer,
        private val stride: Int,
    ) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = data
        }

        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }
}
