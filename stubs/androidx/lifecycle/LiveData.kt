// Stand-in for androidx.lifecycle's LiveData and Observer, which no registry here serves as a jar.
package androidx.lifecycle

fun interface Observer {
    fun onChanged(value: Any?)
}

open class LiveData {
    private val observers = LinkedHashSet<Observer>()

    var activeCount = 0
        private set

    /** The value, or null when none is set; a value set is handed to every observer. */
    var value: Any? = null
        set(value) {
            // No main-thread check here, unlike androidx, which throws off the main thread.
            field = value
            observers.toList().forEach { it.onChanged(value) }
        }

    /** Observes forever; a value already set is handed over at once. */
    fun observeForever(observer: Observer) {
        if (!observers.add(observer)) return
        if (++activeCount == 1) onActive()
        value?.let(observer::onChanged)
    }

    /** Stops [observer]. */
    fun removeObserver(observer: Observer) {
        if (observers.remove(observer)) activeCount--
    }

    /** Called when the first observer arrives. */
    protected open fun onActive() {}
}
