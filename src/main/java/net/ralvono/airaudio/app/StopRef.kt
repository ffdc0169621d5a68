package net.ralvono.airaudio.app

/**
 * No-argument callback that calls the controller's stop method.
 */
internal class StopRef(private val controller: AppController) : (() -> Unit) {
    override fun invoke() = controller.stop()
}
