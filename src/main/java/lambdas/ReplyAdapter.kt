package lambdas

import channels.MessageReply
import flutterbridge.Reply
import webview.WebViewError

/** Passes Dart's answer to [callback]: a list of two or more elements is an error. */
class ReplyAdapter(val callback: Reply, val kind: Int) : MessageReply {
    override fun reply(input: Any?) {
        // A non-list answer means the channel could not be reached.
        if (input !is List<*>) {
            callback.error(WebViewError("channel-error", "Unable to establish connection on channel.", ""))
        } else if (input.size > 1) {
            // Error lists carry code, message and details, in that order.
            callback.error(WebViewError(input[0] as String, input[1] as String, input[2] as String?))
        } else {
            // An empty list succeeds with null.
            callback.success(input.firstOrNull())
        }
    }
}
