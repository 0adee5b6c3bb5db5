package J

import app.capture.ImageProxy

/** An image reader, handed in by the camera. */
fun interface r0_2 {
    fun acquireLatestImage(): ImageProxy?
}

/** Told when a reader has an image ready. */
fun interface q0 {
    fun c(reader: r0_2)
}
