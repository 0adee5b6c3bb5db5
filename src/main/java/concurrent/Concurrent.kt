package concurrent

import java.util.concurrent.CompletableFuture

/** A settable, cancellable Future. */
open class SafeFuture : CompletableFuture<Any?>()

/** Sets the outcome of its [future]. */
class Completer {
    val future = SafeFuture()

    /**
     * Once an outcome is set, completing again has no effect and returns false.
     */
    fun set(value: Any?) = future.complete(value)

    fun setException(error: Throwable) = future.completeExceptionally(error)
}
