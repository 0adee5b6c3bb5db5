package takepicture

import app.capture.CaptureError
import concurrent.Completer
import flutterbridge.Replies
import flutterbridge.Reply
import java.io.File
import java.util.concurrent.Executor

/** Where a picture goes: the output [primary] file, or null, and the Dart call's [secondary] reply. */
class PictureCallback(val primary: File?, val secondary: Reply) {
    /**
     * Capture errors reach the Dart reply as errors, never as a value.
     */
    fun onCaptureError(error: CaptureError) = Replies.sendError(error, secondary)
}

class CallbackDispatcher(val executor: Executor, val callback: PictureCallback?)

class PictureRequest(val dispatcher: CallbackDispatcher) {
    /**
     * When set, later results only close the image, and the reply is never answered.
     */
    var aborted = false

    /** Done once the image is captured. */
    val completion = Completer()

    /**
     * Only markDone sets it, and only to true.
     */
    var isDone = false
        private set

    fun markDone() {
        isDone = true
    }
}

class CaptureCallbacks(val request: PictureRequest)

class RequestTracker {
    val requests = mutableListOf<PictureRequest>()
}

/** Answers the callback's reply with the image (kind 0) or the bitmap (kind 1). */
class DeliveryTask(val dispatcher: CallbackDispatcher, val payload: Any, val kind: Int) : Runnable {
    /**
     * Throws NullPointerException when the dispatcher has no callback.
     */
    override fun run() = Replies.sendSuccess(payload, dispatcher.callback!!.secondary)
}
