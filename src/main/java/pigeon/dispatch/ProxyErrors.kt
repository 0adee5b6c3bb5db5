/*
 * Logs at error level that Dart could not create its proxy instance of a class. The four overloads
 * differ only in whether they take an error object or its parts and which error type they build,
 * and all of them end in the same log line. Neither the messenger nor the details reach the log.
 */
package pigeon.dispatch

import android.util.Log
import webview.WebViewError

/** Reports that Dart could not make its instance of a class. */
object ProxyErrors {
    fun logCameraError(error: DartTaskResult, className: String, messenger: Any?) = report(error.code, error.message, className)

    fun logWebViewError(error: WebViewError, className: String, messenger: Any?) = report(error.code, error.message, className)

    fun logCameraError(code: String, message: String, details: Any?, className: String, messenger: Any?) =
        logCameraError(DartTaskResult(code, message, details), className, messenger)

    fun logWebViewError(code: String, message: String, details: Any?, className: String, messenger: Any?) =
        logWebViewError(WebViewError(code, message, details), className, messenger)

    private fun report(code: String, message: String?, className: String) {
        // With class Camera, code channel-error and no message, this logs "Failed to create new
        // Dart proxy instance of Camera: channel-error null".
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of $className: $code $message")
    }
}
