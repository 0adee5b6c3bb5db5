/*
 * A doubly linked list of key-value entries that MediatorData walks from start through next to
 * observe each source.
 */
package safemap

class LinkedEntry(override val key: Any?, override val value: Any?) : Map.Entry<Any?, Any?> {
    var next: LinkedEntry? = null
    var previous: LinkedEntry? = null
}

/** Entries linked from [start] to [end]. */
class LinkedMap {
    var start: LinkedEntry? = null
    var end: LinkedEntry? = null
    var entryCount = 0

    fun get(key: Any?): LinkedEntry? {
        var entry = start
        // A linear scan comparing keys with equals. It returns the first match, or null when no
        // key matches.
        while (entry != null && entry.key != key) entry = entry.next
        return entry
    }
}
