/*
 * Runs one of many deferred actions as a Runnable, chosen by kind. Both untyped arguments are cast
 * to the types that branch expects, so a kind paired with other argument types fails with
 * ClassCastException. The capture branches 6 to 9 run their checks on the main thread and then
 * post work to the request dispatcher's executor. Branches 7 and 9 do this by creating new
 * DispatchTask instances of kinds 12 and 11. Any kind outside 0 to 28 falls to the last branch,
 * which adds a listener entry to a registry.
 */
package app.capture

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Bitmap
import android.media.ImageWriter
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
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
import safemap.LinkedEntry
import takepicture.CallbackDispatcher
import takepicture.CaptureCallbacks
import takepicture.DeliveryTask
import takepicture.PictureRequest
import takepicture.RequestTracker
import webview.JavaScriptChannel
import workers.QueuedTask
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class DispatchTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            // Kinds 0 and 3 both pass an event to a ValueConsumer and differ only in the event
            // type cast.
            0 -> {
                val event = first as ResultEvent
                (second as ValueConsumer).accept(event)
            }
            // Tears the pipeline down in order: clear the shared state, clear the queue, stop the
            // executor and thread, and only then complete the completer. Whoever waits on it
            // therefore sees a fully stopped pipeline.
            1 -> {
                val pipeline = first as ProcessingPipeline
                val completer = second as Completer

                val processor = pipeline.processor

                val state = processor.state
                // The four collections and the count are cleared in one block under the state's
                // lock, so no thread holding that lock sees them half cleared.
                synchronized(state.lock) {
                    state.pendingCaptures.clear()
                    state.pendingResults.clear()
                    state.pendingImages.clear()
                    state.pendingRequests.clear()
                    state.pendingCount = 0
                }

                processor.requestQueue.clear()

                // Without a handler thread only the clearing and completion happen.
                if (pipeline.handlerThread != null) {
                    val executor = pipeline.executor
                    if (executor is ShutdownableExecutor) {
                        synchronized(executor.lock) {
                            // The shutdown check and the shutdown call sit under the executor's
                            // own lock, so another thread using that lock cannot interleave
                            // between them.
                            if (!executor.service.isShutdown()) {
                                executor.service.shutdown()
                            }
                        }
                    }
                    pipeline.handlerThread.quit()
                }

                completer.set(null)
            }
            2 -> {
                (first as Releasable).release()

                // The second releasable is optional and skipped when null.
                val other = second as Releasable?
                if (other != null) {
                    other.release()
                }
            }
            3 -> {
                val event = first as StateEvent
                (second as ValueConsumer).accept(event)
            }
            4 -> {
                (first as OutputListener).accept(second as OutputSpec)
            }
            // get() blocks the running thread. Interruption and execution failures go to the reply
            // as errors, while other exceptions propagate out of run.
            5 -> {
                val reply = second as Reply
                try {
                    Replies.sendSuccess((first as ProviderFuture).get(), reply)
                } catch (e: InterruptedException) {
                    Replies.sendError(e, reply)
                } catch (e: ExecutionException) {
                    Replies.sendError(e, reply)
                }
            }
            6 -> {
                val request = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                // An aborted request gets no delivery, so the image is closed here rather than
                // leaked.
                if (request.aborted) {
                    (second as CapturedImage).close()
                    return
                }

                // Enforces order: the request's completion future must already be done, or
                // checkState fails with this message.
                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", request.completion.future.isDone())

                // The request is marked done before delivery is queued on the dispatcher's
                // executor.
                request.markDone()

                val handler = request.dispatcher
                val runnable = DeliveryTask(handler, second as CapturedImage, 0)
                handler.executor.execute(runnable)
            }
            7 -> {
                val request = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                if (request.aborted) return

                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", request.completion.future.isDone())

                request.markDone()

                val handler = request.dispatcher
                // The saved output reaches the user callback through a kind 12 task on the
                // dispatcher's executor.
                val runnable = DispatchTask(12, handler, second as SavedOutput)
                handler.executor.execute(runnable)
            }
            // Unlike kinds 6, 7 and 9, this bitmap path neither checks the completion future nor
            // calls markDone, so the request stays open after it.
            8 -> {
                val request = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                if (request.aborted) return

                val handler = request.dispatcher
                val runnable = DeliveryTask(handler, second as Bitmap, 1)
                handler.executor.execute(runnable)
            }
            9 -> {
                val request = (first as CaptureCallbacks).request

                ThreadChecks.checkMainThread()

                if (request.aborted) {
                    return
                }

                StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", request.completion.future.isDone())

                request.markDone()

                val handler = request.dispatcher
                ThreadChecks.checkMainThread()
                // The error reaches the callback through a kind 11 task on the dispatcher's
                // executor.
                val runnable = DispatchTask(11, handler, second as CaptureError)
                handler.executor.execute(runnable)
            }
            10 -> {
                val tracker = first as RequestTracker

                val request = second as PictureRequest
                tracker.requests.remove(request)
            }
            11 -> {
                // With no callback set this throws IllegalStateException; otherwise it forwards
                // the error.
                val callback = (first as CallbackDispatcher).callback ?: throw IllegalStateException("One and only one callback is allowed.")
                callback.onCaptureError(second as CaptureError)
            }
            12 -> {
                val handler = (first as CallbackDispatcher).callback
                Objects.requireNonNull(handler)
                Objects.requireNonNull(second as SavedOutput)
                // Both values are null-checked first; the success value is the absolute path of
                // the callback's primary file, sent to its secondary reply.
                Replies.sendSuccess(handler!!.primary!!.absolutePath, handler.secondary)
            }
            13 -> {
                val appName = first as String
                val result = second as TaskCompletionSource<Any?>
                // Any exception from getInstance, or from delete other than IllegalStateException,
                // completes the task with that exception.
                try {
                    val app = AppInstance.getInstance(appName)
                    try {
                        app.delete()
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
                // Removing a camera and checking emptiness happen under the repository lock. When
                // the last camera goes, the deinit completer is completed and both it and its
                // future are cleared, so a later deinit begins with fresh values.
                synchronized(cameraRepository.lock) {
                    cameraRepository.cameras.remove(cameraInternal)
                    if (cameraRepository.cameras.isEmpty()) {
                        cameraRepository.deinitCompleter!!.set(null)
                        cameraRepository.deinitCompleter = null
                        cameraRepository.deinitFuture = null
                    }
                }
            }
            17 -> {
                val observer = second as StateObserver
                val immediateValue = first as ImmediateValue
                // Reading holder.value can throw ExecutionException or InterruptedException;
                // either goes to the observer's onError instead of propagating.
                try {
                    observer.onNewData(immediateValue.holder.value)
                } catch (e: ExecutionException) {
                    observer.onError(e)
                } catch (e: InterruptedException) {
                    observer.onError(e)
                }
            }
            18 -> {
                val deferrableSurface = first as DeferrableSurface
                val stackTraceString = second as String
                try {
                    // Blocks until the surface's termination future finishes. On success the
                    // global surface count is decremented and logged together with the used count.
                    deferrableSurface.terminationFuture.get()
                    deferrableSurface.printCounts(DeferrableSurface.surfaceCount.decrementAndGet(), DeferrableSurface.usedCount.get(), "Surface terminated")
                } catch (e: Exception) {
                    // On any failure the stack trace passed in as second is reported, then an
                    // IllegalArgumentException is thrown. Its message includes the closed flag and
                    // use count, read under the surface lock.
                    Logger.report("DeferrableSurface", "Unexpected surface termination for $deferrableSurface\nStack Trace:\n$stackTraceString")
                    synchronized(deferrableSurface.lock) {
                        val format = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            deferrableSurface, deferrableSurface.closed, deferrableSurface.useCount
                        )
                        throw IllegalArgumentException(format, e)
                    }
                }
            }
            19 -> {
                val liveData = (first as LiveDataSource).liveData
                val completer = second as Completer
                val observableState = liveData.value
                // Without a value yet, the completer fails instead of waiting for one.
                if (observableState == null) {
                    completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    completer.set((observableState as StateValue).value)
                }
            }
            20 -> {
                // The map entry's key is the observer, and second carries the value to deliver.
                val observer = (first as Map.Entry<*, *>).key as StateObserver
                val observableValue = second as StateValue
                observer.onNewData(observableValue.value)
            }
            21 -> {
                val liveData = (first as LiveDataSource).liveData
                val observer = second as StateObserver
                val observableState = liveData.value
                // Unlike kind 19, a missing value is silently skipped here.
                if (observableState != null) {
                    observer.onNewData((observableState as StateValue).value)
                }
            }
            22 -> {
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(first as Intent, second as CountDownLatch)
            }
            23 -> {
                val mediatorLiveData = first as MediatorData
                val transformationObserver = LambdaObserver(SourceCallback(mediatorLiveData, 0), 1)

                val source = second as LiveData?
                if (source == null) {
                    throw NullPointerException("source cannot be null")
                }

                // Looks up the source. If it is absent, a new LinkedEntry is appended at the tail
                // of the doubly linked list and entryCount is incremented. When end is null the
                // list is empty, so the entry becomes both start and end.
                var existing: MediatorSource? = null
                val mediatorSource = MediatorSource(source, transformationObserver)
                val previous = mediatorLiveData.sources.get(source)
                if (previous != null) {
                    existing = previous.value as MediatorSource?
                } else {
                    val newSource = LinkedEntry(source, mediatorSource)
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
                if (existing != null && existing.observer !== transformationObserver) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                }
                // A source starts being observed here only when it was newly added and the
                // mediator already has active observers.
                if (existing == null && mediatorLiveData.activeCount > 0) {
                    source.observeForever(mediatorSource)
                }
            }
            24 -> {
                val task = first as QueuedTask
                val stopLatch = second as CountDownLatch
                try {
                    task.run()
                } finally {
                    // countDown sits in finally so a thread waiting on the latch is released even
                    // when the task throws.
                    stopLatch.countDown()
                }
            }
            25 -> {
                val completer = first as Completer
                // The completer is completed before the future is cancelled with interruption
                // allowed.
                completer.set(null)
                (second as SafeFuture).cancel(true)
            }
            26 -> {
                val callback = ResultHandler(5)
                val channel = first as JavaScriptChannel
                val api = channel.api
                val message = second as String

                val pigeonRegistrar = api.registrar
                val channelName = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage"

                // The message is sent only when the channel object is registered with the instance
                // manager.
                if (!pigeonRegistrar.instanceManager.containsInstance(channel)) {
                    ErrorFactory.create("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = pigeonRegistrar.getCodec()
                    // Sends the channel and message as a two-element list; the reply goes through
                    // ReplyAdapter kind 29 to the ResultHandler.
                    ChannelHandler(pigeonRegistrar.messenger, channelName, codec, null, 2)
                        .send(listOf(channel, message), ReplyAdapter(callback, 29))
                }
            }
            27 -> {
                (first as ImageReleaseListener).onImageReleased(second as ImageWriter)
            }
            28 -> {
                val jobInfoSchedulerService = first as JobInfoSchedulerService
                val params = second as JobParameters
                // needsReschedule is false, so the job scheduler does not retry this job.
                jobInfoSchedulerService.jobFinished(params, false)
            }
            else -> {
                (first as ListenerRegistry).entries.add(second as ListenerEntry)
            }
        }
    }
}
