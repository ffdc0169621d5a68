/*
 * Single shared function that ignores its argument and always returns null.
 */
package net.ralvono.airaudio.app

object NullResultFunction : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
