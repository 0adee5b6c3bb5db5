package channels

/** A reply from Dart. */
fun interface MessageReply {
    fun reply(input: Any?)
}

/** A message from Dart, answered through [reply]. */
fun interface MessageHandler {
    /**
     * The handler answers through reply instead of returning a value.
     */
    fun onMessage(input: Any?, reply: MessageReply)
}
