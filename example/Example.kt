import app.capture.AnalyzerCallback
import barcodeimpl.BarcodeDetectorImpl
import options.DetectionSpeed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scanner.ScannerController
import testing.Frames

/** The camera's part: a YUV frame holding two QR codes goes to the scanner, which prints what it read. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun scan() {
        // UNRESTRICTED sends every frame to the detector. 250 is the detection timeout in
        // milliseconds, and false skips converting frames to bitmaps.
        val controller = ScannerController(
            BarcodeDetectorImpl(), DetectionSpeed.UNRESTRICTED, 250, false,
            { result, _ -> println("Scanned: $result") },
            { error -> println("Scan failed: $error") },
        )
        // The frame holds two QR codes, so the result callback gets a non-empty barcode list.
        AnalyzerCallback(controller, 1).analyze(Frames.Proxy(Frames.yuv("first code", "second code")))
    }
}
