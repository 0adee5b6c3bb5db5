package C4

/** A reply from Dart. */
fun interface c_2 {
    fun g(input: Any?)
}

/** A message from Dart, answered through [reply]. */
fun interface b_2 {
    fun h(input: Any?, reply: c_2)
}
