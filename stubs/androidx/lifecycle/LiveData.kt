// Stand-in for androidx.lifecycle's LiveData (D_2), Observer (E_2) and MediatorLiveData's source
// (C_2), which no registry here serves as a jar.
package androidx.lifecycle

fun interface E_2 {
    fun onChanged(value: Any?)
}

open class D_2 {
    private var value: Any? = null
    private val observers = LinkedHashSet<E_2>()

    var activeCount = 0
        private set

    /** The value, or null when none is set. */
    fun d(): Any? = value

    /** Sets the value and hands it to every observer. */
    open fun k(value: Any?) {
        this.value = value
        observers.toList().forEach { it.onChanged(value) }
    }

    /** Observes forever; a value already set is handed over at once. */
    fun f(observer: E_2) {
        if (!observers.add(observer)) return
        if (++activeCount == 1) onActive()
        value?.let(observer::onChanged)
    }

    /** Stops [observer]. */
    fun j(observer: E_2) {
        if (observers.remove(observer)) activeCount--
    }

    /** Called when the first observer arrives. */
    protected open fun onActive() {}
}

class C_2(val a: D_2, val b: E_2) : E_2 {
    override fun onChanged(value: Any?) = b.onChanged(value)
}
