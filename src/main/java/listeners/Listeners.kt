/*
 * An empty entry type and a registry holding a mutable list of entries.
 */
package listeners

class ListenerEntry

class ListenerRegistry {
    val entries = mutableListOf<ListenerEntry>()
}
