package D

import android.util.Log
import pigeon.dispatch.DartTaskResult
import webview.WebViewError

/** Reports that Dart could not make its instance of a class. */
object g0_2 {
    fun s(error: DartTaskResult, className: String, messenger: Any?) = report(error.code, error.message, className)

    fun t(error: WebViewError, className: String, messenger: Any?) = report(error.code, error.message, className)

    fun y(code: String, message: String, details: Any?, className: String, messenger: Any?) =
        s(DartTaskResult(code, message, details), className, messenger)

    fun D(code: String, message: String, details: Any?, className: String, messenger: Any?) =
        t(WebViewError(code, message, details), className, messenger)

    private fun report(code: String, message: String?, className: String) {
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of $className: $code $message")
    }
}
