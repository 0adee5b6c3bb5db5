package testing

import cameracore.StateObserver
import flutterbridge.Reply

class RecordingReply : Reply {
    val values = mutableListOf<Any?>()
    val errors = mutableListOf<Throwable>()

    override fun success(value: Any?) {
        values += value
    }

    override fun error(error: Throwable) {
        errors += error
    }
}

class RecordingObserver : StateObserver {
    val values = mutableListOf<Any?>()
    val errors = mutableListOf<Throwable>()

    override fun onNewData(value: Any?) {
        values += value
    }

    override fun onError(error: Throwable) {
        errors += error
    }
}
