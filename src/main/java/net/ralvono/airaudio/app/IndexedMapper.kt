package net.ralvono.airaudio.app

/** Applies [mapper] to the item at position [i] of [items]. */
class IndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when i is outside the bounds of items.
     */
    override fun invoke(i: Int): Any? = mapper(items[i])
}
