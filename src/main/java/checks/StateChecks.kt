/*
 * Throws IllegalStateException with the given message when the condition is false.
 */
package checks

object StateChecks {
    fun checkState(message: String, condition: Boolean) {
        check(condition) { message }
    }
}
