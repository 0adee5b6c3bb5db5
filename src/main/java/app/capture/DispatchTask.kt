package app.capture

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Bitmap
import android.media.ImageWriter
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.io.MessageSender
import apps.AppInstance
import callbacks.SavedOutput
import camera2.ImageReleaseListener
import cameracore.CameraInfo
import cameracore.CameraInternal
import cameracore.CameraRepository
import cameracore.CameraStateObserver
import cameracore.DeferrableSurface
import cameracore.ImmediateValue
import cameracore.LambdaObserver
import cameracore.StateObserver
import cameracore.StateValue
import cameracore.ValueConsumer
import channels.ChannelHandler
import checks.StateChecks
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import concurrent.Completer
import concurrent.SafeFuture
import flutterbridge.InstanceManager
import flutterbridge.Replies
import flutterbridge.Reply
import flutterbridge.ResultHandler
import futures.ProviderFuture
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import lambdas.ReplyAdapter
import listeners.ListenerEntry
import listeners.ListenerRegistry
import logging.Logger
import mediator.MediatorData
import mediator.MediatorSource
import mediator.SourceCallback
import observable.LiveDataSource
import provider.CameraProvider
import safemap.LinkedEntry
import takepicture.CallbackDispatcher
import takepicture.CaptureCallbacks
import takepicture.DeliveryTask
import takepicture.PictureRequest
import takepicture.RequestTracker
import webview.JavaScriptChannel
import workers.QueuedTask
import java.io.File
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/**
 * Runs one of many small actions chosen by kind; first and second are cast to the types that
 * action needs.
 */
class DispatchTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val messenger = first as ResultEvent
                (second as ValueConsumer).accept(messenger)
            }
            1 -> {
                val outputSurfaceInternal = first as ProcessingPipeline
                val completer = second as Completer

                val deferrableSurface = outputSurfaceInternal.processor

                val surfaceAndSettableImageOutputSurface = deferrableSurface.state
                // All four pending collections and the counter are cleared under one lock so no
                // reader sees them partly reset.
                synchronized(surfaceAndSettableImageOutputSurface.lock) {
                    surfaceAndSettableImageOutputSurface.pendingCaptures.clear()
                    surfaceAndSettableImageOutputSurface.pendingResults.clear()
                    surfaceAndSettableImageOutputSurface.pendingImages.clear()
                    surfaceAndSettableImageOutputSurface.pendingRequests.clear()
                    surfaceAndSettableImageOutputSurface.pendingCount = 0
                }

                deferrableSurface.requestQueue.clear()

                if (outputSurfaceInternal.handlerThread != null) {
                    val executor = outputSurfaceInternal.executor
                    if (executor is ShutdownableExecutor) {
                        val testExecutor = executor as ShutdownableExecutor
                        // The shutdown check and call share the executor's lock, so shutdown runs
                        // at most once.
                        synchronized(testExecutor.lock) {
                            if (!testExecutor.service.isShutdown()) {
                                testExecutor.service.shutdown()
                            }
                        }
                    }
                    (outputSurfaceInternal.handlerThread.quit())
                }

                // The completer is set only after buffers are cleared and the thread is asked to
                // quit.
                completer.set(null)
            }
            2 -> {
                (first as Releasable).release()

                // The second resource may be null; the first is always released.
                val c1 = second as Releasable?
                if (c1 != null) {
                    c1.release()
                }
            }
            3 -> {
                val messenger = first as StateEvent
                (second as ValueConsumer).accept(messenger)
            }
            4 -> {
                (first as OutputListener).accept(second as OutputSpec)
            }
            5 -> {
                val dispatch = second as Reply
                try {
                    // get() blocks until the provider future finishes; either failure is sent as
                    // an error reply.
                    Replies.sendSuccess((first as ProviderFuture).get() as CameraProvider, dispatch)
                } catch (e: InterruptedException) {
                    Replies.sendError(e, dispatch)
                } catch (e: ExecutionException) {
                    Replies.sendError(e, dispatch)
                }
            }
            6 -> {
                val imageSaverProcessor = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                // An aborted request closes the captured image here, since no delivery task will
                // own it.
                if (imageSaverProcessor.aborted) {
                    (second as CapturedImage).close()
                    return
                }

                // The final result is accepted only once the capture future is done.
                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", imageSaverProcessor.completion.future.isDone())

                // Marked done before handing off, so later callbacks for this request see the
                // finished state.
                imageSaverProcessor.markDone()

                val handler = imageSaverProcessor.dispatcher
                val runnable = DeliveryTask(handler, second as CapturedImage, 0)
                handler.executor.execute(runnable)
            }
            7 -> {
                val imageSaverProcessor = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                // Unlike the image case, nothing is closed on abort: the saved output holds no
                // open image.
                if (imageSaverProcessor.aborted) return

                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", imageSaverProcessor.completion.future.isDone())

                imageSaverProcessor.markDone()

                val handler = imageSaverProcessor.dispatcher
                val runnable = DispatchTask(12, handler, second as SavedOutput)
                handler.executor.execute(runnable)
            }
            8 -> {
                val imageSaverProcessor = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                if (imageSaverProcessor.aborted) return

                // Bitmap delivery neither checks nor marks completion, so it may precede the final
                // result.
                val handler = imageSaverProcessor.dispatcher
                val runnable = DeliveryTask(handler, second as Bitmap, 1)
                handler.executor.execute(runnable)
            }
            9 -> {
                val imageSaverProcessor = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                if (imageSaverProcessor.aborted) {
                    return
                }

                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", imageSaverProcessor.completion.future.isDone())

                imageSaverProcessor.markDone()

                val handler = imageSaverProcessor.dispatcher
                ThreadChecks.checkMainThread()
                val runnable = DispatchTask(11, handler, second as CaptureError)
                handler.executor.execute(runnable)
            }
            10 -> {
                val captureRequest = first as RequestTracker

                val captureCallback = second as PictureRequest
                captureRequest.requests.remove(captureCallback)
            }
            11 -> {
                // A missing callback fails with IllegalStateException instead of dropping the
                // error.
                val callback = (first as CallbackDispatcher).callback ?: throw IllegalStateException("One and only one callback is allowed.")
                callback.onCaptureError(second as CaptureError)
            }
            12 -> {
                val handler = (first as CallbackDispatcher).callback
                Objects.requireNonNull(handler)
                Objects.requireNonNull(second as SavedOutput)
                // The saved file's absolute path goes to the reply held alongside the callback.
                Replies.sendSuccess((handler!!.primary as File?)!!.absolutePath, handler.secondary as Reply)
            }
            13 -> {
                val appName = first as String
                val result = second as TaskCompletionSource<Any?>
                try {
                    val fTAppCheck = AppInstance.getInstance(appName)
                    try {
                        // An IllegalStateException from delete still reports success; any other
                        // exception fails the task.
                        fTAppCheck.delete()
                    } catch (tolerated: IllegalStateException) {
                        // Ignored; the result is still reported as success.
                    }
                    result.setResult(null)
                } catch (exception: Exception) {
                    result.setException(exception)
                }
            }
            14 -> {
                (first as CameraInternal).cameraInfo().liveState().removeObserver(second as Observer)
            }
            15 -> {
                (first as CameraInfo).liveState().observeForever(second as CameraStateObserver)
            }
            16 -> {
                val cameraRepository = first as CameraRepository
                val cameraInternal = second as CameraInternal
                synchronized(cameraRepository.lock) {
                    cameraRepository.cameras.remove(cameraInternal)
                    // When the last camera is removed, the pending deinit future is completed and
                    // both references are cleared.
                    if (cameraRepository.cameras.isEmpty()) {
                        cameraRepository.deinitCompleter!!.set(null)
                        cameraRepository.deinitCompleter = null
                        cameraRepository.deinitFuture = null
                    }
                }
            }
            17 -> {
                val completer = second as StateObserver
                val future = first as ImmediateValue
                try {
                    completer.onNewData(future.holder.value)
                } catch (e: ExecutionException) {
                    completer.onError(e)
                } catch (e: InterruptedException) {
                    completer.onError(e)
                }
            }
            18 -> {
                val deferrableSurface = first as DeferrableSurface
                val stackTraceString = second as String
                try {
                    deferrableSurface.terminationFuture.get()
                    // On normal termination the global surface count drops by one and the counts
                    // are logged.
                    deferrableSurface.printCounts(DeferrableSurface.surfaceCount.decrementAndGet(), DeferrableSurface.usedCount.get(), "Surface terminated")
                } catch (e: Exception) {
                    // The stack trace captured at creation is included to show where the surface
                    // came from.
                    Logger.report("DeferrableSurface", "Unexpected surface termination for $deferrableSurface".toString() + "\nStack Trace:\n" + stackTraceString)
                    synchronized(deferrableSurface.lock) {
                        val cause = e
                        val format = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            deferrableSurface, deferrableSurface.closed, deferrableSurface.useCount
                        )
                        // Thrown under the lock so closed and useCount are read consistently.
                        throw IllegalArgumentException(format, cause)
                    }
                }
            }
            19 -> {
                val liveData = (first as LiveDataSource).liveData
                val stateObserverCompleter = second as Completer
                val observableState = liveData.value
                // A LiveData with no value fails the completer instead of completing it with null.
                if (observableState == null) {
                    stateObserverCompleter.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    stateObserverCompleter.set((observableState as StateValue).value)
                }
            }
            20 -> {
                val observer = (first as Map.Entry<*, *>).key as StateObserver
                val observableValue = second as StateValue
                observer.onNewData(observableValue.value)
            }
            21 -> {
                val liveData = (first as LiveDataSource).liveData
                val stateObserverCompleter = second as StateObserver
                val observableState = liveData.value
                // With no value yet, the observer is not called.
                if (observableState != null) {
                    stateObserverCompleter.onNewData((observableState as StateValue).value)
                }
            }
            22 -> {
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(first as Intent, second as CountDownLatch)
            }
            23 -> {
                val mediatorLiveData = first as MediatorData
                val transformationObserver = LambdaObserver(SourceCallback(mediatorLiveData, 0), 1)

                // The null check follows the cast, so a null source reaches the explicit
                // NullPointerException.
                val source = second as LiveData?
                if (source == null) {
                    throw NullPointerException("source cannot be null")
                }

                var existing: MediatorSource? = null
                val source1 = MediatorSource(source, transformationObserver)
                // A known source keeps its existing entry; a new one is appended to the end of the
                // linked list.
                val previous = mediatorLiveData.sources.get(source)
                if (previous != null) {
                    existing = previous.value as MediatorSource?
                } else {
                    val newSource = LinkedEntry(source, source1)
                    // entryCount goes up only when a new entry is linked in.
                    mediatorLiveData.sources.entryCount++
                    val mediatorSources = mediatorLiveData.sources
                    if (mediatorSources.end == null) {
                        mediatorSources.start = newSource
                        mediatorSources.end = newSource
                    } else {
                        mediatorSources.end!!.next = newSource
                        newSource.previous = mediatorSources.end
                        mediatorSources.end = newSource
                    }
                }
                // The same source may be added again only with the identical observer instance.
                if (existing != null && existing.observer !== transformationObserver) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                }
                // A new source is observed at once only while the mediator has active observers;
                // otherwise it waits until one becomes active.
                if (existing == null && mediatorLiveData.activeCount > 0) {
                    source.observeForever(source1)
                }
            }
            24 -> {
                val testExecutor = first as QueuedTask
                val stopLatch = second as CountDownLatch
                try {
                    testExecutor.run()
                } finally {
                    // The latch is counted down even if the task throws, so waiters are always
                    // released.
                    stopLatch.countDown()
                }
            }
            25 -> {
                val completer = first as Completer
                // The completer is set before the future is cancelled.
                completer.set(null)
                (second as SafeFuture).cancel(true)
            }
            26 -> {
                val callback = ResultHandler(5)
                val channel = first as JavaScriptChannel
                val pigeonVar_channel = channel.api
                val message = second as String

                val pigeonRegistrar = pigeonVar_channel.registrar
                val channelName = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage"

                // If the channel is not in the instance manager, no message is sent on the
                // channel.
                if (!(pigeonRegistrar.instanceManager as InstanceManager).containsInstance(channel)) {
                    ErrorFactory.create("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = pigeonRegistrar.getCodec()
                    ChannelHandler(pigeonRegistrar.messenger as MessageSender, channelName, codec, null, 2)
                        .send(listOf(channel, message), ReplyAdapter(callback, 29))
                }
            }
            27 -> {
                (first as ImageReleaseListener).onImageReleased(second as ImageWriter)
            }
            28 -> {
                val jobInfoSchedulerService = first as JobInfoSchedulerService
                val params = second as JobParameters
                // false reports that the job needs no reschedule.
                jobInfoSchedulerService.jobFinished(params, false)
            }
            else -> {
                (first as ListenerRegistry).entries.add(second as ListenerEntry)
            }
        }
    }
}
