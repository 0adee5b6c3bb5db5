package L

object r_2 {
    /** The success reply: a list of the one result. */
    fun w(result: Any?) = listOf(result)
}
