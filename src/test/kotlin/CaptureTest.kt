/*
 * Drives DispatchTask, whose integer kind picks what it does with its two arguments, and
 * PigeonCallbackRouter, using the capture, camera-core and picture types. Each test sets up
 * inputs, runs kinds through run and checks the visible effects: collected values, emptied lists,
 * completed futures, recorded replies, thrown exceptions and log lines. Under Robolectric the test
 * thread is the main looper's thread, which the picture-result test relies on.
 */
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.ImageWriter
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import app.capture.CaptureError
import app.capture.CaptureNode
import app.capture.CapturedImage
import app.capture.DispatchTask
import app.capture.ImageProxy
import app.capture.OutputListener
import app.capture.OutputSpec
import app.capture.ProcessingRequest
import app.capture.ProcessingPipeline
import app.capture.Releasable
import app.capture.RequestError
import app.capture.ResultEvent
import app.capture.ShutdownableExecutor
import app.capture.StateEvent
import callbacks.SavedOutput
import camera2.ImageReleaseListener
import cameracore.CameraInternal
import cameracore.CameraRepository
import cameracore.DeferrableSurface
import cameracore.ImmediateValue
import cameracore.StateValue
import cameracore.ValueConsumer
import concurrent.Completer
import concurrent.SafeFuture
import futures.ProviderFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeon.dispatch.PigeonCallbackRouter
import provider.CameraProvider
import takepicture.CallbackDispatcher
import takepicture.CaptureCallbacks
import takepicture.PictureCallback
import takepicture.PictureRequest
import takepicture.RequestTracker
import testing.Frames
import testing.Recorder
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Each call builds a fresh DispatchTask and runs it on the calling thread, so its effects can
     * be checked as soon as run returns.
     */
    private fun run(kind: Int, first: Any?, second: Any?) = DispatchTask(kind, first, second).run()

    /**
     * JUnit makes a new test instance for each test, so these fields, including the request's
     * aborted flag and completion, start fresh every time.
     */
    private val reply = Recorder()
    private val file = File("photo.jpg")
    /**
     * The inline executor delivers on the calling thread, so replies are recorded before run
     * returns.
     */
    private val request = PictureRequest(CallbackDispatcher(Executor { it.run() }, PictureCallback(file, reply)))
    private val callbacks = CaptureCallbacks(request)

    @Test
    fun eventsSpecsAndWritersReachTheirListeners() {
        val seen = mutableListOf<Any?>()
        val event = ResultEvent()
        val state = StateEvent()
        val spec = OutputSpec()
        val writer = ImageWriter.newInstance(Surface(SurfaceTexture(0)), 1)
        // Kinds 0 and 3 take the value first and the consumer second, while kinds 4 and 27 take
        // them the other way round. The order of seen shows that each was delivered synchronously.
        run(0, event, ValueConsumer { seen += it })
        run(3, state, ValueConsumer { seen += it })
        run(4, OutputListener { seen += it }, spec)
        run(27, ImageReleaseListener { seen += it }, writer)
        assertEquals(listOf(event, state, spec, writer), seen)
    }

    @Test
    fun pipelineIsClearedAndStoppedBeforeItsCompleterCompletes() {
        // The thread is started so the test can see kind 1 stop it. join waits at most five
        // seconds.
        val thread = HandlerThread("pipeline").apply { start() }
        val service = Executors.newSingleThreadExecutor()
        val pipeline = ProcessingPipeline(thread, ShutdownableExecutor(service))
        val state = pipeline.processor.state
        val collections = listOf(state.pendingCaptures, state.pendingResults, state.pendingImages, state.pendingRequests, pipeline.processor.requestQueue)
        // Every pending list and the counter are made non-empty, so each assertion below shows
        // that one of them was cleared.
        collections.forEach { it += "pending" }
        state.pendingCount = 5
        val completer = Completer()
        run(1, pipeline, completer)
        thread.join(5000)
        assertTrue(collections.all { it.isEmpty() })
        assertEquals(0, state.pendingCount)
        // isShutdown shows only that shutdown was requested, not that queued tasks finished.
        assertTrue(service.isShutdown)
        assertFalse(thread.isAlive)
        assertTrue(completer.future.isDone)
    }

    @Test
    fun releasablesAreReleasedSkippingANullSecond() {
        val released = mutableListOf<String>()
        // Kind 2 releases its first argument and then its second, and it skips a null second
        // without throwing.
        run(2, Releasable { released += "a" }, Releasable { released += "b" })
        run(2, Releasable { released += "c" }, null)
        assertEquals(listOf("a", "b", "c"), released)
    }

    @Test
    fun providerIsRepliedOnceItsFutureCompletes() {
        val provider = CameraProvider()
        val future = ProviderFuture()
        // The future completes about 50 ms later on another thread, and the assertions follow
        // straight after. They therefore rely on kind 5 waiting for the future before it replies.
        Thread { Thread.sleep(50); future.complete(provider) }.start()
        run(5, future, reply)
        // A failed future reaches the reply as the ExecutionException that Future.get throws, not
        // as the IllegalStateException itself.
        run(5, ProviderFuture().apply { completeExceptionally(IllegalStateException("no camera")) }, reply)
        assertSame(provider, reply.values.single())
        assertTrue(reply.errors.single() is ExecutionException)
    }

    @Test
    fun pictureResultsReachTheReplyOnlyOnceCaptured() {
        val image = CapturedImage {}
        val error = CaptureError(3, "capture failed", null)
        // While completion is pending, kinds 6, 7 and 9 each throw this IllegalStateException
        // instead of replying.
        for ((kind, value) in listOf(6 to image, 7 to SavedOutput(), 9 to error)) {
            val early = assertThrows(IllegalStateException::class.java) { run(kind, callbacks, value) }
            assertEquals("onImageCaptured() must be called before onFinalResult()", early.message)
        }
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Kind 8 is accepted before the capture completes and records the bitmap first, but it
        // does not mark the request done.
        run(8, callbacks, bitmap)
        assertFalse(request.isDone)

        // Completing the capture is what lets kinds 6, 7 and 9 go through.
        request.completion.set(null)
        run(6, callbacks, image)
        run(7, callbacks, SavedOutput())
        run(9, callbacks, error)
        // Kind 7 replies with the output file's absolute path, not the SavedOutput, and the values
        // keep the order of the calls.
        assertEquals(listOf(bitmap, image, file.absolutePath), reply.values)
        assertEquals(listOf(error), reply.errors)
        assertTrue(request.isDone)

        // Kind 8 run on a worker thread throws IllegalStateException, which Future.get wraps in
        // ExecutionException, so kind 8 must run on the main thread.
        val offMain = Executors.newSingleThreadExecutor().submit { run(8, callbacks, bitmap) }
        assertTrue(assertThrows(ExecutionException::class.java) { offMain.get() }.cause is IllegalStateException)
    }

    @Test
    fun abortedRequestOnlyClosesTheImage() {
        var closed = false
        // Completion stays pending here, yet kinds 6, 7 and 9 do not throw, so the aborted check
        // comes before the capture check. Kind 6 still closes its image, but nothing reaches the
        // reply.
        request.aborted = true
        run(6, callbacks, CapturedImage { closed = true })
        run(7, callbacks, SavedOutput())
        run(8, callbacks, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        run(9, callbacks, CaptureError(1, "late", null))
        assertTrue(closed)
        assertTrue(reply.values.isEmpty() && reply.errors.isEmpty())
        assertFalse(request.isDone)
    }

    @Test
    fun requestLeavesTheTrackerAndAnErrorNeedsACallback() {
        val tracker = RequestTracker().apply { requests += request }
        // Kind 10 removes the request from the tracker's list.
        run(10, tracker, request)
        assertTrue(tracker.requests.isEmpty())
        val noCallback = CallbackDispatcher(Executor { it.run() }, null)
        // With no PictureCallback, kind 11 throws IllegalStateException rather than dropping the
        // error.
        assertThrows(IllegalStateException::class.java) { run(11, noCallback, CaptureError(1, "lost", null)) }
    }

    @Test
    fun removingTheLastCameraCompletesTheStoredDeinitCompleter() {
        val repository = CameraRepository()
        val first = CameraInternal()
        val last = CameraInternal()
        repository.cameras += listOf(first, last)
        repository.deinitFuture = SafeFuture()
        val completer = Completer()
        // Kind 14 of the router stores the completer in the repository and returns this label.
        assertEquals("CameraRepository-deinit", PigeonCallbackRouter(repository, 14).attachCompleter(completer))
        // Removing one of two cameras leaves the completer pending. Removing the last one
        // completes it and clears both deinit fields.
        run(16, repository, first)
        assertFalse(completer.future.isDone)
        run(16, repository, last)
        assertTrue(completer.future.isDone)
        assertNull(repository.deinitCompleter)
        assertNull(repository.deinitFuture)
    }

    @Test
    fun immediateValueReachesTheObserverOrItsError() {
        val observer = Recorder()
        val failure = IllegalStateException("camera closed")
        // Kind 17 reads the holder's value. A plain value is recorded as a value, and a stored
        // error arrives as the ExecutionException that StateValue.value throws, with the original
        // failure as its cause.
        run(17, ImmediateValue(StateValue("open")), observer)
        run(17, ImmediateValue(StateValue(null, failure)), observer)
        assertEquals(listOf("open"), observer.values)
        assertSame(failure, observer.errors.single().cause)
    }

    @Test
    fun surfaceTerminationCountsDownOrThrows() {
        val surface = DeferrableSurface()
        // The count is read after construction, since each DeferrableSurface adds one to it.
        val count = DeferrableSurface.surfaceCount.get()
        surface.terminationFuture.complete(null)
        // With termination complete, kind 18 lowers the shared count by one.
        run(18, surface, "trace")
        assertEquals(count - 1, DeferrableSurface.surfaceCount.get())

        // A failed termination makes kind 18 throw IllegalArgumentException describing the surface
        // with its closed flag and use count. It also logs exactly one error line under the
        // DeferrableSurface tag.
        val broken = DeferrableSurface().apply { terminationFuture.completeExceptionally(IllegalStateException()) }
        val thrown = assertThrows(IllegalArgumentException::class.java) { run(18, broken, "trace") }
        assertTrue(thrown.message!!.startsWith("DeferrableSurface $broken [closed: false, use_count: 0]"))
        val report = ShadowLog.getLogsForTag("DeferrableSurface").single { it.type == Log.ERROR }
        assertTrue(report.msg.startsWith("Unexpected surface termination for $broken"))
    }

    @Test
    fun completerCompletesAndFutureIsCancelled() {
        val completer = Completer()
        val future = SafeFuture()
        // Kind 25 completes the completer and cancels the future it is given.
        run(25, completer, future)
        assertTrue(completer.future.isDone)
        assertTrue(future.isCancelled)
    }

    @Test
    fun readerImagesGoOnAndFailuresFailThePendingRequest() {
        val images = mutableListOf<ImageProxy>()
        val failures = mutableListOf<RequestError>()
        val handler = CaptureNode({ images += it }, { failures += it })
        // Kind 0 of the router serves as the reader's image-available listener and feeds the
        // CaptureNode.
        val router = PigeonCallbackRouter(handler, 0)
        val frame = Frames.Proxy(null)
        // With no pending request, an acquired image goes on to the node, and a null acquisition
        // is dropped without any failure.
        router.onImageAvailable { frame }
        router.onImageAvailable { null }
        assertEquals(listOf(frame), images)
        assertTrue(failures.isEmpty())

        // Once request 7 is pending, a null image and a thrown exception each fail it with
        // CaptureError code 2. The cause is null for the null image and is the thrown exception
        // for the second call.
        handler.currentRequest = ProcessingRequest(7)
        val broken = IllegalStateException("reader closed")
        router.onImageAvailable { null }
        router.onImageAvailable { throw broken }
        val errors = failures.map { it.error as CaptureError }
        assertEquals(listOf(7, 7), failures.map { it.requestId })
        assertEquals(listOf(2, 2), errors.map { it.code })
        assertEquals("Failed to acquire latest image", errors[0].message)
        assertEquals(listOf(null, broken), errors.map { it.cause })
    }
}
