/*
 * Provides small camera-core holders and observer adapters. The observers pass each value straight
 * to a lambda. When its value is read, StateValue turns a stored error into an ExecutionException.
 * CameraRepository keeps its cameras, a deinit completer and a deinit future beside a lock object.
 * DeferrableSurface counts every construction in a static counter.
 */
package cameracore

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import concurrent.Completer
import concurrent.SafeFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger

fun interface ValueConsumer {
    fun accept(value: Any?)
}

class CameraInfo {
    private val state = LiveData()

    fun liveState(): LiveData = state
}

class CameraInternal(private val info: CameraInfo = CameraInfo()) {
    fun cameraInfo() = info
}

/** Hands each camera state to [onState]. */
class CameraStateObserver(val onState: (Any?) -> Unit) : Observer {
    override fun onChanged(value: Any?) = onState(value)
}

/** An Observer that calls [function] with each value. */
class LambdaObserver(val function: (Any?) -> Unit, val kind: Int) : Observer {
    override fun onChanged(value: Any?) = function(value)
}

class CameraRepository {
    val lock = Any()
    val cameras = mutableSetOf<CameraInternal>()
    var deinitCompleter: Completer? = null
    var deinitFuture: SafeFuture? = null
}

/** A value, or the error that stands in its place. */
class StateValue(private val result: Any?, private val error: Throwable? = null) {
    /**
     * Reading value throws ExecutionException with error as its cause whenever error is set, even
     * when result is non-null.
     */
    val value: Any?
        get() = if (error != null) throw ExecutionException(error) else result
}

class ImmediateValue(val holder: StateValue)

interface StateObserver {
    fun onNewData(value: Any?)

    fun onError(error: Throwable)
}

class DeferrableSurface {
    val lock = Any()
    var closed = false
    var useCount = 0
    val terminationFuture = SafeFuture()

    init {
        // Each construction adds one to the process-wide count that all instances share.
        surfaceCount.incrementAndGet()
    }

    fun printCounts(surfaces: Int, used: Int, message: String) {
        // Logs at debug level as message[total_surfaces=3, used_surfaces=1], followed by the
        // surface in parentheses. The counts come from the caller and are not read from the
        // counters.
        Log.d("DeferrableSurface", "$message[total_surfaces=$surfaces, used_surfaces=$used]($this)")
    }

    companion object {
        val surfaceCount = AtomicInteger()
        val usedCount = AtomicInteger()
    }
}
