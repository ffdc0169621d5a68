package net.ralvono.airaudio.app

/**
 * Despite the class name, invoking it retries the bound speaker.
 */
internal class DeviceRemoveAction(private val controller: AppController, private val s: Speaker) : (() -> Unit) {
    override fun invoke() = controller.retrySpeaker(s.id)
}
