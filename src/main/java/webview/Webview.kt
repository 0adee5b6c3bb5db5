/*
 * Holds small WebView bridge types: wrappers around a messenger or a ProxyApi, and WebViewError, a
 * Throwable carrying Dart's code, message and details.
 */
package webview

import app.io.MessageSender
import pigeon.dispatch.ProxyApi

class WebViewInstance(val messenger: MessageSender)

class WebViewError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

class WebViewApiHolder(val api: ProxyApi)

class JavaScriptChannel(val api: ProxyApi)

class WebViewRegisteredInstance(val handler: WebViewApiHolder)

class NamedWebViewInstance(val name: String, val handler: WebViewApiHolder)
