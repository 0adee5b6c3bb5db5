package app.io

import java.nio.ByteBuffer

/** Sends bytes to Dart on a channel; handed in by Flutter's engine. */
fun interface MessageSender {
    /**
     * When given, callback receives Dart's answer bytes, which may be null.
     */
    fun send(channel: String, message: ByteBuffer?, callback: ((ByteBuffer?) -> Unit)?)
}
