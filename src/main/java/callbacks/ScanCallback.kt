package callbacks

import android.graphics.Bitmap
import app.capture.ImageProxy
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.jvm.internal.Ref
import scanner.ScannerController
import visionimage.FrameImage

/** Takes a frame's scan result: closes the frame and reports the codes, if any were read. */
class ScanCallback(
    val controller: ScannerController,
    val image: ImageProxy,
    val inputImage: FrameImage,
    val bitmap: Ref.ObjectRef<Bitmap?>,
    val kind: Int,
) : OnSuccessListener<Map<String, Any?>> {
    override fun onSuccess(result: Map<String, Any?>) {
        // The frame is closed on every success, before any result is reported.
        image.close()
        // Results with no codes are dropped, so resultCallback only ever sees frames with at least
        // one code.
        if ((result["barcodes"] as List<*>).isNotEmpty()) {
            controller.resultCallback(result, bitmap.element)
        }
    }
}

/** What a saved picture leaves behind. */
class SavedOutput
