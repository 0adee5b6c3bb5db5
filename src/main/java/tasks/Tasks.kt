package tasks

import scanner.ScannerController

/** Frees the controller for the next frame. */
class ScannerRunnable(val controller: ScannerController, val kind: Int) : Runnable {
    override fun run() {
        controller.isBusy = false
    }
}

interface TaskCompletionHandler {
    fun onSuccess()

    fun onResult(result: Any?)

    /**
     * error may be null.
     */
    fun onError(error: Exception?)
}
