package mediator

import androidx.lifecycle.D_2
import androidx.lifecycle.E_2
import safemap.LinkedMap

/** Live data fed by its sources, which it observes once it has an active observer. */
class MediatorData : D_2() {
    val sources = LinkedMap()

    override fun onActive() {
        var entry = sources.start
        while (entry != null) {
            (entry.key as D_2).f(entry.value as E_2)
            entry = entry.next
        }
    }
}

/** Kind 0 sets the mediator's value. */
class SourceCallback(val mediator: MediatorData, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) = mediator.k(value)
}
