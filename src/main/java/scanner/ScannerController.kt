package scanner

import android.graphics.Bitmap
import barcodeimpl.BarcodeDetectorImpl
import options.DetectionSpeed

/** What AnalyzerCallback needs to scan frames, and where results and errors go. */
class ScannerController(
    val barcodeDetector: BarcodeDetectorImpl?,
    val detectionSpeed: DetectionSpeed,
    val detectionTimeoutMs: Long,
    val convertToBitmap: Boolean,
    val resultCallback: (Map<String, Any?>, Bitmap?) -> Unit,
    val errorCallback: (Exception) -> Unit,
) {
    /**
     * Volatile, so a write from one thread is visible to reads on any other.
     */
    @Volatile
    var isBusy = false
}
