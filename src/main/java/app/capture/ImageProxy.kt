package app.capture

import android.media.Image

/** A camera frame, handed in by the camera. */
interface ImageProxy {
    val delegate: Delegate
    val imageInfo: Info

    fun close()

    fun interface Delegate {
        // Null when the proxy holds no image. CameraUtils throws then.
        fun getImage(): Image?
    }

    fun interface Info {
        fun getRotationDegrees(): Int
    }
}

fun interface ImageAnalyzer {
    fun analyze(image: ImageProxy)
}
