package app.capture

/** An image reader, handed in by the camera. */
fun interface ImageReaderProxy {
    /**
     * Null when no image is ready.
     */
    fun acquireLatestImage(): ImageProxy?
}

/** Told when a reader has an image ready. */
fun interface OnImageAvailableListener {
    /**
     * The reader is passed in, so the listener pulls the image itself.
     */
    fun onImageAvailable(reader: ImageReaderProxy)
}
