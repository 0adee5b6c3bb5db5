package mediator

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import safemap.LinkedMap

/** Live data fed by its sources, which it observes once it has an active observer. */
class MediatorData : LiveData() {
    val sources = LinkedMap()

    override fun onActive() {
        var entry = sources.start
        // Walks the entries from start. Each key is a source LiveData, and its value is the
        // Observer to attach to it.
        while (entry != null) {
            (entry.key as LiveData).observeForever(entry.value as Observer)
            entry = entry.next
        }
    }
}

/** A source of the mediator: passes each value of the source it stands for to [observer]. */
class MediatorSource(source: LiveData, val observer: Observer) : Observer {
    /**
     * source is only taken at construction and is not kept.
     */
    override fun onChanged(value: Any?) = observer.onChanged(value)
}

/** Kind 0 sets the mediator's value. */
class SourceCallback(val mediator: MediatorData, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // LiveData requires setting value on the main thread.
        mediator.value = value
    }
}
