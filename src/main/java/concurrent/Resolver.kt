package concurrent

/** Starts work that ends by setting [completer]; returns a label for it. */
fun interface Resolver {
    /**
     * The label is descriptive text, such as "CameraRepository-deinit".
     */
    fun attachCompleter(completer: Completer): Any?
}
