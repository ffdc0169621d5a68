/*
 * Click callback that passes the whole speaker to the controller's toggleSpeaker.
 */
package net.ralvono.airaudio.app

internal class DeviceSelectAction(private val controller: AppController, private val s: Speaker) : (() -> Unit) {
    override fun invoke() = controller.toggleSpeaker(s)
}
