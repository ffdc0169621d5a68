package net.ralvono.airaudio.app

/**
 * No-argument callback that calls the controller's openConnectionCheck.
 */
internal class OpenConnectionCheckRef(private val controller: AppController) : (() -> Unit) {
    override fun invoke() = controller.openConnectionCheck()
}
