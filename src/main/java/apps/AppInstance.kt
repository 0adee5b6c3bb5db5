/*
 * Keeps a process-wide registry of named instances. Each construction registers itself and
 * replaces any earlier instance with the same name.
 */
package apps

/** An app made under [name]; it registers itself. */
class AppInstance(val name: String) {
    var isDeleted = false
        private set

    init {
        instances[name] = this
    }

    fun delete() {
        // A second delete throws IllegalStateException. The instance stays registered, so
        // getInstance still returns it.
        check(!isDeleted) { "AppInstance $name was deleted" }
        isDeleted = true
    }

    companion object {
        private val instances = mutableMapOf<String, AppInstance>()

        fun getInstance(name: String) = instances[name] ?: throw IllegalStateException("AppInstance $name doesn't exist")
    }
}
