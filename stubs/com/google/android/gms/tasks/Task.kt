// Stand-in for Play services' tasks API (com.google.android.gms.tasks), which no registry here
// serves. Listeners run on the thread that completes the task, or at once when it is complete.
package com.google.android.gms.tasks

class Task<T> internal constructor() {
    private var complete = false
    private var value: T? = null
    private val pending = mutableListOf<() -> Unit>()

    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = complete && exception == null

    /**
     * Reading the result before completion gives null in this stub, unlike Play services, which
     * throws IllegalStateException. A failure is also rethrown here as a plain RuntimeException
     * rather than a RuntimeExecutionException.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = exception?.let { throw RuntimeException(it) } ?: value as T

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        whenComplete { if (exception == null) listener.onSuccess(result) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        whenComplete { exception?.let(listener::onFailure) }

    /** Completes with the continuation's task, or with this task's failure. */
    fun <R> onSuccessTask(continuation: SuccessContinuation<in T, R>): Task<R> {
        val next = TaskCompletionSource<R>()
        whenComplete {
            val failure = exception
            if (failure != null) {
                next.setException(failure)
            } else {
                try {
                    continuation.then(result)
                        .addOnSuccessListener { next.setResult(it) }
                        .addOnFailureListener { next.setException(it) }
                } catch (e: Exception) {
                    next.setException(e)
                }
            }
        }
        return next.task
    }

    private fun whenComplete(action: () -> Unit): Task<T> {
        synchronized(this) {
            if (!complete) {
                pending += action
                return this
            }
        }
        action()
        return this
    }

    internal fun complete(value: T?, error: Exception?) {
        val actions = synchronized(this) {
            check(!complete) { "Task is already complete" }
            complete = true
            this.value = value
            exception = error
            pending.toList()
        }
        actions.forEach { it() }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = task.complete(result, null)

    fun setException(error: Exception) = task.complete(null, error)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface SuccessContinuation<T, R> {
    fun then(result: T): Task<R>
}
