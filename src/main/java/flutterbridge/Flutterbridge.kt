package flutterbridge

import android.util.Log
import pigeon.dispatch.ApiChannel
import java.util.IdentityHashMap

/** The answer to a Dart call: success with a value, or an error. */
interface Reply {
    fun success(value: Any?)

    fun error(error: Throwable)
}

object Replies {
    fun sendSuccess(value: Any?, reply: Reply) = reply.success(value)

    fun sendError(error: Throwable, reply: Reply) = reply.error(error)
}

/** Kind 5: the answer to a posted message, which needs none; an error is logged. */
class ResultHandler(val kind: Int) : Reply {
    /**
     * A posted message expects no value, so success is ignored.
     */
    override fun success(value: Any?) {}

    override fun error(error: Throwable) {
        Log.e("ResultHandler", "Dart answered with an error", error)
    }
}

/** The instances shared with Dart, each under its identifier. */
class InstanceManager : ApiChannel {
    /**
     * Two maps keep lookups fast both ways. identifiers compares by identity, so equal but
     * distinct objects get their own identifier.
     */
    private val instances = HashMap<Long, Any>()
    private val identifiers = IdentityHashMap<Any, Long>()

    override fun create(identifier: Long, instance: Any) {
        // Each identifier is used once. Adding it again throws IllegalArgumentException and leaves
        // both maps unchanged.
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
        identifiers[instance] = identifier
    }

    fun containsInstance(instance: Any?) = identifiers.containsKey(instance)

    fun getIdentifier(instance: Any?): Long? = identifiers[instance]
}
