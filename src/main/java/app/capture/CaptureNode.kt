package app.capture

/** Passes images and failures to the consumers it is given; [currentRequest] is the pending request, if any. */
class CaptureNode(private val images: (ImageProxy) -> Unit, private val failures: (RequestError) -> Unit) {
    /**
     * Null when no request is pending. Failures then have no request to report against.
     */
    var currentRequest: ProcessingRequest? = null

    /**
     * Every image goes straight to the image consumer, unfiltered.
     */
    fun onImageProxyAvailable(image: ImageProxy) = images(image)

    fun sendCaptureError(error: RequestError) = failures(error)
}
