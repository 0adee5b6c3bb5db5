/*
 * Writes the message to the Android log at error level under the tag.
 */
package logging

import android.util.Log

object Logger {
    fun report(tag: String, message: String) {
        Log.e(tag, message)
    }
}
