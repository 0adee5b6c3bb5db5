/*
 * A test double that appends every delivered value and error to public lists, whichever interface
 * delivers them.
 */
package testing

import cameracore.StateObserver
import flutterbridge.Reply

/** Records what a Reply or a StateObserver is handed. */
class Recorder : Reply, StateObserver {
    val values = mutableListOf<Any?>()
    val errors = mutableListOf<Throwable>()

    override fun success(value: Any?) {
        values += value
    }

    override fun error(error: Throwable) {
        errors += error
    }

    /**
     * Routes StateObserver calls into the same lists as Reply calls.
     */
    override fun onNewData(value: Any?) = success(value)

    override fun onError(error: Throwable) = error(error)
}
