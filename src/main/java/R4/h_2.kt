package R4

object h_2 {
    fun J(array: Array<out Any?>) = array.asList()
}
