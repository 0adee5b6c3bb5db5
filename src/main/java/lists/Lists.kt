package lists

object Lists {
    fun of(vararg items: Any?) = items.toList()
}
