package channels

import app.io.MessageSender
import pigeon.dispatch.MessageCodec

/** Sends messages on the channel [name] and hands Dart's decoded answer on. */
class ChannelHandler(
    val messenger: MessageSender,
    val name: String,
    val codec: MessageCodec,
    val taskQueue: Any?,
    val kind: Int,
) {
    fun send(message: Any?, reply: MessageReply) {
        // The reply gets Dart's answer decoded by the same codec that encoded the message.
        messenger.send(name, codec.encode(message)) { answer -> reply.reply(codec.decode(answer)) }
    }
}
