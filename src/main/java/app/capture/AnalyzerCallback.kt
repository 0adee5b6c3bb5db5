/*
 * Runs each camera frame either through a wrapped analyzer or through a barcode scanning path. In
 * the scanning path the frame becomes a FrameImage, built either from a processed bitmap or from
 * the raw JPEG or YUV frame. That FrameImage goes to the controller's barcode detector, and the
 * results reach ScanCallback and ScanListener. In NORMAL detection speed the controller's isBusy
 * flag lets only one frame through at a time, and a ScannerRunnable is posted on the main looper
 * after detectionTimeoutMs.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import barcodeimpl.ResultContinuation
import bitmaps.BitmapTools
import callbacks.ScanCallback
import callbacks.ScanListener
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.mlkit_vision_common.zzms
import com.google.android.gms.internal.mlkit_vision_common.zzmu
import kotlin.jvm.internal.Ref
import options.DetectionSpeed
import scanner.ScannerController
import tasks.ScannerRunnable
import visionimage.FrameImage

/**
 * kind chooses the path: 0 treats target as an ImageAnalyzer, and any other value treats target as
 * a ScannerController.
 */
class AnalyzerCallback(
    val target: Any?,
    val kind: Int
) : ImageAnalyzer {

    override fun analyze(image: ImageProxy) {
        when (kind) {
            0 -> {
                (target as ImageAnalyzer).analyze(image)
            }
            else -> {
                run {
                    // With no underlying media image the frame is not processed.
                    val mlKitImage = image.delegate.getImage() ?: return
                    val controller = target as ScannerController

                    // In NORMAL mode only one frame is processed at a time.
                    if (controller.detectionSpeed == DetectionSpeed.NORMAL && controller.isBusy) {
                        // A dropped frame is closed right away so the camera can deliver later
                        // frames.
                        image.close()
                        return
                    } else if (controller.detectionSpeed == DetectionSpeed.NORMAL) {
                        controller.isBusy = true
                    }

                    // The ref holds the processed bitmap only in the convertToBitmap path and
                    // stays null otherwise; it is passed to ScanCallback so the success path can
                    // reach it.
                    val bitmap = Ref.ObjectRef<Bitmap?>()

                    val inputImage = if (controller.convertToBitmap) {
                        // The intermediate bitmap is recycled once BitmapTools.process has
                        // produced the bitmap kept in the ref; the rotation is passed to
                        // FrameImage instead of being applied here.
                        val decodeBitmap = CameraUtils.imageToBitmap(image)
                        bitmap.element = BitmapTools.process(decodeBitmap)
                        decodeBitmap.recycle()
                        FrameImage.fromBitmap(bitmap.element!!, image.imageInfo.getRotationDegrees())
                    } else {
                        val rotationDegrees = image.imageInfo.getRotationDegrees()
                        val elapsedMs = SystemClock.elapsedRealtime()

                        FrameImage.checkRotation(rotationDegrees)

                        // Only JPEG and YUV_420_888 frames pass; any other format fails here.
                        Preconditions.checkArgument(mlKitImage.getFormat() == ImageFormat.JPEG || mlKitImage.getFormat() == ImageFormat.YUV_420_888, "Only JPEG and YUV_420_888 are supported now")
                        val planes = mlKitImage.getPlanes()

                        val planesLength: Int
                        val inputImage: FrameImage
                        if (mlKitImage.getFormat() == ImageFormat.JPEG) {
                            planesLength = mlKitImage.getPlanes()[0].getBuffer().limit()
                            Preconditions.checkArgument(mlKitImage.getFormat() == ImageFormat.JPEG, "Only JPEG is supported now")
                            val jpegPlanes = mlKitImage.getPlanes()
                            if (jpegPlanes == null || jpegPlanes.size != 1) {
                                throw IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane")
                            }
                            val buffer = jpegPlanes[0].getBuffer()
                            buffer.rewind()
                            val remaining = buffer.remaining()
                            val bytes = ByteArray(remaining)
                            buffer.get(bytes)
                            val decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining)
                            val width = decoded.getWidth()
                            val height = decoded.getHeight()
                            // The JPEG is rotated into its final orientation, so the FrameImage
                            // gets rotation 0; for example a 640x480 JPEG at 90 degrees becomes a
                            // 480x640 bitmap.
                            val rotated = if (rotationDegrees == 0) {
                                Bitmap.createBitmap(decoded, 0, 0, width, height)
                            } else {
                                val matrix = Matrix()
                                matrix.postRotate(rotationDegrees.toFloat())
                                Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true)
                            }
                            inputImage = FrameImage(rotated, 0)
                        } else {
                            // Each non-null plane buffer is rewound so the FrameImage reads the
                            // YUV data from position zero.
                            for (plane in planes) {
                                if (plane.getBuffer() != null) {
                                    plane.getBuffer().rewind()
                                }
                            }
                            inputImage = FrameImage(mlKitImage, mlKitImage.getWidth(), mlKitImage.getHeight(), rotationDegrees)
                            // For YUV the logged size is the first plane's limit times 3/2; a
                            // limit of 307200 gives 460800.
                            planesLength = mlKitImage.getPlanes()[0].getBuffer().limit() * 3 / 2
                        }

                        val format = mlKitImage.getFormat()
                        val height = mlKitImage.getHeight()
                        val width = mlKitImage.getWidth()
                        // Passes format, the constant 5, the start time, height, width, byte
                        // length and rotation to zzmu.zza under the "vision-common" key.
                        zzmu.zza(zzms.zzb("vision-common"), format, 5, elapsedMs, height, width, planesLength, rotationDegrees)
                        inputImage
                    }

                    val detector = controller.barcodeDetector
                    if (detector != null) {
                        // The chain runs ResultContinuation with the frame's size on the detector
                        // output. On success it hands the controller, image, frame and bitmap ref
                        // to ScanCallback. Failure closes the image and passes to ScanListener
                        // kind 3.
                        detector.process(inputImage)
                            .onSuccessTask(ResultContinuation(detector, inputImage.width, inputImage.height))
                            .addOnSuccessListener(ScanListener(ScanCallback(controller, image, inputImage, bitmap, 1), 2))
                            .addOnFailureListener { image.close() }
                            .addOnFailureListener(ScanListener(controller, 3))
                    }

                    if (controller.detectionSpeed == DetectionSpeed.NORMAL) {
                        // Posted on every NORMAL-mode frame, whether or not a detector was
                        // present.
                        Handler(Looper.getMainLooper()).postDelayed(ScannerRunnable(controller, 4), controller.detectionTimeoutMs)
                    }
                }
            }
        }
    }
}
