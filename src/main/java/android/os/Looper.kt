/*
 * Holds one shared main Looper; myLooper always returns null for any thread.
 */
package android.os

class Looper private constructor() {
    companion object {
        private val main: Looper = Looper()

        @JvmStatic
        fun myLooper(): Looper? = null

        @JvmStatic
        fun getMainLooper(): Looper = main
    }
}
