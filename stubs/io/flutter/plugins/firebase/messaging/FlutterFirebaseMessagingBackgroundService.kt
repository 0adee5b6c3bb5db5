// Stand-in for the messaging plug-in's background service, which needs a Flutter engine that does
// not run here: its executor keeps the intent it is handed and releases the caller's latch.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        val flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor()
    }
}

class FlutterFirebaseMessagingBackgroundExecutor {
    @Volatile
    var intent: Intent? = null

    fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
        this.intent = intent
        latch.countDown()
    }
}
