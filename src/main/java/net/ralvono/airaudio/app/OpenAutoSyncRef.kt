package net.ralvono.airaudio.app

/**
 * No-argument callback that calls the controller's openAutoSync.
 */
internal class OpenAutoSyncRef(private val controller: AppController) : (() -> Unit) {
    override fun invoke() = controller.openAutoSync()
}
