package callbacks

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import scanner.ScannerController

/** Kind 2 hands a scan result to a ScanCallback; kind 3 hands a failure to a ScannerController. */
class ScanListener(val target: Any?, val kind: Int) : OnSuccessListener<Any?>, OnFailureListener {
    /**
     * onSuccess needs a ScanCallback target and onFailure a ScannerController. Any other target
     * throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        (target as ScanCallback).onSuccess(result as Map<String, Any?>)
    }

    override fun onFailure(e: Exception) {
        (target as ScannerController).errorCallback(e)
    }
}
