package net.ralvono.airaudio.app

/**
 * No-argument callback that calls the controller's start method.
 */
internal class StartRef(private val controller: AppController) : (() -> Unit) {
    override fun invoke() = controller.start()
}
