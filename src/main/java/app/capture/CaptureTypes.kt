/*
 * Gathers the capture layer's small types: marker events, single-method callbacks, CaptureError
 * with its integer code, a main-thread guard, a WebViewError factory and an executor over an
 * ExecutorService. ProcessingPipeline owns one Processor, and that Processor owns one State, whose
 * untyped pending lists and counter share one lock object.
 */
package app.capture

import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class ResultEvent

class StateEvent

class OutputSpec

fun interface OutputListener {
    fun accept(spec: OutputSpec)
}

fun interface Releasable {
    fun release()
}

fun interface CapturedImage {
    fun close()
}

/** The error a capture request fails with. */
class CaptureError(val code: Int, message: String?, cause: Throwable?) : Exception(message, cause)

object ThreadChecks {
    fun checkMainThread() {
        // check throws IllegalStateException with this message on any thread but the main
        // looper's.
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }
}

object ErrorFactory {
    /**
     * The string code is passed to WebViewError unchanged.
     */
    fun create(code: String, message: String?, details: Any?) = webview.WebViewError(code, message, details)
}

/** An Executor over [service]; [lock] guards its shutdown. */
class ShutdownableExecutor(val service: ExecutorService) : Executor {
    val lock = Any()

    override fun execute(command: Runnable) = service.execute(command)
}

/**
 * handlerThread may be null, and executor is any Executor.
 */
class ProcessingPipeline(val handlerThread: HandlerThread?, val executor: Executor) {
    val processor = Processor()

    class Processor {
        val state = State()
        val requestQueue = mutableListOf<Any?>()
    }

    class State {
        val lock = Any()
        val pendingCaptures = mutableListOf<Any?>()
        val pendingResults = mutableListOf<Any?>()
        val pendingImages = mutableListOf<Any?>()
        val pendingRequests = mutableListOf<Any?>()
        /**
         * The counter is kept apart from the lists, so emptying them does not reset it.
         */
        var pendingCount = 0
    }
}
