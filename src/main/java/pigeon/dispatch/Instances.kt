/*
 * Supports the bridge between native code and Dart: holders for messengers, identifiers and APIs,
 * an error carrying Dart's code, message and details, and a codec for channel messages.
 * ProxyApiRegistrar owns one InstanceManager. ProxyApi.channel and each codec the registrar makes
 * use that same manager, so any instance created through the channel is later encoded as its
 * identifier.
 */
package pigeon.dispatch

import app.io.ExposedByteArrayOutputStream
import app.io.MessageSender
import flutterbridge.InstanceManager
import flutterbridge.Reply
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

class NativeInstance(val messenger: MessageSender)

class ChannelInstance(val messenger: MessageSender)

class IdentifierHolder(val identifier: Long)

class DartTaskResult(val code: String, override val message: String?, val details: Any?) : Throwable(message)

class ApiHolder(val api: ProxyApi)

class RegisteredInstance(val handler: ApiHolder)

fun interface ForwardTarget {
    fun accept(reply: Reply)
}

object ResultForwarder {
    /**
     * Hands the reply to the target at once, on the calling thread.
     */
    fun forward(reply: Reply, target: ForwardTarget) = target.accept(reply)
}

/** Stores an instance made for Dart under its identifier. */
interface ApiChannel {
    fun create(identifier: Long, instance: Any)
}

class ProxyApi(val registrar: ProxyApiRegistrar) {
    val channel: ApiChannel
        get() = registrar.instanceManager
}

class ProxyApiRegistrar(val messenger: MessageSender) {
    val instanceManager = InstanceManager()

    /**
     * Each call makes a new codec, but every codec shares this registrar's single InstanceManager.
     */
    fun getCodec() = MessageCodec(instanceManager)
}

/**
 * Writes messages as tagged values: null, longs, strings and lists, and an instance
 * that the InstanceManager holds as its identifier.
 */
class MessageCodec(private val instanceManager: InstanceManager) {
    fun encode(message: Any?): ByteBuffer {
        val stream = ExposedByteArrayOutputStream()
        write(DataOutputStream(stream), message)
        // wrap sets the limit to size(), so only the bytes written are exposed, even if the
        // backing array is larger.
        return ByteBuffer.wrap(stream.bufferNonNull, 0, stream.size())
    }

    fun decode(message: ByteBuffer?): Any? {
        // A null buffer decodes to null, the same as a NULL tag.
        if (message == null) return null
        // Reads from the buffer's position to its limit, which advances the caller's buffer.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return read(DataInputStream(bytes.inputStream()))
    }

    private fun write(out: DataOutputStream, value: Any?) {
        // The identifier lookup runs first, so a managed instance is written as INSTANCE even when
        // it is also a Long, String or List.
        val identifier = instanceManager.getIdentifier(value)
        when {
            identifier != null -> out.apply { writeByte(INSTANCE) }.writeLong(identifier)
            value == null -> out.writeByte(NULL)
            value is Long -> out.apply { writeByte(LONG) }.writeLong(value)
            // writeUTF writes a two-byte length and then modified UTF-8. It throws
            // UTFDataFormatException past 65535 encoded bytes.
            value is String -> out.apply { writeByte(STRING) }.writeUTF(value)
            value is List<*> -> {
                // A list is the tag, a four-byte count, then each element written recursively.
                // listOf(5L, null) takes 1 + 4 + 9 + 1 = 15 bytes.
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * readUnsignedByte returns 0..255, so the INSTANCE tag 128 reads back as 128; a signed read
     * would give -128. Truncated input throws EOFException.
     */
    private fun read(input: DataInputStream): Any? = when (val tag = input.readUnsignedByte()) {
        NULL -> null
        // Both tags yield the bare Long, so a managed instance decodes to its identifier, not to
        // the instance.
        LONG, INSTANCE -> input.readLong()
        STRING -> input.readUTF()
        LIST -> List(input.readInt()) { read(input) }
        else -> throw IllegalArgumentException("Unknown tag: $tag")
    }

    private companion object {
        const val NULL = 0
        const val LONG = 4
        const val STRING = 7
        const val LIST = 12
        const val INSTANCE = 128
    }
}
