/*
 * Feeds synthetic camera frames from Frames through AnalyzerCallback into a ScannerController.
 * Each test checks the barcode results, the reported errors and whether each frame was closed. The
 * controller's two callbacks fill results and errors, so tests assert on those lists after
 * scanning. Throttling is checked by advancing Robolectric's main looper clock.
 */
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import app.capture.AnalyzerCallback
import app.capture.ImageAnalyzer
import app.capture.ImageProxy
import barcodeimpl.BarcodeDetectorImpl
import options.DetectionSpeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import scanner.ScannerController
import testing.Frames
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val results = mutableListOf<Pair<Map<String, Any?>, Bitmap?>>()
    private val errors = mutableListOf<Exception>()

    /**
     * The 500 matches the 500 ms of main looper time the speed test waits out before its next
     * frame is read.
     */
    private fun controller(
        speed: DetectionSpeed = DetectionSpeed.UNRESTRICTED,
        convert: Boolean = false,
        detector: BarcodeDetectorImpl? = BarcodeDetectorImpl(),
    ) = ScannerController(detector, speed, 500, convert, { result, bitmap -> results += result to bitmap }, { errors += it })

    /**
     * Returns the proxy so tests can check whether it was closed.
     */
    private fun scan(controller: ScannerController, image: android.media.Image?, rotation: Int = 0) =
        Frames.Proxy(image, rotation).also { AnalyzerCallback(controller, 1).analyze(it) }

    /**
     * For each reported result, the rawValue of each barcode in the order listed.
     */
    private fun values() = results.map { (result, _) -> (result["barcodes"] as List<*>).map { (it as Map<*, *>)["rawValue"] } }

    @Test
    fun kindZeroHandsTheFrameToTheAnalyzer() {
        val seen = mutableListOf<ImageProxy>()
        val frame = Frames.Proxy(null)
        // Kind 0 passes the frame on untouched; a null image is fine, since the lambda never reads
        // it.
        AnalyzerCallback(ImageAnalyzer { seen += it }, 0).analyze(frame)
        assertEquals(listOf(frame), seen)
    }

    @Test
    fun yuvFrameReportsEveryCodeAndIsClosed() {
        val frame = scan(controller(), Frames.yuv("left", "right"), rotation = 90)
        // Compared as a set, so the order of the two codes does not matter.
        assertEquals(setOf("left", "right"), values().single().toSet())
        assertEquals("QR_CODE", ((results[0].first["barcodes"] as List<*>)[0] as Map<*, *>)["format"])
        assertTrue(frame.closed)
    }

    @Test
    fun jpegFrameIsDecodedAndRotated() {
        scan(controller(), Frames.jpeg("jpeg", 300, 240), rotation = 90)
        assertEquals(listOf(listOf("jpeg")), values())
        // A rotation of 90 swaps the reported size: the 300 x 240 frame comes back 240 wide and
        // 300 high.
        assertEquals(listOf(240, 300), listOf(results[0].first["width"], results[0].first["height"]))
    }

    @Test
    fun convertedFrameIsInvertedSoLightOnDarkCodesRead() {
        scan(controller(convert = true), Frames.yuv("inverted", lightOnDark = true))
        assertEquals(listOf(listOf("inverted")), values())
        // The corner, dark paper in the frame, is white in the returned bitmap, so that bitmap is
        // the inverted one.
        assertEquals(Color.WHITE, results[0].second!!.getPixel(0, 0))
    }

    @Test
    fun normalSpeedSkipsFramesUntilTheTimeoutPassesAndUnrestrictedReadsEach() {
        val normal = controller(DetectionSpeed.NORMAL)
        scan(normal, Frames.yuv("first"))
        val skipped = scan(normal, Frames.yuv("skipped"))
        // Advances the main looper clock 500 ms, so the next frame is read again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        scan(normal, Frames.yuv("after"))
        assertTrue(skipped.closed)
        assertEquals(listOf(listOf("first"), listOf("after")), values())

        results.clear()
        val unrestricted = controller()
        scan(unrestricted, Frames.yuv("one"))
        scan(unrestricted, Frames.yuv("two"))
        assertEquals(listOf(listOf("one"), listOf("two")), values())
    }

    @Test
    fun frameWithoutCodeIsClosedUnreported() {
        // Bytes of -1 make an all-white luma plane with no code in it.
        val frame = scan(controller(), Frames.image(ImageFormat.YUV_420_888, 64, 64, ByteArray(64 * 64) { -1 }))
        assertTrue(frame.closed)
        assertTrue(results.isEmpty())
    }

    @Test
    fun badFramesFail() {
        // An unsupported format is thrown out of analyze rather than passed to the error callback.
        val format = assertThrows(IllegalArgumentException::class.java) { scan(controller(), Frames.image(1, 8, 8, ByteArray(64))) }
        assertEquals("Only JPEG and YUV_420_888 are supported now", format.message)
        assertThrows(IllegalArgumentException::class.java) { scan(controller(), Frames.yuv("tilted"), rotation = 45) }

        // A 64 x 64 frame needs 4096 luma bytes but has 100. The resulting
        // IndexOutOfBoundsException goes to the error callback, and the frame is still closed.
        val short = scan(controller(), Frames.image(ImageFormat.YUV_420_888, 64, 64, ByteArray(100)))
        assertTrue(errors.single() is IndexOutOfBoundsException)
        assertTrue(short.closed)
        assertTrue(results.isEmpty())
    }

    @Test
    fun frameIsLeftOpenWithoutImageOrDetector() {
        // Without an image, or without a detector, the frame is not closed.
        assertFalse(scan(controller(), null).closed)
        assertFalse(scan(controller(detector = null), Frames.yuv("unread")).closed)
        assertTrue(results.isEmpty())
    }
}
