// Stand-in for the messaging plug-in's background service, which needs a Flutter engine that does
// not run here: it keeps the intent it is handed and releases the caller's latch.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    object r {
        @Volatile
        var intent: Intent? = null

        fun S(intent: Intent, latch: CountDownLatch) {
            this.intent = intent
            latch.countDown()
        }
    }
}
