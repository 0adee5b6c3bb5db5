/*
 * Adapts one object to several callback roles (channel reply, message handler, image-available
 * listener, task-completion listener and completer resolver) and passes each call to the object in
 * target, cast to the type that the integer kind selects. The kind is fixed at construction and
 * checked by reply, onMessage, onComplete and attachCompleter, so each instance is meant for one
 * role. A kind that a method has no branch for falls into that method's else branch, whose cast
 * throws ClassCastException if target has another type. onImageAvailable and forwardResult ignore
 * kind.
 */
package pigeon.dispatch

import android.os.SystemClock
import android.util.Log
import app.capture.CaptureNode
import app.capture.ImageReaderProxy
import app.capture.OnImageAvailableListener
import app.capture.RequestError
import channels.MessageHandler
import channels.MessageReply
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import concurrent.Resolver
import flutterbridge.Reply
import tasks.TaskCompletionHandler
import webview.NamedWebViewInstance
import webview.WebViewApiHolder
import webview.WebViewError
import webview.WebViewInstance
import webview.WebViewRegisteredInstance

/**
 * Callback shared by channel replies, message handlers, image, task and future listeners;
 * [kind] selects which role an instance plays for its [target].
 */
class PigeonCallbackRouter(val target: Any, val kind: Int) :
    MessageReply,
    MessageHandler,
    OnImageAvailableListener,
    OnCompleteListener<Any?>,
    Resolver {
    /** Forwards [reply] to the target held by the wrapped router. */
    fun forwardResult(reply: Reply) {
        // Unwraps twice: target must itself be a PigeonCallbackRouter whose own target is a
        // ForwardTarget, or one of the casts throws ClassCastException. The reply is then passed
        // unchanged to ResultForwarder.forward.
        ResultForwarder.forward(reply, (target as PigeonCallbackRouter).target as ForwardTarget)
    }

    /**
     * Takes the latest image from reader and hands it to the CaptureNode target. If no image comes
     * back, or acquiring it throws IllegalStateException, an error is sent for the node's current
     * request instead. With no current request nothing is reported, and exceptions of any other
     * type propagate to the caller.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        // kind is not consulted here; any router used as an image listener must hold a
        // CaptureNode, or this cast throws ClassCastException.
        val handler = target as CaptureNode
        try {
            val image = reader.acquireLatestImage()
            // A non-null image goes straight to the node and the method returns, so the error path
            // below runs only for a null image.
            if (image != null) {
                handler.onImageProxyAvailable(image)
                return
            }
            // currentRequest is read only after acquisition has failed; when it is null the
            // failure is dropped without any report.
            val request = handler.currentRequest
            if (request != null) {
                // The error carries the request's id so it can be matched to that request; the
                // cause slot is null because no exception was thrown on this path.
                handler.sendCaptureError(RequestError(request.requestId, app.capture.CaptureError(2, "Failed to acquire latest image", null)))
                return
            }
        } catch (e: IllegalStateException) {
            // Same report as the null-image case, except the caught exception is kept as the cause
            // so its stack trace travels with the error.
            val request = handler.currentRequest
            if (request != null) {
                handler.sendCaptureError(RequestError(request.requestId, app.capture.CaptureError(2, "Failed to acquire latest image", e)))
            }
        }
    }

    // Reply from Dart: a list of more than one element carries an error, anything else means the channel failed.
    override fun reply(input: Any?) {
        // Each branch reads a messenger (or, for kind 17, an identifier) from target and uses a
        // fixed label and channel name; otherwise the branches differ only in which logging family
        // they call. Example for kind 2: input listOf("code", "msg", null) becomes
        // DartTaskResult("code", "msg", null) logged under "VideoCapture"; null or any non-list
        // input logs "channel-error" naming the VideoCapture pigeon_newInstance channel;
        // listOf(null) logs nothing.
        when (kind) {
            0 -> {
                // Kinds 0, 1, 7 and 8 read the messenger from a NativeInstance target, while kinds
                // 2 to 5 read it from a ChannelInstance; a target of the other type throws
                // ClassCastException.
                val messenger = (target as NativeInstance).messenger
                // A List means Dart answered; any non-list input, null included, is treated as a
                // broken channel in the else branch.
                if (input is List<*>) {
                    // Lists of zero or one element count as success and log nothing. A longer list
                    // is read as code, message and details, in that order.
                    if (input.size > 1) {
                        // Elements 0 and 1 must be Strings and element 2 a String or null,
                        // otherwise the cast throws ClassCastException.
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        // The second argument names the Dart class the failed call was for, so the
                        // log shows which creation call Dart rejected.
                        ProxyErrors.logCameraError(msg, "ResolutionStrategy", messenger)
                    }
                } else {
                    // The channel-failure report uses a fixed "channel-error" code and a message
                    // naming the exact pigeon_newInstance channel, so the log shows which class's
                    // creation call went unanswered.
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.ResolutionStrategy.pigeon_newInstance'.",
                        "",
                        "ResolutionStrategy",
                        messenger,
                    )
                }
            }

            // Same handling as kind 0, under the "UseCase" label and channel.
            1 -> {
                val messenger = (target as NativeInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "UseCase", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.UseCase.pigeon_newInstance'.",
                        "",
                        "UseCase",
                        messenger,
                    )
                }
            }

            // Kinds 2 to 5, 18 to 20 and the else branch take the messenger from a ChannelInstance
            // target.
            2 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "VideoCapture", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoCapture.pigeon_newInstance'.",
                        "",
                        "VideoCapture",
                        messenger,
                    )
                }
            }

            // Identical to kind 2 apart from the "VideoOutput" label and channel.
            3 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "VideoOutput", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoOutput.pigeon_newInstance'.",
                        "",
                        "VideoOutput",
                        messenger,
                    )
                }
            }

            // Identical to kind 2 apart from the "VideoRecordEvent" label and channel.
            4 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "VideoRecordEvent", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEvent.pigeon_newInstance'.",
                        "",
                        "VideoRecordEvent",
                        messenger,
                    )
                }
            }

            // Identical to kind 2 apart from the "VideoRecordEventFinalize" label and channel.
            5 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "VideoRecordEventFinalize", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEventFinalize.pigeon_newInstance'.",
                        "",
                        "VideoRecordEventFinalize",
                        messenger,
                    )
                }
            }

            // Kind 6 has no branch here because onMessage uses it; if reply were called on such a
            // router, the else branch would run.
            7 -> {
                val messenger = (target as NativeInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "VideoRecordEventStart", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEventStart.pigeon_newInstance'.",
                        "",
                        "VideoRecordEventStart",
                        messenger,
                    )
                }
            }

            // Last camera kind. Kinds 9 to 16 have no reply branch either, so reply on any of them
            // also goes to the else branch.
            8 -> {
                val messenger = (target as NativeInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = DartTaskResult(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logCameraError(msg, "ZoomState", messenger)
                    }
                } else {
                    ProxyErrors.logCameraError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.ZoomState.pigeon_newInstance'.",
                        "",
                        "ZoomState",
                        messenger,
                    )
                }
            }

            // Unlike the other kinds, this one holds an identifier rather than a messenger. It
            // makes a failed Result and also logs the identifier, so a failed strong-reference
            // removal can be traced to a specific instance.
            17 -> {
                // The target here is an IdentifierHolder, and its identifier is read only to build
                // the log line.
                val identifier = (target as IdentifierHolder).identifier
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        Result.failure<Unit>(msg)
                        // The log line is the same whether Dart returned an error list or the
                        // channel failed; only the constructed error differs between the two
                        // paths.
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: " + identifier)
                    }
                } else {
                    Result.failure<Unit>(
                        WebViewError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: " + identifier)
                }
            }

            // The payload layout is the same as for the camera kinds: code first, message second,
            // details third.
            18 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        // The webview kinds report through ProxyErrors.logWebViewError with a
                        // WebViewError, while the camera kinds use ProxyErrors.logCameraError with a
                        // DartTaskResult. The two families must not be swapped.
                        ProxyErrors.logWebViewError(msg, "AndroidMessage", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "",
                        "AndroidMessage",
                        messenger,
                    )
                }
            }

            19 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "Certificate", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "",
                        "Certificate",
                        messenger,
                    )
                }
            }

            20 -> {
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "ClientCertRequest", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "",
                        "ClientCertRequest",
                        messenger,
                    )
                }
            }

            21 -> {
                // Kinds 21 to 23 and 25 to 27 read the messenger from a WebViewInstance target
                // rather than a ChannelInstance.
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "ConsoleMessage", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "",
                        "ConsoleMessage",
                        messenger,
                    )
                }
            }

            22 -> {
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "CookieManager", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "",
                        "CookieManager",
                        messenger,
                    )
                }
            }

            23 -> {
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "CustomViewCallback", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "",
                        "CustomViewCallback",
                        messenger,
                    )
                }
            }

            // Kind 24 has no reply branch because onMessage uses it.
            25 -> {
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "FileChooserParams", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "",
                        "FileChooserParams",
                        messenger,
                    )
                }
            }

            26 -> {
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "FlutterAssetManager", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        "",
                        "FlutterAssetManager",
                        messenger,
                    )
                }
            }

            27 -> {
                val messenger = (target as WebViewInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "GeolocationPermissionsCallback", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
                        "",
                        "GeolocationPermissionsCallback",
                        messenger,
                    )
                }
            }

            else -> {
                // Catch-all: every kind not listed above lands here, not just the one used for
                // HttpAuthHandler. It casts target to ChannelInstance and logs under the
                // "HttpAuthHandler" label.
                val messenger = (target as ChannelInstance).messenger
                if (input is List<*>) {
                    if (input.size > 1) {
                        val msg = WebViewError(
                            input[0] as String,
                            input[1] as String,
                            input[2] as String?,
                        )
                        ProxyErrors.logWebViewError(msg, "HttpAuthHandler", messenger)
                    }
                } else {
                    ProxyErrors.logWebViewError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
                        "",
                        "HttpAuthHandler",
                        messenger,
                    )
                }
            }
        }
    }

    // Creates an instance for the identifier sent from Dart and replies with either an empty result or the error.
    override fun onMessage(input: Any?, reply: MessageReply) {
        // Decodes the Dart arguments, registers a new instance under the given id through
        // handler.api.channel.create, and replies once with either the success list or an error
        // list. Arguments are decoded before the try block, so malformed input (not a List, or a
        // first element that is not a Long) throws ClassCastException to the caller and no reply
        // is sent.
        when (kind) {
            // Kind 6 takes an ApiHolder target and wraps it in a RegisteredInstance for
            // registration.
            6 -> {
                val handler = target as ApiHolder
                val args = input as List<Any?>
                // The identifier must arrive as a Long; a value of any other boxed type fails this
                // cast.
                val instanceArgIdentifier = args[0] as Long

                var wrapped: List<*>
                try {
                    handler.api.channel.create(instanceArgIdentifier, RegisteredInstance(handler))
                    // On success the reply is the list produced by listOf(null), which encodes an
                    // empty result rather than an error.
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // A DartTaskResult thrown by create keeps its own code, message and details.
                    // Any other Throwable is encoded by class name; for example, an
                    // IllegalArgumentException with no cause becomes ["IllegalArgumentException",
                    // its toString(), "Cause: null, Stacktrace: ..."].
                    wrapped = if (exception is DartTaskResult) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                        )
                    }
                }
                // The reply call sits outside the try, so an exception thrown by reply itself is
                // not caught and reaches the caller.
                reply.reply(wrapped)
            }

            // Kind 24 mirrors kind 6 for the webview family: it uses a WebViewApiHolder target, a
            // WebViewRegisteredInstance and WebViewError as the recognised error type.
            24 -> {
                val handler = target as WebViewApiHolder
                val args = input as List<Any?>
                val instanceArgInstanceId = args[0] as Long

                var wrapped: List<*>
                try {
                    handler.api.channel.create(instanceArgInstanceId, WebViewRegisteredInstance(handler))
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // Only WebViewError keeps its own fields here; a DartTaskResult thrown on this
                    // path is encoded in the generic class-name form.
                    wrapped = if (exception is WebViewError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                        )
                    }
                }
                reply.reply(wrapped)
            }

            else -> {
                // Every other kind reaches this branch. It expects a second argument, a String
                // method name, and registers a NamedWebViewInstance that holds the name alongside
                // the handler.
                val handler = target as WebViewApiHolder
                val args = input as List<Any?>
                val instanceArgInstanceId = args[0] as Long
                // A one-element argument list throws IndexOutOfBoundsException here, before the
                // try, so no reply is sent for it.
                val instanceArgMethodName = args[1] as String
                var wrapped: List<*>
                try {
                    // The id and name are taken exactly as Dart sent them; any failure inside
                    // create is turned into an error reply below.
                    handler.api.channel.create(
                        instanceArgInstanceId,
                        NamedWebViewInstance(instanceArgMethodName, handler),
                    )
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = if (exception is WebViewError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Passes a finished Task to the TaskCompletionHandler target. Kind 12 reports success with no
     * value, and every other kind passes the task's result along.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            12 -> {
                val handler = target as TaskCompletionHandler
                if (task.isSuccessful) {
                    handler.onSuccess()
                } else {
                    // The failure path is identical in both branches: task.exception is handed to
                    // onError as is.
                    handler.onError(task.exception)
                }
            }

            else -> {
                val handler = target as TaskCompletionHandler
                if (task.isSuccessful) {
                    // task.result is read only when isSuccessful is true, because reading the
                    // result of a failed task throws.
                    handler.onResult(task.result)
                } else {
                    handler.onError(task.exception)
                }
            }
        }
    }

    /**
     * Hands the completer to the target and returns a string describing the attachment. Kind 14
     * stores it on a CameraRepository; every other kind posts a fetch for a LiveDataSource to the
     * main-thread executor.
     */
    override fun attachCompleter(completer: concurrent.Completer): Any? {
        when (kind) {
            14 -> {
                val repository = target as cameracore.CameraRepository
                // The completer is stored while holding the repository's lock, so it is
                // never written at the same time as other code that synchronizes on that lock.
                synchronized(repository.lock) {
                    // Any completer stored earlier is overwritten, so only the latest one is kept.
                    repository.deinitCompleter = completer
                }
                // The returned text is fixed and the same for every repository.
                return "CameraRepository-deinit"
            }

            else -> {
                // The completer goes into the DispatchTask together with the source, so that task,
                // not this method, decides when the completer is used.
                val observable = target as observable.LiveDataSource
                // The fetch runs on the executor returned by mainThreadExecutor(), so this method returns its label
                // without waiting for the completer to finish.
                app.capture.CameraUtils.mainThreadExecutor().execute(
                    app.capture.DispatchTask(19, observable, completer),
                )
                // Combines the source's toString with SystemClock.uptimeMillis(), the milliseconds
                // since boot excluding deep sleep, taken when the task is posted. For example, a
                // source printing as src at 12345 ms gives "src [fetch@12345]".
                return "${observable} [fetch@${SystemClock.uptimeMillis()}]"
            }
        }
    }
}
