/*
 * A single-method task interface with no arguments and no result.
 */
package workers

fun interface QueuedTask {
    fun run()
}
