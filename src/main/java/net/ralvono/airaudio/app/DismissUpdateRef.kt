/*
 * No-argument callback that calls the controller's dismissUpdate.
 */
package net.ralvono.airaudio.app

internal class DismissUpdateRef(private val controller: AppController) : (() -> Unit) {
    override fun invoke() = controller.dismissUpdate()
}
